/* Stand-in for the vendor framework's WsdlOperation: an operation of a SOAP interface. */
package com.eviware.soapui.impl.wsdl;

public interface WsdlOperation {

    String getBindingOperationName();
}
