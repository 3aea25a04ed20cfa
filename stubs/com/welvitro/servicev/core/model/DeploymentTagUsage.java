/* Stand-in for the vendor virtualization engine's DeploymentTagUsage: a tag and how many deployments carry it. */
package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeploymentTagUsage {

    @JsonProperty
    private final DeploymentTag tag;
    @JsonProperty
    private final int count;

    public DeploymentTagUsage(DeploymentTag tag, int count) {
        this.tag = tag;
        this.count = count;
    }
}
