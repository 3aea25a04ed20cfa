/*
 * Runs Jetty on a free localhost port with Jersey serving the v1.1 and v1.2 deployment resources,
 * both built around one recording subclass of the v3 resource. Each test sends a real HTTP request
 * and requires a 200. It then compares the last v3 call recorded, which is the method name
 * followed by its arguments in order, with request bodies read into text. The recorder and server
 * are static and shared, and each call overwrites lastCall, so each check must follow its own
 * request directly.
 */
package com.welvitro.virtserver.resources.v1;

import com.welvitro.virtserver.resources.v2.DeploymentResourceV2;
import com.welvitro.virtserver.resources.v3.DeploymentResourceV3;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The v1.1 and v1.2 deployment resources served over HTTP, with the v3 resource they pass their
 * arguments to recording what reaches it.
 */
class DeploymentsDelegationTest {

    /**
     * One recorder shared by both older resources and every test.
     */
    private static final RecordingV3 v3 = new RecordingV3();
    private static Server server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        // Registered as instances, so Jersey serves these objects and calls reach the recorder
        // instead of new ones Jersey would create.
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig()
                .register(new DeploymentResource(v3)).register(new DeploymentResourceV2(v3)))), "/*");
        // Port 0 lets the system choose a free port; the real one is read once the server has
        // started.
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
        // The connector knows its bound port only after start(), which is why base is built last.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    void v11UploadReachesV3WithVirtIdPasswordAndContentType() throws Exception {
        // The virtID and projectPassword query values and the Content-Type header must arrive as
        // v3 arguments in that order, with the body text unchanged.
        send(HttpRequest.newBuilder(URI.create(base + "/api/v1.1/deployments?virtID=abc&projectPassword=secret"))
                .header("Content-Type", "application/zip").POST(HttpRequest.BodyPublishers.ofString("zip bytes")));
        assertEquals(Arrays.asList("createDeployment", "zip bytes", "abc", "secret", "application/zip"), v3.lastCall);
    }

    @Test
    void v12RedeployAndListReachV3WithTheirArguments() throws Exception {
        // Path segment 7 arrives as the string "7" and autoStart=true as Boolean true, which is
        // why the expected list mixes a string and a boolean.
        send(HttpRequest.newBuilder(URI.create(base + "/api/v1.2/deployments/7?autoStart=true&projectPassword=pw"))
                .header("Content-Type", "application/swagger+yaml").PUT(HttpRequest.BodyPublishers.ofString("swagger: '2.0'")));
        assertEquals(Arrays.asList("updateDeployment", "7", "swagger: '2.0'", true, "pw", "application/swagger+yaml"), v3.lastCall);

        // Only the filter and fetchChunks values are recorded for the listing call.
        send(HttpRequest.newBuilder(URI.create(base + "/api/v1.2/deployments?filter=ab&fetchChunks=true")).GET());
        assertEquals(Arrays.asList("getDeployments", "ab", true), v3.lastCall);
    }

    private static void send(HttpRequest.Builder request) throws Exception {
        // The response body is the assertion message, so a failure shows the server's error text.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }

    /**
     * Overrides the three methods the older resources call; the constructor gets null for all
     * eight dependencies, which these overrides never touch.
     */
    private static class RecordingV3 extends DeploymentResourceV3 {
        /**
         * Volatile because Jetty's request threads write it and the test thread reads it.
         */
        private volatile List<Object> lastCall;

        RecordingV3() {
            super(null, null, null, null, null, null, null, null);
        }

        @Override
        public Response createDeployment(InputStream virtContents, String virtID, String projectPassword, String contentType,
                SecurityContext securityContext, HttpServletRequest request) {
            // The body is read during the call so the recorded value is plain text that equals can
            // compare.
            lastCall = Arrays.asList("createDeployment", read(virtContents), virtID, projectPassword, contentType);
            return Response.ok().build();
        }

        @Override
        public Response updateDeployment(String deploymentId, InputStream data, Boolean autoStart, String projectPassword,
                String contentType, SecurityContext securityContext, HttpServletRequest request) {
            lastCall = Arrays.asList("updateDeployment", deploymentId, read(data), autoStart, projectPassword, contentType);
            return Response.ok().build();
        }

        @Override
        public Response getDeployments(String filter, Boolean fetchChunks, SecurityContext securityContext, HttpServletRequest request) {
            lastCall = Arrays.asList("getDeployments", filter, fetchChunks);
            return Response.ok().build();
        }

        /**
         * Reads the whole stream as UTF-8 and wraps IOException unchecked so it can be used inside
         * the list built by each override.
         */
        private static String read(InputStream in) {
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
