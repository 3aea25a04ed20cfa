/* Stand-in for the vendor virtualization engine's HttpRemoteVirtStopMessage: a request to stop a virtual service, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class HttpRemoteVirtStopMessage extends VirtActivityMessage {

    public HttpRemoteVirtStopMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    /**
     * The licence-seat flag is not read by anyone here.
     */
    public HttpRemoteVirtStopMessage(String virtName, Instant time, long deploymentId, String userId,
            String extraInformation, String remoteHost, AuditLog.ActivityResult result, boolean willDowngradeSoapUISlm) {
        this(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getStopTime() {
        return getTime();
    }
}
