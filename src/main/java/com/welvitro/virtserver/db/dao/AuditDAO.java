/*
 * Stores audit events and reads them back, either as AuditLogEntry objects for the v3 listing
 * methods or as ActivityLog objects for the older activity feed. The filtered queries share one
 * WHERE_CLAUSE in which each filter can be switched off separately. The count-limited queries
 * always take the newest matching rows first. Each nested mapper depends on the column names or
 * positions of its queries, so a select list and its mapper must change together.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.servicev.core.model.ActivityLog;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface AuditDAO {

    /**
     * Binding a parameter as null switches its condition off, so deployment, start and end can be
     * filtered independently. The range is half-open: with fromdate 10:00 and todate 11:00, a
     * 10:00 row is kept and an 11:00 row is dropped. The casts give the null-tested timestamp
     * parameters an explicit type.
     */
    String WHERE_CLAUSE = "WHERE (deploymentid = :deploymentid OR :deploymentid IS NULL) AND (timestamp >= :fromdate OR cast(:fromdate as TIMESTAMP WITH TIME ZONE) IS NULL) AND (timestamp < :todate OR cast(:todate as TIMESTAMP WITH TIME ZONE) IS NULL)";

    String SELECT_CLAUSE = "SELECT id, userid, activitytype, clientip, timestamp, virtname, deploymentid, activityresult, extrainformation";

    @SqlUpdate("insert into audit (userid, timestamp, activitytype, activityresult, clientip, virtname, deploymentid, extrainformation) values " +
                       "(:userid, :timestamp, :activitytype, :activityresult, :clientip, :virtname, :deploymentid, :extrainformation)")
    int insertAudit(@Bind("userid") String userid, @Bind("timestamp") Instant timestamp,
            @Bind("activitytype") String activitytype, @Bind("activityresult") String activityresult,
            @Bind("clientip") String clientip, @Bind("virtname") String virtname, @Bind("deploymentid") long deploymentID,
            @Bind("extrainformation") String extrainformation);

    /**
     * The inner select keeps the newest count matches, and the outer select puts them back in time
     * order. With ten matches and count 3 this returns the 8th, 9th and 10th entries, oldest
     * first, not the first three.
     */
    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlQuery(SELECT_CLAUSE + " from (" + SELECT_CLAUSE + " from audit " + WHERE_CLAUSE
                      + " order by timestamp desc limit :count) as audit order by timestamp asc")
    List<AuditLogEntry> getAuditLogsAscending(@Bind("deploymentid") Long deploymentId,
            @Bind("fromdate") Instant fromdate, @Bind("todate") Instant todate,
            @Bind("count") int count);

    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlQuery(SELECT_CLAUSE + " from audit " + WHERE_CLAUSE + " order by timestamp desc limit :count")
    List<AuditLogEntry> getAuditLogsDescending(@Bind("deploymentid") Long deploymentId,
            @Bind("fromdate") Instant fromdate, @Bind("todate") Instant todate,
            @Bind("count") int count);

    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlQuery(SELECT_CLAUSE + " from audit " + WHERE_CLAUSE + " order by timestamp desc")
    List<AuditLogEntry> getAuditLogsDescending(@Bind("deploymentid") Long deploymentId,
            @Bind("fromdate") Instant fromdate, @Bind("todate") Instant todate);

    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlQuery(SELECT_CLAUSE + " from audit " + WHERE_CLAUSE + " order by timestamp asc")
    List<AuditLogEntry> getAuditLogsAscending(@Bind("deploymentid") Long deploymentId,
            @Bind("fromdate") Instant fromdate, @Bind("todate") Instant todate);

    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlQuery(SELECT_CLAUSE + " from audit order by timestamp desc")
    List<AuditLogEntry> getAllAuditLogs();

    /**
     * The backslash stops Jdbi's template engine from reading < as the start of an attribute. Rows
     * stamped exactly at todate are kept, and the return value is the number of rows deleted.
     */
    @RegisterRowMapper(AuditLogMapperV3.class)
    @SqlUpdate(value = "delete from audit where timestamp \\< :todate")
    int deleteOldAuditInfo(@Bind("todate") Instant todate);

    /**
     * Only the five listed lifecycle types are read. As with the limited ascending query, the
     * newest count rows are chosen first and then returned oldest first.
     */
    @SqlQuery(
            "select activitytype, virtname, clientip, timestamp from "
                    + "(select activitytype, virtname, clientip, timestamp from audit where "
                    + "(activitytype = \'Deploy\' or activitytype = \'Remove\' or activitytype = \'Update\' or activitytype = \'Start\' or activitytype = \'Stop\') "
                    + "order by timestamp desc limit :count) as query order by timestamp asc")
    @RegisterRowMapper(ActivityLogMapper.class)
    List<ActivityLog> getV1AuditInfo(@Bind("count") int count);

    class AuditLogMapperV3 implements RowMapper<AuditLogEntry> {

        @Override
        public AuditLogEntry map(ResultSet rs, StatementContext ctx) throws SQLException {

            String auditAction = rs.getString("activitytype").toUpperCase();
            // valueOf throws IllegalArgumentException when the upper-cased result names no
            // ResultEnum constant, and a NULL activityresult or activitytype fails at toUpperCase.
            // Either way, one such row aborts the whole query.
            AuditLogEntry.ResultEnum auditResult = AuditLogEntry.ResultEnum.valueOf(rs.getString("activityresult").toUpperCase());
            String virtname = rs.getString("virtname");
            String clientIp = rs.getString("clientip");
            Date dateTime = Date.from(rs.getTimestamp("timestamp").toInstant());
            String userid = rs.getString("userid");
            // getLong returns 0 for SQL NULL, so a row with no deployment yields deploymentId 0,
            // not null.
            Long deploymentId = rs.getLong("deploymentId");
            String extraInfo = rs.getString("extrainformation");

            // Columns are not paired with fields by name: virtname becomes description, clientip
            // becomes clientHost and userid becomes userName.
            return new AuditLogEntry()
                    .action(auditAction)
                    .result(auditResult)
                    .dateTime(dateTime)
                    .description(virtname)
                    .clientHost(clientIp)
                    .userName(userid)
                    .deploymentId(deploymentId)
                    .extraInformation(extraInfo)
                    .auditLogId(rs.getLong("id"));
        }
    }

    class ActivityLogMapper implements RowMapper<ActivityLog> {

        @Override
        public ActivityLog map(ResultSet rs, StatementContext ctx) throws SQLException {
            // The timestamp is read by position. Column 4 is timestamp only because of
            // getV1AuditInfo's select order, so reordering that list changes what is read here.
            Instant timestamp = JdbiUtils.getInstant(rs, 4);

            return new ActivityLog(ActivityLog.ActivityType.valueOf(
                    rs.getString("activitytype").toUpperCase()),
                    timestamp.toEpochMilli(),
                    rs.getString("virtname"), rs.getString("clientip"));
        }
    }

}
