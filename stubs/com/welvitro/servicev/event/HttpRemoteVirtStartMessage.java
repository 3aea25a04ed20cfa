/* Stand-in for the vendor virtualization engine's HttpRemoteVirtStartMessage: a request to start a virtual service, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class HttpRemoteVirtStartMessage extends VirtActivityMessage {

    public HttpRemoteVirtStartMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    /**
     * The licence-seat flag is not read by anyone here.
     */
    public HttpRemoteVirtStartMessage(String virtName, Instant time, long deploymentId, String userId,
            String extraInformation, String remoteHost, AuditLog.ActivityResult result, boolean willUpgradeSoapUISlm) {
        this(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getStartTime() {
        return getTime();
    }
}
