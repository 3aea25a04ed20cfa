/* Stand-in for the vendor virtualization engine's HarLogsRemovedMessage: a removal of HAR log files, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class HarLogsRemovedMessage {

    private final String userId;
    private final Instant removeTime;
    private final String remoteHost;
    private final String removeInformation;
    private final AuditLog.ActivityResult result;

    public HarLogsRemovedMessage(String userId, Instant removeTime, String remoteHost, String removeInformation,
            AuditLog.ActivityResult result) {
        this.userId = userId;
        this.removeTime = removeTime;
        this.remoteHost = remoteHost;
        this.removeInformation = removeInformation;
        this.result = result;
    }

    public String getUserID() {
        return userId;
    }

    public Instant getRemoveTime() {
        return removeTime;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoveInformation() {
        return removeInformation;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
