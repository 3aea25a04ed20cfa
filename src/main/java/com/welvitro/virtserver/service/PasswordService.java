/*
 * Checks and creates bcrypt password hashes, storing them behind a "BCRYPT:" prefix that is
 * stripped again before checking.
 */
package com.welvitro.virtserver.service;

import com.welvitro.virtserver.db.model.UserEntry;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordService {
    public static final String TYPE = "BCRYPT:";

    public boolean isValidPassword(UserEntry user, String candidate) {
        String password = user.getPassword();
        if (password == null) {
            return false;
        }
        // Stored values without the prefix go to the check unchanged.
        if (password.startsWith(TYPE)) {
            password = password.substring(TYPE.length());
        }
        return BCrypt.checkpw(candidate, password);
    }

    public String generatePasswordHash(String password) {
        return TYPE + BCrypt.hashpw(password, BCrypt.gensalt());
    }
}
