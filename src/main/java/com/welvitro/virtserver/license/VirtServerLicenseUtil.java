package com.welvitro.virtserver.license;

import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * How many virtual services may run at once: any number under a held SLM licence or a valid,
 * unexpired file or floating licence, and none without one (a grace period does not count).
 */
@Singleton
public class VirtServerLicenseUtil {

    private final SlmLicenseState slmLicenseState;
    private final LicenseManagerService licenseManager;

    @Inject
    public VirtServerLicenseUtil(SlmLicenseState slmLicenseState, @Named("LicenseClient") LicenseManagerService licenseManager) {
        this.slmLicenseState = slmLicenseState;
        this.licenseManager = licenseManager;
    }

    public int getNumberOfAllowedRunningVirts() {
        return slmLicenseState.hasLicense() || hasValidModuleLicense() ? Integer.MAX_VALUE : 0;
    }

    private boolean hasValidModuleLicense() {
        ModuleLicenseInfo licenseInfo = licenseManager.getLicenseInfo();
        return licenseInfo != null && !licenseInfo.isExpired() && licenseManager.isLicenseValid();
    }
}
