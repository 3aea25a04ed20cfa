/*
 * An immutable value object that pairs a request count with its deployment and period start. All
 * three fields are final and are set once by the constructor.
 */
package com.welvitro.virtserver.db.model;

import java.time.Instant;

/**
 * Number of requests a deployment served in the period starting at timestamp.
 */
public class VirtStatisticsEntry {
    private final Instant timestamp;
    private final long requests;
    private final long deploymentId;

    public VirtStatisticsEntry(Instant timestamp, long requests, long deploymentId) {
        this.timestamp = timestamp;
        this.requests = requests;
        this.deploymentId = deploymentId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getRequests() {
        return requests;
    }

    public long getDeploymentId() {
        return deploymentId;
    }
}
