/*
 * Builds Jdbi instances for H2 or PostgreSQL and caches them by user, password and reconfigured
 * url. Each url first goes through H2UrlModifier with the process-wide CLI flag. Because that flag
 * changes the reconfigured url, instances created before setCliMode keep DB_CLOSE_ON_EXIT=FALSE,
 * and later calls for the same url get a separate cached Jdbi and pool. Also provides a
 * null-tolerant Timestamp-to-Instant read.
 */
package com.welvitro.virtserver.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.h2.jdbcx.JdbcConnectionPool;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.h2.H2DatabasePlugin;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.jetbrains.annotations.NotNull;

public class JdbiUtils {

    private static final H2UrlModifier urlModifier = new H2UrlModifier();
    /**
     * Accessed only inside the synchronized getOrCreateJdbi. Entries are never removed, so each
     * distinct key keeps its pool for the life of the process.
     */
    private static final Map<JdbiKey, Jdbi> jdbiCache = new HashMap<>();
    private static final AtomicBoolean cliMode = new AtomicBoolean(false);

    private JdbiUtils() {
    }

    /**
     * SQL NULL yields null instead of an exception.
     */
    public static Instant getInstant(ResultSet r, int i) throws SQLException {
        Timestamp timestamp = r.getTimestamp(i);
        return timestamp == null ? null : timestamp.toInstant();
    }


    /**
     * In-memory H2 urls get DB_CLOSE_DELAY -1 and all other urls get Integer.MAX_VALUE. Blank or
     * null credentials become "", so they share one cache key. Example: "jdbc:h2:mem:t" outside
     * CLI mode becomes "jdbc:h2:mem:t;DB_CLOSE_ON_EXIT=FALSE;DB_CLOSE_DELAY=-1". PostgreSQL urls
     * pass through unchanged.
     */
    public static Jdbi createJdbi(String dbUrl, String dbUser, String password) {
        final String secureDbUrl = urlModifier.reconfigure(dbUrl, cliMode.get(),
                dbUrl.toLowerCase(Locale.ROOT).startsWith("jdbc:h2:mem:") ? -1 : Integer.MAX_VALUE);
        return getOrCreateJdbi(StringUtils.defaultIfBlank(dbUser, ""),
                StringUtils.defaultIfBlank(password, ""), secureDbUrl);
    }

    @NotNull
    private static synchronized Jdbi getOrCreateJdbi(String dbUser, String password, String secureDbUrl) {
        return jdbiCache.computeIfAbsent(new JdbiKey(dbUser, password, secureDbUrl), k -> {
            Jdbi jdbi;
            if (secureDbUrl.toLowerCase(Locale.ROOT).startsWith("jdbc:h2")) {
                jdbi = createH2Jdbi(dbUser, password, secureDbUrl);
            } else if (secureDbUrl.toLowerCase(Locale.ROOT).startsWith("jdbc:postgres")) {
                jdbi = createPostgresJdbi(dbUser, password, secureDbUrl);
            } else {
                throw new IllegalArgumentException(
                        "Supplied jdbc url does not seem to be in the correct format. "
                                + "The jdbc url should start with 'jdbc:h2' or 'jdbc:postgres'.");
            }
            // SqlObjectPlugin is what lets onDemand build DAO interfaces such as
            // DatabaseChangelogLockDAO from this Jdbi.
            addSqlObjectPlugin(jdbi);
            return jdbi;
        });
    }

    @NotNull
    private static Jdbi createH2Jdbi(String dbUser, String password, String secureDbUrl) {
        JdbcConnectionPool connectionPool = JdbcConnectionPool.create(secureDbUrl, dbUser, password);
        Jdbi jdbi = Jdbi.create(connectionPool);
        jdbi.installPlugin(new H2DatabasePlugin());
        return jdbi;
    }

    @NotNull
    private static Jdbi createPostgresJdbi(String dbUser, String password, String secureDbUrl) {
        PostgresDatasource postgresDatasource = new PostgresDatasource();
        postgresDatasource.setUrl(secureDbUrl);
        postgresDatasource.setUser(dbUser);
        postgresDatasource.setPassword(password);
        return Jdbi.create(postgresDatasource);
    }

    public static void setCliMode() {
        cliMode.set(true);
    }

    private static void addSqlObjectPlugin(Jdbi jdbi) {
        jdbi.installPlugin(new SqlObjectPlugin());
    }

    /**
     * Cache key compared by value over all three strings. None of them can be null here, because
     * createJdbi replaces blank credentials and reconfigure dereferences the url.
     */
    private static class JdbiKey {
        private final String user;
        private final String password;
        private final String url;

        public JdbiKey(String user, String password, String url) {
            this.user = user;
            this.password = password;
            this.url = url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            JdbiKey jdbiKey = (JdbiKey) o;
            return user.equals(jdbiKey.user) && password.equals(jdbiKey.password) && url.equals(jdbiKey.url);
        }

        @Override
        public int hashCode() {
            return Objects.hash(user, password, url);
        }
    }
}
