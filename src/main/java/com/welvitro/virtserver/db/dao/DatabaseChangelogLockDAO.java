package com.welvitro.virtserver.db.dao;

import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * The lock Liquibase holds on the database while it migrates.
 */
public interface DatabaseChangelogLockDAO {

    @SqlQuery("select exists(select 1 from databasechangeloglock where locked = true)")
    boolean isLocked();

    @SqlUpdate("update databasechangeloglock set locked = false, lockgranted = null, lockedby = null")
    void unlock();
}
