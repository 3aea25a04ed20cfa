/*
 * Records usage events as rows of plain strings in the usageEvents table. They can be counted,
 * listed in ascending id order, and deleted one at a time by id. UsageEventsMapper turns each
 * listed row into a UsageEventEntry.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.model.UsageEventEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * usageEvents table as a DAO for DB queries
 */
public interface UsageEventsDAO {

    /**
     * The timestamp is bound and stored as whatever string the caller passes. Returns the
     * generated id.
     */
    @SqlUpdate("insert into usageEvents (timestamp, virtServerId, virtId, eventType) values (:timestamp, :virtServerId, :virtId, :eventType)")
    @GetGeneratedKeys
    int insertUsageEvents(@Bind("timestamp") String timestamp, @Bind("virtServerId") String virtServerId, @Bind("virtId") String virtId, @Bind("eventType") String eventType);

    @SqlQuery("select count(id) from usageEvents")
    int countEvents();

    @RegisterRowMapper(UsageEventsMapper.class)
    @SqlQuery("select id, timestamp, virtServerId, virtId, eventType from usageEvents ORDER BY id ")
    List<UsageEventEntry> findAll();

    /**
     * Removes at most one row, and gives no sign whether the id existed.
     */
    @SqlUpdate("delete from usageEvents where id = :id")
    void delete(@Bind("id") long id);

    class UsageEventsMapper implements RowMapper<UsageEventEntry> {

        @Override
        public UsageEventEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
            // JDBC matches column labels ignoring case, so "timeStamp" reads the timestamp column.
            // The constructor takes id, virtId, virtServerId, timestamp, eventType, which is not
            // the select order.
            return new UsageEventEntry(rs.getLong("id"), rs.getString("virtId"), rs.getString("virtServerId"), rs.getString("timeStamp"), rs.getString("eventType"));
        }

    }

}
