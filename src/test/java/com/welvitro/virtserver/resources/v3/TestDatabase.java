/*
 * Builds a migrated memory database through the server's own configuration and migration command
 * and returns a Jdbi on it for DAO tests.
 */
package com.welvitro.virtserver.resources.v3;

import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.db.DatabaseInitializer;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.RunnableDbMigrateCommand;

import io.dropwizard.db.DataSourceFactory;

import org.jdbi.v3.core.Jdbi;

/**
 * A fresh in-memory H2 database migrated with the server's changelog, reached as the server
 * reaches it.
 */
final class TestDatabase {

    private TestDatabase() {
    }

    static Jdbi create() throws Exception {
        VirtServerConfiguration configuration = new VirtServerConfiguration();
        DataSourceFactory dataSource = configuration.getDataSourceFactory();
        dataSource.setDriverClass("org.h2.Driver");
        // The nanoTime name separates each call's database, and DB_CLOSE_DELAY=-1 keeps it alive
        // after the migration closes its connections.
        dataSource.setUrl("jdbc:h2:mem:test" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        new RunnableDbMigrateCommand(configuration, DatabaseInitializer.DATABASE_MIGRATION_SCRIPT_FILE_NAME).run();
        return JdbiUtils.createJdbi(dataSource.getUrl(), dataSource.getUser(), dataSource.getPassword());
    }
}
