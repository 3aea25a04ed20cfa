/*
 * Reads the roles table and turns each row into a Role enum constant by its upper-cased name.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.Role;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.SqlQuery;

public interface RoleDAO {

    @SqlQuery("select id, name, description from roles where id = :id")
    @RegisterRowMapper(RoleMapper.class)
    Role findRoleById(@Bind("id") long roleId);

    @SqlQuery("select * from roles")
    @RegisterRowMapper(RoleMapper.class)
    List<Role> findAllRoles();

    class RoleMapper implements RowMapper<Role> {

        @Override
        public Role map(ResultSet r, StatementContext ctx) throws SQLException {
            String roleName = r.getString("name");
            // Only name is used, so id and description do not affect the result. A name with no
            // matching constant makes valueOf throw IllegalArgumentException, and a NULL name
            // fails at toUpperCase.
            return Role.valueOf(roleName.toUpperCase());
        }
    }
}
