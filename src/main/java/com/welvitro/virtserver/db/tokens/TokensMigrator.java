/*
 * Copies every login-token row from one database to another, rewriting user ids through a map from
 * old to new ids. That map can come from UsersMigrator.migrateUsersAndRoles, so users are migrated
 * first. Each row keeps its token, client, active flag and last login, and the target assigns new
 * row ids. A failing insert is logged with the source row id and skipped, so the other rows still
 * migrate.
 */
package com.welvitro.virtserver.db.tokens;

import io.dropwizard.db.DataSourceFactory;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokensMigrator {
    private static final Logger log = LoggerFactory.getLogger(TokensMigrator.class);

    public void migrateLoginTokens(DataSourceFactory from, DataSourceFactory to, Map<Long, Long> userIdMap){
        // Read tokens from one DB and insert them into the other one
        TokensDatabaseService fromService = new TokensDatabaseService();
        fromService.connect(from.getUrl(), from.getUser(), from.getPassword());

        TokensDatabaseService toService = new TokensDatabaseService();
        toService.connect(to.getUrl(), to.getUser(), to.getPassword());

        List<TokenEntry> tokenEntries = fromService.listTokens();
        log.warn("Migrating {} login tokens", tokenEntries.size());

        for (TokenEntry tokenEntry : tokenEntries) {
            // Old user ids missing from the map become -1: with a map of {5=12}, a token of user 5
            // is written for user 12 and a token of user 7 for user -1.
            Long newUserId = userIdMap.getOrDefault(tokenEntry.getUserId(), -1L);
            try {
                toService.addTokenWithLastLogin(newUserId, tokenEntry.getClient(), tokenEntry.getToken(), tokenEntry.isActive(), tokenEntry.getLastLogin());
            } catch (Exception e) {
                log.error("Unable to migrate login token {}", tokenEntry.getId(), e);
            }
        }
        log.warn("Migrating login tokens done");
    }
}
