/*
 * Each test creates its own in-memory H2 database, applies the Liquibase changelog to it, and
 * reaches it through Jdbi SQL objects. Rows are dated relative to now so the cleanup jobs can be
 * checked against retention periods: audit rows are removed only when removal is switched on, and
 * statistics rows are removed past their retention. The heartbeat test starts a local HTTP server
 * as the usage endpoint, runs the heartbeat and usage-tracking jobs in a fixed order, and collects
 * the JSON events they post. The ConfigurationContainer field is new for each test and is the only
 * settings object the jobs read.
 */
package com.welvitro.virtserver.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.StatisticsDAO;
import com.welvitro.virtserver.db.dao.UsageEventsDAO;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduledJobsTest {
    private Jdbi jdbi;
    private final ConfigurationContainer configuration = new ConfigurationContainer();

    @BeforeEach
    void setUp() throws Exception {
        // The nanoTime suffix gives each test its own database. DB_CLOSE_DELAY=-1 keeps an
        // in-memory database alive after its last connection closes, which is needed because the
        // migration connection is closed before Jdbi opens its own.
        String url = "jdbc:h2:mem:jobs-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            // An empty context string runs the changesets of migrations.xml without filtering by
            // context.
            new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
        }
        jdbi = Jdbi.create(url);
        // The SqlObject plugin is what lets onDemand build the DAO interfaces used below.
        jdbi.installPlugin(new SqlObjectPlugin());
    }

    private static Instant daysAgo(int days) {
        return Instant.now().minus(days, ChronoUnit.DAYS);
    }

    @Test
    void auditRowsOlderThanTheRetentionAreRemovedOnlyWhenRemovalIsOn() {
        AuditDAO audit = jdbi.onDemand(AuditDAO.class);
        // With a retention of 1 week (7 days), the row from 10 days ago is past it and the row
        // from 2 days ago is not.
        audit.insertAudit("admin", daysAgo(10), "Start", "SUCCESS", "localhost", "old", 1L, null);
        audit.insertAudit("admin", daysAgo(2), "Start", "SUCCESS", "localhost", "recent", 1L, null);
        configuration.setKeepAuditLogTime(1);
        configuration.setKeepAuditLogUnit("Weeks");
        AuditLogCleanupJob job = new AuditLogCleanupJob(configuration, audit);

        job.run();
        // Removal of old audit logs is off by default, so the first run keeps both rows.
        assertEquals(2, audit.getAllAuditLogs().size());

        configuration.setRemoveOldAuditLogs(true);
        job.run();
        assertEquals(List.of("recent"), audit.getAllAuditLogs().stream().map(e -> e.getDescription()).collect(Collectors.toList()));
    }

    @Test
    void statisticsRowsOlderThanTheRetentionAreRemoved() {
        StatisticsDAO statistics = jdbi.onDemand(StatisticsDAO.class);
        // With a retention of 1 month, the row from 40 days ago goes and the row from 20 days ago,
        // with 2 requests, stays.
        statistics.insertStatistics(daysAgo(40), 1, 5L);
        statistics.insertStatistics(daysAgo(20), 2, 5L);
        configuration.setKeepUsageDataTime(1);
        configuration.setKeepUsageDataUnit("Months");

        new UsageTrackingCleanupJob(configuration, statistics).run();

        assertEquals(List.of(2L), statistics.getStatistics(5L).stream().map(e -> e.getRequests()).collect(Collectors.toList()));
    }

    @Test
    void heartbeatSendsTheRunningVirtsOnceUsageTrackingHasRun(@TempDir Path home) throws Exception {
        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        // Port 0 binds a free port. The handler queues each request body as JSON and answers 200
        // with -1, meaning no response body.
        HttpServer usageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        usageServer.createContext("/", exchange -> {
            received.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        usageServer.start();
        String userHome = System.getProperty("user.home");
        // user.home points at the temporary directory while the jobs run and is restored in the
        // finally block.
        System.setProperty("user.home", home.toString());
        try {
            configuration.setUsageServerUrl("http://localhost:" + usageServer.getAddress().getPort());
            configuration.setTrackingUsage(true);
            UsageEventPublisher publisher = new UsageEventPublisher(configuration, jdbi.onDemand(UsageEventsDAO.class));
            UsageTrackingJob tracking = new UsageTrackingJob(configuration, jdbi.onDemand(StatisticsDAO.class),
                    jdbi.onDemand(DeploymentDAO.class), null, publisher);
            VirtHeartbeatJob heartbeat = new VirtHeartbeatJob(publisher, tracking);

            // The first heartbeat runs before usage tracking has run once. The whole sequence must
            // post exactly two events, one of them a SERVER_HB that lists the virt started in
            // between.
            heartbeat.run();
            tracking.run();
            tracking.handleVirtStarted(new HttpRemoteVirtStartMessage("pets", Instant.now(), 7L, "admin", "", "localhost",
                    AuditLog.ActivityResult.SUCCESS));
            heartbeat.run();

            List<JSONObject> events = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // Delivery may happen on another thread, so each poll waits up to 10 seconds, and
                // a null result means an expected event never arrived.
                events.add(received.poll(10, TimeUnit.SECONDS));
                assertNotNull(events.get(i));
            }
            // A short extra wait must find nothing, which shows that no third event was posted.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
            JSONObject beat = events.stream().filter(e -> e.getString("eventType").equals("SERVER_HB")).findFirst().orElseThrow();
            assertEquals(List.of("pets"), beat.getJSONArray("runningVirts").toList());
        } finally {
            // stop(0) shuts the server down without waiting for exchanges still in progress.
            usageServer.stop(0);
            System.setProperty("user.home", userHome);
        }
    }
}
