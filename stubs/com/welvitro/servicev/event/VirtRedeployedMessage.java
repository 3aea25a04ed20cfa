/* Stand-in for the vendor virtualization engine's VirtRedeployedMessage: a replacement of a deployed virtual service's content, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class VirtRedeployedMessage extends VirtActivityMessage {

    public VirtRedeployedMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getReDeployedTime() {
        return getTime();
    }
}
