/*
 * Checks the deployment statistics endpoint against an H2 memory database migrated with the
 * Liquibase changelog, created fresh for each test. One test feeds start, request and stop events
 * to the usage tracking job and reads the counts back. Another inserts rows around a fixed instant
 * and checks which ones each query window returns. The last test runs the resource on an
 * unmigrated database to see the query failure become a 500.
 */
package com.welvitro.virtserver.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.virtserver.db.dao.StatisticsDAO;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatisticsResourceV3Test {
    /**
     * DAY is one day in milliseconds, and T is the fixed instant the window test builds its rows
     * around.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long T = 1_700_000_000_000L;

    private StatisticsDAO statisticsDao;
    private StatisticsResourceV3 statistics;

    @BeforeEach
    void setUp() throws Exception {
        // The nanoTime suffix gives each test its own memory database, and DB_CLOSE_DELAY=-1 keeps
        // it alive after the migration connection closes, so Jdbi reaches the migrated tables.
        String url = "jdbc:h2:mem:stats-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
        }
        Jdbi jdbi = Jdbi.create(url);
        jdbi.installPlugin(new SqlObjectPlugin());
        statisticsDao = jdbi.onDemand(StatisticsDAO.class);
        statistics = new StatisticsResourceV3(statisticsDao);
    }


    /** The request counts of the returned rows, newest first. */
    private List<Long> requests(Long deploymentId, Long start, Long end) throws Exception {
        // The entity is a JSON array streamed into memory; only each row's requests field is kept,
        // in the order returned.
        Response response = statistics.getDeploymentStatistics(deploymentId, start, end, null, null);
        assertEquals(200, response.getStatus());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        List<Long> counts = new ArrayList<>();
        for (JsonNode row : new ObjectMapper().readTree(out.toByteArray())) {
            counts.add(row.get("requests").asLong());
        }
        return counts;
    }

    @Test
    void usageTrackingCountsRequestsOfStartedDeployments() throws Exception {
        ConfigurationContainer configuration = new ConfigurationContainer();
        configuration.setTrackingUsage(true);
        // Tracking is switched on in the configuration shared by the job and its publisher.
        UsageTrackingJob job = new UsageTrackingJob(configuration, statisticsDao, null, null,
                new UsageEventPublisher(configuration, null));

        job.handleVirtStarted(new HttpRemoteVirtStartMessage("pets", Instant.now(), 7L, "admin", "", "localhost",
                AuditLog.ActivityResult.SUCCESS));
        // Deployment 7 gets three updates between start and stop, deployment 8 one without ever
        // starting, and 7 one more after stopping; the expected result is a single row of 3 for 7
        // and no rows for 8.
        for (int i = 0; i < 3; i++) {
            job.handleRequestUpdate(new VirtRequestAmountUpdateMessage(7L));
        }
        job.handleRequestUpdate(new VirtRequestAmountUpdateMessage(8L));
        job.handleVirtStopped(new HttpRemoteVirtStopMessage("pets", Instant.now(), 7L, "admin", "", "localhost",
                AuditLog.ActivityResult.SUCCESS));
        job.handleRequestUpdate(new VirtRequestAmountUpdateMessage(7L));

        assertEquals(List.of(3L), requests(7L, null, null));
        assertEquals(List.of(), requests(8L, null, null));
    }

    @Test
    void windowDefaultsToOneDay() throws Exception {
        // rows are told apart by their request counts
        statisticsDao.insertStatistics(Instant.ofEpochMilli(T - DAY), 1, 5L);
        statisticsDao.insertStatistics(Instant.ofEpochMilli(T - DAY / 2), 2, 5L);
        statisticsDao.insertStatistics(Instant.ofEpochMilli(T), 3, 5L);
        statisticsDao.insertStatistics(Instant.ofEpochMilli(T + DAY), 4, 5L);
        statisticsDao.insertStatistics(Instant.now().minus(1, ChronoUnit.HOURS), 5, 5L);

        // the start is exclusive, the end inclusive
        assertEquals(List.of(3L, 2L), requests(5L, T - DAY, T));
        // With only a start of T the expected rows are those in (T, T+DAY], just row 4; with only
        // an end of T, those in (T-DAY, T], rows 3 and 2; with neither, only row 5 from an hour
        // ago.
        assertEquals(List.of(4L), requests(5L, T, null));
        assertEquals(List.of(3L, 2L), requests(5L, null, T));
        assertEquals(List.of(5L), requests(5L, null, null));
    }

    @Test
    void failingQueryIsAServerError() {
        // a database without the statistics table
        Jdbi jdbi = Jdbi.create("jdbc:h2:mem:no-stats-" + System.nanoTime());
        jdbi.installPlugin(new SqlObjectPlugin());
        StatisticsResourceV3 failing = new StatisticsResourceV3(jdbi.onDemand(StatisticsDAO.class));

        // The failing query is turned into a 500 response rather than an exception reaching the
        // test.
        assertEquals(500, failing.getDeploymentStatistics(5L, null, null, null, null).getStatus());
    }
}
