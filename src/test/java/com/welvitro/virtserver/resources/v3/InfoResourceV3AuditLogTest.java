/*
 * Tests how InfoResourceV3 stores audit events and how it lists, filters, limits and orders them,
 * including through the v2 resource and the activity log. Each test gets a new in-memory H2
 * database migrated by Liquibase. setUp records four events at epoch milliseconds 1000 to 4000:
 * two successful starts and a stop for deployment 1, and a failed removal for deployment 2.
 */
package com.welvitro.virtserver.resources.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.v2.InfoResourceV2;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InfoResourceV3AuditLogTest {
    private InfoResourceV3 info;

    @BeforeEach
    void setUp() throws Exception {
        // nanoTime gives each test its own database, and DB_CLOSE_DELAY=-1 keeps it alive after
        // the migration connection closes, so Jdbi sees the migrated schema.
        String url = "jdbc:h2:mem:audit-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            // Applies migrations.xml from the classpath with no context filter.
            new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
        }
        Jdbi jdbi = Jdbi.create(url);
        // The SqlObject plugin is needed for onDemand DAOs.
        jdbi.installPlugin(new SqlObjectPlugin());
        info = new InfoResourceV3(jdbi.onDemand(AuditDAO.class), new VirtServerConfiguration());

        info.handleRemoteVirtStartMessage(start("first", 1000, 1L));
        info.handleRemoteVirtStartMessage(start("second", 2000, 1L));
        info.handleRemoteVirtStopMessage(new HttpRemoteVirtStopMessage("second", Instant.ofEpochMilli(3000), 1L, "admin",
                "", "localhost", AuditLog.ActivityResult.SUCCESS));
        info.handleRemoteVirtRemovedMessage(new RemoteVirtRemovedMessage("other", Instant.ofEpochMilli(4000), 2L, "admin",
                "", "localhost", AuditLog.ActivityResult.FAILURE));
    }


    private static HttpRemoteVirtStartMessage start(String name, long time, long deploymentId) {
        return new HttpRemoteVirtStartMessage(name, Instant.ofEpochMilli(time), deploymentId, "admin", "",
                "localhost", AuditLog.ActivityResult.SUCCESS);
    }

    /**
     * Reduces entries to epoch milliseconds so order and filters can be compared as plain numbers.
     */
    private static List<Long> times(List<AuditLogEntry> entries) {
        return entries.stream().map(e -> e.getDateTime().getTime()).collect(Collectors.toList());
    }

    /**
     * The entity is a StreamingOutput; writing it into a buffer gives the JSON body as text.
     */
    private static String body(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toString("UTF-8");
    }

    @Test
    void auditedEventsAreStoredAndListedNewestFirst() {
        // Recorded with the current time, so it is the newest entry and comes first.
        info.handleVirtServerAuditMessage(new VirtServerAuditMessage(Audit.Action.SERVER_START, "VirtServer started"));

        List<AuditLogEntry> all = info.getAuditLogsFromDB(null, null, null, null, null);

        assertEquals(5, all.size());
        assertEquals("SERVER_START", all.get(0).getAction());
        assertEquals(List.of(4000L, 3000L, 2000L, 1000L), times(all.subList(1, 5)));
        AuditLogEntry removal = all.get(1);
        assertEquals("REMOVE", removal.getAction());
        assertEquals(AuditLogEntry.ResultEnum.FAILURE, removal.getResult());
        assertEquals("other", removal.getDescription());
        assertEquals(2L, removal.getDeploymentId());
    }

    @Test
    void filtersByDeploymentAndTimeWindow() {
        // Deployment 1 has three entries; the removal belongs to deployment 2.
        assertEquals(List.of(3000L, 2000L, 1000L), times(info.getAuditLogsFromDB(1L, null, null, null, null)));
        // from is inclusive, to is exclusive
        assertEquals(List.of(3000L, 2000L), times(info.getAuditLogsFromDB(null, null, 2000L, 4000L, null)));
        // With deployment 1 and 1500 to 3000, only the 2000 start remains; false keeps newest
        // first.
        assertEquals(List.of(2000L), times(info.getAuditLogsFromDB(1L, null, 1500L, 3000L, false)));
    }

    @Test
    void countKeepsTheNewestEntriesInTheAskedOrder() {
        // A count of 2 keeps the two newest entries, 4000 and 3000, and the true flag returns them
        // oldest first.
        assertEquals(List.of(4000L, 3000L), times(info.getAuditLogsFromDB(null, 2, null, null, false)));
        assertEquals(List.of(3000L, 4000L), times(info.getAuditLogsFromDB(null, 2, null, null, true)));
        assertEquals(List.of(1000L, 2000L, 3000L), times(info.getAuditLogsFromDB(1L, null, null, null, true)));
    }

    @Test
    void v12DescendingFlagListsNewestFirst() throws Exception {
        InfoResourceV2 v2 = new InfoResourceV2(info);

        // In v2, true lists 4000 before 3000 in the body; (?s) lets the dots match across line
        // breaks.
        assertTrue(body(v2.getAuditLog(2, null, null, true, null, null)).matches("(?s).*4000.*3000.*"));
        assertTrue(body(v2.getAuditLog(2, null, null, false, null, null)).matches("(?s).*3000.*4000.*"));
    }

    @Test
    void activityLogListsStartStopAndRemoveEntries() throws Exception {
        info.handleVirtServerAuditMessage(new VirtServerAuditMessage(Audit.Action.SERVER_START, "VirtServer started"));

        // The activity log holds start, stop and remove entries but not server audit messages.
        String body = body(info.getActivityLog(null, null));

        assertTrue(body.contains("\"virtName\":\"first\""), body);
        assertTrue(body.contains("\"activityType\":\"STOP\""), body);
        assertTrue(body.contains("\"activityType\":\"REMOVE\""), body);
        assertTrue(!body.contains("VirtServer started"), body);
    }
}
