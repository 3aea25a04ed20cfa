/* Stand-in for the vendor virtualization engine's ConfigurationContainer: the server settings the engine and the server read at run time; units are set as text ("Days", "Weeks", ...), read as ChronoUnit and answered as that text. */
package com.welvitro.servicev.core.model;

import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds defaults until the server copies its parsed configuration in. Values are changed at run
 * time by the config resources and read from other threads, hence volatile.
 */
public class ConfigurationContainer {

    private volatile String configFilePath;
    private volatile int maxTransactionLog = 100;
    private volatile boolean harLogEnabled;
    private volatile boolean usePrettyPrint;
    private volatile boolean removeOldHarLogsEnabled;
    private volatile int keepHarLogTime = 90;
    private volatile ChronoUnit keepHarLogUnit = ChronoUnit.DAYS;
    private volatile boolean removeOldAuditLogs;
    private volatile int keepAuditLogTime = 90;
    private volatile ChronoUnit keepAuditLogUnit = ChronoUnit.DAYS;
    private volatile int keepUsageDataTime = 90;
    private volatile ChronoUnit keepUsageDataUnit = ChronoUnit.DAYS;
    private volatile boolean trackingUsage;
    private volatile String usageServerUrl;
    private volatile boolean passwordComplexityModeEnabled;
    private volatile boolean sessionTimeLimitEnabled;
    private volatile int sessionTimeoutLimit = 480;
    private volatile int idleTimeout = 60;
    private volatile long lockoutTimeout;
    private volatile boolean oldVersionsCompatibility = true;
    private volatile String ldapProviderUrl;
    /** Nothing in the configuration turns analytics on. */
    private volatile boolean analyticsEnabled;

    /** "Days" gives DAYS; an unknown unit throws IllegalArgumentException. */
    private static ChronoUnit toUnit(String unit) {
        return ChronoUnit.valueOf(unit.trim().toUpperCase(Locale.ROOT));
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    protected void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /** Called once every value is copied; nothing here waits for that. */
    protected void setInitialized() {
    }

    public int getMaxTransactionLog() {
        return maxTransactionLog;
    }

    public void setMaxTransactionLog(int maxTransactionLog) {
        this.maxTransactionLog = maxTransactionLog;
    }

    public boolean isHarLogEnabled() {
        return harLogEnabled;
    }

    public void setHarLogEnabled(boolean harLogEnabled) {
        this.harLogEnabled = harLogEnabled;
    }

    public boolean usingPrettyPrint() {
        return usePrettyPrint;
    }

    public void setUsePrettyPrint(boolean usePrettyPrint) {
        this.usePrettyPrint = usePrettyPrint;
    }

    public boolean isRemoveOldHarLogsEnabled() {
        return removeOldHarLogsEnabled;
    }

    public void setRemoveOldHarLogsEnabled(boolean removeOldHarLogsEnabled) {
        this.removeOldHarLogsEnabled = removeOldHarLogsEnabled;
    }

    public int getKeepHarLogTime() {
        return keepHarLogTime;
    }

    public void setKeepHarLogTime(int keepHarLogTime) {
        this.keepHarLogTime = keepHarLogTime;
    }

    public ChronoUnit getKeepHarLogUnit() {
        return keepHarLogUnit;
    }

    public void setKeepHarLogUnit(String keepHarLogUnit) {
        this.keepHarLogUnit = toUnit(keepHarLogUnit);
    }

    public boolean isRemoveOldAuditLogs() {
        return removeOldAuditLogs;
    }

    public void setRemoveOldAuditLogs(boolean removeOldAuditLogs) {
        this.removeOldAuditLogs = removeOldAuditLogs;
    }

    public int getKeepAuditLogTime() {
        return keepAuditLogTime;
    }

    public void setKeepAuditLogTime(int keepAuditLogTime) {
        this.keepAuditLogTime = keepAuditLogTime;
    }

    public ChronoUnit getKeepAuditLogUnit() {
        return keepAuditLogUnit;
    }

    public void setKeepAuditLogUnit(String keepAuditLogUnit) {
        this.keepAuditLogUnit = toUnit(keepAuditLogUnit);
    }

    public int getKeepUsageDataTime() {
        return keepUsageDataTime;
    }

    public void setKeepUsageDataTime(int keepUsageDataTime) {
        this.keepUsageDataTime = keepUsageDataTime;
    }

    public ChronoUnit getKeepUsageDataUnit() {
        return keepUsageDataUnit;
    }

    public void setKeepUsageDataUnit(String keepUsageDataUnit) {
        this.keepUsageDataUnit = toUnit(keepUsageDataUnit);
    }

    public boolean isTrackingUsage() {
        return trackingUsage;
    }

    public void setTrackingUsage(boolean trackingUsage) {
        this.trackingUsage = trackingUsage;
    }

    public String getUsageServerUrl() {
        return usageServerUrl;
    }

    public void setUsageServerUrl(String usageServerUrl) {
        this.usageServerUrl = usageServerUrl;
    }

    public boolean isUsageServerConfigured() {
        return usageServerUrl != null && !usageServerUrl.isBlank();
    }

    public boolean isPasswordComplexityModeEnabled() {
        return passwordComplexityModeEnabled;
    }

    public void setPasswordComplexityModeEnabled(boolean passwordComplexityModeEnabled) {
        this.passwordComplexityModeEnabled = passwordComplexityModeEnabled;
    }

    public boolean isSessionTimeLimitEnabled() {
        return sessionTimeLimitEnabled;
    }

    public void setSessionTimeLimitEnabled(boolean sessionTimeLimitEnabled) {
        this.sessionTimeLimitEnabled = sessionTimeLimitEnabled;
    }

    public int getSessionTimeoutLimit() {
        return sessionTimeoutLimit;
    }

    public void setSessionTimeoutLimit(int sessionTimeoutLimit) {
        this.sessionTimeoutLimit = sessionTimeoutLimit;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public long getLockoutTimeout() {
        return lockoutTimeout;
    }

    public void setLockoutTimeout(long lockoutTimeout) {
        this.lockoutTimeout = lockoutTimeout;
    }

    public boolean isOldVersionsCompatibility() {
        return oldVersionsCompatibility;
    }

    public void setOldVersionsCompatibility(boolean oldVersionsCompatibility) {
        this.oldVersionsCompatibility = oldVersionsCompatibility;
    }

    public String getLdapProviderUrl() {
        return ldapProviderUrl;
    }

    public void setLdapProviderUrl(String ldapProviderUrl) {
        this.ldapProviderUrl = ldapProviderUrl;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /** The transaction-log and HAR options, under the keys the config resource answers with. */
    public Map<String, Object> getAllOptions() {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("maxTransactionLog", maxTransactionLog);
        options.put("enableHarLog", harLogEnabled);
        options.put("usePrettyPrint", usePrettyPrint);
        options.put("enableRemoveOldHarLogs", removeOldHarLogsEnabled);
        options.put("keepHarLogTime", keepHarLogTime);
        // ChronoUnit's toString is the text the configuration takes ("Days"); its name is "DAYS".
        options.put("keepHarLogUnit", keepHarLogUnit.toString());
        return options;
    }

    public Map<String, Object> getSessionOptions() {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("sessionTimeoutLimit", sessionTimeoutLimit);
        options.put("sessionTimeLimitEnabled", sessionTimeLimitEnabled);
        options.put("idleTimeout", idleTimeout);
        return options;
    }
}
