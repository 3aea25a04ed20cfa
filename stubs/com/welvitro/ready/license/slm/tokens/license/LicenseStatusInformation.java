/* Stand-in for the vendor licence client's LicenseStatusInformation: whether a module's licence is available. */
package com.welvitro.ready.license.slm.tokens.license;

public class LicenseStatusInformation {

    public enum LicenseStatus {
        AVAILABLE,
        NOT_AVAILABLE
    }

    private final LicenseStatus status;

    public LicenseStatusInformation(LicenseStatus status) {
        this.status = status;
    }

    public LicenseStatus getStatus() {
        return status;
    }
}
