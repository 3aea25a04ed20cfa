package com.welvitro.virtserver.db.users.convertors;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.db.users.VirtServerUsers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports the users file of versions that kept users in a properties file in the data dir, one
 * "login=BCRYPT:hash" line per user. The hashes are stored as they are. Those versions had no
 * roles, so every imported user gets all valid roles. The file is then renamed, so it is read once.
 */
public class UsersTextfileMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(UsersTextfileMigrator.class);

    public static final String USERS_FILE_NAME = "virt-server-users.properties";
    public static final String MIGRATED_SUFFIX = ".migrated";

    public void migrate() throws IOException {
        File usersFile = ReadyApiPaths.relativeToReadyApiDataDir(USERS_FILE_NAME).toFile();
        if (!usersFile.exists()) {
            return;
        }
        Properties users = new Properties();
        try (InputStream is = new FileInputStream(usersFile)) {
            users.load(is);
        }
        for (String login : users.stringPropertyNames()) {
            // A login already in the database is refused by addUser and keeps its current values.
            if (!VirtServerUsers.getInstance().addUser(login, users.getProperty(login), false,
                    Role.getValidRolesList(), "", "", "", UserSource.LOCAL)) {
                LOG.warn("User {} from {} was not imported", login, usersFile);
            }
        }
        Files.move(usersFile.toPath(), new File(usersFile.getPath() + MIGRATED_SUFFIX).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        LOG.info("Imported {} users from {}", users.size(), usersFile);
    }
}
