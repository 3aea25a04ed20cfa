/*
 * Manages user accounts and their role assignments in the users and user_role_map tables through
 * JDBI SQL-object methods. saveUserAndRole wraps the user insert and its role inserts in one
 * transaction, while the other writes touch a single table each. Reads join users to
 * user_role_map, giving one row per assigned role. UserRoleMapper builds a UserEntry from the user
 * columns, and UserReducer folds all rows sharing an id into that one entry, collecting its roles.
 * Because these joins are inner joins, a user with no role rows is never returned by these reads.
 */
package com.welvitro.virtserver.db.dao;

import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.model.UserEntry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.result.LinkedHashMapRowReducer;
import org.jdbi.v3.core.result.RowView;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.jdbi.v3.sqlobject.statement.UseRowReducer;
import org.jdbi.v3.sqlobject.transaction.Transaction;

public interface UserDAO {

    /**
     * Label of the source column that UserRoleMapper reads.
     */
    String SOURCE_COLUMN_NAME = "source";

    /**
     * Returns the generated user id that the role-map inserts need.
     */
    @SqlUpdate("insert into users (login, password, first_name, last_name, email, created_at, source) values (:login, :password, :first_name, :last_name, :email, :created_at, :source)")
    @GetGeneratedKeys
    long saveUser(@Bind("login") String login,
                  @Bind("password") String password,
                  @Bind("first_name") String firstName,
                  @Bind("last_name") String lastName,
                  @Bind("email") String email,
                  @Bind("created_at") Instant createdAt,
                  @Bind("source") Long source);

    @SqlUpdate("insert into user_role_map (user_id, role_id) values (:user_id, :role_id)")
    void saveUserRoleRelation(@Bind("user_id") long userId, @Bind("role_id") long roleId);

    /**
     * JDBI runs the user insert and every role insert in one transaction. If a role insert fails,
     * the user row is rolled back too, so no user is left saved without its roles.
     */
    @Transaction
    default long saveUserAndRole(UserEntry userEntry) throws UnableToExecuteStatementException {
        long userId = saveUser(userEntry.getLogin(),
                userEntry.getPassword(),
                userEntry.getFirstName(),
                userEntry.getLastName(),
                userEntry.getEmail(),
                userEntry.getCreatedAt(),
                userEntry.getSource());
        // Role rows can only be written after saveUser, because they need the userId it generated.
        for (Role role : userEntry.getRoles()) {
            saveUserRoleRelation(userId, role.getId());
        }
        return userId;
    }

    /**
     * The same statement as saveUserRoleRelation, run on its own outside any transaction declared
     * here.
     */
    @SqlUpdate("insert into user_role_map (user_id, role_id) values (:user_id, :role_id)")
    void assignRoleToUser(@Bind("user_id") long userId, @Bind("role_id") long roleId);

    @SqlUpdate("delete from user_role_map where user_id = :user_id and role_id = :role_id")
    void unassignRoleFromUser(@Bind("user_id") long userId, @Bind("role_id") long roleId);

    /**
     * Removes every role link of the user, but leaves the users row.
     */
    @SqlUpdate("delete from user_role_map where user_id = :user_id")
    void unassignAllRoles(@Bind("user_id") long userId);

    /**
     * Returns one row per assigned role, reduced to at most one UserEntry. A login with no role
     * rows gives an empty Optional.
     */
    @SqlQuery("select * from users join user_role_map as user_role on users.id = user_role.user_id where users.LOGIN = :login")
    @RegisterRowMapper(UserRoleMapper.class)
    @UseRowReducer(UserReducer.class)
    Optional<UserEntry> findUserByLogin(@Bind("login") String login);

    @SqlUpdate("update users set password = :password where login = :login")
    void updateUserPassword(@Bind("login") String login, @Bind("password") String password);

    /**
     * Overwrites password, names and email together, so callers must pass current values for any
     * field they don't mean to change. The login only selects the row and is never changed.
     */
    @SqlUpdate("update users set password = :password, first_name = :first_name, last_name = :last_name, email = :email where login = :login")
    void updateUser(@Bind("login") String login,
                    @Bind("password") String password,
                    @Bind("first_name") String firstName,
                    @Bind("last_name") String lastName,
                    @Bind("email") String email);

    /**
     * Deletes only the users row; this statement does not touch the user's user_role_map rows.
     */
    @SqlUpdate("delete from users where login = :login")
    void deleteUser(@Bind("login") String login);

    /**
     * The select list names exactly the columns that the mapper and reducer read, role_id
     * included.
     */
    @RegisterRowMapper(UserRoleMapper.class)
    @UseRowReducer(UserReducer.class)
    @SqlQuery("select users.id, users.login, users.password, users.first_name, users.last_name, users.email, " +
            "users.created_at, users.source, user_role.role_id from users as users " +
            "join user_role_map as user_role on users.id = user_role.user_id")
    List<UserEntry> getAllUsers();

    /**
     * Empty when no user has this login.
     */
    @SqlQuery("select id from users where login = :login")
    Optional<Integer> getUserIdFromLogin(@Bind("login") String login);

    /**
     * Counts the users that hold role id 1; a role assigned twice counts once.
     */
    @SqlQuery("select count(distinct users.id) from users as users join user_role_map as user_role on users.id = user_role.user_id where user_role.role_id = 1")
    int getNumberOfAdmins();

    class UserRoleMapper implements RowMapper<UserEntry> {

        @Override
        public UserEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
            UserEntry user = new UserEntry();
            user.setId(rs.getLong("id"));
            user.setLogin(rs.getString("login"));
            user.setPassword(rs.getString("password"));
            user.setFirstName(rs.getString("first_name"));
            user.setLastName(rs.getString("last_name"));
            user.setEmail(rs.getString("email"));
            user.setCreatedAt(rs.getTimestamp("created_at").toInstant());
            // getLong returns 0 for SQL NULL, so a user saved with a null source reads back with
            // 0.
            user.setSource(rs.getLong(SOURCE_COLUMN_NAME));

            // The row's role is added by UserReducer, which sees every row, this first one too.
            if (user.getRoles() == null || user.getRoles().isEmpty()) {
                // Gives the reducer a mutable list to add the role to.
                user.setRoles(new ArrayList<>());
            }

            return user;
        }

    }

    /**
     * Example: a user with id 7 and roles 1 and 2 comes back as two rows. The first row maps a new
     * entry and adds role 1; the second finds entry 7 and adds role 2, leaving one user with two
     * roles.
     */
    class UserReducer implements LinkedHashMapRowReducer<Integer, UserEntry> {

        @Override
        public void accumulate(Map<Integer, UserEntry> container, RowView rowView) {
            // Users are keyed by id, and the row mapper runs only for the first row of each user.
            // Every row, the first included, adds its role here. The LinkedHashMap keeps users in
            // first-seen order.
            UserEntry user = container.computeIfAbsent(rowView.getColumn("id", Integer.class), id -> rowView.getRow(UserEntry.class));
            // role_id comes from user_role_map on every joined row, and Role.getRole turns it into
            // a Role.
            int roleId = rowView.getColumn("role_id", Integer.class);
            Role role = Role.getRole(roleId);

            // Covers an entry whose roles list is null, so the add below does not fail.
            if (user.getRoles() == null) {
                user.setRoles(new ArrayList<>());
            }
            user.getRoles().add(role);
        }

    }

}
