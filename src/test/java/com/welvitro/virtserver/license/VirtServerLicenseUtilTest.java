/*
 * Builds a VirtServerLicenseUtil from an SlmLicenseState and the VirtServer license manager, then
 * checks that the number of virts allowed to run is zero for a LicenseState built only from the
 * module list, even while a grace period is active.
 */
package com.welvitro.virtserver.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.state.LicenseState;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import java.util.List;

import org.junit.jupiter.api.Test;

class VirtServerLicenseUtilTest {

    private static final com.welvitro.ready.license.protection.LicensedModule MODULE =
            com.welvitro.ready.license.protection.LicensedModule.VirtServer;
    private static final LicenseModuleConfiguration CONFIGURATION = new LicenseModuleConfiguration(MODULE, "VirtServer",
            "1.0", "vs_project_", null, false, false, 60);

    private static int allowedVirts(LicenseState licenseState, LicenseGracePeriod gracePeriod) {
        // The grace period and license state are wrapped in an SlmLicenseState for the module
        // configuration, and then paired with a license manager for the same module.
        return new VirtServerLicenseUtil(new SlmLicenseState(gracePeriod, licenseState, CONFIGURATION),
                new LicenseManagerServiceFactory().getLicenseManager(MODULE)).getNumberOfAllowedRunningVirts();
    }

    @Test
    void noVirtsWithoutLicenseEvenDuringGracePeriod() {
        LicenseGracePeriod gracePeriod = new LicenseGracePeriod(CONFIGURATION);
        // The grace period is started before the check. The finally block stops it so that an
        // active grace period does not carry into other tests, even when the assertion fails.
        gracePeriod.startLicenseGracePeriod();
        try {
            assertEquals(0, allowedVirts(new LicenseState(List.of(MODULE)), gracePeriod));
        } finally {
            gracePeriod.stopLicenseGracePeriod();
        }
    }
}
