/* Stand-in for the vendor virtualization engine's VirtStartupFinishedMessage: a deployment's virtual service has finished starting and is listening. */
package com.welvitro.servicev.event;

public class VirtStartupFinishedMessage {

    private final long deploymentId;

    public VirtStartupFinishedMessage(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public long getDeploymentId() {
        return deploymentId;
    }
}
