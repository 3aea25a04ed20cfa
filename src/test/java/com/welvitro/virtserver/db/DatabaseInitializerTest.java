/*
 * Uses DatabaseInitializer on an H2 file database in a temporary home, and on PostgreSQL when its
 * environment variables are set. Each database is initialized twice: the first run creates the
 * schema and the second must accept it unchanged and keep stored data. A separate Jdbi on the same
 * credentials then drives the user, token and changelog-lock DAOs. The checks cover role rows,
 * token rows, cascading deletes and clearing a stale migration lock.
 */
package com.welvitro.virtserver.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.dao.DatabaseChangelogLockDAO;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.properties.StringProperties;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.db.tokens.TokensDAO;
import com.welvitro.virtserver.db.users.UserSource;

import io.dropwizard.db.DataSourceFactory;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The changelog on both databases the code accepts: created on the first start, accepted as it is
 * on the next one, and the DAOs' SQL working on it. The PostgreSQL test runs when
 * VIRT_TEST_PG_URL (with VIRT_TEST_PG_USER and VIRT_TEST_PG_PASSWORD) names an empty database.
 */
class DatabaseInitializerTest {

    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void useTemporaryHome() {
        oldHome = System.getProperty("user.home");
        // Each test gets its own home, so any state the initializer keeps under user.home starts
        // empty.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void h2File() throws Exception {
        startTwiceAndUse(configuration("org.h2.Driver", "jdbc:h2:file:" + home.resolve("svp-db"), "sa", ""));
    }

    @Test
    void postgres() throws Exception {
        String url = System.getenv("VIRT_TEST_PG_URL");
        // assumeTrue marks the test as skipped rather than failed when the URL is missing or
        // blank.
        Assumptions.assumeTrue(url != null && !url.isBlank(), "VIRT_TEST_PG_URL is not set");
        VirtServerConfiguration configuration = configuration("org.postgresql.Driver", url,
                System.getenv("VIRT_TEST_PG_USER"), System.getenv("VIRT_TEST_PG_PASSWORD"));
        // start from an empty schema, so the changelog is run from its beginning
        jdbi(configuration).useHandle(h -> h.execute("drop schema public cascade; create schema public"));
        startTwiceAndUse(configuration);
    }

    /**
     * Only the connection settings are filled in. Every other setting keeps the default of a new
     * VirtServerConfiguration.
     */
    private static VirtServerConfiguration configuration(String driver, String url, String user, String password) {
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        DataSourceFactory database = configuration.getDataSourceFactory();
        database.setDriverClass(driver);
        database.setUrl(url);
        database.setUser(user);
        database.setPassword(password);
        return configuration;
    }

    private static Jdbi jdbi(VirtServerConfiguration configuration) {
        DataSourceFactory database = configuration.getDataSourceFactory();
        // This is a plain Jdbi built from the same URL and credentials, independent of the
        // initializer's own connections.
        return JdbiUtils.createJdbi(database.getUrl(), database.getUser(), database.getPassword());
    }

    private void startTwiceAndUse(VirtServerConfiguration configuration) throws Exception {
        String configPath = home.resolve("virt-server.yml").toString();
        // The first run creates the schema. The property written between the two runs proves that
        // the second run neither rebuilds nor clears the database.
        DatabaseInitializer.initializeDb(configPath, configuration);
        StringProperties.getInstance().setProperty("virtserver-unique-id", "id-1");
        DatabaseInitializer.initializeDb(configPath, configuration);
        assertEquals("id-1", StringProperties.getInstance().getProperty("virtserver-unique-id", null));

        Jdbi jdbi = jdbi(configuration);
        UserDAO users = jdbi.onDemand(UserDAO.class);
        UserEntry user = new UserEntry();
        user.setLogin("roundtrip");
        user.setPassword("BCRYPT:x");
        user.setCreatedAt(Instant.now());
        user.setSource(UserSource.LOCAL.getId());
        // Role.getValidRolesList() holds two roles here, ADMIN and DEFAULT_USER, as the size check
        // below confirms.
        user.setRoles(new ArrayList<>(Role.getValidRolesList()));
        // The returned id is the generated key that findUserByLogin must report for the same row.
        long id = users.saveUserAndRole(user);

        UserEntry read = users.findUserByLogin("roundtrip").orElseThrow();
        assertEquals(id, read.getId());
        assertEquals(2, read.getRoles().size());
        assertTrue(read.getRoles().containsAll(List.of(Role.ADMIN, Role.DEFAULT_USER)));
        // One admin is counted because only this user holds ADMIN on a fresh database.
        assertEquals(1, users.getNumberOfAdmins());

        TokensDAO tokens = jdbi.onDemand(TokensDAO.class);
        tokens.addToken(id, "token", true, TokenClient.WEB.getId());
        // getLastLogin is non-null after addToken, so adding a token sets a last-login time.
        assertNotNull(tokens.getTokens().get(0).getLastLogin());

        // roles and tokens go with the user
        users.deleteUser("roundtrip");
        // Both counts falling to zero shows that deleting the user also removes its role and token
        // rows.
        assertTrue(tokens.getTokens().isEmpty());
        assertEquals(0, users.getNumberOfAdmins());

        // a lock left by a stopped migration is found and can be cleared
        jdbi.useHandle(h -> h.execute("update databasechangeloglock set locked = true"));
        // isLocked reads the locked flag that the statement above forced to true.
        DatabaseChangelogLockDAO lock = jdbi.onDemand(DatabaseChangelogLockDAO.class);
        assertTrue(lock.isLocked());
        // unlockIfDbLocked is given only the DataSourceFactory and must clear the flag through its
        // own connection.
        new DatabaseShutdownUtil().unlockIfDbLocked(configuration.getDataSourceFactory());
        assertFalse(lock.isLocked());
    }
}
