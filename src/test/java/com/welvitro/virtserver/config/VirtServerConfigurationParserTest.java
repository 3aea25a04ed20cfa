package com.welvitro.virtserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvitro.virtserver.VirtServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VirtServerConfigurationParserTest {

    @TempDir
    Path home;
    private String oldHome;
    private Path config;

    @BeforeEach
    void writeConfiguration() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        config = home.resolve(".readyapi/virt-server/virt-server.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n",
                "database:",
                "  driverClass: org.h2.Driver",
                "  url: jdbc:h2:file:${VIRT_TEST_UNDEFINED_HOME}/svp-db",
                "  user: sa",
                "  password: \"\"",
                "virtServer:",
                "  usageServerUrl: ${HOME}",
                "securityConfig:",
                "  idleTimeout: 30",
                "logging:",
                "  level: WARN",
                ""));
        Files.writeString(config.resolveSibling("virt-server-override.yml"), String.join("\n",
                "maxTransactionLog: 7",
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
        VirtServerConfiguration configuration =
                new VirtServerConfigurationParser(new VirtServer(), config.toString()).getConfiguration();

        assertEquals("jdbc:h2:file:" + home + "/svp-db;IGNORECASE=TRUE", configuration.getDataSourceFactory().getUrl());
        assertEquals(System.getenv().getOrDefault("HOME", home.toString()), configuration.getVirtServer().getUsageServerUrl());
        assertEquals(7, configuration.getMaxTransactionLog());
        assertEquals(15, configuration.getVirtSecurityConfiguration().getIdleTimeout());
        assertEquals(5L, configuration.getVirtSecurityConfiguration().getLockoutTimeout());
        // keys the file leaves out keep their defaults
        assertEquals("Days", configuration.getKeepAuditLogUnit());
    }
}
