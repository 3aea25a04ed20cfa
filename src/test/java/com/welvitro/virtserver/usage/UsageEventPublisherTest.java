/*
 * Runs a JDK HttpServer as the usage server, which records each request and answers with the
 * status in the status field. An in-memory H2 schema backs UsageEventsDAO. One test shows an event
 * posted to /usageEvents with a Basic header, leaving nothing stored. The other shows that a
 * refused event is stored and later resent by SendBackUpEventsJob, after an OPTIONS request, and
 * then removed.
 */
package com.welvitro.virtserver.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.UsageEventsDAO;
import com.welvitro.virtserver.quartz.SendBackUpEventsJob;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageEventPublisherTest {
    /** Method, path and body of each request the usage server received. */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread writes it and the server's handler threads read it.
     */
    private volatile int status = 200;
    private HttpServer usageServer;
    private UsageEventsDAO eventsDao;
    private ConfigurationContainer configuration;
    private String userHome;

    @BeforeEach
    void setUp(@TempDir Path home) throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        usageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        usageServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The fourth element holds the Authorization header, or null if none was sent.
            received.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body,
                    exchange.getRequestHeaders().getFirst("Authorization")});
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        usageServer.start();

        // A unique name keeps each test's database apart, and DB_CLOSE_DELAY=-1 keeps it alive
        // after the migration connection closes.
        String url = "jdbc:h2:mem:usage-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
        }
        Jdbi jdbi = Jdbi.create(url);
        jdbi.installPlugin(new SqlObjectPlugin());
        eventsDao = jdbi.onDemand(UsageEventsDAO.class);

        configuration = new ConfigurationContainer();
        // The publisher is pointed at the local server's bound port.
        configuration.setUsageServerUrl("http://localhost:" + usageServer.getAddress().getPort());
    }

    @AfterEach
    void tearDown() {
        usageServer.stop(0);
        System.setProperty("user.home", userHome);
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about 5 seconds, then asserts once more so that
     * a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void eventReachesTheUsageServer() throws Exception {
        new UsageEventPublisher(configuration, eventsDao).publishEvent(EventType.VIRT_START, "pets");

        // A timed poll waits for the request, whether the event is sent on this thread or another
        // one.
        String[] request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request[0]);
        assertEquals("/usageEvents", request[1]);
        assertTrue(request[3].startsWith("Basic "));
        JSONObject event = new JSONObject(request[2]);
        assertEquals("VIRT_START", event.getString("eventType"));
        assertEquals("pets", event.getString("virtId"));
        assertTrue(!event.getString("virtServerId").isEmpty());
        assertEquals(0, event.getJSONArray("runningVirts").length());
        // A successful send leaves no stored event.
        assertEquals(0, eventsDao.countEvents());
    }

    @Test
    void refusedEventIsStoredAndSentAgainLater() throws Exception {
        UsageEventPublisher publisher = new UsageEventPublisher(configuration, eventsDao);
        // Set after the publisher is built, so only the send is refused with 503.
        status = 503;
        publisher.publishEvent(EventType.SERVER_START, null);
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
        // Polled instead of checked once, because the event may be stored after the request
        // reached the server.
        await(() -> eventsDao.countEvents() == 1);

        status = 200;
        // The status is back to 200 before the job resends.
        new SendBackUpEventsJob(configuration, publisher, eventsDao).run();

        // The job first sends an OPTIONS request, then a PUT with the stored event.
        assertEquals("OPTIONS", received.poll(10, TimeUnit.SECONDS)[0]);
        String[] resent = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(resent);
        assertEquals("PUT", resent[0]);
        assertEquals("SERVER_START", new JSONObject(resent[2]).getString("eventType"));
        // The stored event is deleted after the resend succeeds.
        await(() -> eventsDao.countEvents() == 0);
    }
}
