/* Stand-in for the vendor virtualization engine's VirtResponseAmountUpdateMessage: a deployment's virtual service has sent one more response. */
package com.welvitro.servicev.event;

public class VirtResponseAmountUpdateMessage {

    private final long deploymentId;

    public VirtResponseAmountUpdateMessage(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public long getDeploymentID() {
        return deploymentId;
    }
}
