/* Stand-in for the vendor virtualization engine's DeploymentTag: a tag name, equal by name. */
package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class DeploymentTag {

    @JsonProperty
    private final String name;

    public DeploymentTag(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeploymentTag && Objects.equals(name, ((DeploymentTag) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
