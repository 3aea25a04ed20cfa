/* Stand-in for the vendor virtualization engine's VirtDeployedMessage: an upload (deployment) of a virtual service, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class VirtDeployedMessage extends VirtActivityMessage {

    public VirtDeployedMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getDeployedTime() {
        return getTime();
    }
}
