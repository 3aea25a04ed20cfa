/* Stand-in for the vendor framework's ParameterRule: conditions on request values that, when all hold, name the response to return. */
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Saved with the project by its fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ParameterRule {

    private String name;
    private String returnResponseName;
    private List<Condition> conditions = new ArrayList<>();

    private ParameterRule() {
    }

    ParameterRule(String name) {
        this.name = name;
    }

    public void addCondition(ParameterType type, String parameterName, String value, ParameterOperation operation) {
        Condition condition = new Condition();
        condition.type = type;
        condition.name = parameterName;
        condition.value = value;
        condition.operation = operation;
        conditions.add(condition);
    }

    public void setReturnResponseName(String returnResponseName) {
        this.returnResponseName = returnResponseName;
    }

    String getReturnResponseName() {
        return returnResponseName;
    }

    /** headers gives a request header's value by name, or null. */
    boolean matches(UnaryOperator<String> headers) {
        return conditions.stream().allMatch(c -> c.operation.holds(headers.apply(c.name), c.value == null ? "" : c.value));
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY)
    private static class Condition {
        private ParameterType type;
        private String name;
        private String value;
        private ParameterOperation operation;
    }
}
