/*
 * An immutable value object. The constructor sets the three final fields once and the getters
 * return them unchanged. Nothing here checks the login, the source id or the timestamp.
 */
package com.welvitro.virtserver.db.model;

/**
 * A login blocked for one login source since timestamp (epoch milliseconds).
 */
public class BlackListEntry {
    private final String username;
    private final int sourceId;
    private final long timestamp;

    public BlackListEntry(String username, int sourceId, long timestamp) {
        this.username = username;
        this.sourceId = sourceId;
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public int getSourceId() {
        return sourceId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
