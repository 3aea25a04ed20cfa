/*
 * Maps one JDBC result row onto a new TokenEntry, and Jdbi calls it once for each result row. The
 * client column is read as a number, is_active as a boolean, and the last_login SQL timestamp is
 * converted to an Instant.
 */
package com.welvitro.virtserver.db.tokens;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class TokenEntryMapper implements RowMapper<TokenEntry> {
    @Override
    public TokenEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        TokenEntry entry = new TokenEntry();
        entry.setId(rs.getLong("id"));
        entry.setUserId(rs.getLong("user_id"));
        entry.setToken(rs.getString("token"));
        entry.setActive(rs.getBoolean("is_active"));
        entry.setLastLogin(rs.getTimestamp("last_login").toInstant());
        entry.setClient(rs.getLong("client"));
        return entry;
    }
}
