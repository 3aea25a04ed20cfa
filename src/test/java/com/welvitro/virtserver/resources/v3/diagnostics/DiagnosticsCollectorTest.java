/*
 * Checks that the diagnostics archive from DiagnosticsCollector holds a sanitized server config,
 * metadata, the server log, the rolling appenders' files and the audit rows. The test points
 * user.home at a temporary directory and registers two rolling appenders. It builds an in-memory
 * H2 schema with Liquibase and stores one audit row. It then unzips the archive into a map from
 * entry name to text and checks each entry. The finally block restores user.home and removes both
 * appenders, because both are JVM-wide and would leak into later tests.
 */
package com.welvitro.virtserver.resources.v3.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.readyapi.license.models.SlmDetails;
import com.welvitro.readyapi.license.slm.SlmLicenseService;
import com.welvitro.virtserver.db.dao.AuditDAO;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsCollectorTest {

    @Test
    void archiveHoldsSanitizedConfigMetadataLogsAndAudit(@TempDir Path dir) throws Exception {
        // Saved so the finally block can put the real home back.
        String userHome = System.getProperty("user.home");
        // Set before ReadyApiPaths is used below, so the log directory it resolves lies under the
        // temporary directory.
        System.setProperty("user.home", dir.toString());
        // two rolling appenders whose files share a name in different directories
        AbstractConfiguration logConfiguration = (AbstractConfiguration) ((LoggerContext) LogManager.getContext(true))
                .getConfiguration();
        // Both appenders write a file named app.log, in the directories first and second. Both
        // files hold "app", so the check on the app.log entry holds whichever file the entry came
        // from.
        for (String name : new String[] {"first", "second"}) {
            Path logFile = Files.createDirectories(dir.resolve(name)).resolve("app.log");
            // The builder needs a file pattern, here with %i, and a triggering policy. The
            // appender is added to the live configuration, which is how the collector can find it.
            logConfiguration.addAppender(RollingFileAppender.newBuilder().setName(name).setConfiguration(logConfiguration)
                    .withFileName(logFile.toString()).withFilePattern(logFile + ".%i")
                    .withPolicy(SizeBasedTriggeringPolicy.createPolicy("1 MB")).build());
            Files.writeString(logFile, "app");
        }
        try {
            // The test expects this file in the archive as the entry "virtserver.log", with the
            // text "started".
            Files.writeString(ReadyApiPaths.readyApiLogDir().resolve("virtserver.log"), "started");
            // The config holds a database URL, a password and an LDAP URL, all of which must be
            // stripped. It also holds one plain setting, passwordComplexityMode, which must
            // survive.
            Path config = Files.writeString(dir.resolve("virt-server.yml"), "database:\n  url: jdbc:h2:mem:x\n"
                    + "virtServer:\n  password: secret\nsecurityConfig:\n  passwordComplexityMode: true\n"
                    + "ldapConfiguration:\n  ldapProviderUrl: ldap://localhost\n");
            // nanoTime makes the database name unique for each run in one JVM. DB_CLOSE_DELAY=-1
            // keeps the in-memory database alive after the migration connection closes, so the
            // Jdbi opened later still sees the schema.
            String url = "jdbc:h2:mem:diagnostics-" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
            try (Connection connection = DriverManager.getConnection(url)) {
                // Applies migrations.xml from the classpath with an empty context, creating the
                // audit table that AuditDAO writes to.
                new Liquibase("migrations.xml", new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
            }
            Jdbi jdbi = Jdbi.create(url);
            jdbi.installPlugin(new SqlObjectPlugin());
            AuditDAO auditDao = jdbi.onDemand(AuditDAO.class);
            // The virt name "pets" is the marker that audit.json is checked for.
            auditDao.insertAudit("admin", Instant.now(), "Start", "SUCCESS", "localhost", "pets", 3L, "");
            // All constructor arguments are null. The only overridden method reports that no SLM
            // license details exist.
            SlmLicenseService noSlmLicense = new SlmLicenseService(null, null, null, null, null) {
                @Override
                public SlmDetails getLicenseDetails() {
                    return null;
                }
            };

            File archive = new DiagnosticsCollector(new LicenseManagerServiceFactory(), config.toString(), auditDao,
                    noSlmLicense).createArchive();

            // Each entry is decoded as UTF-8. A later entry with the same name would replace an
            // earlier one in this map.
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            String sanitized = entries.get("virt-server.yml");
            // One combined check: the password value, the database URL scheme and the LDAP URL
            // must all be absent.
            assertFalse(sanitized.contains("secret") || sanitized.contains("jdbc") || sanitized.contains("ldap://"));
            assertTrue(sanitized.contains("passwordComplexityMode: true"));
            assertTrue(entries.get("metadata.json").contains("vmoptions"));
            assertEquals("started", entries.get("virtserver.log"));
            assertEquals("app", entries.get("app.log"));
            assertTrue(entries.get("audit.json").contains("pets"));
        } finally {
            // Runs even when an assertion fails, so the JVM-wide home and the logging
            // configuration return to their earlier state.
            System.setProperty("user.home", userHome);
            logConfiguration.removeAppender("first");
            logConfiguration.removeAppender("second");
        }
    }
}
