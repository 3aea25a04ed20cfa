/* Stand-in for the vendor framework's ProjectConfig: the saved content of a project (name, REST services, REST mock services). */
package com.eviware.soapui.config;

import com.eviware.soapui.impl.rest.AbstractRestService;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

/** Saved by its fields as the project file's root element. */
@JacksonXmlRootElement(localName = "project")
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ProjectConfig {

    private String name;
    private List<AbstractRestService> interfaces = new ArrayList<>();
    private List<RESTMockServiceConfig> restMockServices = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public List<AbstractRestService> getInterfaces() {
        return interfaces;
    }

    public List<RESTMockServiceConfig> getRestMockServices() {
        return restMockServices;
    }

    public RESTMockServiceConfig addNewRestMockService() {
        RESTMockServiceConfig config = new RESTMockServiceConfig();
        restMockServices.add(config);
        return config;
    }
}
