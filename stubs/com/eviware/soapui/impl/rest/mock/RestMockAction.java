/* Stand-in for the vendor framework's RestMockAction: answers one HTTP method on one resource path with one of its named responses. */
package com.eviware.soapui.impl.rest.mock;

import com.eviware.soapui.config.MockOperationDispatchStyleConfig;
import com.eviware.soapui.impl.rest.RestRequestInterface.HttpMethod;
import com.eviware.soapui.impl.wsdl.mock.dispatch.RestParameterDispatcher;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Saved with the project by its fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RestMockAction {

    private HttpMethod method;
    /** A path template such as /pets/{petId}. */
    private String resourcePath;
    private String dispatchStyle;
    private RestParameterDispatcher dispatcher;
    private String defaultResponse;
    private List<RestMockResponse> responses = new ArrayList<>();

    private RestMockAction() {
    }

    RestMockAction(HttpMethod method, String resourcePath) {
        this.method = method;
        this.resourcePath = resourcePath;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setDispatchStyle(String dispatchStyle) {
        this.dispatchStyle = dispatchStyle;
    }

    public void setDispatcher(RestParameterDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDefaultResponse(String defaultResponse) {
        this.defaultResponse = defaultResponse;
    }

    public RestMockResponse addNewMockResponse(String name) {
        RestMockResponse response = new RestMockResponse(name);
        responses.add(response);
        return response;
    }

    public RestMockResponse getMockResponseByName(String name) {
        return responses.stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The response the PARAMETER rules name, else the default response, else the first one; null
     * when the action has none.
     */
    public RestMockResponse dispatch(UnaryOperator<String> headers) {
        RestMockResponse response = null;
        if (MockOperationDispatchStyleConfig.PARAMETER.toString().equals(dispatchStyle) && dispatcher != null) {
            response = getMockResponseByName(dispatcher.selectResponseName(headers));
        }
        if (response == null) {
            response = getMockResponseByName(defaultResponse);
        }
        return response != null || responses.isEmpty() ? response : responses.get(0);
    }

    /**
     * -1 when the path (relative to the service's base path) does not fit the template, else the
     * number of literal segments, so /pets/mine is preferred to /pets/{id}.
     */
    int match(String path) {
        String[] template = segments(resourcePath);
        String[] actual = segments(path);
        if (template.length != actual.length) {
            return -1;
        }
        int literal = 0;
        for (int i = 0; i < template.length; i++) {
            if (template[i].startsWith("{") && template[i].endsWith("}")) {
                if (actual[i].isEmpty()) {
                    return -1;
                }
            } else if (template[i].equals(actual[i])) {
                literal++;
            } else {
                return -1;
            }
        }
        return literal;
    }

    private static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }
}
