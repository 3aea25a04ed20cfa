/*
 * Extends the Dropwizard configuration with the server's own sections: server settings, logging,
 * database, security, LDAP and OIDC. Each section is bound from its own YAML key and starts as an
 * empty default object. Flat getters delegate to the server and logging sections, so callers can
 * read a single object. The database section uses a nested factory that rewrites the JDBC URL
 * while it is bound: it strips an unsupported MVCC parameter with a warning and appends
 * IGNORECASE=TRUE to H2 URLs.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties("serverSynchronization")
public class VirtServerConfiguration extends Configuration {
    private final static Logger logger = LoggerFactory.getLogger(VirtServerConfiguration.class);

    /**
     * Matched literally, including case, so "mvcc=false" stays in the URL unchanged.
     */
    private final static String mvccParameter ="MVCC=FALSE";

    /**
     * The %s placeholder is filled with the parameter text that was removed.
     */
    private final static String unsupportedParameterMessage = "Starting with the current version, the \"%s\" " +
            "parameter of your yaml configuration file is no longer supported.";

    private final static String ignoreCaseParameter = "IGNORECASE=TRUE";

    @Valid
    @NotNull
    private VirtServerSettings virtServer = new VirtServerSettings();

    @Valid
    @NotNull
    @JsonProperty("virtLogging")
    private VirtLogSettings virtLogSettings = new VirtLogSettings();

    @Valid
    @NotNull
    @JsonProperty("database")
    private DatabaseDataSourceFactory database = new DatabaseDataSourceFactory();

    @Valid
    @NotNull
    @JsonProperty("securityConfig")
    private VirtSecurityConfiguration securityConfiguration = new VirtSecurityConfiguration();

    @Valid
    @NotNull
    @JsonProperty("ldapConfiguration")
    private LdapSettings ldapConfiguration = new LdapSettings();

    @Valid
    @JsonProperty("oidcConfiguration")
    private OIDCSettings oidcConfiguration = new OIDCSettings();

    /**
     * Bound from the "quartz" key as string-to-string pairs.
     */
    @JsonProperty("quartz")
    private Map<String, String> quartzSettings = new HashMap<>();

    /**
     * Returns the same database object under Dropwizard's DataSourceFactory type, tied to the same
     * "database" key as the field.
     */
    @JsonProperty("database")
    public DataSourceFactory getDataSourceFactory() {
        return database;
    }

    @JsonProperty("virtServer")
    public VirtServerSettings getVirtServer() {
        return virtServer;
    }

    @JsonProperty("virtServer")
    public void setVirtServer(VirtServerSettings virtServer) {
        this.virtServer = virtServer;
    }

    public VirtLogSettings getVirtLogSettings() {
        return virtLogSettings;
    }

    public void setVirtLogSettings(VirtLogSettings virtLogSettings) {
        this.virtLogSettings = virtLogSettings;
    }

    /**
     * These delegating getters read the section objects on each call, so a section replaced
     * through a setter or changed by the override file is seen at once.
     */
    public int getMaxTransactionLog() {
        return virtServer.getMaxTransactionLog();
    }

    public boolean isTrackingUsage() {
        return virtServer.isTrackingUsage();
    }

    public int getKeepHarLogTime() {
        return virtLogSettings.getKeepHarLogTime();
    }

    public boolean getRemoveOldHarLogsEnabled() {
        return virtLogSettings.isRemoveOldHarLogsEnabled();
    }

    public String getKeepHarLogUnit() {
        return virtLogSettings.getKeepHarLogUnit();
    }

    public boolean isRemoveOldAuditLogs() {
        return virtServer.isRemoveOldAuditLogs();
    }

    public int getKeepAuditLogTime() {
        return virtServer.getKeepAuditLogTime();
    }

    public String getKeepAuditLogUnit() {
        return virtServer.getKeepAuditLogUnit();
    }

    public int getKeepUsageDataTime() {
        return virtServer.getKeepUsageDataTime();
    }

    public String getKeepUsageDataUnit() {
        return virtServer.getKeepUsageDataUnit();
    }

    public int getMaxActivityLog() {
        return virtServer.getMaxActivityLog();
    }

    public VirtSecurityConfiguration getVirtSecurityConfiguration() {
        return securityConfiguration;
    }

    public void setVirtSecurityConfiguration(VirtSecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }

    public DatabaseDataSourceFactory getDatabase() {
        return database;
    }

    public void setDatabase(DatabaseDataSourceFactory database) {
        this.database = database;
    }

    public LdapSettings getLdapConfiguration() {
        return ldapConfiguration;
    }

    public OIDCSettings getOidcConfiguration() { return oidcConfiguration; }

    public void setLdapConfiguration(LdapSettings ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    /**
     * A non-static inner class, so it can reach the outer logger and parameter strings; setUrl
     * runs when Jackson binds the "url" key.
     */
    private class DatabaseDataSourceFactory extends DataSourceFactory {
        public DatabaseDataSourceFactory() {
        }

        @JsonProperty
        @Override
        public void setUrl(String url) {
            // Trace: "jdbc:h2:./db;MVCC=FALSE" loses the parameter and becomes "jdbc:h2:./db;"
            // with a warning logged, then, because it ends in ";", becomes
            // "jdbc:h2:./db;IGNORECASE=TRUE".
            String newUrl = url;
            if (newUrl.contains(mvccParameter)) {
                newUrl = newUrl.replace(mvccParameter, "");
                String message = String.format(unsupportedParameterMessage, mvccParameter);
                logger.warn(message);
            }

            // All h2 db urls are decorated with the IGNORECASE=TRUE parameter,
            // so that identifiers are treated case insensitively
            if (newUrl.startsWith("jdbc:h2:") && !newUrl.contains(ignoreCaseParameter)) {
                // Avoids a doubled separator: "jdbc:h2:mem:x" gains ";IGNORECASE=TRUE", while a
                // URL already ending in ";" gets only the parameter. Non-H2 URLs, and URLs already
                // holding the parameter, pass through unchanged.
                if (newUrl.endsWith(";")) {
                    newUrl += ignoreCaseParameter;
                } else {
                    newUrl += ";" + ignoreCaseParameter;
                }
            }
            // Only the rewritten URL reaches the parent factory.
            super.setUrl(newUrl);
        }
    }
}
