package com.welvitro.virtserver.license;

import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.readyapi.license.util.LicenseUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells whether a file or floating licence is installed, and what it says.
 */
@Singleton
public class LicenseInfoSupplier {

    private final LicenseUtils licenseUtils;

    @Inject
    public LicenseInfoSupplier(LicenseUtils licenseUtils) {
        this.licenseUtils = licenseUtils;
    }

    public boolean isLicenseInstalled() {
        return getLicenseInfo() != null;
    }

    public ModuleLicenseInfo getLicenseInfo() {
        return licenseUtils.getLicenseInfo();
    }
}
