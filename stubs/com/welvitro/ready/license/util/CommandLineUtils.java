/* Stand-in for the vendor licence framework's CommandLineUtils: command-line licence checks; the licence servers cannot be reached, so the check finds no licence and returns. */
package com.welvitro.ready.license.util;

import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.protection.LicensedModule;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommandLineUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CommandLineUtils.class);

    private static volatile String floatingLicenseServerAddress;

    private CommandLineUtils() {
    }

    public static void setFloatingLicenseServerAddress(String address) {
        floatingLicenseServerAddress = address;
    }

    public static void checkLicenseForModule(LicensedModule module, boolean prompt) {
        LOG.warn("No {} license is available{}.", module.getModernName(),
                floatingLicenseServerAddress == null ? "" : " from floating license server " + floatingLicenseServerAddress);
    }

    public static void deactivateOrCheckInLicense(LicenseManagerService licenseManager) {
        if (!licenseManager.isLicensePresent()) {
            LOG.info("No license is installed, there is nothing to deactivate.");
            return;
        }
        try {
            if (licenseManager.isFloatingLicense()) {
                licenseManager.checkInFloatingLicense();
            } else {
                licenseManager.deactivateLicense(false);
            }
        } catch (IOException | InvalidLicenseException e) {
            LOG.error("The license could not be released: {}", e.getMessage());
        }
    }
}
