package com.welvitro.virtserver.db.model;

/**
 * A usage event kept until the usage server takes it. Gson fills it from the event JSON, so the
 * field names are the JSON keys.
 */
public class UsageEventEntry {
    private long id;
    private String virtId;
    private String virtServerId;
    private String timeStamp;
    private String eventType;

    public UsageEventEntry(long id, String virtId, String virtServerId, String timeStamp, String eventType) {
        this.id = id;
        this.virtId = virtId;
        this.virtServerId = virtServerId;
        this.timeStamp = timeStamp;
        this.eventType = eventType;
    }

    public long getId() {
        return id;
    }

    public String getVirtId() {
        return virtId;
    }

    public String getVirtServerId() {
        return virtServerId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getEventType() {
        return eventType;
    }
}
