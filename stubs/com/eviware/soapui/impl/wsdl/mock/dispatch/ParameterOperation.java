/* Stand-in for the vendor framework's ParameterOperation: how a dispatch rule compares a request value with its own. */
package com.eviware.soapui.impl.wsdl.mock.dispatch;

public enum ParameterOperation {
    /** The request value holds the rule's value, e.g. Accept "text/plain, application/json" for "application/json". */
    CONTAINS {
        @Override
        boolean holds(String requestValue, String value) {
            return requestValue != null && requestValue.contains(value);
        }
    },
    /** Exact match; a missing request value counts as "". */
    EQUALS {
        @Override
        boolean holds(String requestValue, String value) {
            return (requestValue == null ? "" : requestValue).equals(value);
        }
    };

    abstract boolean holds(String requestValue, String value);
}
