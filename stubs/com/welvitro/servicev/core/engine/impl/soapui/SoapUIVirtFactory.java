/* Stand-in for the vendor virtualization engine's SoapUIVirtFactory: makes the virt for a mock service. */
package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.support.SoapUIException;
import com.welvitro.servicev.core.model.Virt;

public class SoapUIVirtFactory {

    /** Only REST mock services can be made into virts here. */
    public Virt getVirt(SvpMockService mockService) throws SoapUIException {
        if (mockService instanceof RestMockService restMockService) {
            return new SoapUIRestVirt(restMockService);
        }
        throw new SoapUIException("Cannot make a virtual service of " + mockService.getClass().getSimpleName());
    }
}
