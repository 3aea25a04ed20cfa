/*
 * Tests DeploymentService built by the same Guice wiring the server uses, over a database created
 * fresh by TestDatabase.create(). Deployments are made by deploy(), which inserts a row, saves the
 * Swagger spec through VirtStorage, builds and registers the deployment, then syncs its port.
 * Tests then start virts and call them over HTTP, and they check ports, listing, tags, stored
 * content types and the shutdown job. The static helpers injector(), deploy(), request(), user(),
 * freePort() and tag() are also used by GroupsResourceV3Test. The EventBus is a process-wide
 * singleton, so it is cleared after each test to keep handlers from leaking into the next one.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.SoapUICoreModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;
import com.sun.net.httpserver.HttpServer;
import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.readyapi.license.LicenseGuiceModule;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.servicev.ServiceVCoreModule;
import com.welvitro.servicev.core.VirtItemHelper;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.gen.resource.model.v3.Tag;
import com.welvitro.virtserver.quartz.ShutdownJob;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.websocket.SocketOutput;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.storage.impl.FileVirtStorage;
import com.welvitro.virtserver.storage.impl.SqlVirtStorage;
import com.welvitro.virtserver.usage.UsageEventPublisher;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.impl.SoapUIVirtBuilder;
import com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

import org.jdbi.v3.core.Jdbi;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The deployment service as the server's Guice wiring creates it, on an H2 database, with Swagger
 * specs deployed the way an upload deploys them (row, stored content, build, port sync).
 */
class DeploymentServiceTest {

    /**
     * Content type under which every spec in these tests is inserted and built; it selects the
     * Swagger builder.
     */
    private static final String SWAGGER = "application/swagger+json";
    /**
     * Swagger 2.0 template whose %d is filled by String.format with the virt's port, for example 0
     * for virts that are never started. The single GET /pets example answers 201 with
     * {"name":"Rex"}, and the start tests check both values.
     */
    private static final String SPEC = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},"
            + "\"x-virt-port\":%d,\"paths\":{\"/pets\":{\"get\":{\"responses\":{\"201\":{\"description\":\"ok\","
            + "\"examples\":{\"application/json\":{\"name\":\"Rex\"}}}}}}}}";

    /**
     * Rebuilt in setUp, so each test gets its own injector, singleton service and database.
     */
    private Injector injector;
    private DeploymentService service;
    private DeploymentDAO deploymentDao;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh database per test means findAll().get(0) is always the row the test just
        // inserted.
        injector = injector(TestDatabase.create());
        service = injector.getInstance(DeploymentService.class);
        deploymentDao = injector.getInstance(DeploymentDAO.class);
    }

    /** The deployment service's Guice wiring over the given database, with bindings the overrides replace. */
    static Injector injector(Jdbi jdbi, Module... overrides) {
        // Modules.override lets the lambda's bindings replace the core modules' bindings for the
        // same keys, and with(overrides) lets callers replace those in turn. DeploymentService is
        // bound as a singleton, so resources taken from the same injector act on the very instance
        // the test holds.
        return Guice.createInjector(Modules.override(new ReadyApiCoreModule(), new SoapUICoreModule(), new ServiceVCoreModule(),
                new LicenseGuiceModule(new LicenseModuleConfiguration(LicensedModule.VirtServer,
                        LicensedModule.VirtServer.getModernName(), InfoResourceV3.getVersion(), "vs_project_", null,
                        false, false, 28800)),
                binder -> {
                    // onDemand DAOs run each call against the given Jdbi, so the test's DAO and
                    // the service see the same rows.
                    binder.bind(DeploymentDAO.class).toInstance(jdbi.onDemand(DeploymentDAO.class));
                    binder.bind(TagsDAO.class).toInstance(jdbi.onDemand(TagsDAO.class));
                    binder.bind(GroupDAO.class).toInstance(jdbi.onDemand(GroupDAO.class));
                    binder.bind(VirtServerUsers.class).toInstance(VirtServerUsers.getInstance());
                    binder.bind(AnalyticsManager.class).toInstance(Analytics.getAnalyticsManager());
                    binder.bind(ConfigurationContainer.class).toInstance(new VirtServerConfigurationContainer(null));
                    // The named binding gives file storage, while the unannotated VirtStorage used
                    // by deploy() is the SQL-backed one.
                    binder.bind(VirtStorage.class).annotatedWith(Names.named("fileVirtStorage")).to(FileVirtStorage.class);
                    binder.bind(VirtStorage.class).to(SqlVirtStorage.class);
                    // Both builders are registered so a stored Swagger spec and an exported
                    // project can each be built.
                    Multibinder<VirtBuilder> builders = Multibinder.newSetBinder(binder, VirtBuilder.class);
                    builders.addBinding().to(SoapUIVirtBuilder.class);
                    builders.addBinding().to(SwaggerVirtBuilder.class);
                    binder.bind(DeploymentService.class).in(Scopes.SINGLETON);
                }).with(overrides));
    }

    @AfterEach
    void clearBus() {
        // Handlers registered on the global bus during a test, such as the InfoResourceV3 in the
        // shutdown test, would otherwise receive events from later tests.
        EventBus.getEventBus().clearEventBus();
    }

    @Test
    void withoutALicenceAnAutoStartDeploymentIsLoadedButItsPortStaysClosed() throws Exception {
        // Uses its own database and two injectors: the first deploys, the second builds a new
        // service over the same rows, acting like a restart.
        Jdbi jdbi = TestDatabase.create();
        int port = freePort();
        Deployment deployment = deploy(injector(jdbi), "auto", port);
        // Auto-start is set in the database after deploying, so only the second service sees it
        // when it loads deployments.
        jdbi.onDemand(DeploymentDAO.class).setAutoStartForDeploymentID(Long.parseLong(deployment.getDeploymentID()), true);

        DeploymentService started = injector(jdbi).getInstance(DeploymentService.class);

        Deployment loaded = started.getDeployment(deployment.getDeploymentID());
        assertEquals("auto", loaded.getVirt().getVirtID());
        assertTrue(loaded.getVirt().getAutoStart());
        assertFalse(started.hasFreeSlot());
        // Gives any start triggered by loading time to bind before the port is checked to be
        // closed.
        Thread.sleep(500);
        assertThrows(IOException.class, () -> get(port));
    }

    @Test
    void uploadedSpecStartsAnswersStopsAndExportsAProjectThatLoadsAgain() throws Exception {
        // Taken from the shared injector, so the resource and this test use the same singleton
        // service.
        DeploymentResourceV3 resource = injector.getInstance(DeploymentResourceV3.class);
        int port = freePort();
        String virtId = UUID.randomUUID().toString();
        InputStream upload = new ByteArrayInputStream(String.format(SPEC, port).getBytes(StandardCharsets.UTF_8));
        assertEquals(201, resource.createDeployment(upload, virtId, null, SWAGGER, user(), request()).getStatus());
        String id = String.valueOf(deploymentDao.findAll().get(0).get("id"));

        // What startVirt does once its licence check has granted a slot.
        Deployment deployment = service.getDeployment(id);
        deployment.prepare();
        service.startDeployment(deployment);
        // Retries while the virt's server binds; a refused connection raises IOException.
        HttpResponse<String> answer = awaitAnswer(port);
        assertEquals(201, answer.statusCode());
        // Compares parsed JSON trees so formatting of the response body does not matter.
        assertEquals(new ObjectMapper().readTree("{\"name\":\"Rex\"}"), new ObjectMapper().readTree(answer.body()));
        assertEquals(200, resource.stopVirt(id, user(), request()).getStatus());
        assertThrows(IOException.class, () -> get(port));

        // The exported project is re-uploaded under the project content type with the same virt
        // ID, which inserts a second row, read back at index 1.
        InputStream exported = (InputStream) resource.getVirt(id, user(), request()).getEntity();
        assertEquals(201, resource.createDeployment(exported, virtId, null, SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE,
                user(), request()).getStatus());
        Deployment reloaded = service.getDeployment(String.valueOf(deploymentDao.findAll().get(1).get("id")));
        assertEquals(virtId, reloaded.getVirt().getVirtID());
        assertEquals("Pets", reloaded.getVirt().getName());
    }

    @Test
    void listFiltersByVirtIdPrefix() throws Exception {
        // Port 0 is enough here because none of these virts is started.
        deploy("abc-1", 0);
        deploy("abd-2", 0);
        deploy("xyz", 0);

        // The filter is a prefix, so "ab" matches abc-1 and abd-2, and null lists all three;
        // listedVirtIds sorts, so list order is not tested.
        assertEquals(List.of("abc-1", "abd-2"), listedVirtIds("ab"));
        assertEquals(List.of("abc-1"), listedVirtIds("abc"));
        assertEquals(List.of("abc-1", "abd-2", "xyz"), listedVirtIds(null));
    }

    @Test
    void portUpdateReachesDatabaseAndVirtAndSharedAutoStartPortsConflict() throws Exception {
        int port = freePort();
        Deployment first = deploy("first", port);
        Deployment second = deploy("second", 0);

        // The new port must reach both the database row and the in-memory virt item.
        service.updatePort(second, port, "localhost", "alice");
        assertEquals(port, deploymentDao.findPortByDeploymentID(Long.parseLong(second.getDeploymentID())));
        assertEquals(port, VirtItemHelper.getPortFrom(second.getDeploymentSummary().getVirtItem()));

        // At this point second holds the same port but has no auto-start, and the check with the
        // predicate built from first's ID reports the port as not used.
        service.setAutoStart(first, true, "localhost", "alice");
        assertFalse(service.isPortUsedBy(port, new DeploymentService.AutoStartedVirtPredicate(first.getDeploymentID())));
        // Once second also auto-starts on that port, its virt item carries the
        // autoStartPortConflict property as "true".
        service.setAutoStart(second, true, "localhost", "alice");
        assertEquals("true", second.getDeploymentSummary().getVirtItem().getProperty("autoStartPortConflict"));
    }

    @Test
    void allocationPicksAFreePortNoOtherDeploymentHolds() throws Exception {
        // One port is held by another deployment in the database and a second is bound by a socket
        // during allocation, so the chosen port must differ from both.
        int taken = freePort();
        deploy("holder", taken);
        Deployment deployment = deploy("new", 0);

        try (ServerSocket busy = new ServerSocket(0)) {
            service.allocatePort(deployment, "localhost", "alice");
            int allocated = VirtItemHelper.getPortFrom(deployment.getDeploymentSummary().getVirtItem());
            assertTrue(allocated > 0);
            assertNotEquals(taken, allocated);
            assertNotEquals(busy.getLocalPort(), allocated);
            assertEquals(allocated, deploymentDao.findPortByDeploymentID(Long.parseLong(deployment.getDeploymentID())));
        }
    }

    @Test
    void aFailedStartGivesBackItsSlot() throws Exception {
        int port = freePort();
        Deployment deployment = deploy("busy", port);
        deployment.prepare();
        // Binding the virt's port first makes the start fail; afterwards no runner and neither
        // running flag may remain.
        try (ServerSocket busy = new ServerSocket(port)) {
            assertThrows(Exception.class, () -> service.startDeployment(deployment));
        }
        assertNull(deployment.getVirtRunner());
        assertFalse(deployment.getDeploymentSummary().getVirtItem().isRunningStartup());
        assertFalse(deployment.getDeploymentSummary().getVirtItem().isRunning());
    }

    @Test
    void tagRenameReachesTheDeploymentInMemory() throws Exception {
        Deployment deployment = deploy("tagged", 0);
        TagsDAO tagsDao = injector.getInstance(TagsDAO.class);
        TagsResourceV3 tags = injector.getInstance(TagsResourceV3.class);
        tags.createTag(tag("blue"), user(), null);
        // The tag is linked directly in the database, then applyTags copies the deployment's tags
        // into its in-memory virt item.
        tagsDao.linkTagIdToDeploymentId(Long.parseLong(deployment.getDeploymentID()), tagsDao.findTagIdByName("blue"));
        service.applyTags(deployment.getDeploymentID(), deployment);

        tags.updateTag("blue", tag("green"), user(), null);

        List<DeploymentTag> expected = List.of(new DeploymentTag("green"));
        // Polls up to 50 times 100 ms, about 5 seconds, because the rename may reach the
        // deployment after updateTag returns.
        for (int i = 0; i < 50 && !expected.equals(deployment.getDeploymentSummary().getVirtItem().getTags()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, deployment.getDeploymentSummary().getVirtItem().getTags());
    }

    @Test
    void aResponseDelayOnASwaggerVirtIsStoredAsAProjectThatReloads() throws Exception {
        String virtId = UUID.randomUUID().toString();
        Deployment deployment = deploy(virtId, 0);
        // Setting a delay on a Swagger virt rewrites its stored content type to the project type;
        // building again from that type must keep the virt ID.
        service.setResponseDelay(deployment, 250);

        String storedType = (String) deploymentDao.findAll().get(0).get("contenttype");
        assertEquals(SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE, storedType);
        assertEquals(virtId, service.createDeployment(deployment.getDeploymentID(), virtId, "alice", storedType, null)
                .getDeploymentSummary().getVirtID());
    }

    @Test
    void aRedeployedContentTypeIsKeptForTheNextStart() throws Exception {
        Deployment deployment = deploy(UUID.randomUUID().toString(), 0);
        DeploymentResourceV3 resource = injector.getInstance(DeploymentResourceV3.class);
        // Exports the deployment as a project, then redeploys it under the project content type;
        // the row must keep that type.
        InputStream project = (InputStream) resource.getVirt(deployment.getDeploymentID(), user(), request()).getEntity();

        assertEquals(200, resource.updateDeployment(deployment.getDeploymentID(), project, false, null,
                SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE, user(), request()).getStatus());
        assertEquals(SoapUIVirtBuilder.READY_API_PROJECT_CONTENT_TYPE, deploymentDao.findAll().get(0).get("contenttype"));
    }

    @Test
    void theShutdownJobReportsTheStopAndStopsRunningDeployments(@TempDir Path home) throws Exception {
        // Thread-safe because the HTTP server's handler thread adds bodies while the test thread
        // reads them.
        List<String> received = new CopyOnWriteArrayList<>();
        // Local usage server on a free port; each request body is recorded and answered 200 with
        // no body, since -1 means no response content.
        HttpServer usageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        usageServer.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        usageServer.start();
        // Redirects user.home to the temp directory for the shutdown run and restores it in
        // finally.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Jdbi jdbi = TestDatabase.create();
            Injector injector = injector(jdbi);
            // Registered on the bus so the audit events raised by the shutdown are written to this
            // test's database.
            InfoResourceV3 info = new InfoResourceV3(jdbi.onDemand(AuditDAO.class), new VirtServerConfiguration());
            EventBus.getEventBus().register(info);
            int port = freePort();
            Deployment deployment = deploy(injector, "pets", port);
            deployment.prepare();
            injector.getInstance(DeploymentService.class).startDeployment(deployment);
            assertEquals(201, awaitAnswer(port).statusCode());
            // Points usage events at the local server.
            ConfigurationContainer configuration = new ConfigurationContainer();
            configuration.setUsageServerUrl("http://localhost:" + usageServer.getAddress().getPort());

            // run() executes the shutdown job on this thread.
            new ShutdownJob(EventBus.getEventBus(), injector.getInstance(HttpVirtEngine.class),
                    new UsageEventPublisher(configuration, null), injector.getInstance(DeploymentService.class)).run();

            assertThrows(IOException.class, () -> get(port));
            List<String> audited = List.of();
            // Polls up to 100 times 50 ms until a usage event has arrived and at least two audit
            // entries exist; the true flag lists entries oldest first.
            for (int i = 0; i < 100 && (received.isEmpty() || audited.size() < 2); i++) {
                Thread.sleep(50);
                audited = info.getAuditLogsFromDB(null, null, null, null, true).stream().map(e -> e.getAction()).toList();
            }
            // the server stop first, then the stop of each running deployment
            assertEquals(List.of("SERVER_STOP", "STOP"), audited);
            // Only the server stop is sent to the usage server, not the deployment stop.
            assertEquals(List.of("SERVER_STOP"), received.stream().map(body -> new JSONObject(body).getString("eventType")).toList());
        } finally {
            usageServer.stop(0);
            System.setProperty("user.home", userHome);
        }
    }

    private Deployment deploy(String virtId, int port) throws Exception {
        return deploy(injector, virtId, port);
    }

    /** Deploys a Swagger spec as an upload does: row, stored content, build, port sync. */
    static Deployment deploy(Injector injector, String virtId, int port) throws Exception {
        DeploymentService service = injector.getInstance(DeploymentService.class);
        // insert returns the new row ID, which the service takes as a string.
        String id = String.valueOf(injector.getInstance(DeploymentDAO.class).insert(virtId, SWAGGER, "alice", null));
        injector.getInstance(VirtStorage.class).saveVirt(id,
                new ByteArrayInputStream(String.format(SPEC, port).getBytes(StandardCharsets.UTF_8)));
        // The deployment is built from the content just saved, then registered before its port is
        // synced.
        service.putDeployment(id, service.createDeployment(id, virtId, "alice", SWAGGER, null));
        service.syncPort(service.getDeployment(id), true);
        return service.getDeployment(id);
    }

    private List<String> listedVirtIds(String filter) throws Exception {
        // Streams the listing to a string and reads each summary's virt ID from the JSON keys the
        // service writes.
        JsonNode list = new ObjectMapper().readTree(SocketOutput.streamingToString(service.buildDeploymentList(filter, false)));
        List<String> virtIds = new ArrayList<>();
        list.get("Deployment Summary List").forEach(summary -> virtIds.add(summary.get("Virt Item").get("Virt ID").asText()));
        // A null comparator sorts by natural order.
        virtIds.sort(null);
        return virtIds;
    }

    private static HttpResponse<String> awaitAnswer(int port) throws Exception {
        // Tries up to 101 times, 100 ms apart, about 10 seconds, then rethrows the last
        // IOException.
        for (int i = 0; ; i++) {
            try {
                return get(port);
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * A refused connection raises IOException, which tests use to prove a port is closed.
     */
    private static HttpResponse<String> get(int port) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/pets")).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Proxy whose getRemoteHost returns "localhost" while every other method returns null.
     */
    static HttpServletRequest request() {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getRemoteHost") ? "localhost" : null);
    }

    /**
     * Binds an ephemeral port, closes it and returns its number; the port is only known to be free
     * at that moment.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Tag tag(String name) {
        Tag tag = new Tag();
        tag.setName(name);
        return tag;
    }

    /**
     * Principal named "alice", with no roles, not secure and no authentication scheme.
     */
    static SecurityContext user() {
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return () -> "alice";
            }

            @Override
            public boolean isUserInRole(String role) {
                return false;
            }

            @Override
            public boolean isSecure() {
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return null;
            }
        };
    }
}
