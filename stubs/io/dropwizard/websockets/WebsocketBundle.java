/*
 * Stand-in for the dropwizard-websockets bundle: its served releases are built for Dropwizard 1,
 * whose Bundle type Dropwizard 2 no longer has. Registers annotated endpoints with Jetty's
 * javax.websocket container, which honours each @ServerEndpoint's configurator and subprotocols.
 */
package io.dropwizard.websockets;

import io.dropwizard.ConfiguredBundle;
import io.dropwizard.setup.Environment;

import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class WebsocketBundle implements ConfiguredBundle<Object> {
    private final Class<?>[] endpoints;

    public WebsocketBundle(Class<?>... endpoints) {
        this.endpoints = endpoints;
    }

    @Override
    public void run(Object configuration, Environment environment) {
        WebSocketServerContainerInitializer.configure(environment.getApplicationContext(), (context, container) -> {
            for (Class<?> endpoint : endpoints) {
                container.addEndpoint(endpoint);
            }
        });
    }
}
