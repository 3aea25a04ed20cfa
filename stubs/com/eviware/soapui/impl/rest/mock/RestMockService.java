/* Stand-in for the vendor framework's RestMockService: a REST mock service of a project (port, base path, actions), backed by its saved config. */
package com.eviware.soapui.impl.rest.mock;

import com.eviware.soapui.config.RESTMockServiceConfig;
import com.eviware.soapui.impl.rest.RestRequestInterface.HttpMethod;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.ready.virt.SvpMockService;
import com.eviware.soapui.ready.virt.datasource.VirtDataSources;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

public class RestMockService implements SvpMockService {

    private final WsdlProject project;
    private final RESTMockServiceConfig config;
    private final VirtDataSources dataSources = new VirtDataSources();

    public RestMockService(WsdlProject project, RESTMockServiceConfig config) {
        this.project = project;
        this.config = config;
    }

    @Override
    public String getId() {
        return config.getId();
    }

    @Override
    public String getName() {
        return config.getName();
    }

    public void setName(String name) {
        config.setName(name);
    }

    public int getPort() {
        return config.getPort();
    }

    public void setPort(int port) {
        config.setPort(port);
    }

    /** "/", "" or e.g. "/api". */
    public String getPath() {
        return config.getPath();
    }

    public void setPath(String path) {
        config.setPath(path);
    }

    public boolean getAutoStart() {
        return config.getAutoStart();
    }

    public void setAutoStart(boolean autoStart) {
        config.setAutoStart(autoStart);
    }

    public void setAutoOptionsEnabled(boolean autoOptions) {
        config.setAutoOptions(autoOptions);
    }

    public void setResponsePropertyExpansion(boolean expansion) {
        config.setResponsePropertyExpansion(expansion);
    }

    public Settings getSettings() {
        return (key, value) -> {
            if (value == null) {
                config.getSettings().remove(key);
            } else {
                config.getSettings().put(key, value);
            }
        };
    }

    public RESTMockServiceConfig getConfig() {
        return config;
    }

    @Override
    public WsdlProject getProject() {
        return project;
    }

    @Override
    public VirtDataSources getDataSources() {
        return dataSources;
    }

    public RestMockAction addEmptyMockAction(HttpMethod method, String path) {
        RestMockAction action = new RestMockAction(method, path);
        config.getActions().add(action);
        return action;
    }

    /**
     * The action for the method and request path (which includes the base path), preferring
     * literal path segments over templated ones; null when none fits.
     */
    public RestMockAction findMockAction(String method, String requestPath) {
        String base = getPath() == null ? "" : getPath().replaceAll("/+$", "");
        if (!requestPath.equals(base) && !requestPath.startsWith(base + "/")) {
            return null;
        }
        String path = requestPath.substring(base.length());
        return config.getActions().stream()
                .filter(action -> action.getMethod().name().equalsIgnoreCase(method) && action.match(path) >= 0)
                .max(Comparator.comparingInt(action -> action.match(path)))
                .orElse(null);
    }

    /** The methods some action answers at the request path. */
    public Set<HttpMethod> getAllowedMethods(String requestPath) {
        Set<HttpMethod> methods = EnumSet.noneOf(HttpMethod.class);
        for (HttpMethod method : HttpMethod.values()) {
            if (findMockAction(method.name(), requestPath) != null) {
                methods.add(method);
            }
        }
        return methods;
    }
}
