package com.welvitro.readyapi.license.audit;

/**
 * Receives the licence changes to audit.
 */
@FunctionalInterface
public interface LicenseAuditLog {

    void addEvent(LicenseAuditEvent event);
}
