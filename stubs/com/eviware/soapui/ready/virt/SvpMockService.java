/* Stand-in for the vendor framework's SvpMockService: a mock service that can be run as a virt. */
package com.eviware.soapui.ready.virt;

import com.eviware.soapui.model.mock.GenericMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;

public interface SvpMockService extends GenericMockService {

    /** Never null. */
    VirtDataSources getDataSources();
}
