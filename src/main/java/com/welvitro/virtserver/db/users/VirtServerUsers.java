/*
 * Keeps an in-memory cache of virt server user accounts whose login lookups ignore case. Each
 * change is sent to a database service first, and the cache is updated only after that call
 * returns. initialize must run before anything that saves, updates or deletes: it builds the
 * database service, checks the roles table against the known role list, runs a text-file
 * migration, and then loads users by login. Passwords are stored as bcrypt hashes with a "BCRYPT:"
 * prefix and checked against plain text. Most public methods synchronize on the single shared
 * instance, so reads and writes of the cache don't interleave.
 */
package com.welvitro.virtserver.db.users;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.dao.RoleDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.users.convertors.UsersTextfileMigrator;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.v3.response.UserInformation;
import com.welvitro.virtserver.security.exceptions.DatabaseRolesIntegrityException;

import io.dropwizard.db.DataSourceFactory;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Singleton that owns the user cache and the database service behind it.
 */
public class VirtServerUsers {
    private static final Logger LOGGER = LogManager.getLogger(VirtServerUsers.class);
    private static final MessageSupport MESSAGES = MessageSupport.getMessages(VirtServerUsers.class);

    /**
     * Created lazily by the first getInstance call and reused by every later one.
     */
    private static VirtServerUsers instance;

    /**
     * Prepended to every hash this class makes, and stripped again before BCrypt.checkpw.
     */
    public final static String TYPE = "BCRYPT:";
    /**
     * Returned by findUserId when the login isn't cached.
     */
    public final static long INCORRECT_USER_ID = -1;

    /**
     * Keyed by login. Lookups through the String overloads of get, containsKey and remove ignore
     * case.
     */
    private final CaseInsensitiveMap users = new CaseInsensitiveMap();
    /**
     * Stays null until initialize runs. addUser, deleteUser, changeRole and updateUserInfo all
     * call through it.
     */
    private VirtServerUserDatabaseService databaseService = null;

    private VirtServerUsers() {
    }

    public static VirtServerUsers getInstance() {
        if (instance == null) {
            instance = new VirtServerUsers();
        }
        return instance;
    }

    /**
     * Opens its own Jdbi from the configured URL, user and password, then marks each valid role
     * that the roles table holds with the same id and the same name. A mismatch is only logged as
     * a warning, so initialize goes on either way.
     */
    private void validateRoles(VirtServerConfiguration virtServerConfiguration) {
        DataSourceFactory dataSourceFactory = virtServerConfiguration.getDataSourceFactory();
        RoleDAO roleDAO = JdbiUtils.createJdbi(
                dataSourceFactory.getUrl(),
                dataSourceFactory.getUser(),
                dataSourceFactory.getPassword()
        ).onDemand(RoleDAO.class);
        // 0 means the role hasn't been matched yet. A matching database row sets it to 1.
        Map<Role, Integer> roleMap = new HashMap<>();
        for (Role role : Role.getValidRolesList()) {
            roleMap.put(role, 0);
        }
        List<Role> databaseRolesList = roleDAO.findAllRoles();
        for (Map.Entry<Role, Integer> entry : roleMap.entrySet()) {
            for (Role role : databaseRolesList) {
                // Both fields must agree. For example, a row with a valid role's id but a
                // different name leaves that role at 0.
                if (entry.getKey().getId() == role.getId() && entry.getKey().getName().equals(role.getName())) {
                    entry.setValue(1);
                }
            }
        }
        try {
            // More database rows than valid roles counts as a mismatch even when every valid role
            // matched.
            if (databaseRolesList.size() > roleMap.size()) {
                throw new DatabaseRolesIntegrityException(MESSAGES.get("VirtServerUsers.Validation.DatabaseRolesIntegrityException"));
            }
            for (Map.Entry<Role, Integer> entry : roleMap.entrySet()) {
                if (entry.getValue() == 0) {
                    throw new DatabaseRolesIntegrityException(MESSAGES.get("VirtServerUsers.Validation.DatabaseRolesIntegrityException"));
                }
            }
        } catch (DatabaseRolesIntegrityException e) {
            LOGGER.warn(e.getMessage());
        }
    }


    /**
     * An unknown login gets the list [UNKNOWN] back, so it is never an admin.
     */
    public boolean isAdmin(String userName) {
        List<Role> roles = this.getUserRoles(userName);
        return roles.contains(Role.ADMIN);
    }

    /**
     * The steps must run in this order. Validation and loading need the database, and loading
     * comes after migration, so any migrated users are read as well. putAll adds to the cache
     * without clearing it.
     */
    public void initialize(VirtServerConfiguration virtServerConfiguration) throws IOException {
        databaseService = new VirtServerUserDatabaseService(
                virtServerConfiguration.getDataSourceFactory());
        validateRoles(virtServerConfiguration);
        UsersTextfileMigrator migrator = new UsersTextfileMigrator();
        migrator.migrate();
        users.putAll(databaseService.loadUsersByLogin());
    }

    public boolean isEmpty() {
        return this.users.isEmpty();
    }

    /**
     * The guard keeps a null login away from the map's toLowerCase call, which would throw.
     */
    public synchronized boolean doesUserExist(String login) {
        if (StringUtils.isNullOrEmpty(login)) return false;
        return users.containsKey(login);
    }

    /**
     * The null arguments keep the current names and email. The boolean result of updateUserInfo is
     * dropped.
     */
    public synchronized void changeUserPassword(String login, String newPassword) {
        if (users.containsKey(login)) {
            updateUserInfo(login, newPassword, null, null, null);
        } else {
            LOGGER.error(String.format("User '%s' not found in %s VirtServer.", login, ReadyApiCoreModule.READY_API_NAME));
        }
    }

    public boolean checkPasswordForUser(String login, String password) {
        // Only the lookup holds the lock; the slow hash check below runs outside it.
        UserEntry userEntry;
        synchronized (this) {
            userEntry = users.get(login);
        }
        // An unknown login and an entry with no stored password both fail without hashing
        // anything.
        if (userEntry == null) {
            return false;
        }
        String receivedPassword = userEntry.getPassword();
        if (receivedPassword == null) {
            return false;
        }

        // A stored value without the prefix is handed to checkpw unchanged.
        if (receivedPassword.startsWith(TYPE)) {
            receivedPassword = receivedPassword.substring(TYPE.length());
        }
        return BCrypt.checkpw(password, receivedPassword);
    }

    /**
     * Returns a new list each time, so a caller can change it without touching the cached entry.
     * An unknown login yields the single role UNKNOWN.
     */
    public synchronized List<Role> getUserRoles(String login) {
        List<Role> roles = new ArrayList<>();
        if (users.containsKey(login)) {
            roles.addAll(users.get(login).getRoles());
        } else {
            roles.add(Role.UNKNOWN);
        }

        return roles;
    }

    /**
     * Prints one "login - [roles]" line per cached user to standard output, in the map's iteration
     * order.
     */
    public synchronized void listVirtServerUsers() {
        for (Map.Entry<String, UserEntry> user : users.entrySet()) {
            UserEntry virtServerUser = user.getValue();
            System.out.println(virtServerUser.getLogin() + " - " + virtServerUser.getRoles());
        }
    }

    /**
     * For every login source, deletes the blacklist row for this login if one exists. It uses its
     * own Jdbi built from the given URL, user and password.
     */
    private void clearBlackList(String login, String url, String user, String password) {
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        DataSourceFactory dataSourceFactory = configuration.getDataSourceFactory();
        dataSourceFactory.setUrl(url);
        dataSourceFactory.setUser(user);
        BlackListDAO blackListDAO = JdbiUtils.createJdbi(url, user, password).onDemand(BlackListDAO.class);
        for (VirtServerLoginSource source : EnumSet.allOf(VirtServerLoginSource.class)) {
            if (blackListDAO.findOne(login, source.getId()) != null) {
                blackListDAO.delete(login, source.getId());
            }
        }
    }

    /**
     * Clears the blacklist rows first, so they are gone even if the password update then fails.
     * For an unknown login, updateUserInfo returns false because the cached entry is null and the
     * resulting exception is caught there.
     */
    public boolean editVirtServerUser(String login, String newPassword, VirtServerConfiguration configuration) {
        try {
            clearBlackList(
                    login,
                    configuration.getDataSourceFactory().getUrl(),
                    configuration.getDataSourceFactory().getUser(),
                    configuration.getDataSourceFactory().getPassword()
            );
            return updateUserInfo(login, newPassword, null, null, null);
        } catch (Exception e) {
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Information", e));
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Edit.User"));
            return false;
        }
    }

    /**
     * When passwordHash is true the password is hashed with a fresh salt and prefixed. Otherwise
     * it is stored exactly as given, which is how addLdapUser stores an empty string. Any
     * exception, including a null userSource, is logged and yields false.
     */
    public synchronized boolean addUser(
            String login,
            @NotNull String password,
            boolean passwordHash,
            List<Role> roles,
            String email,
            String firstName,
            String lastName,
            UserSource userSource) {
        try {
            String encryptedPassword = password;
            if (passwordHash) {
                encryptedPassword = TYPE + BCrypt.hashpw(password, BCrypt.gensalt());
            }
            UserEntry virtServerUser = new UserEntry();
            virtServerUser.setLogin(login);
            virtServerUser.setPassword(encryptedPassword);
            virtServerUser.setFirstName(firstName);
            virtServerUser.setLastName(lastName);
            virtServerUser.setEmail(email);
            // The creation time is the moment of this call, not anything read from the database.
            virtServerUser.setCreatedAt(Instant.now());
            virtServerUser.setRoles(roles);
            virtServerUser.setSource(userSource.getId());
            // saveUser's id becomes the entry's id, and a null id counts as a failed save.
            Long savedId = databaseService.saveUser(virtServerUser);
            if (savedId != null) {
                virtServerUser.setId(savedId);
            } else {
                return false;
            }
            // The cache only gains the user once saveUser has returned its id. A failed save, such
            // as a login that already exists, returns false.
            users.put(login, virtServerUser);
            return true;
        } catch (Exception e) {
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Information", e));
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Save.User"));
            return false;
        }
    }

    /**
     * An LDAP account gets an empty, unhashed password, the DEFAULT_USER role and empty name and
     * email fields.
     */
    public synchronized boolean addLdapUser(String login) {
        if (StringUtils.isNullOrEmpty(login)) {
            return false;
        }
        List<Role> roles = new ArrayList<>();
        roles.add(Role.DEFAULT_USER);
        return this.addUser(login, "", false, roles, "", "", "", UserSource.LDAP);
    }

    /**
     * A local account needs both a login and a password. The password is always hashed, and the
     * account gets the DEFAULT_USER role.
     */
    public synchronized boolean addUser(String login, String password) {
        if (StringUtils.isNullOrEmpty(login) || StringUtils.isNullOrEmpty(password)) {
            return false;
        }
        List<Role> roles = new ArrayList<>();
        roles.add(Role.DEFAULT_USER);
        return this.addUser(login, password, true, roles, "", "", "", UserSource.LOCAL);
    }

    /**
     * The database row is deleted first, so the cache loses the entry only if that call didn't
     * throw. A login that isn't cached still returns true.
     */
    public synchronized boolean deleteUser(String login) {
        try {
            databaseService.deleteUser(login);
            users.remove(login);
            return true;
        } catch (Exception e) {
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Information", e));
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Delete.User"));
            return false;
        }
    }

    /**
     * Copies the profile fields into the response type, converts the stored source id back into a
     * UserSource, and replaces each Role with its name.
     */
    private UserInformation toUserInformation(UserEntry user) {
        UserInformation userInfo = new UserInformation();
        userInfo.setLogin(user.getLogin());
        userInfo.setFirstName(user.getFirstName());
        userInfo.setLastName(user.getLastName());
        userInfo.setEmail(user.getEmail());
        userInfo.setUserSource(UserSource.convert(user.getSource()));
        List<Role> roles = user.getRoles();
        List<String> rolesNames = new ArrayList<>();
        for (Role role : roles) {
            rolesNames.add(role.getName());
        }
        userInfo.setRoles(rolesNames);
        return userInfo;
    }

    /**
     * Uses a case-insensitive lookup. For example, "ALICE" finds the id cached for "alice".
     */
    public synchronized long findUserId(String login) {
        if (!users.containsKey(login)) {
            return INCORRECT_USER_ID;
        }

        return users.get(login).getId();
    }

    /**
     * Returns null rather than throwing when the login isn't cached.
     */
    public synchronized UserInformation getWebUserInformation(String login) {

        if (!users.containsKey(login)) {
            return null;
        }

        return toUserInformation(users.get(login));
    }

    /**
     * The order of the list follows HashMap iteration and is unspecified.
     */
    public synchronized List<UserInformation> getWebUsers() {
        List<UserInformation> webUsers = new ArrayList<>();
        for (Map.Entry<String, UserEntry> user : users.entrySet()) {
            webUsers.add(toUserInformation(user.getValue()));
        }

        return webUsers;
    }

    /**
     * Returns the cached entry object itself, so changes a caller makes to it show up in the
     * cache. Returns null for an unknown login.
     */
    public synchronized UserEntry findUserByLogin(String login) {
        return users.get(login);
    }

    /**
     * @return true if there is no more than one admin
     */
    public synchronized boolean isLastAdmin() {
        // Stops as soon as a second admin is counted. Both zero admins and exactly one admin
        // return true; for example, admins "a" and "b" return false on reaching "b".
        int countOfAdmins = 0;
        for (String login : users.keySet()) {
            List<Role> roles = getUserRoles(login);
            if (roles.contains(Role.ADMIN)) {
                countOfAdmins++;
            }
            if (countOfAdmins > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Promoting a user who is already admin returns at once. Otherwise the cached role list is
     * replaced by DEFAULT_USER, plus ADMIN when promoting, whatever it held before. An unknown
     * login throws on getId, which is caught and returns false.
     */
    public synchronized boolean changeRole(String login, boolean admin) {
        if (admin && users.containsKey(login) && users.get(login).getRoles().contains(Role.ADMIN)) {
            return true;
        }
        try {
            long userID = users.get(login).getId();
            List<Role> roles = new ArrayList<>();
            roles.add(Role.DEFAULT_USER);
            if (admin) {
                // The database change happens before the cached roles are replaced, so a failed
                // call leaves the cache untouched.
                databaseService.assignRole(userID, Role.ADMIN.getId());
                roles.add(Role.ADMIN);
            } else {
                databaseService.unassignRole(userID, Role.ADMIN.getId());
            }
            users.get(login).setRoles(roles);
            return true;
        } catch (Exception e) {
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Information", e));
            return false;
        }
    }

    /**
     * Each null argument keeps the cached value. A new password is hashed with a fresh salt and
     * prefixed: for example, passing only "secret" rewrites the password and keeps the names and
     * email. All four values are written together in one updateUser call.
     */
    public synchronized boolean updateUserInfo(String login, String newPassword, String newFirstName, String newLastName, String newEmail) {
        try {
            UserEntry virtServerUser = users.get(login);

            String password;
            if (newPassword == null) {
                password = virtServerUser.getPassword();
            } else {
                password = TYPE + BCrypt.hashpw(newPassword, BCrypt.gensalt());
            }

            String firstName;
            if (newFirstName == null) {
                firstName = virtServerUser.getFirstName();
            } else {
                firstName = newFirstName;
            }

            String lastName;
            if (newLastName == null) {
                lastName = virtServerUser.getLastName();
            } else {
                lastName = newLastName;
            }

            String email;
            if (newEmail == null) {
                email = virtServerUser.getEmail();
            } else {
                email = newEmail;
            }

            // The database is written first, so a failed update leaves the cached entry as it was.
            databaseService.updateUser(login, password, firstName, lastName, email);
            virtServerUser.setFirstName(firstName);
            virtServerUser.setLastName(lastName);
            virtServerUser.setEmail(email);
            virtServerUser.setPassword(password);
            // put finds the existing key case-insensitively and keeps its first spelling. If
            // "Alice" is cached and this call uses "alice", the entry stays under "Alice".
            users.put(login, virtServerUser);
            return true;
        } catch (Exception e) {
            LOGGER.error(MESSAGES.get("VirtServerUsers.Unexpected.Error.Information", e));
            return false;
        }
    }

    /**
     * A null admin skips the role change. If changeRole fails, && short-circuits and the profile
     * isn't updated.
     */
    public synchronized boolean editUser(String login, String newPassword, String newFirstName, String newLastName, String newEmail, Boolean admin) {
        boolean changeAdminSuccess = true;
        if (admin != null) {
            changeAdminSuccess = changeRole(login, admin);
        }
        return changeAdminSuccess && updateUserInfo(login, newPassword, newFirstName, newLastName, newEmail);
    }

    /**
     * Holds each entry twice: in the inherited map under the login's original spelling, and in
     * lowercaseKeys under its lowercase form. get, containsKey and remove here take a String and
     * overload rather than override the Object versions. A call whose argument has a static type
     * of Object reaches HashMap's case-sensitive lookup instead.
     */
    protected static class CaseInsensitiveMap extends HashMap<String, UserEntry> {
        Map<String, UserEntry> lowercaseKeys = new HashMap<>();

        @Override
        public UserEntry put(String key, UserEntry value) {
            // When the lowercase key is already known, the value is replaced under the spelling
            // that was stored first.
            if (lowercaseKeys.containsKey(key.toLowerCase())) {
                lowercaseKeys.put(key.toLowerCase(), value);
                for (String nextKey : super.keySet()) {
                    if (nextKey.equalsIgnoreCase(key)) {
                        return super.put(nextKey, value);
                    }
                }
                return null;
            } else {
                lowercaseKeys.put(key.toLowerCase(), value);
                return super.put(key, value);
            }
        }

        @Override
        public void putAll(Map<? extends String, ? extends UserEntry> map) {
            // Stores each entry under its own spelling in the inherited map and under its
            // lowercase form in lowercaseKeys.
            super.putAll(map);
            lowercaseKeys
                    .putAll(map.keySet().stream()
                            .collect(Collectors.toMap(String::toLowerCase, map::get)));
        }

        public boolean containsKey(String key) {
            return lowercaseKeys.containsKey(key.toLowerCase());
        }

        public UserEntry get(String key) {
            return lowercaseKeys.get(key.toLowerCase());
        }

        /**
         * Drops the lowercase entry, then removes the first stored spelling that matches ignoring
         * case and returns its value.
         */
        public UserEntry remove(String key) {
            lowercaseKeys.remove(key.toLowerCase());
            for (String nextKey : super.keySet()) {
                if (nextKey.equalsIgnoreCase(key)) {
                    return super.remove(nextKey);
                }
            }
            return null;
        }
    }
}
