/*
 * Holds the server's Dropwizard configuration, which Jackson binds from the YAML file through the
 * @JsonProperty keys and which is then checked by the @Valid and @NotNull constraints. Each
 * section starts as a default object, so a key left out of the YAML keeps those defaults. Many
 * getters just forward to virtServer or virtLogSettings, so those two fields must stay non-null
 * after any setter call. Both database sections use an inner DataSourceFactory subclass whose
 * setUrl rewrites JDBC URLs as they are bound. The users database starts out pointing at a local
 * H2 file unless the YAML gives it a URL.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.support.StringUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.virtserver.config.LdapSettings;
import com.welvitro.virtserver.config.VirtLogSettings;
import com.welvitro.virtserver.config.VirtSecurityConfiguration;
import com.welvitro.virtserver.config.VirtServerSettings;
import com.welvitro.virtserver.message.configuration.SynchronizationConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jobs.JobConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtServerConfiguration extends io.dropwizard.Configuration implements JobConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtServerConfiguration.class);

	/**
	 * Matched literally and case-sensitively, then removed from any URL passed to setUrl; other
	 * spellings pass through unchanged.
	 */
	private static final String MVCC_PARAMETER = "MVCC=FALSE";
	private static final String DEPRECATED_PARAMETER_MESSAGE = "Starting with the current version, the \"%s\" parameter "
			+ "of your yaml configuration file is no longer supported.";
	/**
	 * Appended to every H2 URL that lacks this exact string; the default users URL already
	 * contains it, so that URL is left as it is.
	 */
	private static final String H2_PARAMETERS = "MV_STORE=FALSE;IGNORECASE=TRUE";
	private static final String H2_DRIVER_CLASS = "org.h2.Driver";
	/**
	 * Default URL for the users database; in H2 file URLs, ~ stands for the user's home directory.
	 */
	private static final String USERS_DATABASE_URL = "jdbc:h2:file:~/.readyapi/virt-server/virt-server-users.h2;" + H2_PARAMETERS;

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

	/**
	 * Built with the H2 defaults, unlike database, whose driver and URL stay at the
	 * DataSourceFactory defaults until the YAML sets them.
	 */
	@NotNull
	@JsonProperty("usersDatabase")
	private DatabaseDataSourceFactory usersDatabase = new DatabaseDataSourceFactory(H2_DRIVER_CLASS, USERS_DATABASE_URL);

	@Valid
	@NotNull
	@JsonProperty("serverSynchronization")
	private SynchronizationConfiguration synchronizationConfiguration = new SynchronizationConfiguration();

	@Valid
	@NotNull
	@JsonProperty("securityConfig")
	private VirtSecurityConfiguration securityConfiguration = new VirtSecurityConfiguration();

	@Valid
	@NotNull
	@JsonProperty("ldapConfiguration")
	private LdapSettings ldapConfiguration = new LdapSettings();

	@JsonProperty("quartz")
	private Map<String, String> quartzConfiguration = new HashMap<>();

	/**
	 * Returns the same object as getDatabase, typed as the library's DataSourceFactory.
	 */
	@JsonProperty("database")
	public DataSourceFactory getDataSourceFactory() {
		return database;
	}

	@JsonProperty("usersDatabase")
	public DataSourceFactory getUsersDataSourceFactory() {
		return usersDatabase;
	}

	@JsonProperty("virtServer")
	public com.welvitro.virtserver.config.VirtServerSettings getVirtServer() {
		return virtServer;
	}

	@JsonProperty("virtServer")
	public void setVirtServer(com.welvitro.virtserver.config.VirtServerSettings virtServer) {
		this.virtServer = virtServer;
	}

	public VirtLogSettings getVirtLogSettings() {
		return virtLogSettings;
	}

	public void setVirtLogSettings(VirtLogSettings virtLogSettings) {
		this.virtLogSettings = virtLogSettings;
	}

	/**
	 * Delegating getters like this one read from the nested settings on every call, so they
	 * reflect any later setVirtServer or setVirtLogSettings call and fail if that call stored
	 * null.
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

	public SynchronizationConfiguration getSynchronizationConfiguration() {
		return synchronizationConfiguration;
	}

	public void setSynchronizationConfiguration(SynchronizationConfiguration synchronizationConfiguration) {
		this.synchronizationConfiguration = synchronizationConfiguration;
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

	public DatabaseDataSourceFactory getUsersDatabase() {
		return usersDatabase;
	}

	public void setDatabase(DatabaseDataSourceFactory database) {
		this.database = database;
	}

	public void setUsersDatabase(DatabaseDataSourceFactory usersDatabase) {
		this.usersDatabase = usersDatabase;
	}

	public com.welvitro.virtserver.config.LdapSettings getLdapConfiguration() {
		return ldapConfiguration;
	}

	public void setLdapConfiguration(com.welvitro.virtserver.config.LdapSettings ldapConfiguration) {
		this.ldapConfiguration = ldapConfiguration;
	}

	/**
	 * Returns the live map bound from the quartz key, which is empty when the key is absent;
	 * changes to it are visible through this configuration.
	 */
	public Map<String, String> getQuartzConfiguration() {
		return quartzConfiguration;
	}

	/**
	 * A non-static inner class, so it can use the outer class's constants and LOGGER.
	 */
	private class DatabaseDataSourceFactory extends DataSourceFactory
	{
		public DatabaseDataSourceFactory()
		{
		}

		public DatabaseDataSourceFactory( String defaultDriverClass, String defaultUrl )
		{
			// Calls go to the super getters and setters so the overridden setUrl does not rewrite
			// the default, which already contains H2_PARAMETERS; a value is set only when the
			// inherited one is null or empty.
			if( StringUtils.isNullOrEmpty( super.getDriverClass() ) )
				super.setDriverClass( defaultDriverClass );

			if( StringUtils.isNullOrEmpty( super.getUrl() ) )
				super.setUrl( defaultUrl );
		}

		/**
		 * Runs when Jackson binds the url key; url must not be null, because it is dereferenced at
		 * once.
		 */
		@Override
		@JsonProperty
		public void setUrl( String url )
		{
			// back-compatibility code to ease migration from previous versions
			if( url.contains( MVCC_PARAMETER ) )
			{
				url = url.replace( MVCC_PARAMETER, "" );
				final String message = String.format( DEPRECATED_PARAMETER_MESSAGE, MVCC_PARAMETER );
				LOGGER.warn( message );
			}

			// Only H2 URLs get the parameters, so URLs for other databases keep their own options.
			if( url.startsWith( "jdbc:h2:" ) && !url.contains( H2_PARAMETERS ) )
			{
				// Example: jdbc:h2:file:/data/vs;MVCC=FALSE becomes jdbc:h2:file:/data/vs; and,
				// since it ends with a separator, then becomes
				// jdbc:h2:file:/data/vs;MV_STORE=FALSE;IGNORECASE=TRUE.
				url = url.endsWith( ";" ) ? url + H2_PARAMETERS : url + ";" + H2_PARAMETERS;
			}

			super.setUrl( url );
		}
	}
}
