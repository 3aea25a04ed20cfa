package com.welvitro.virtserver.resources.websocket;

import com.welvitro.virtserver.VirtServer;

import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the websocket container the endpoint instance Guice holds, so every connection shares
 * the one endpoint that is registered on the event bus and knows the deployment service.
 */
public class SocketEndpointConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) {
        return VirtServer.getInjector().getInstance(endpointClass);
    }
}
