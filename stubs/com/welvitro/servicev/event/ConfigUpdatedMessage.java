/* Stand-in for the vendor virtualization engine's ConfigUpdatedMessage: a change of server configuration options, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class ConfigUpdatedMessage {

    private final String userId;
    private final Instant time;
    private final String remoteHost;
    private final String configInformation;
    private final AuditLog.ActivityResult result;

    public ConfigUpdatedMessage(String userId, Instant time, String remoteHost, String configInformation,
            AuditLog.ActivityResult result) {
        this.userId = userId;
        this.time = time;
        this.remoteHost = remoteHost;
        this.configInformation = configInformation;
        this.result = result;
    }

    public String getUserID() {
        return userId;
    }

    public Instant getTime() {
        return time;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getConfigInformation() {
        return configInformation;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
