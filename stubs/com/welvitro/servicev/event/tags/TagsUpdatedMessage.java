/* Stand-in for the vendor virtualization engine's TagsUpdatedMessage: the full tag list, as the websocket frame to broadcast. */
package com.welvitro.servicev.event.tags;

public class TagsUpdatedMessage {

    private final String json;

    public TagsUpdatedMessage(String json) {
        this.json = json;
    }

    public String getTagsJson() {
        return json;
    }
}
