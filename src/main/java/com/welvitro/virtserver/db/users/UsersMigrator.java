/*
 * Copies all users with their roles from one database to another. It returns a map from each
 * source user id to the id that saveUser gave it in the target, used to migrate linked rows such
 * as login tokens. Users are read merged by login, so each login is saved once with all of its
 * roles.
 */
package com.welvitro.virtserver.db.users;

import com.welvitro.virtserver.db.model.UserEntry;

import io.dropwizard.db.DataSourceFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersMigrator {
    private static final Logger log = LoggerFactory.getLogger(UsersMigrator.class);

    // Migrate users and roles and return user id map for linked entities
    public Map<Long, Long> migrateUsersAndRoles(DataSourceFactory from, DataSourceFactory to) {
        VirtServerUserDatabaseService fromService = new VirtServerUserDatabaseService(from);
        VirtServerUserDatabaseService toService = new VirtServerUserDatabaseService(to);
        Collection<UserEntry> userEntries = fromService.loadUsersByLogin().values();
        log.warn("Migrating {} user entries", userEntries.size());
        Map<Long, Long> userIdMap = new HashMap<>();
        for (UserEntry user : userEntries) {
            try {
                Long userId = toService.saveUser(user);
                // saveUser returns null instead of throwing for a blank login or a failed
                // statement, so such users are still put in the map, with null as the new id, and
                // the catch only sees other exceptions.
                userIdMap.put(user.getId(), userId);
            } catch (Exception e) {
                log.error("Unable to migrate user {}", user.getLogin(), e);
            }
        }
        log.warn("Migrating user entries done");
        return userIdMap;
    }
}
