/* Stand-in for the vendor framework's WsdlInterface: the SOAP interface type; the stand-in project format holds none. */
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.model.iface.Interface;

import java.util.List;

public interface WsdlInterface extends Interface {

    /** A copy, so operations can be deleted while iterating it. */
    List<?> getOperationList();

    void deleteOperation(String bindingOperationName);
}
