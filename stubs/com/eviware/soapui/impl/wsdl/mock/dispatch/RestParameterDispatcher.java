/* Stand-in for the vendor framework's RestParameterDispatcher: ordered rules choosing a REST mock action's response from request values. */
package com.eviware.soapui.impl.wsdl.mock.dispatch;

import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Saved with the project by its fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class RestParameterDispatcher {

    private List<ParameterRule> rules = new ArrayList<>();

    public ParameterRule addRule(String name) {
        ParameterRule rule = new ParameterRule(name);
        rules.add(rule);
        return rule;
    }

    /** The response named by the first rule that holds, or null. */
    public String selectResponseName(UnaryOperator<String> headers) {
        return rules.stream().filter(rule -> rule.matches(headers)).map(ParameterRule::getReturnResponseName)
                .findFirst().orElse(null);
    }

    public static class Factory {
        public RestParameterDispatcher build(RestMockAction mockAction) {
            return new RestParameterDispatcher();
        }
    }
}
