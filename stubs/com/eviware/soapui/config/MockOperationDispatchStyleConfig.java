/* Stand-in for the vendor framework's MockOperationDispatchStyleConfig: how a mock action picks its response; PARAMETER = by the rules of its RestParameterDispatcher. */
package com.eviware.soapui.config;

public enum MockOperationDispatchStyleConfig {
    PARAMETER
}
