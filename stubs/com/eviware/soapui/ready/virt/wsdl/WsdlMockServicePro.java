/* Stand-in for the vendor framework's WsdlMockServicePro: the SOAP mock service type; the stand-in project format holds REST mock services only, so none is ever loaded. */
package com.eviware.soapui.ready.virt.wsdl;

import com.eviware.soapui.ready.virt.SvpMockService;

import java.util.List;

public interface WsdlMockServicePro extends SvpMockService {

    List<?> getMockedOperations();
}
