/* Stand-in for the vendor virtualization engine's VirtRequestAmountUpdateMessage: a deployment's virtual service has received one more request. */
package com.welvitro.servicev.event;

public class VirtRequestAmountUpdateMessage {

    private final long deploymentId;

    public VirtRequestAmountUpdateMessage(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public long getDeploymentID() {
        return deploymentId;
    }
}
