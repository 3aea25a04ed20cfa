/*
 * Reads and writes application users and their role assignments in one database, given by a
 * Dropwizard DataSourceFactory, through a Jdbi on-demand UserDAO. The DAO is built in the
 * constructor, so an instance is ready to use at once. Saving a user stores it together with its
 * roles in one DAO call, loading merges rows that share a login, and updatePassword stores only a
 * BCrypt hash of the new password.
 */
package com.welvitro.virtserver.db.users;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;

import io.dropwizard.db.DataSourceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtServerUserDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(VirtServerUserDatabaseService.class);
    private static final MessageSupport messages = MessageSupport.getMessages(VirtServerUserDatabaseService.class);

    private UserDAO userDao;
    private final DataSourceFactory dataSourceFactory;

    VirtServerUserDatabaseService(DataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        createDao();
    }

    private void createDao() {
        Jdbi jdbi = JdbiUtils.createJdbi(dataSourceFactory.getUrl(), dataSourceFactory.getUser(), dataSourceFactory.getPassword());
        userDao = jdbi.onDemand(UserDAO.class);
    }

    /**
     * Returns the new id. Returns null when the login has no content or the statement fails. A
     * unique-index violation is logged by its message, other statement errors with their cause.
     */
    Long saveUser(UserEntry user) {
        if (StringUtils.hasContent(user.getLogin())) {
            try {
                return userDao.saveUserAndRole(user);
            } catch (UnableToExecuteStatementException exception) {
                // The unique-index case is detected by checking whether the driver's message
                // contains the text of a localized message key, so that text must match what the
                // database reports.
                if(exception.getMessage().contains(messages.get("VirtServerUserDatabaseService.Add.User.Error.Unique.Index.Violation"))) {
                    log.error(messages.get("VirtServerUserDatabaseService.Add.User.Error.Unique.Index.Violation.Message"));

                } else {
                    log.error(messages.get("VirtServerUserDatabaseService.Add.User.Error.Message", user.getLogin()), exception);
                }
                return null;
            }
        }
        return null;
    }

    Map<String, UserEntry> loadUsersByLogin() {
        Map<String, UserEntry> loadedUsers = new HashMap<String, UserEntry>();
        // Entries that share a login are merged into the first one seen: the later entry's roles
        // are appended to its role list, and the later entry's other fields are dropped. For two
        // rows with login alice and roles [A] and [B], the result holds one entry with roles [A,
        // B].
        for (UserEntry userEntry : userDao.getAllUsers()) {
            String login = userEntry.getLogin();
            if (loadedUsers.containsKey(login)) {
                UserEntry existingEntry = loadedUsers.get(login);
                // This is the existing entry's own list, changed in place, and setRoles then
                // stores that same list.
                List<Role> updatedRoles = existingEntry.getRoles();
                updatedRoles.addAll(userEntry.getRoles());
                existingEntry.setRoles(updatedRoles);
            } else {
                loadedUsers.put(login, userEntry);
            }
        }
        return loadedUsers;
    }

    void updatePassword(String login, String newPassword) {
        // gensalt makes a fresh random salt on each call, so the same password hashes differently
        // every time, and only the hash is passed to the DAO.
        String hashedPassword = BCrypt.hashpw(newPassword, BCrypt.gensalt());
        userDao.updateUserPassword(login, hashedPassword);
    }

    void deleteUser(String userLogin) {
        userDao.deleteUser(userLogin);
    }

    void assignRole(long userId, long roleId) {
        userDao.assignRoleToUser(userId, roleId);
    }

    void unassignRole(long userId, long roleId) {
        userDao.unassignRoleFromUser(userId, roleId);
    }

    void updateUser(String login, String password, String firstName, String lastName, String email) {
        userDao.updateUser(login, password, firstName, lastName, email);
    }
}
