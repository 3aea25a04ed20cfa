/* Stand-in for the vendor framework's WsdlProject: a project holding REST services and REST mock services, saved as a SoapuiProjectDocumentConfig. */
package com.eviware.soapui.impl.wsdl;

import com.eviware.soapui.config.ProjectConfig;
import com.eviware.soapui.config.RESTMockServiceConfig;
import com.eviware.soapui.config.SoapuiProjectDocumentConfig;
import com.eviware.soapui.impl.rest.mock.RestMockService;

import java.util.ArrayList;
import java.util.List;

public class WsdlProject {

    private final ProjectConfig config;
    private final List<RestMockService> mockServices = new ArrayList<>();

    public WsdlProject(ProjectConfig config) {
        this.config = config;
        config.getRestMockServices().forEach(c -> mockServices.add(new RestMockService(this, c)));
    }

    public ProjectConfig getConfig() {
        return config;
    }

    public void setName(String name) {
        config.setName(name);
    }

    /** The config must be one of this project's (ProjectConfig.addNewRestMockService). */
    public RestMockService buildRestMockService(RESTMockServiceConfig mockServiceConfig) {
        RestMockService mockService = new RestMockService(this, mockServiceConfig);
        mockServices.add(mockService);
        return mockService;
    }

    List<RestMockService> getMockServices() {
        return mockServices;
    }

    /** The flags choose save options the stand-in format does not have. */
    public SoapuiProjectDocumentConfig getProjectDocumentToSave(boolean forExport, boolean encrypt) {
        return new SoapuiProjectDocumentConfig(config);
    }

    /** Drops the project's mock service objects; the project holds no other resources. */
    public void release() {
        mockServices.clear();
    }
}
