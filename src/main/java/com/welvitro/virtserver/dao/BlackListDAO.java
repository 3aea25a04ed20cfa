/*
 * Declares SQL for the blacklist table, whose rows pair a username and a source id with a
 * timestamp. JDBI supplies the implementation at runtime: the query methods map each row through
 * BlackListMapper, and findOne, delete and insert all identify a row by the username and source id
 * pair.
 */
package com.welvitro.virtserver.dao;

import com.welvitro.virtserver.db.model.BlackListEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public interface BlackListDAO {

    @RegisterMapper(BlackListMapper.class)
    @SqlUpdate("insert into blacklist (username, source_id, timestamp) values (:username, :source_id, :timestamp)")
    void insert(@Bind("username") String username, @Bind("source_id") int sourceId, @Bind("timestamp") long timestamp);

    @RegisterMapper(BlackListMapper.class)
    @SqlQuery("select username, source_id, timestamp from blacklist where username = :username and source_id = :source_id")
    BlackListEntry findOne(@Bind("username") String username, @Bind("source_id") int sourceId);

    @RegisterMapper(BlackListMapper.class)
    @SqlUpdate("delete from blacklist where username = :username and source_id = :source_id")
    void delete(@Bind("username") String username, @Bind("source_id") int sourceId);

    @RegisterMapper(BlackListMapper.class)
    @SqlQuery("select username, source_id, timestamp from blacklist")
    List<BlackListEntry> findAll();

    class BlackListMapper implements ResultSetMapper<BlackListEntry> {

        @Override
        public BlackListEntry map(int index, ResultSet r, StatementContext ctx) throws SQLException {
            // Columns are read by name, so each select must list all three, in any order.
            return new BlackListEntry(r.getString("username"),
                    r.getInt("source_id"),
                    r.getLong("timestamp")
            );
        }
    }
}
