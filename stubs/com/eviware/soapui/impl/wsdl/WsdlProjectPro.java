/* Stand-in for the vendor framework's WsdlProjectPro: a project as loaded from a file, listing its interfaces and mock services. */
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.config.ProjectConfig;
import com.eviware.soapui.impl.rest.AbstractRestService;
import com.eviware.soapui.impl.rest.mock.RestMockService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WsdlProjectPro extends WsdlProject {

    public WsdlProjectPro(ProjectConfig config) {
        super(config);
    }

    public List<AbstractRestService> getInterfaceList() {
        return getConfig().getInterfaces();
    }

    /** By mock service id. */
    public Map<String, RestMockService> getAllMockServices() {
        Map<String, RestMockService> byId = new LinkedHashMap<>();
        getMockServices().forEach(mockService -> byId.put(mockService.getId(), mockService));
        return byId;
    }
}
