/*
 * Reads and writes users through the user DAO and maps stored entries to the published User model,
 * deriving the admin flag from membership in the ADMIN role. Writes that touch both a user row and
 * its roles run inside one jdbi transaction. A mapped User carries a password only when it is
 * loaded for editing.
 */
package com.welvitro.virtserver.service;

import com.google.inject.name.Named;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.gen.resource.published.model.User;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jdbi.v3.core.Jdbi;

public class UsersRepository {
    private final UserDAO userDao;
    private final Jdbi jdbi;

    @Inject
    public UsersRepository(UserDAO userDao, @Named("svp-db") Jdbi jdbi) {
        this.userDao = userDao;
        this.jdbi = jdbi;
    }

    /**
     * True only when the user holds the admin role and the store counts exactly one admin, meaning
     * this user is the sole admin.
     */
    public boolean isLastAdmin(String userName) {
        return getUser(userName).isAdmin() && userDao.getNumberOfAdmins() == 1;
    }

    /**
     * Partial update in one transaction: only fields flagged as set are overwritten. The stored
     * password is loaded via findUser and written back unless a new one was sent. Returns null
     * for an unknown login.
     */
    public User editUser(String userName, User body) {
        return jdbi.inTransaction(handle -> {
            User userToUpdate = findUser(userName);
            if (userToUpdate == null) {
                return null;
            }
            // Each field keeps its stored value unless the body marks it as set. Example: a body
            // with only the email set changes the email, and the other columns are rewritten with
            // their current values.
            userToUpdate.setAdmin(body.isAdminSet() ? body.isAdmin() : userToUpdate.isAdmin());
            userToUpdate.setPassword(body.isPasswordSet() ? body.getPassword() : userToUpdate.getPassword());
            userToUpdate.setEmail(body.isEmailSet() ? body.getEmail() : userToUpdate.getEmail());
            userToUpdate.setFirstName(body.isFirstNameSet() ? body.getFirstName() : userToUpdate.getFirstName());
            userToUpdate.setLastName(body.isLastNameSet() ? body.getLastName() : userToUpdate.getLastName());
            userDao.updateUser(userToUpdate.getUserName(), userToUpdate.getPassword(), userToUpdate.getFirstName(), userToUpdate.getLastName(), userToUpdate.getEmail());

            // Roles change only when the admin flag was sent. Any value other than Boolean.TRUE,
            // including null, removes the ADMIN role.
            if (body.isAdminSet()) {
                if (Boolean.TRUE.equals(body.isAdmin())) {
                    userDao.assignRoleToUser(userToUpdate.getUserId(), Role.ADMIN.getId());
                } else {
                    userDao.unassignRoleFromUser(userToUpdate.getUserId(), Role.ADMIN.getId());
                }
            }
            return userToUpdate;
        });
    }

    public void deleteUser(String userName) {
        jdbi.inTransaction(handle -> {
            // The user is looked up before the delete so that its id is still available for
            // removing the role links afterwards.
            User user = getUser(userName);
            this.userDao.deleteUser(userName);
            userDao.unassignAllRoles(user.getUserId());
            return null;
        });
    }

    public long addUser(User body) {
        return jdbi.inTransaction(handle -> {
            // New users are stored with the LOCAL source and the current time. The LOCAL source
            // makes them eligible for the local password check in TokensService.login.
            long id = userDao.saveUser(body.getUserName(), body.getPassword(),
                    body.getFirstName(), body.getLastName(),
                    body.getEmail(), Instant.now(), UserSource.LOCAL.getId());
            // Every new user gets the default role. ADMIN is added only when the flag is exactly
            // true, so a missing flag yields a plain user.
            userDao.assignRoleToUser(id, Role.DEFAULT_USER.getId());

            if (Boolean.TRUE.equals(body.isAdmin())) {
                userDao.assignRoleToUser(id, Role.ADMIN.getId());
            }
            return id;
        });
    }

    public User getUser(String userName) {
        return userDao.findUserByLogin(userName).map(this::toUser).orElse(null);
    }

    public List<User> getUsers() {
        return userDao.getAllUsers().stream().map(this::toUser).collect(Collectors.toList());
    }

    private User findUser(String userName) {
        return userDao.findUserByLogin(userName).map(this::toUserWithPassword).orElse(null);
    }

    private User toUserWithPassword(UserEntry entry) {
        return toUser(entry).password(entry.getPassword());
    }

    /**
     * No password is copied, so users returned by getUser and getUsers never carry one.
     */
    private User toUser(UserEntry entry) {
        return new User()
                .userId(entry.getId())
                .email(entry.getEmail())
                .userName(entry.getLogin())
                .firstName(entry.getFirstName())
                .lastName(entry.getLastName())
                .admin(entry.getRoles().contains(Role.ADMIN));
    }
}
