/*
 * An immutable event value: the constructor sets five final fields and the getters return them
 * unchanged. It carries who fetched the logs, when, from which host, what was fetched and how it
 * ended, so the audit row can be built from the message alone.
 */
package com.welvitro.virtserver.event;

import com.welvitro.ready.core.event.ReadyApiMessage;
import com.welvitro.servicev.core.model.AuditLog;

import java.time.Instant;

/**
 * Posted when HAR log files were fetched as a zip, or the fetch failed; stored as a HAR_FETCH
 * audit row.
 */
public class HarLogsFetchedMessage implements ReadyApiMessage {
    private final String userID;
    /**
     * An Instant, so the time does not depend on the server's zone.
     */
    private final Instant fetchTime;
    private final String remoteHost;
    private final String fetchInformation;
    /**
     * Tells success from failure, since the same message type is posted for both outcomes.
     */
    private final AuditLog.ActivityResult result;

    public HarLogsFetchedMessage(String userID, Instant fetchTime, String remoteHost, String fetchInformation,
                                 AuditLog.ActivityResult result) {
        this.userID = userID;
        this.fetchTime = fetchTime;
        this.remoteHost = remoteHost;
        this.fetchInformation = fetchInformation;
        this.result = result;
    }

    public String getUserID() {
        return userID;
    }

    public Instant getFetchTime() {
        return fetchTime;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getFetchInformation() {
        return fetchInformation;
    }

    public AuditLog.ActivityResult getResult() {
        return result;
    }
}
