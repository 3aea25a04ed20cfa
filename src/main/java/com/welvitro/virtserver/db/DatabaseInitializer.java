/*
 * Sets up the service database at start-up in a fixed order: run an external H2 migrator script
 * when the database calls for it, stop if the changelog lock is held, apply migrations.xml through
 * RunnableDbMigrateCommand, then initialize the users, string-property and token singletons. The
 * last three all get their connection details from the configuration's DataSourceFactory. Failures
 * in the H2 migration and lock steps end the JVM with exit code -1. Later steps pass their
 * exceptions up to the caller.
 */
package com.welvitro.virtserver.db;

import com.welvitro.readyapi.utils.DatabaseUtils;
import com.welvitro.readyapi.utils.DatabaseValidationException;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.properties.StringProperties;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.db.users.VirtServerUsers;

import io.dropwizard.db.DataSourceFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseInitializer.class);

    public static final String DATABASE_MIGRATION_SCRIPT_FILE_NAME = "migrations.xml";

    private DatabaseInitializer() {
    }

    /**
     * The order matters: the lock check runs before the migrate command, so a held lock stops
     * start-up before any migration is attempted. The singletons are initialized only after the
     * schema has been migrated.
     */
    public static void initializeDb(String configPath, VirtServerConfiguration configuration) throws Exception {
        DataSourceFactory dataSourceFactory = configuration.getDataSourceFactory();

        migrateIfNeeded(dataSourceFactory, configPath);

        new DatabaseShutdownUtil().shutdownIfDbLocked(dataSourceFactory);
        new RunnableDbMigrateCommand(configuration, DATABASE_MIGRATION_SCRIPT_FILE_NAME).run();

        VirtServerUsers.getInstance().initialize(configuration);

        StringProperties.getInstance().initialize(dataSourceFactory.getUrl(), dataSourceFactory.getUser(),
                dataSourceFactory.getPassword());

        Tokens.getInstance().initialize(dataSourceFactory.getUrl(), dataSourceFactory.getUser(),
                dataSourceFactory.getPassword());
    }


    /**
     * A DatabaseValidationException while reading the database name from the url ends the process.
     * A null name means no migration check is done. Otherwise the migrator runs only when
     * DatabaseUtils.migrationNeeded reports that it is needed for that name.
     */
    private static void migrateIfNeeded(DataSourceFactory dataSourceFactory, String configPath) {
        String databaseName = null;
        try {
            databaseName = DatabaseUtils.findDatabaseName(dataSourceFactory.getUrl());
        } catch (DatabaseValidationException e) {
            logger.error(e.getMessage(), e);
            System.exit(-1);
            return;
        }
        if (databaseName != null && DatabaseUtils.migrationNeeded(databaseName)) {
            try {
                runH2Migration(configPath);
            } catch (IOException | InterruptedException e) {
                logger.error(e.getMessage(), e);
                System.exit(-1);
            }
        }
    }

    /**
     * Starts the migrator script by a relative name, so it is looked up from the process working
     * directory. The script gets the user home as output directory, the config path and -u. On a
     * nonzero exit code the combined output is logged, printed to stdout and the JVM exits with
     * -1. On success the output is logged at info level.
     */
    private static void runH2Migration(String configPath) throws InterruptedException, IOException {
        ProcessBuilder processBuilder;
        if (SystemUtils.IS_OS_WINDOWS) {
            processBuilder = new ProcessBuilder("h2-migrator.bat", "-o", System.getProperty("user.home"),
                    "-c", configPath, "-u");
        } else {
            processBuilder = new ProcessBuilder("sh", "h2-migrator.sh", "-o", System.getProperty("user.home"),
                    "-c", configPath, "-u");
        }
        // Error output is merged into standard output, so a single stream holds everything the
        // script writes.
        Process process = processBuilder.redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child process cannot block on a
        // full pipe buffer while this thread waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        if (process.exitValue() != 0) {
            logger.error(String.format("%n%s", output));
            System.out.println(output);
            System.exit(-1);
        }
        logger.info(String.format("%n%s", output));
    }
}
