/*
 * Maps one JDBC result row onto a new StringPropertiesEntry, reading the id, the name and the
 * value from the property_value column, and Jdbi calls it once for each row of a query result.
 */
package com.welvitro.virtserver.db.properties;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

public class StringPropertiesEntryMapper implements RowMapper<StringPropertiesEntry> {
    @Override
    public StringPropertiesEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        StringPropertiesEntry entry = new StringPropertiesEntry();
        entry.setId(rs.getLong("id"));
        entry.setName(rs.getString("name"));
        entry.setValue(rs.getString("property_value"));
        return entry;
    }

}
