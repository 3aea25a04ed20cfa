/*
 * Looks for the changelog lock table through a Jdbi from JdbiUtils, whose cache reuses one pool
 * per connection setting. Only if the table exists is a DatabaseChangelogLockDAO handed to one of
 * two actions: abort start-up when the lock is set, or clear the lock. On a database with no lock
 * table, such as one that was never migrated, neither action runs.
 */
package com.welvitro.virtserver.db;

import com.welvitro.virtserver.db.dao.DatabaseChangelogLockDAO;

import io.dropwizard.db.DataSourceFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseShutdownUtil {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseShutdownUtil.class);

    private static final int NO_VALUE = -1;

    /**
     * Checks whether the changelog lock is set. If so, start-up fails.
     */
    public void shutdownIfDbLocked(DataSourceFactory dataSourceFactory) throws SQLException {
        withChangelogLockDao(dataSourceFactory, dao -> exitIfLocked(dataSourceFactory, dao));
    }

    public void unlockIfDbLocked(DataSourceFactory dataSourceFactory) throws SQLException {
        withChangelogLockDao(dataSourceFactory, this::unlockDao);
    }

    /**
     * The table-name case follows the driver metadata, because getTables matches the stored case;
     * with the wrong case the table would not be found and the consumer would silently never run.
     * The handle is used only for metadata. The on-demand DAO opens its own handle for each method
     * call.
     */
    private void withChangelogLockDao(DataSourceFactory dataSourceFactory,
                                      Consumer<DatabaseChangelogLockDAO> consumer) throws SQLException {
        Jdbi jdbi = JdbiUtils.createJdbi(dataSourceFactory.getUrl(), dataSourceFactory.getUser(),
                dataSourceFactory.getPassword());

        try (Handle handle = jdbi.open()) {
            DatabaseMetaData metaData = handle.getConnection().getMetaData();
            // PostgreSQL keeps unquoted names in lower case, H2 in upper case.
            String tableName = metaData.storesLowerCaseIdentifiers() ? "databasechangeloglock" : "DATABASECHANGELOGLOCK";
            // Null catalog and schema patterns search all schemas, so a lock table in any schema
            // counts as existing.
            ResultSet existsResult = metaData.getTables(null, null, tableName, null);
            boolean databaseChangelogLockTableExists = existsResult.next();
            if (databaseChangelogLockTableExists) {
                consumer.accept(jdbi.onDemand(DatabaseChangelogLockDAO.class));
            }
        }
    }

    /**
     * Writes only when the lock is set, so an unlocked table is left untouched.
     */
    private void unlockDao(DatabaseChangelogLockDAO dao) {
        if (dao.isLocked()) {
            dao.unlock();
        }
    }

    /**
     * When the lock is set, logs recovery steps that name the database url, then exits with -1. An
     * unset lock returns without any effect.
     */
    private void exitIfLocked(DataSourceFactory dataSourceFactory, DatabaseChangelogLockDAO changelogLockDAO) {
        if (changelogLockDAO.isLocked()) {
            String msgFormat = "Service can not start because the database changelog lock is set for database with url %s, "
                    + "this can happen if the service is stopped abruptly. To resolve this: \n "
                    + "1. Ensure no instance of any service is currently connected to the database. \n "
                    + "2. Make a backup of the database. \n "
                    + "3. Then connect to the original database with a database viewer and set the value for column LOCKED in table DATABASECHANGELOGLOCK to false.";
            String message = String.format(msgFormat, dataSourceFactory.getUrl());
            logger.error(message);
            System.exit(-1);
        }

    }
}
