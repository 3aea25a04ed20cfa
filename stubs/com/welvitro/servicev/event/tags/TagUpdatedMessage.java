/* Stand-in for the vendor virtualization engine's TagUpdatedMessage: a tag was renamed or deleted; lists the deployments that used it. */
package com.welvitro.servicev.event.tags;

import java.util.List;

public class TagUpdatedMessage {

    private final List<String> affectedDeploymentIds;

    public TagUpdatedMessage(List<String> affectedDeploymentIds) {
        this.affectedDeploymentIds = affectedDeploymentIds;
    }

    public List<String> getAffectedDeploymentIds() {
        return affectedDeploymentIds;
    }
}
