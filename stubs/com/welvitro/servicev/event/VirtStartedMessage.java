/* Stand-in for the vendor virtualization engine's VirtStartedMessage: a deployment's virtual service is being started (runner prepared). */
package com.welvitro.servicev.event;

public class VirtStartedMessage {

    private final long deploymentId;

    public VirtStartedMessage(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public long getDeploymentId() {
        return deploymentId;
    }
}
