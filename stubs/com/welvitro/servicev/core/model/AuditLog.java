/* Stand-in for the vendor virtualization engine's AuditLog: holds the outcome values of audited actions. */
package com.welvitro.servicev.core.model;

public final class AuditLog {

    private AuditLog() {
    }

    public enum ActivityResult {
        SUCCESS, FAILURE
    }
}
