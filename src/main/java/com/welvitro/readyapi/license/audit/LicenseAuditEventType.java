package com.welvitro.readyapi.license.audit;

/**
 * Kinds of licence changes recorded in the audit log.
 */
public enum LicenseAuditEventType {
    LICENSE_INSTALLED,
    LICENSE_REMOVED
}
