/* Stand-in for the vendor virtualization engine's SoapUIHttpVirt: an HTTP virt whose name, id, port, path and auto-start are those of its mock service. */
package com.welvitro.servicev.core.engine.impl.soapui;

import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.model.Constraints;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.http.HttpVirt;

public abstract class SoapUIHttpVirt implements HttpVirt {

    private static final int DEFAULT_STARTING_PORT = 9000;

    private final RestMockService mockService;

    protected SoapUIHttpVirt(RestMockService mockService) {
        this.mockService = mockService;
    }

    @Override
    public RestMockService getGenericMockService() {
        return mockService;
    }

    @Override
    public void synchTo(RemoteVirtState state) {
        state.setTitle(getName());
        state.setVirtType(getClass().getSimpleName());
        VirtItemHelper.setAutoStartVirt(state, getAutoStart());
        VirtItemHelper.setPortOn(state, getPort());
        state.setProperty("Path", mockService.getPath());
        state.setProperty("isHttpSecure", String.valueOf(false));
        state.setProperty("routeModeEnabled", String.valueOf(false));
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        mockService.setAutoStart(autoStart);
    }

    @Override
    public boolean getAutoStart() {
        return mockService.getAutoStart();
    }

    @Override
    public String getName() {
        return mockService.getName();
    }

    @Override
    public String getVirtID() {
        return mockService.getId();
    }

    /** Kept in the mock service's config, so the delay is saved with the project. */
    @Override
    public Constraints getConstraints() {
        return mockService.getConfig();
    }

    @Override
    public int getPort() {
        return mockService.getPort();
    }

    @Override
    public void setPort(int port) {
        mockService.setPort(port);
    }

    @Override
    public int getDefaultStartingPort() {
        return DEFAULT_STARTING_PORT;
    }

    /** Answers with CORS headers and to preflight OPTIONS requests. */
    public void setCorsEnabled(boolean corsEnabled) {
        mockService.getConfig().setCorsEnabled(corsEnabled);
    }
}
