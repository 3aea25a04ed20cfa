/* Stand-in for the vendor virtualization engine's VirtAutoStartedMessage: an automatic start of a virtual service (at upload or server start), and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class VirtAutoStartedMessage {

    private final String userId;
    private final Instant startTime;
    private final String virtName;
    private final long deploymentId;
    private final AuditLog.ActivityResult result;
    private final String extraInfo;

    public VirtAutoStartedMessage(String userId, Instant startTime, String virtName, long deploymentId,
            AuditLog.ActivityResult result, String extraInfo) {
        this.userId = userId;
        this.startTime = startTime;
        this.virtName = virtName;
        this.deploymentId = deploymentId;
        this.result = result;
        this.extraInfo = extraInfo;
    }

    public String getUserID() {
        return userId;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public String getVirtName() {
        return virtName;
    }

    public long getDeploymentID() {
        return deploymentId;
    }

    /**
     * Unlike the other activity messages, the result is given as its name ("SUCCESS", "FAILURE").
     */
    public String getResult() {
        return result.toString();
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
