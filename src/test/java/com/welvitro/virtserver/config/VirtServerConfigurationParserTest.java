/*
 * Writes a main YAML file and a virt-server-override.yml beside it in a temporary home, then
 * parses them through VirtServerConfigurationParser. The first test checks several things:
 * variable substitution with and without a default, rewriting of the H2 URL, values from the
 * override file replacing the main file's, defaults for keys absent from both files, and a logged
 * warning. The second test checks that a missing file raises an IllegalStateException that keeps
 * the underlying FileNotFoundException as its cause.
 */
package com.welvitro.virtserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.welvitro.virtserver.VirtServer;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class VirtServerConfigurationParserTest {

    @TempDir
    Path home;
    private String oldHome;
    private Path config;

    @BeforeEach
    void writeConfiguration() throws Exception {
        oldHome = System.getProperty("user.home");
        // The parser is given a new VirtServer, which resolves its data directory from user.home,
        // so the home is switched before either object exists.
        System.setProperty("user.home", home.toString());
        config = home.resolve(".readyapi/virt-server/virt-server.yml");
        Files.createDirectories(config.getParent());
        // The ${NAME:-default} form falls back to the temporary home because the variable is never
        // defined, and MVCC=FALSE is there so the parser warns about it and removes it.
        Files.writeString(config, String.join("\n",
                "database:",
                "  driverClass: org.h2.Driver",
                "  url: jdbc:h2:file:${VIRT_TEST_UNDEFINED_HOME:-" + home + "}/svp-db;MVCC=FALSE",
                "  user: sa",
                "  password: \"\"",
                "virtServer:",
                "  usageServerUrl: ${HOME}",
                "securityConfig:",
                "  idleTimeout: 30",
                "logging:",
                "  level: WARN",
                ""));
        // The override file uses flat keys. Its idleTimeout of 15 must win over the main file's
        // 30, and the empty enableHarLog must not stop the other keys from being applied.
        Files.writeString(config.resolveSibling("virt-server-override.yml"), String.join("\n",
                "maxTransactionLog: 7",
                "enableHarLog:",
                "idleTimeout: 15",
                "lockoutTimeout: 5",
                ""));
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @Test
    void environmentIsSubstitutedAndOverridesApplied() throws Exception {
        // The appender has to be started before it is attached, otherwise it records nothing.
        ListAppender<ILoggingEvent> warnings = new ListAppender<>();
        warnings.start();
        ((Logger) LoggerFactory.getLogger(VirtServerConfiguration.class)).addAppender(warnings);
        VirtServerConfiguration configuration =
                new VirtServerConfigurationParser(new VirtServer(), config.toString()).getConfiguration();

        // MVCC=FALSE is dropped from the configured URL and IGNORECASE=TRUE is appended in its
        // place.
        assertEquals("jdbc:h2:file:" + home + "/svp-db;IGNORECASE=TRUE", configuration.getDataSourceFactory().getUrl());
        assertEquals(System.getenv().getOrDefault("HOME", home.toString()), configuration.getVirtServer().getUsageServerUrl());
        assertEquals(7, configuration.getMaxTransactionLog());
        assertEquals(15, configuration.getVirtSecurityConfiguration().getIdleTimeout());
        // lockoutTimeout comes from the override file only and is read back as a long, hence 5L.
        assertEquals(5L, configuration.getVirtSecurityConfiguration().getLockoutTimeout());
        // keys the file leaves out keep their defaults
        assertEquals("Days", configuration.getKeepAuditLogUnit());
        // The MVCC warning must be the first warning logged by VirtServerConfiguration during
        // parsing.
        assertTrue(warnings.list.get(0).getFormattedMessage().contains("the \"MVCC=FALSE\" parameter"),
                warnings.list.get(0).getFormattedMessage());
    }

    @Test
    void missingConfigurationFailsWithItsCause() throws Exception {
        VirtServer server = new VirtServer();
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new VirtServerConfigurationParser(server, home.resolve("missing.yml").toString()));
        assertInstanceOf(FileNotFoundException.class, e.getCause());
    }
}
