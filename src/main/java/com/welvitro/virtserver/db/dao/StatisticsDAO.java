/*
 * Reads and writes per-deployment request statistics through JDBI SQL-object methods built from
 * the annotations. Rows are inserted with a timestamp and count, incremented by id, read back
 * newest first for one deployment (optionally within a time window), and purged by age. Reads go
 * through StatisticsMapper, which expects timestamp as the first selected column.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.model.VirtStatisticsEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface StatisticsDAO {

    /**
     * Returns the generated id of the new row, the key that updateRequestCounter takes.
     */
    @SqlUpdate("insert into statistics (timestamp, requests, deploymentid) values (:timestamp, :requests, :deploymentid)")
    @GetGeneratedKeys
    int insertStatistics(@Bind("timestamp") Instant timestamp, @Bind("requests") long requests, @Bind("deploymentid") long deploymentId);

    @RegisterRowMapper(StatisticsMapper.class)
    @SqlQuery("select timestamp, requests, deploymentid from statistics where deploymentid = :deploymentid order by timestamp desc")
    List<VirtStatisticsEntry> getStatistics(@Bind("deploymentid") long deploymentId);

    /**
     * The window excludes fromDate and includes todate. A row stamped exactly at fromDate is left
     * out, and one stamped exactly at todate is kept, so back-to-back windows never count a row
     * twice.
     */
    @RegisterRowMapper(StatisticsMapper.class)
    @SqlQuery("select timestamp, requests, deploymentid from statistics where deploymentid = :deploymentid and timestamp > :fromdate and timestamp <= :todate order by timestamp desc ")
    List<VirtStatisticsEntry> getStatisticsBetweenDates(@Bind("deploymentid") long deploymentId,
                                                        @Bind("fromdate") Instant fromDate,
                                                        @Bind("todate") Instant todate);

    /**
     * Increments in SQL rather than reading and writing back. Returns the rows changed, which is 0
     * when no row has this id.
     */
    @RegisterRowMapper(StatisticsMapper.class)
    @SqlUpdate("update statistics set requests = requests +1 where id = :id")
    int updateRequestCounter(@Bind("id") long id);

    /**
     * Deletes only rows strictly older than todate, so a row stamped exactly at todate stays.
     * Returns how many rows were removed.
     */
    @RegisterRowMapper(StatisticsMapper.class)
    @SqlUpdate("delete from statistics where timestamp < :todate")
    int cleanOldEntries(@Bind("todate") Instant todate);

    class StatisticsMapper implements RowMapper<VirtStatisticsEntry> {

        @Override
        public VirtStatisticsEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Column 1 is timestamp in both select lists, so reordering them would break this
            // read.
            Instant instant = JdbiUtils.getInstant(rs, 1);

            return new VirtStatisticsEntry(instant, rs.getLong("requests"), rs.getLong("deploymentid"));
        }
    }

}
