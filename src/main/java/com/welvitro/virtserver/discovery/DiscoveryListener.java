/*
 * A daemon thread that, once started, opens a UDP socket and answers each datagram with a JSON
 * description. The description is built once before the loop from a fixed name, the version from
 * InfoResourceV3 and the ports of the HTTP application connectors. Each reply goes to the sender's
 * socket address. The request's bytes are never read, so any datagram triggers the same answer.
 */
package com.welvitro.virtserver.discovery;

import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;

import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpConnectorFactory;
import io.dropwizard.server.DefaultServerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets clients on the network find this server: every UDP datagram received on the port given by
 * the system property virtserver.discovery.port is answered with the server name, version and
 * application ports. Without that property nothing listens.
 */
public class DiscoveryListener extends Thread {
    public static final String DISCOVERY_PORT_PROPERTY = "virtserver.discovery.port";
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryListener.class);

    private final VirtServerConfiguration configuration;

    public DiscoveryListener(VirtServerConfiguration configuration) {
        super("virtserver-discovery");
        // A daemon thread, so a thread blocked in receive does not keep the JVM running at
        // shutdown.
        setDaemon(true);
        this.configuration = configuration;
    }

    @Override
    public void run() {
        String port = System.getProperty(DISCOVERY_PORT_PROPERTY);
        if (port == null) {
            return;
        }
        // A non-numeric property value throws NumberFormatException, and so does a port already in
        // use or out of range; the catch below logs it and the thread ends without retrying.
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(port))) {
            // Built once: later changes to the connectors or the version are not seen until the
            // thread is started again.
            byte[] answer = describeServer().getBytes(StandardCharsets.UTF_8);
            // The payload is never inspected, so this size only bounds how much of each request is
            // received.
            byte[] buffer = new byte[512];
            // The interrupt flag is checked only between datagrams.
            while (!isInterrupted()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and nothing starts the thread
            // again.
            logger.warn("Discovery listener stopped: {}", e.getMessage());
        }
    }

    private String describeServer() {
        JSONArray ports = new JSONArray();
        // The cast assumes a DefaultServerFactory; any other factory type throws
        // ClassCastException, which run catches, so discovery stops.
        for (ConnectorFactory connector : ((DefaultServerFactory) configuration.getServerFactory()).getApplicationConnectors()) {
            // Only HttpConnectorFactory connectors and their subclasses add a port; other
            // connector types are left out of the list.
            if (connector instanceof HttpConnectorFactory) {
                ports.put(((HttpConnectorFactory) connector).getPort());
            }
        }
        return new JSONObject().put("name", "VirtServer").put("version", InfoResourceV3.getVersion())
                .put("ports", ports).toString();
    }
}
