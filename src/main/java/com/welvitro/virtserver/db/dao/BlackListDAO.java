/*
 * Keeps blacklist rows, each keyed by a user name and a numeric source id together with a long
 * timestamp. Lookups and deletes match on both keys at once, findAll reads every row, and
 * BlackListMapper builds a BlackListEntry from each row's three columns.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.model.BlackListEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface BlackListDAO {

    @RegisterRowMapper(BlackListMapper.class)
    @SqlUpdate("insert into blacklist (username, source_id, timestamp) values (:username, :source_id, :timestamp)")
    void insert(@Bind("username") String userName, @Bind("source_id") int sourceId, @Bind("timestamp") long timestamp);

    /**
     * With Jdbi's single-object return, no matching row yields null instead of an entry.
     */
    @RegisterRowMapper(BlackListMapper.class)
    @SqlQuery("select username, source_id, timestamp from blacklist where username = :username and source_id = :source_id")
    BlackListEntry findOne(@Bind("username") String userName, @Bind("source_id") int sourceId);

    @RegisterRowMapper(BlackListMapper.class)
    @SqlUpdate("delete from blacklist where username = :username and source_id = :source_id")
    void delete(@Bind("username") String userName, @Bind("source_id") int sourceId);

    @RegisterRowMapper(BlackListMapper.class)
    @SqlQuery("select username, source_id, timestamp from blacklist")
    List<BlackListEntry> findAll();

    class BlackListMapper implements RowMapper<BlackListEntry> {

        @Override
        public BlackListEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
            // Reads the columns by name, so both select lists must keep username, source_id and
            // timestamp.
            return new BlackListEntry(rs.getString("username"), rs.getInt("source_id"), rs.getLong("timestamp"));
        }
    }
}
