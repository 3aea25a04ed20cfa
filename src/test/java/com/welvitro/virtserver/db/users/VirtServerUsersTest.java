/*
 * Builds one H2 file database in a static temporary home, shared by every test in the class
 * through the VirtServerUsers singleton. Before initialization, a users properties file in the
 * older format is written, and initialization imports that file. Each test uses its own login, so
 * the tests do not depend on their order. reload() rebuilds the cache from the database, so a
 * check made after it proves that a change was stored and not only cached.
 */
package com.welvitro.virtserver.db.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.DatabaseInitializer;
import com.welvitro.virtserver.db.Role;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/**
 * The command line's user jobs on a file database created by DatabaseInitializer in a temporary
 * user home.
 */
class VirtServerUsersTest {

    /**
     * Static, so one directory serves the whole class and the database survives from test to test.
     */
    @TempDir
    static Path home;
    private static String oldHome;
    private static VirtServerConfiguration configuration;
    /**
     * The singleton carries its cache across tests, which is why each test works with a different
     * login.
     */
    private static final VirtServerUsers USERS = VirtServerUsers.getInstance();

    @BeforeAll
    static void initializeDatabase() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // a users file of the versions before the database
        Files.createDirectories(home.resolve(".readyapi"));
        // Each line has the form login=TYPE followed by a bcrypt hash, the format the importer
        // reads.
        Files.writeString(home.resolve(".readyapi/virt-server-users.properties"),
                "olduser=" + VirtServerUsers.TYPE + BCrypt.hashpw("Old1pass", BCrypt.gensalt()) + "\n");

        configuration = new VirtServerConfiguration();
        configuration.getDataSourceFactory().setDriverClass("org.h2.Driver");
        configuration.getDataSourceFactory().setUrl("jdbc:h2:file:" + home.resolve("svp-db"));
        configuration.getDataSourceFactory().setUser("sa");
        configuration.getDataSourceFactory().setPassword("");
        // Running the initializer here both creates the schema and imports olduser from the file
        // written above.
        DatabaseInitializer.initializeDb(home.resolve("virt-server.yml").toString(), configuration);
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    /** What the next start sees: the cache filled again from the database. */
    private static void reload() throws Exception {
        // Re-running initialize refills the cache from the database, as a new start would.
        USERS.initialize(configuration);
    }

    @Test
    void addUser() throws Exception {
        assertTrue(USERS.addUser("alice", "Secret1"));
        reload();
        assertTrue(USERS.checkPasswordForUser("alice", "Secret1"));
        // The two-argument addUser grants DEFAULT_USER only.
        assertEquals(List.of(Role.DEFAULT_USER), USERS.getUserRoles("alice"));
    }

    @Test
    void addingAnExistingUserIsRefused() throws Exception {
        assertTrue(USERS.addUser("bob", "First1"));
        // A duplicate login is refused, and the first password stays valid before and after a
        // reload.
        assertFalse(USERS.addUser("bob", "Second2"));
        assertTrue(USERS.checkPasswordForUser("bob", "First1"));
        reload();
        assertTrue(USERS.checkPasswordForUser("bob", "First1"));
    }

    @Test
    void listShowsEachRoleOnceAfterReload() throws Exception {
        // The user gets every valid role, so a reload that added role rows twice would show up in
        // both the role count and the listing.
        assertTrue(USERS.addUser("carol", "Secret1", true, Role.getValidRolesList(), "", "", "", UserSource.LOCAL));
        reload();
        PrintStream out = System.out;
        ByteArrayOutputStream listed = new ByteArrayOutputStream();
        // listVirtServerUsers prints to System.out, so output is captured in UTF-8 with
        // auto-flush, and the finally block restores the stream even if listing throws.
        System.setOut(new PrintStream(listed, true, StandardCharsets.UTF_8));
        try {
            USERS.listVirtServerUsers();
        } finally {
            System.setOut(out);
        }
        String line = listed.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> l.startsWith("carol - ")).findFirst().orElseThrow();
        assertEquals(2, USERS.getUserRoles("carol").size(), line);
        assertTrue(line.contains(Role.ADMIN.toString()) && line.contains(Role.DEFAULT_USER.toString()), line);
    }

    @Test
    void changePassword() throws Exception {
        assertTrue(USERS.addUser("dave", "Old1pass"));
        // Changing the password goes through the configuration's database, and after a reload only
        // the new password matches.
        assertTrue(USERS.editVirtServerUser("dave", "New1pass", configuration));
        reload();
        assertTrue(USERS.checkPasswordForUser("dave", "New1pass"));
        assertFalse(USERS.checkPasswordForUser("dave", "Old1pass"));
        assertFalse(USERS.editVirtServerUser("nobody", "New1pass", configuration));
        // Editing a login that does not exist returns false rather than throwing.
        assertFalse(USERS.editUser("nobody", null, null, null, null, true));
    }

    @Test
    void deleteUser() throws Exception {
        assertTrue(USERS.addUser("eve", "Secret1"));
        // The deletion has to reach the database, not only the cache, for the user to be absent
        // after reload.
        assertTrue(USERS.deleteUser("eve"));
        reload();
        assertFalse(USERS.doesUserExist("eve"));
    }

    @Test
    void usersOfTheOldUsersFileAreImportedOnce() {
        // The imported user keeps its bcrypt password and is an admin, and the old file is deleted
        // so the next start cannot import it again.
        assertTrue(USERS.checkPasswordForUser("olduser", "Old1pass"));
        assertTrue(USERS.isAdmin("olduser"));
        assertFalse(Files.exists(home.resolve(".readyapi/virt-server-users.properties")));
    }
}
