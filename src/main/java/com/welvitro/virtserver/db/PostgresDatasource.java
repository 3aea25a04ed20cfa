/*
 * Exposes the PostgreSQL pooling data source as a javax.sql.DataSource so Jdbi.create can take it.
 * Its JDBC wrapper methods accept only types this class is assignable to.
 */
package com.welvitro.virtserver.db;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.postgresql.ds.PGConnectionPoolDataSource;

public class PostgresDatasource extends PGConnectionPoolDataSource implements DataSource {

    @Override
    public boolean isWrapperFor(Class<?> iFace) throws SQLException {
        return iFace.isAssignableFrom(getClass());
    }

    @Override
    public <T> T unwrap(Class<T> iFace) throws SQLException {
        if (iFace.isAssignableFrom(getClass())) {
            return iFace.cast(this);
        }
        throw new SQLException("Cannot unwrap to " + iFace.getName());
    }
}
