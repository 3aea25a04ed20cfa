/* Stand-in for the vendor virtualization engine's DeploymentsTagsUpdatedMessage: one deployment's tags, as the websocket frame to broadcast. */
package com.welvitro.servicev.event.tags;

public class DeploymentsTagsUpdatedMessage {

    private final String json;

    public DeploymentsTagsUpdatedMessage(String json) {
        this.json = json;
    }

    public String getTagsForDeploymentAsJson() {
        return json;
    }
}
