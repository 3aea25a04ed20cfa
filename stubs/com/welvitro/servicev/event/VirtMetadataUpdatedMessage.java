/* Stand-in for the vendor virtualization engine's VirtMetadataUpdatedMessage: a change of a virtual service's port, auto-start or delay, and its outcome. */
package com.welvitro.servicev.event;

import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

public class VirtMetadataUpdatedMessage extends VirtActivityMessage {

    public VirtMetadataUpdatedMessage(String virtName, Instant time, long deploymentId, String userId, String extraInformation,
            String remoteHost, AuditLog.ActivityResult result) {
        super(virtName, time, deploymentId, userId, extraInformation, remoteHost, result);
    }

    public Instant getUpdatedTime() {
        return getTime();
    }
}
