/* Stand-in for the vendor framework's ParameterType: where a dispatch rule reads its value; only request headers here. */
package com.eviware.soapui.impl.wsdl.mock.dispatch;

public enum ParameterType {
    HEADER
}
