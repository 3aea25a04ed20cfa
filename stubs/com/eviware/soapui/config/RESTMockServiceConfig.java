/* Stand-in for the vendor framework's RESTMockServiceConfig: the saved settings and actions of a REST mock service. */
package com.eviware.soapui.config;

import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.welvitro.servicev.core.model.Constraints;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Saved with the project by its fields. Also the virt's Constraints: the delay before each response. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RESTMockServiceConfig implements Constraints {

    private String id;
    private String name;
    private int port;
    private String path = "/";
    private boolean autoStart;
    private boolean autoOptions;
    private boolean corsEnabled;
    private boolean responsePropertyExpansion;
    private String interfaceRef;
    private boolean requestSchemaCompliance;
    private int latency;
    private Integer minApplicationDelay;
    private Map<String, String> settings = new LinkedHashMap<>();
    private List<RestMockAction> actions = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public boolean getAutoStart() { return autoStart; }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }
    public boolean isAutoOptions() { return autoOptions; }
    public void setAutoOptions(boolean autoOptions) { this.autoOptions = autoOptions; }
    public boolean isCorsEnabled() { return corsEnabled; }
    public void setCorsEnabled(boolean corsEnabled) { this.corsEnabled = corsEnabled; }
    public void setResponsePropertyExpansion(boolean expansion) { this.responsePropertyExpansion = expansion; }
    public void setInterfaceRef(String interfaceRef) { this.interfaceRef = interfaceRef; }
    public void setRequestSchemaCompliance(boolean compliance) { this.requestSchemaCompliance = compliance; }
    public Map<String, String> getSettings() { return settings; }
    public List<RestMockAction> getActions() { return actions; }

    @Override
    public void setLatency(int latency) {
        this.latency = latency;
    }

    @Override
    public void setMinApplicationDelay(Integer minApplicationDelay) {
        this.minApplicationDelay = minApplicationDelay;
    }

    /** Milliseconds to wait before answering. */
    public int getResponseDelay() {
        return latency + (minApplicationDelay == null ? 0 : minApplicationDelay);
    }
}
