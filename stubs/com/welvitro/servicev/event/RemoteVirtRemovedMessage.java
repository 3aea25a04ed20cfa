/* Stand-in for the vendor virtualization engine's RemoteVirtRemovedMessage: a removal of a deployed virtual service, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class RemoteVirtRemovedMessage extends VirtActivityMessage {

    public RemoteVirtRemovedMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getRemovedTime() {
        return getTime();
    }
}
