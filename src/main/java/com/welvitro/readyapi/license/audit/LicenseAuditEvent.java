package com.welvitro.readyapi.license.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One licence change for the audit log: who made it (null for the server itself), its kind, and
 * extra named values such as the reason.
 */
public class LicenseAuditEvent {

    private final String user;
    private final LicenseAuditEventType type;
    private final Map<String, String> eventData = new LinkedHashMap<>();

    public LicenseAuditEvent(String user, LicenseAuditEventType type) {
        this.user = user;
        this.type = type;
    }

    public void addEventData(String key, String value) {
        eventData.put(key, value);
    }
}
