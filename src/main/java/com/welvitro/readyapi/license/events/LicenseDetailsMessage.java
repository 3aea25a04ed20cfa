package com.welvitro.readyapi.license.events;

import com.welvitro.readyapi.license.models.LicenseDetails;

/**
 * Posted when the installed licence changed; null details mean no licence.
 */
public class LicenseDetailsMessage {

    private final LicenseDetails licenseDetails;

    public LicenseDetailsMessage(LicenseDetails licenseDetails) {
        this.licenseDetails = licenseDetails;
    }
}
