/*
 * Deploys specs and project zips through DeploymentBuilder and checks the answers over HTTP. setUp
 * builds a Guice injector from the SoapUI and ServiceV core modules, with one shared
 * ConfigurationContainer, and picks a free port that each spec embeds in its host or server URL.
 * The content goes into an in-memory VirtStorage map under a deployment id. A test then builds,
 * prepares and starts the deployment in that order and calls it with HttpClient. tearDown stops
 * and releases any deployment left over.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.SoapUICoreModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.engine.SvpEngine;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.DeploymentBuilder;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.ProjectInputStreamCreator;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Specs and project zips deployed through the server's builders, started on a free localhost
 * port and called over HTTP.
 */
class VirtServingTest {

    /**
     * This type selects the Swagger builder for both Swagger 2 and OpenAPI 3 specs.
     */
    private static final String SWAGGER = "application/swagger+json";
    private static final String PROJECT_ZIP = SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE;
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Holds stored content by deployment id; the builder reads it back through readVirt.
     */
    private final Map<String, byte[]> stored = new HashMap<>();
    private final VirtStorage storage = new VirtStorage() {
        @Override
        public void saveVirt(String deploymentId, InputStream in) throws IOException {
            stored.put(deploymentId, in.readAllBytes());
        }

        @Override
        public InputStream readVirt(String deploymentId) {
            // An unknown id gives null, and ByteArrayInputStream then throws NullPointerException.
            return new ByteArrayInputStream(stored.get(deploymentId));
        }

        @Override
        public void deleteVirt(String deploymentId) {
            stored.remove(deploymentId);
        }
    };

    private Injector injector;
    private Deployment deployment;
    private int port;

    @BeforeEach
    void setUp() throws IOException {
        // The configuration is bound to one instance, so deploymentBuilder gets the same object
        // the engine sees.
        injector = Guice.createInjector(new SoapUICoreModule(), new ServiceVCoreModule(),
                binder -> binder.bind(ConfigurationContainer.class).toInstance(new ConfigurationContainer()));
        // The socket is bound to port 0, then closed, freeing the chosen port for the virt to
        // listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void tearDown() {
        // The deployment stays null if a test fails before it is built.
        if (deployment != null) {
            deployment.stop();
            deployment.release();
        }
    }

    @Test
    void swagger2SpecAnswersWithItsStatusExampleAndHeaderUntilStopped() throws Exception {
        // A Swagger 2 spec with basePath /api and a 200 response carrying an X-Rate-Limit header
        // example of 5 and a JSON example. A 404 response is also listed.
        deployAndStart(SWAGGER, "{\"swagger\":\"2.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
                + "\"host\":\"localhost:" + port + "\",\"basePath\":\"/api\",\"produces\":[\"application/json\"],"
                + "\"paths\":{\"/pets/{petId}\":{\"get\":{\"responses\":{\"404\":{\"description\":\"missing\"},"
                + "\"200\":{\"description\":\"a pet\",\"headers\":{\"X-Rate-Limit\":{\"type\":\"integer\",\"example\":5}},"
                + "\"examples\":{\"application/json\":{\"id\":7,\"name\":\"Rex\"}}}}}}}}");
        RemoteVirtState state = deployment.getDeploymentSummary().getVirtItem();
        assertTrue(state.isRunning());
        // After startVirt returns, the state reports running and no longer starting.
        assertFalse(state.isRunningStartup());

        // The request path includes the /api base path.
        HttpResponse<String> response = get("/api/pets/7", null);

        assertEquals(200, response.statusCode());
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("5", response.headers().firstValue("X-Rate-Limit").orElse(null));
        assertEquals(JSON.readTree("{\"id\":7,\"name\":\"Rex\"}"), JSON.readTree(response.body()));
        // One call has been recorded as one transaction.
        assertEquals(1, deployment.getTransactions().size());
        // The same path without /api matches no operation and gets 404.
        assertEquals(404, get("/pets/7", null).statusCode());

        deployment.stop();

        assertFalse(state.isRunning());
        // Once the virt is stopped, nothing listens on the port, so the connection fails with
        // IOException.
        assertThrows(IOException.class, () -> get("/api/pets/7", null));
    }

    @Test
    void openApi3SpecAnswersWithAnExampleBuiltFromTheSchema() throws Exception {
        // An OpenAPI 3 spec whose server URL adds /v1, and whose 201 response refers to a Pet
        // schema. The name has the example "Rex", while the id has only a type.
        deployAndStart(SWAGGER, "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
                + "\"servers\":[{\"url\":\"http://localhost:" + port + "/v1\"}],"
                + "\"paths\":{\"/pets\":{\"post\":{\"responses\":{\"201\":{\"description\":\"created\",\"content\":"
                + "{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}},"
                + "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"properties\":{"
                + "\"id\":{\"type\":\"integer\"},\"name\":{\"type\":\"string\",\"example\":\"Rex\"}}}}}}");

        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/v1/pets")).POST(HttpRequest.BodyPublishers.ofString("{}")));

        assertEquals(201, response.statusCode());
        JsonNode body = JSON.readTree(response.body());
        assertEquals("Rex", body.get("name").asText());
        // The id carries no example, so its value is generated from the integer type.
        assertTrue(body.get("id").isInt());

        deployment.stop();

        assertThrows(IOException.class, () -> get("/v1/pets", null));
    }

    @Test
    void acceptHeaderChoosesTheResponseAndAnUnmatchedAcceptGetsTheDefaultResponse() throws Exception {
        // One 200 response offers both a JSON example and an XML example.
        deployAndStart(SWAGGER, "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
                + "\"servers\":[{\"url\":\"http://localhost:" + port + "\"}],"
                + "\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"200\":{\"description\":\"pets\",\"content\":{"
                + "\"application/json\":{\"example\":[{\"name\":\"Rex\"}]},"
                + "\"application/xml\":{\"example\":\"<pets><pet>Rex</pet></pets>\"}}}}}}}}");

        // An exact Accept header picks the XML example.
        HttpResponse<String> xml = get("/pets", "application/xml");
        assertEquals(200, xml.statusCode());
        assertEquals("application/xml", xml.headers().firstValue("Content-Type").orElse(null));
        assertEquals("<pets><pet>Rex</pet></pets>", xml.body());

        for (String accept : new String[] { null, "*/*", "text/plain, application/json;q=0.9" }) {
            HttpResponse<String> json = get("/pets", accept);
            assertEquals("application/json", json.headers().firstValue("Content-Type").orElse(null), "Accept " + accept);
            assertEquals(JSON.readTree("[{\"name\":\"Rex\"}]"), JSON.readTree(json.body()));
        }

        // text/html matches neither type, so the answer is 406 with a JSON message.
        HttpResponse<String> unmatched = get("/pets", "text/html");
        assertEquals(406, unmatched.statusCode());
        assertEquals("Missing matching response for specified Accept header.", JSON.readTree(unmatched.body()).get("message").asText());
    }

    @Test
    void exportedProjectLoadsWithTheSameVirtIdAndKeepsTheResponseDelay() throws Exception {
        // A random id is given to the Swagger build and then to the project deployment, and the
        // two must match.
        String virtId = UUID.randomUUID().toString();
        SwaggerVirtBuilder swaggerBuilder = injector.getInstance(SwaggerVirtBuilder.class);
        // The Swagger virt is built directly, with a state carrying virtId and a null third
        // argument.
        Virt swaggerVirt = swaggerBuilder.build(new ByteArrayInputStream(("{\"swagger\":\"2.0\",\"info\":{\"title\":\"Slow\",\"version\":\"1\"},"
                + "\"host\":\"localhost:" + port + "\",\"paths\":{\"/ping\":{\"get\":{\"responses\":{\"200\":{\"description\":\"pong\","
                + "\"examples\":{\"application/json\":{\"pong\":true}}}}}}}}").getBytes(StandardCharsets.UTF_8)),
                new RemoteVirtState(virtId), null);
        // what DeploymentService.setResponseDelay stores
        swaggerVirt.getConstraints().setLatency(0);
        // A 300 ms minimum application delay is set; the check below proves it survives the
        // export.
        swaggerVirt.getConstraints().setMinApplicationDelay(300);
        // The virt's project is exported to bytes and stored under id "2", so the project-zip
        // builder loads it.
        stored.put("2", injector.getInstance(ProjectInputStreamCreator.class)
                .getProjectInputStream(swaggerVirt.getGenericMockService().getProject()).readAllBytes());

        // The project zip type selects the SoapUI builder; the virt id and the spec's title "Slow"
        // must be kept.
        deployment = deploymentBuilder("2", virtId, PROJECT_ZIP).build();
        assertEquals(virtId, deployment.getVirt().getVirtID());
        assertEquals("Slow", deployment.getVirt().getName());
        deployment.prepare();
        deployment.startVirt();

        long started = System.nanoTime();
        HttpResponse<String> response = get("/ping", null);

        // 300 ms is 300,000,000 ns, so the call must take at least the configured delay.
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        assertEquals(200, response.statusCode());
        assertEquals(JSON.readTree("{\"pong\":true}"), JSON.readTree(response.body()));
    }

    /**
     * Always uses deployment id "1" with a fresh random virt id, and leaves the started deployment
     * in the field for tearDown.
     */
    private void deployAndStart(String contentType, String content) throws Exception {
        stored.put("1", content.getBytes(StandardCharsets.UTF_8));
        deployment = deploymentBuilder("1", UUID.randomUUID().toString(), contentType).build();
        deployment.prepare();
        deployment.startVirt();
    }

    /**
     * Each call builds a new registry from the injector's builders; the user is "tester" and the
     * project password is null.
     */
    private DeploymentBuilder.DeploymentCreator deploymentBuilder(String deploymentId, String virtId, String contentType) {
        VirtBuilderRegistry registry = new VirtBuilderRegistry(Set.of(injector.getInstance(SwaggerVirtBuilder.class),
                injector.getInstance(SoapUIVirtBuilder.class)));
        return DeploymentBuilder.create()
                .deploymentID(deploymentId)
                .virtServerConfiguration(injector.getInstance(ConfigurationContainer.class))
                .virtID(virtId)
                .userID("tester")
                .contentType(contentType)
                .projectPassword(null)
                .svpEngine(injector.getInstance(SvpEngine.class))
                .virtStorage(storage)
                .virtBuilderRegistry(registry);
    }

    private URI uri(String path) {
        return URI.create("http://localhost:" + port + path);
    }

    /**
     * A null accept sends no Accept header.
     */
    private HttpResponse<String> get(String path, String accept) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).GET();
        if (accept != null) {
            request.header("Accept", accept);
        }
        return send(request);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        // A new client is made for every request.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
