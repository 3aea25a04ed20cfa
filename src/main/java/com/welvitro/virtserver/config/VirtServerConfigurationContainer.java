/*
 * Copies a loaded VirtServerConfiguration into the shared ConfigurationContainer model.
 * transferConfiguration reads each section, passes the values to setters and finally marks the
 * container initialized. The LDAP domain and the OIDC client id and provider URL are held in
 * fields of this subclass, while the other values go to inherited setters. The key-name constants
 * match the YAML keys of those three values.
 */
package com.welvitro.virtserver.config;

import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;

public class VirtServerConfigurationContainer extends ConfigurationContainer {
    public static final String LDAP_DOMAIN = "ldapDomain";
    public static final String OIDC_CLIENT_ID = "oidcClientId";
    public static final String OIDC_PROVIDER_URL = "oidcProviderUrl";
    private String ldapDomain;

    private String oidcClientId;
    private String oidcProviderUrl;

    /**
     * Only the file path is stored here; the values arrive later through transferConfiguration.
     */
    public VirtServerConfigurationContainer(String configFilePath) {
        setConfigFilePath(configFilePath);
    }

    /**
     * Copies the values as they stand at the time of the call, so later changes to conf do not
     * reach the container; setInitialized comes last, after every value has been set.
     */
    public void transferConfiguration(VirtServerConfiguration conf) {
        setMaxTransactionLog(conf.getMaxTransactionLog());
        setHarLogEnabled(conf.getVirtLogSettings().isHarLogEnabled());
        setUsePrettyPrint(conf.getVirtLogSettings().isUsePrettyPrint());
        setRemoveOldAuditLogs(conf.isRemoveOldAuditLogs());
        setKeepAuditLogTime(conf.getKeepAuditLogTime());
        setKeepAuditLogUnit(conf.getKeepAuditLogUnit());
        setKeepHarLogTime(conf.getKeepHarLogTime());
        setKeepHarLogUnit(conf.getKeepHarLogUnit());
        setRemoveOldHarLogsEnabled(conf.getRemoveOldHarLogsEnabled());
        setKeepUsageDataTime(conf.getKeepUsageDataTime());
        setKeepUsageDataUnit(conf.getKeepUsageDataUnit());
        setTrackingUsage(conf.isTrackingUsage());
        setUsageServerUrl(conf.getVirtServer().getUsageServerUrl());
        setPasswordComplexityModeEnabled(conf.getVirtSecurityConfiguration().isPasswordComplexityMode());
        // The complexity flag goes both to this container and to the validator's static switch,
        // which is shared by the whole process and overwritten by each transfer.
        PasswordComplexityValidator.setEnabled(conf.getVirtSecurityConfiguration().isPasswordComplexityMode());
        setSessionTimeLimitEnabled(conf.getVirtSecurityConfiguration().isSessionTimeLimitEnabled());
        setSessionTimeoutLimit(conf.getVirtSecurityConfiguration().getSessionTimeoutLimit());
        setIdleTimeout(conf.getVirtSecurityConfiguration().getIdleTimeout());
        setLockoutTimeout(conf.getVirtSecurityConfiguration().getLockoutTimeout());
        setOldVersionsCompatibility(conf.getVirtSecurityConfiguration().isOldVersionsCompatibility());
        setLdapProviderUrl(conf.getLdapConfiguration().getProviderUrl());
        setLdapDomain(conf.getLdapConfiguration().getLdapDomain());
        setOidcClientId(conf.getOidcConfiguration().getClientId());
        setOidcProviderUrl(conf.getOidcConfiguration().getProviderUrl());
        setInitialized();
    }

    public String getLdapDomain() {
        return ldapDomain;
    }

    public void setLdapDomain(String ldapDomain) {
        this.ldapDomain = ldapDomain;
    }

    public String getOidcClientId() {
        return oidcClientId;
    }

    public void setOidcClientId(String oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public String getOidcProviderUrl() {
        return oidcProviderUrl;
    }

    public void setOidcProviderUrl(String oidcProviderUrl) {
        this.oidcProviderUrl = oidcProviderUrl;
    }

}
