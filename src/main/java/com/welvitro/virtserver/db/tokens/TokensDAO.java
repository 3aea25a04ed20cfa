/*
 * A Jdbi SQL object for the tokens table: the annotations alone define each statement, and @Bind
 * fills the named placeholders. The read fetches every row at once, and both inserts return the
 * generated id. The three updates match on user_id and client, so they change every row with that
 * pair and change nothing, without error, when there is none.
 */
package com.welvitro.virtserver.db.tokens;

import java.time.Instant;
import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Rows are addressed by the pair of user id and client id.
 */
public interface TokensDAO {

    /**
     * Returns all rows, unfiltered and unordered; the registered mapper builds one TokenEntry per
     * row.
     */
    @SqlQuery("select id, user_id, token, is_active, last_login, client from tokens")
    @RegisterRowMapper(TokenEntryMapper.class)
    List<TokenEntry> getTokens();

    /**
     * Inserts an explicit last_login; the returned id lets the caller set the id of the entry it
     * builds.
     */
    @SqlUpdate("insert into tokens (user_id, token, is_active, last_login, client) values (:user_id, :token, :is_active, :last_login, :client)")
    @GetGeneratedKeys
    long addToken(@Bind("user_id") long userId, @Bind("token") String token, @Bind("is_active") boolean active,
                  @Bind("last_login") Instant lastLogin, @Bind("client") long client);

    /**
     * last_login takes the column default, the time of the insert.
     */
    @SqlUpdate("insert into tokens (user_id, token, is_active, client) values (:user_id, :token, :is_active, :client)")
    @GetGeneratedKeys
    long addToken(@Bind("user_id") long userId, @Bind("token") String token, @Bind("is_active") boolean active,
                  @Bind("client") long client);

    /**
     * Touches only last_login, so the token and the active flag keep their values.
     */
    @SqlUpdate("update tokens set last_login = :last_login where user_id = :user_id and client = :client")
    void updateLastLogin(@Bind("user_id") long userId, @Bind("client") long client, @Bind("last_login") Instant lastLogin);

    @SqlUpdate("update tokens set is_active = :is_active where user_id = :user_id and client = :client")
    void updateActive(@Bind("user_id") long userId, @Bind("client") long client, @Bind("is_active") boolean active);

    /**
     * Overwrites all three changeable columns of the row in one statement; id, user_id and client
     * stay as they are.
     */
    @SqlUpdate("update tokens set token = :token, is_active = :is_active, last_login = :last_login where user_id = :user_id and client = :client")
    void updateRecord(@Bind("user_id") long userId, @Bind("client") long client, @Bind("token") String token,
                      @Bind("is_active") boolean active, @Bind("last_login") Instant lastLogin);
}
