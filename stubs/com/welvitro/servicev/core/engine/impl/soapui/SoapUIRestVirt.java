/* Stand-in for the vendor virtualization engine's SoapUIRestVirt: the virt of a REST mock service. */
package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;

public class SoapUIRestVirt extends SoapUIHttpVirt {

    public SoapUIRestVirt(RestMockService mockService) {
        super(mockService);
    }
}
