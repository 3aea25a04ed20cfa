/* Stand-in for the vendor virtualization engine's ActivityLog: one entry of the old (v1) activity log, written as JSON. */
package com.welvitro.servicev.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivityLog {

    public enum ActivityType {
        DEPLOY, REMOVE, UPDATE, START, STOP
    }

    @JsonProperty
    private final ActivityType activityType;
    @JsonProperty
    private final long timestamp;
    @JsonProperty
    private final String virtName;
    @JsonProperty
    private final String clientIp;

    public ActivityLog(ActivityType activityType, long timestamp, String virtName, String clientIp) {
        this.activityType = activityType;
        this.timestamp = timestamp;
        this.virtName = virtName;
        this.clientIp = clientIp;
    }
}
