/*
 * Stores login-token rows by passing each call to a Jdbi on-demand TokensDAO. connect must run
 * before any other method because it creates that DAO. Tokens uses this class to load all rows at
 * start-up and to write each change that it also makes in its in-memory cache, and TokensMigrator
 * uses one instance per database. The update calls find a row by its user id and client pair, not
 * by its row id.
 */
package com.welvitro.virtserver.db.tokens;

import com.welvitro.virtserver.db.JdbiUtils;

import java.time.Instant;
import java.util.List;

import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokensDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(TokensDatabaseService.class);

    private TokensDAO tokensDao;

    TokensDatabaseService() {}

    void connect(String url, String user, String password) {
        Jdbi jdbi = JdbiUtils.createJdbi(url, user, password);
        tokensDao = jdbi.onDemand(TokensDAO.class);
    }

    List<TokenEntry> listTokens() {
        return tokensDao.getTokens();
    }

    /**
     * The DAO takes the client as its last argument, unlike this method, and the returned entry
     * carries the row id that the DAO returns.
     */
    TokenEntry addTokenWithLastLogin(long userId, long client, String token, boolean active, Instant lastLogin) {
        long id = tokensDao.addToken(userId, token, active, lastLogin, client);
        return new TokenEntry(id, userId, token, active, lastLogin, client);
    }

    /**
     * Writes no last-login value, so the returned entry has a null last login until
     * updateLastLogin or updateRecord sets one.
     */
    TokenEntry addToken(long userId, long client, String token, boolean active) {
        long id = tokensDao.addToken(userId, token, active, client);
        return new TokenEntry(id, userId, token, active, null, client);
    }

    void updateLastLogin(long userId, long client, Instant lastLogin) {
        tokensDao.updateLastLogin(userId, client, lastLogin);
    }

    void updateActive(long userId, long client, boolean active) {
        tokensDao.updateActive(userId, client, active);
    }

    void updateRecord(long userId, long client, String token, boolean active, Instant lastLogin) {
        tokensDao.updateRecord(userId, client, token, active, lastLogin);
    }
}
