/*
 * Exercises the v3 deployment resource and HarService against virts deployed through the
 * DeploymentServiceTest helpers, each test over its own fresh test database. Running virts are
 * started directly through DeploymentService and hit with real HTTP requests. The tests then read
 * the transaction log, a single exchange, HAR output, tags, deletion and group-based access
 * through the resource methods. The json helper turns either a streamed or a string entity into a
 * tree after requiring a 200, and the global event bus is cleared after each test.
 */
package com.welvitro.virtserver.resources.v3;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.gen.resource.model.v3.Metadata;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.service.HarService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class DeploymentResourceV3Test {

    @AfterEach
    void clearBus() {
        EventBus.getEventBus().clearEventBus();
    }

    @Test
    void requestsToARunningVirtAreLoggedAndOneIsFoundByItsTimestamp() throws Exception {
        Injector injector = DeploymentServiceTest.injector(TestDatabase.create());
        int port = DeploymentServiceTest.freePort();
        Deployment deployment = DeploymentServiceTest.deploy(injector, "pets", port);
        String id = deployment.getDeploymentID();
        // What startVirt does once its licence check has granted a slot.
        deployment.prepare();
        injector.getInstance(DeploymentService.class).startDeployment(deployment);
        try {
            // Three requests in a fixed order; the log must list their endpoints, path plus query,
            // in the same order.
            for (String path : List.of("/pets", "/pets?name=rex", "/owners")) {
                send(port, path);
            }
            DeploymentResourceV3 resource = injector.getInstance(DeploymentResourceV3.class);

            JsonNode log = json(resource.getTransactionLog(id, null, null));
            List<String> endpoints = new ArrayList<>();
            log.forEach(exchange -> endpoints.add(exchange.get("endpoint").asText()));
            assertEquals(List.of("/pets", "/pets?name=rex", "/owners"), endpoints);

            // The second exchange fetched by its own timestamp equals the log entry; a timestamp
            // of "1" matches nothing and answers 404.
            JsonNode second = log.get(1);
            assertEquals(second, json(resource.getMessageExchange(id, second.get("timestamp").asText(), null, null)));
            assertEquals(404, resource.getMessageExchange(id, "1", null, null).getStatus());
        } finally {
            // Stopped in finally so the port and listener are released even when an assert fails.
            deployment.stop();
        }
    }

    @Test
    void requestsGoToAHarFileOnlyWhileHarLoggingIsOn(@TempDir Path home) throws Exception {
        // user.home points at a fresh directory for this test, so anything resolved from the home
        // directory starts empty, and it is restored in finally.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Injector injector = DeploymentServiceTest.injector(TestDatabase.create());
            int port = DeploymentServiceTest.freePort();
            Deployment deployment = DeploymentServiceTest.deploy(injector, "pets", port);
            deployment.prepare();
            injector.getInstance(DeploymentService.class).startDeployment(deployment);
            HarService har = injector.getInstance(HarService.class);

            send(port, "/pets");
            // The first request is sent before HAR logging is on, so the fetch finds nothing and
            // answers 404.
            assertEquals(404, har.fetchFiltered(p -> true, "alice", "localhost").getStatus());
            // Enabling HAR logging in the shared configuration takes effect for the running virt
            // without a restart, as the two later requests show.
            injector.getInstance(ConfigurationContainer.class).setHarLogEnabled(true);
            send(port, "/pets?name=rex");
            send(port, "/owners");
            // Stopped before fetching, so no later request can add HAR entries.
            deployment.stop();

            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            ((StreamingOutput) har.fetchFiltered(p -> true, "alice", "localhost").getEntity()).write(zipped);
            // The fetch is a zip with exactly one entry, whose log entries hold only the two
            // requests sent after logging was enabled.
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()))) {
                assertNotNull(zip.getNextEntry());
                List<String> urls = new ArrayList<>();
                new ObjectMapper().readTree(zip.readAllBytes()).at("/log/entries").forEach(e -> urls.add(e.at("/request/url").asText()));
                assertEquals(List.of("/pets?name=rex", "/owners"), urls);
                assertNull(zip.getNextEntry());
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * The response body is discarded and its status is not checked; only the server-side logging
     * matters.
     */
    private static void send(int port, String path) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    @Test
    void aDeploymentIsFetchedTaggedUntaggedAndDeleted() throws Exception {
        Injector injector = DeploymentServiceTest.injector(TestDatabase.create());
        // Port 0 and never started: this test works only on the stored deployment and its tags.
        String id = DeploymentServiceTest.deploy(injector, "pets", 0).getDeploymentID();
        DeploymentResourceV3 resource = injector.getInstance(DeploymentResourceV3.class);
        SecurityContext alice = DeploymentServiceTest.user();
        HttpServletRequest request = DeploymentServiceTest.request();
        // The tag must exist before it can be assigned to the deployment.
        injector.getInstance(TagsResourceV3.class).createTag(DeploymentServiceTest.tag("blue"), alice, request);

        // The JSON keys contain spaces, as the resource writes them.
        assertEquals("pets", json(resource.getDeployment(id, alice, request)).get("Virt Item").get("Virt ID").asText());
        assertEquals(201, resource.assignTag(id, DeploymentServiceTest.tag("blue"), alice, request).getStatus());
        // JSON pointer to the name of the first assigned tag; after unassigning, the same array
        // has size 0.
        assertEquals("blue", json(resource.getAssignedTags(id, alice, request)).at("/Virt Item/Tags/0/name").asText());
        assertEquals(200, resource.unassignTag(id, "blue", alice, request).getStatus());
        assertEquals(0, json(resource.getAssignedTags(id, alice, request)).at("/Virt Item/Tags").size());
        // After deletion the deployment is gone, so fetching it answers 404.
        assertEquals(200, resource.deleteDeployment(id, alice, request).getStatus());
        assertEquals(404, resource.getDeployment(id, alice, request).getStatus());
    }

    @Test
    void aUserOutsideTheVirtsGroupMayNotHaveItsPortReallocated() throws Exception {
        Injector injector = DeploymentServiceTest.injector(TestDatabase.create());
        int port = DeploymentServiceTest.freePort();
        String id = DeploymentServiceTest.deploy(injector, "pets", port).getDeploymentID();
        GroupDAO groups = injector.getInstance(GroupDAO.class);
        // Puts the deployment into a new group that the helper's user is not in.
        groups.addDeploymentToGroup(Integer.parseInt(id), groups.saveGroup("ops"));

        // An empty Metadata is enough: the 403 comes from the group check, and the stored port
        // stays as deployed.
        assertEquals(403, injector.getInstance(DeploymentResourceV3.class)
                .updateDeploymentMetadata(id, new Metadata(), DeploymentServiceTest.user(), DeploymentServiceTest.request()).getStatus());
        assertEquals(port, injector.getInstance(DeploymentDAO.class).findPortByDeploymentID(Long.parseLong(id)));
    }

    /**
     * Requires a 200 first; the entity must be streamed output or a string, or the cast fails with
     * a ClassCastException.
     */
    private static JsonNode json(Response response) throws Exception {
        assertEquals(200, response.getStatus());
        if (response.getEntity() instanceof StreamingOutput output) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            output.write(out);
            return new ObjectMapper().readTree(out.toByteArray());
        }
        return new ObjectMapper().readTree((String) response.getEntity());
    }
}
