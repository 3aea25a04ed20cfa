package com.welvitro.virtserver.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.Valid;

/**
 * Server settings from the "virtServer" section. Every key is optional: a file without the section
 * gets the defaults below, for example audit logs and usage data kept 90 Days with removal off.
 */
public class VirtServerSettings {
    /**
     * Password of the defaultUser created at the first start; blank means the built-in one.
     */
    @JsonProperty("password")
    private String password;
    /**
     * 0 turns the transaction log of a virt off.
     */
    @JsonProperty("maxTransactionLog")
    private int maxTransactionLog = 100;
    @JsonProperty("maxActivityLog")
    private int maxActivityLog = 100;
    @JsonProperty("trackingUsage")
    private boolean trackingUsage = false;
    @JsonProperty("usageServerUrl")
    private String usageServerUrl;
    @JsonProperty("removeOldAuditLogs")
    private boolean removeOldAuditLogs = false;
    @JsonProperty("keepAuditLogTime")
    private int keepAuditLogTime = 90;
    @JsonProperty("keepAuditLogUnit")
    private String keepAuditLogUnit = "Days";
    @JsonProperty("keepUsageDataTime")
    private int keepUsageDataTime = 90;
    @JsonProperty("keepUsageDataUnit")
    private String keepUsageDataUnit = "Days";
    /**
     * Key and trust stores for virts served over TLS; null leaves the engine's own settings alone.
     */
    @Valid
    @JsonProperty("virtSSL")
    private VirtSSLSettings virtSSL;

    public String getPassword() {
        return password;
    }

    public int getMaxTransactionLog() {
        return maxTransactionLog;
    }

    public void setMaxTransactionLog(int maxTransactionLog) {
        this.maxTransactionLog = maxTransactionLog;
    }

    public int getMaxActivityLog() {
        return maxActivityLog;
    }

    public boolean isTrackingUsage() {
        return trackingUsage;
    }

    public String getUsageServerUrl() {
        return usageServerUrl;
    }

    public boolean isRemoveOldAuditLogs() {
        return removeOldAuditLogs;
    }

    public int getKeepAuditLogTime() {
        return keepAuditLogTime;
    }

    public String getKeepAuditLogUnit() {
        return keepAuditLogUnit;
    }

    public int getKeepUsageDataTime() {
        return keepUsageDataTime;
    }

    public String getKeepUsageDataUnit() {
        return keepUsageDataUnit;
    }

    public VirtSSLSettings getVirtSSL() {
        return virtSSL;
    }
}
