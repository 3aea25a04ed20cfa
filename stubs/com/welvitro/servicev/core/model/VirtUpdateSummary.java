/* Stand-in for the vendor virtualization engine's VirtUpdateSummary: the JSON answer to a redeploy or removal. */
package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class VirtUpdateSummary {

    @JsonProperty("Deployment ID")
    private final String deploymentID;
    @JsonProperty("Virt ID")
    private final String virtID;
    @JsonProperty("Port")
    private final int port;
    @JsonProperty("User ID")
    private final String userId;
    @JsonProperty("Date Deployed")
    private final Instant dateDeployed;
    @JsonProperty("Auto Start")
    private boolean autoStart;
    @JsonProperty("Auto Start Port Conflict")
    private boolean autoStartPortConflict;
    @JsonProperty("Too Many Auto Start Virts")
    private boolean tooManyAutoStartVirts;

    public VirtUpdateSummary(String deploymentID, String virtID, int port, String userId, Instant dateDeployed) {
        this.deploymentID = deploymentID;
        this.virtID = virtID;
        this.port = port;
        this.userId = userId;
        this.dateDeployed = dateDeployed;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoStartPortConflict(boolean autoStartPortConflict) {
        this.autoStartPortConflict = autoStartPortConflict;
    }

    public void setTooManyAutoStartVirts(boolean tooManyAutoStartVirts) {
        this.tooManyAutoStartVirts = tooManyAutoStartVirts;
    }
}
