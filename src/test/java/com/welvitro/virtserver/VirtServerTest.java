/*
 * Each test runs VirtServer against a JUnit temporary directory used as the user home, so the
 * server's data directory, configuration file and database are all created there. Setup writes a
 * YAML configuration under .readyapi/virt-server in that home, with an H2 file database whose URL
 * falls back to the home path. Teardown puts the real user.home back. One test checks how the
 * configuration file is chosen from the command line, and the other checks that the server's id
 * and name are stored once and then reused.
 */
package com.welvitro.virtserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.virtserver.db.properties.StringProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.DefaultParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What every run does before its job: find the configuration, prepare the database and name the
 * server.
 */
class VirtServerTest {

    @TempDir
    Path home;
    private String oldHome;
    private Path dataDirConfig;

    @BeforeEach
    void configInDataDir() throws Exception {
        oldHome = System.getProperty("user.home");
        // This must be set before any VirtServer is constructed, because the server reads
        // user.home to find its data directory.
        System.setProperty("user.home", home.toString());
        dataDirConfig = home.resolve(".readyapi/virt-server/virt-server.yml");
        Files.createDirectories(dataDirConfig.getParent());
        // an undefined variable takes its default
        Files.writeString(dataDirConfig, String.join("\n",
                "database:",
                "  driverClass: org.h2.Driver",
                "  url: jdbc:h2:file:${VIRT_TEST_UNDEFINED_HOME:-" + home + "}/svp-db",
                "  user: sa",
                "  password: \"\"",
                "logging:",
                "  level: WARN",
                ""));
    }

    @AfterEach
    void restoreHome() {
        // System properties are shared by the whole JVM, so a home left pointing at a deleted
        // temporary directory would affect later test classes.
        System.setProperty("user.home", oldHome);
    }

    private static File lookUp(VirtServer server, String... args) throws Exception {
        // Parses the arguments with the server's own option set, so extractConfigFile receives the
        // same kind of CommandLine the real entry point builds.
        return server.extractConfigFile(new DefaultParser().parse(VirtServerOptions.createOptions(), args));
    }

    @Test
    void configurationFileLookup() throws Exception {
        VirtServer server = new VirtServer();
        // With no arguments, the default path is the file that setup wrote in the data directory.
        assertEquals(dataDirConfig.toFile().getAbsolutePath(), server.getConfigFileFullPath());
        // An explicit path is returned exactly as given, whether or not the "server" word comes
        // before it, and a relative name such as "b.yml" is not resolved against any directory.
        assertEquals(new File("/srv/a.yml"), lookUp(server, "server", "/srv/a.yml"));
        assertEquals(new File("b.yml"), lookUp(server, "b.yml"));
        Files.delete(dataDirConfig);
        // The bare-name fallback is only checked when no file exists at this system path, because
        // such a file on the test machine would change the result.
        if (!new File("/etc/virt-server/virt-server.yml").exists()) {
            assertEquals(new File("virt-server.yml"), lookUp(server));
        }
    }

    @Test
    void serverIdAndNameAreWrittenOnce() throws Exception {
        new VirtServer();
        String id = StringProperties.getInstance().getProperty("virtserver-unique-id", null);
        String name = StringProperties.getInstance().getProperty("virtserver-friendly-name", null);
        assertTrue(name.matches("VirtServer-\\d{4}"), name);

        // A second start must read the stored values back rather than generate a new id or a new
        // four-digit name.
        new VirtServer();
        assertEquals(id, StringProperties.getInstance().getProperty("virtserver-unique-id", null));
        assertEquals(name, StringProperties.getInstance().getProperty("virtserver-friendly-name", null));
    }
}
