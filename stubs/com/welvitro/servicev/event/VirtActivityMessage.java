/* Stand-in for the vendor virtualization engine's common part of its virtual-service activity events: who did what to which deployment, when, from where, with what result. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

abstract class VirtActivityMessage {

    private final String virtName;
    private final Instant time;
    private final long deploymentId;
    private final String userId;
    private final String extraInformation;
    private final String remoteHost;
    private final AuditLog.ActivityResult result;

    VirtActivityMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        this.virtName = virtName;
        this.time = time;
        this.deploymentId = deploymentId;
        this.userId = userId;
        this.extraInformation = extraInformation;
        this.remoteHost = remoteHost;
        this.result = result;
    }

    public String getVirtName() {
        return virtName;
    }

    Instant getTime() {
        return time;
    }

    public long getDeploymentID() {
        return deploymentId;
    }

    public String getUserID() {
        return userId;
    }

    public String getExtraInformation() {
        return extraInformation;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
