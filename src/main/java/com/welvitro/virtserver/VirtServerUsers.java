/*
 * Keeps usernames mapped to bcrypt hashes in a Properties map backed by a properties file under
 * the data directory. initialize resolves the file, loads it and starts a daemon timer that
 * reloads it whenever its modification time differs from the one recorded at the last load or
 * write. addUser and deleteUser rewrite the whole file and record the new modification time, so
 * the watcher does not reload a write made here. initialize must run first, because every other
 * method dereferences users or usersFile.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.support.StringUtils;
import com.google.common.io.Files;
import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.protection.LicensedModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mindrot.jbcrypt.BCrypt;

public class VirtServerUsers {
    private static final Logger log = LogManager.getLogger(VirtServerUsers.class);

    /**
     * Written before every hash by addUser; checkPasswordForUser strips it only when present, so a
     * stored value without it is checked as a bare hash.
     */
    public static final String TYPE = "BCRYPT:";
    private static File usersFile;
    /**
     * Modification time seen at the last load or own write, or 0 when the file was missing;
     * PasswordWatcher reloads on any difference.
     */
    private static long usersFileLastModified = 0L;
    private static boolean passwordComplexityModeEnabled = false;

    /**
     * Volatile because loadUsers swaps in a whole new map from the timer thread, and
     * unsynchronized readers such as isEmpty and checkPasswordForUser must see it.
     */
    private static volatile Properties users;
    private static TimerTask passwordWatcher;

    public static void initialize(String usersFileRelative) throws IOException {
        usersFile = ReadyApiPaths.relativeToReadyApiDataDir(usersFileRelative).toFile();

        if (!usersFile.exists()) {
            if (!new File(LicensedModule.VirtServer.getLicenseFilePath()).exists()) {
                Files.touch(usersFile);
            }
        }

        loadUsers();

        // Once set, later initialize calls reload the file but never start a second timer.
        if (passwordWatcher == null) {
            passwordWatcher = new PasswordWatcher();
            // First check after 10 seconds, then every 5 seconds, on a daemon thread that does not
            // keep the JVM alive.
            new Timer(true).scheduleAtFixedRate(passwordWatcher, 10000, 5000);
        }
    }

    public static boolean isEmpty() {
        return users.isEmpty();
    }

    public static boolean isPasswordComplexityModeEnabled() {
        return passwordComplexityModeEnabled;
    }

    public static void setPasswordComplexityModeEnabled(boolean enable) {
        passwordComplexityModeEnabled = enable;
    }

    public static synchronized void deleteUser(String username) throws IOException {
        if (StringUtils.isNullOrEmpty(username)) {
            return;
        }

        // Properties.remove returns null for an unknown name, so the file is rewritten only when
        // an entry was actually removed.
        if(users.remove(username) != null){
            try (FileWriter fw = new FileWriter(usersFile, false)) {
                users.store(fw, null);
            }
            // Recording the time after writing stops the watcher from reloading the file this
            // method just wrote.
            usersFileLastModified = usersFile.lastModified();
        }
    }

    public static synchronized boolean doesUserExist(String username) {
        if (StringUtils.isNullOrEmpty(username)) {
            return false;
        }

        String userName = users.getProperty(username);

        if (userName != null) {
            return true;
        }
        return false;
    }

    public static synchronized void addUser(String username, String password) throws IOException {
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
            return;
        }

        // gensalt yields a fresh salt each call, so one password gives a different stored string
        // every time; an existing name is overwritten, which is how editUser changes a password.
        String cryptedPass = TYPE + BCrypt.hashpw(password, BCrypt.gensalt());
        users.put(username, cryptedPass);
        try (FileWriter fw = new FileWriter(usersFile, false)) {
            users.store(fw, null);
        }
        usersFileLastModified = usersFile.lastModified();
    }

    private static synchronized void loadUsers() {
        // Loading into a new object and publishing it only at the end means readers never see a
        // half-loaded map; a missing file yields no users.
        Properties loadedUsers = new Properties();

        if (usersFile.exists()) {
            try {
                usersFileLastModified = usersFile.lastModified();
                try (InputStream is = new FileInputStream(usersFile)) {
                    loadedUsers.load(is);
                }
            } catch (IOException e) {
                log.error("Users file could not be read! Exiting...");
                // An unreadable file ends the whole process with status -1 instead of running with
                // no users.
                System.exit(-1);
            }
        } else {
            usersFileLastModified = 0L;
        }
        users = loadedUsers;
    }

    public static void editUser(String username, String password) throws IOException {
        // A name that is not present is only logged; no user is created and no exception is
        // thrown.
        if (users.containsKey(username)) {
            addUser(username, password);
        } else {
            log.error(String.format("User '%s' not found in %s VirtServer.", username, ReadyApiCoreModule.READY_API_NAME));
        }
    }

    public static synchronized void listUsers() {
        for (Object username : users.keySet()) {
            System.out.println(username);
        }
    }

    public static boolean checkPasswordForUser(String username, String password) {
        String pass = users.getProperty(username, null);

        if (pass == null) {
            return false;
        } else {
            if (pass.startsWith(VirtServerUsers.TYPE)) {
                pass = pass.substring(VirtServerUsers.TYPE.length());
            }
        }

        return BCrypt.checkpw(password, pass);
    }

    public static void createDefaultUserIfUsedBefore1_6() throws IOException {
        if (!usersFile.exists()) {
            // Acts only when the users file is missing but the license file exists, the one case
            // initialize leaves without a file; addUser then creates the file with a fixed default
            // account.
            if (new File(LicensedModule.VirtServer.getLicenseFilePath()).exists()) {
                // license file exist
                addUser("defaultUser", "svp4ever");
            }
        }
    }

    private static class PasswordWatcher extends TimerTask {
        @Override
        public final void run() {
            // The null check covers a tick before initialize has run; a deleted file is not
            // reloaded, so the in-memory users stay in place.
            if (usersFile != null && usersFile.exists() && usersFile.lastModified() != usersFileLastModified) {
                log.info("Reloading updated VirtServer user storage");
                loadUsers();
            }
        }
    }

}
