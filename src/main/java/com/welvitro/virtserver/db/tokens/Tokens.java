package com.welvitro.virtserver.db.tokens;

import com.welvitro.virtserver.security.utils.TokenV3AuthorizationTools;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of login tokens, keyed by user id and then by client type, mirrored to the
 * database. Mutating methods write the database before the cached entry.
 */
public class Tokens {
    private static Tokens instance;

    private Tokens() {
    }

    public static Tokens getInstance() {
        if (instance == null) {
            instance = new Tokens();
        }
        return instance;
    }

    private TokensDatabaseService databaseService;
    /* Token map. Key - user id, Value - the map. Key - client type, Value - token entry */
    private Map<Long, UserTokens> userTokens;

    private UserTokens getOrCreateUserTokens(long userId) {
        UserTokens userTokens = this.userTokens.get(userId);
        if (userTokens == null) {
            userTokens = new UserTokens(userId);
            this.userTokens.put(userId, userTokens);
        }
        return userTokens;
    }

    private void cacheEntry(TokenEntry entry) {
        long userId = entry.getUserId();
        TokenClient client = TokenClient.from(entry.getClient());
        UserTokens userTokens = getOrCreateUserTokens(userId);
        userTokens.put(client, entry);
    }

    /**
     * Must run before any other method. It replaces the cache with a new map loaded from the
     * database, dropping whatever was cached before.
     */
    public void initialize(String dbUrl, String dbUser, String dbPassword) {
        databaseService = new TokensDatabaseService();
        databaseService.connect(dbUrl, dbUser, dbPassword);

        userTokens = new HashMap<>();
        List<TokenEntry> tokens = databaseService.listTokens();
        for (TokenEntry token : tokens) {
            cacheEntry(token);
        }
    }

    public synchronized void updateLastLogin(long userId, TokenClient client, Instant lastLogin) {
        // If there is no token for this user, we should not update it
        if (!userTokens.containsKey(userId)) {
            return;
        }

        UserTokens userTokens = this.userTokens.get(userId);
        // If there is no such token entry, we should not create another one
        if (!userTokens.containsKey(client)) {
            return;
        }

        // The database is written first; if that call throws, the cached entry keeps its old
        // value.
        databaseService.updateLastLogin(userId, client.getId(), lastLogin);
        TokenEntry entry = userTokens.get(client);
        entry.setLastLogin(lastLogin);
    }

    public synchronized void setActive(long userId, TokenClient client, boolean active) {
        // If there is no token for this user, we should not update it
        if (!userTokens.containsKey(userId)) {
            return;
        }

        UserTokens userTokens = this.userTokens.get(userId);
        // If there is no such token entry, we should not create another one
        if (!userTokens.containsKey(client)) {
            return;
        }

        // The database is written first; if that call throws, the cached entry keeps its old
        // active flag.
        databaseService.updateActive(userId, client.getId(), active);
        TokenEntry entry = userTokens.get(client);
        entry.setActive(active);
    }

    public synchronized boolean exist(long userId, TokenClient client) {
        // The user has no stored tokens, so no token should exist for this client type
        if (!userTokens.containsKey(userId)) {
            return false;
        }

        UserTokens userTokens = this.userTokens.get(userId);
        return userTokens.containsKey(client);
    }

    public synchronized TokenEntry find(long userId, TokenClient client) {
        // The user has no stored tokens, so no token exists for this client type
        if (!userTokens.containsKey(userId)) {
            return null;
        }
        // The user has no stored tokens for the specified client type
        UserTokens userTokens = this.userTokens.get(userId);
        if (!userTokens.containsKey(client)) {
            return null;
        }
        return userTokens.get(client);
    }

    /**
     * Returns false, and leaves the database alone, when an entry already exists for this user and
     * client.
     */
    public synchronized boolean add(long userId, TokenClient client, String token, boolean active) {
        // exist is synchronized on the same monitor, and Java monitors are reentrant, so this
        // nested call does not block.
        if (exist(userId, client)) {
            return false;
        }

        // The entry created here has no last login; only login() records one.
        TokenEntry entry = databaseService.addToken(userId, client.getId(), token, active);
        cacheEntry(entry);

        return true;
    }

    /**
     * Updates the existing entry for this user and client in place, or inserts one, stamping both
     * with the same instant. Always returns true.
     */
    public synchronized boolean login(long userId, TokenClient client, String token, boolean active) {
        Instant now = Instant.now();
        TokenEntry entry = find(userId, client);

        if (entry != null) {
            databaseService.updateRecord(userId, client.getId(), token, active, now);
            entry.setToken(token);
            entry.setActive(active);
            entry.setLastLogin(now);
        } else {
            entry = databaseService.addTokenWithLastLogin(userId, client.getId(), token, active, now);
            cacheEntry(entry);
        }

        return true;
    }

    /**
     * Deactivates active tokens whose creation date, decoded from the token itself, is older than
     * expireTokenInMillis. Example: a token created 10000 ms ago with a limit of 5000 ms is
     * deactivated.
     */
    public synchronized void updateUsersExpiryState(long expireTokenInMillis){
        List<TokenEntry> updateList = new ArrayList<>();
        long now = (new Date()).getTime();

        Iterator<Map.Entry<Long, UserTokens>> it = userTokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, UserTokens> pair = it.next();
            UserTokens userTokens = pair.getValue();
            for(TokenEntry tokenEntry : userTokens.getTokens()){
                if (!tokenEntry.isActive())
                    continue;
                String authHeader = tokenEntry.getToken();
                try {
                    long createDate = TokenV3AuthorizationTools.getTokenInformation(authHeader).getCreateDate();
                    // Strictly greater, so a token exactly expireTokenInMillis old stays active.
                    if ((now - createDate) > expireTokenInMillis) {
                        updateList.add(tokenEntry);
                    }
                } catch (Exception e) {
                    // A token whose information cannot be read counts as expired.
                    updateList.add(tokenEntry);
                }
            }
        }

        // If current token expires
        for (TokenEntry entry : updateList) {
            // setActive writes the database and then the cache. It re-checks that the entry still
            // exists before doing so.
            setActive(entry.getUserId(), TokenClient.from(entry.getClient()), false);
        }

    }

}
