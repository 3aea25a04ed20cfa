/*
 * Runs the dropwizard-migrations migrate command from code instead of the command line. The inner
 * DatabaseConfiguration gives the command the configuration's own DataSourceFactory, and a fixed
 * namespace supplies the options. Pool sizes on that factory are saved before the run and put back
 * after it.
 */
package com.welvitro.virtserver.db;

import com.welvitro.virtserver.config.VirtServerConfiguration;

import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.db.DatabaseConfiguration;
import io.dropwizard.migrations.DbMigrateCommand;

import java.util.HashMap;

import net.sourceforge.argparse4j.inf.Namespace;

public class RunnableDbMigrateCommand extends DbMigrateCommand<VirtServerConfiguration> {

    private final VirtServerConfiguration configuration;

    public RunnableDbMigrateCommand(VirtServerConfiguration configuration, String migrationFilePathInResources) {
        super(new SvpConfigurationDatabaseConfiguration(migrationFilePathInResources),
                VirtServerConfiguration.class,
                migrationFilePathInResources);
        this.configuration = configuration;
    }

    /**
     * The command works on the same DataSourceFactory the application uses later. Saving max, min
     * and initial size first and restoring them after a normal return keeps the pool settings as
     * configured.
     */
    public void run() throws Exception {
        // keep the pool size settings as they were before the migration run
        DataSourceFactory dataSourceFactory = configuration.getDataSourceFactory();
        int max = dataSourceFactory.getMaxSize();
        int min = dataSourceFactory.getMinSize();
        int init = dataSourceFactory.getInitialSize();
        // No Bootstrap is passed. The namespace holds only dry-run=false, so the changes are
        // applied and any other option the command looks up is absent.
        run(null, createNamespace(), configuration);
        dataSourceFactory.setMaxSize(max);
        dataSourceFactory.setMinSize(min);
        dataSourceFactory.setInitialSize(init);
    }

    private Namespace createNamespace() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("dry-run", false);
        return new Namespace(m);
    }

    /**
     * Returns the DataSourceFactory of whichever configuration the command is run with, so the
     * migration uses the configured connection settings.
     */
    private static class SvpConfigurationDatabaseConfiguration implements DatabaseConfiguration<VirtServerConfiguration> {
        String migrationFilePathInResources;

        SvpConfigurationDatabaseConfiguration(String migrationFilePathInResources) {
            this.migrationFilePathInResources = migrationFilePathInResources;
        }

        @Override
        public DataSourceFactory getDataSourceFactory(VirtServerConfiguration configuration) {
            return configuration.getDataSourceFactory();
        }
    }

}
