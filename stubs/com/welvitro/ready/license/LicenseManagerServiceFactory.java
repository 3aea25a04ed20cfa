/* Stand-in for the vendor licence framework's LicenseManagerServiceFactory: the licence manager of a module; the licence servers cannot be reached, so no manager ever holds a licence. */
package com.welvitro.ready.license;

import com.welvitro.ready.license.api.ActivationMode;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.protection.LicenseActivationResult;
import com.welvitro.ready.license.protection.SoapuiProtectionSupport;

import dev.entities.Customer;

public class LicenseManagerServiceFactory {

    public LicenseManagerService getLicenseManager(LicensedModule module) {
        return new UnlicensedManager();
    }

    private static final class UnlicensedManager implements LicenseManagerService {

        @Override
        public boolean isLicensePresent() {
            return false;
        }

        @Override
        public boolean isLicenseValid() {
            return false;
        }

        @Override
        public boolean isLicenseInitialized() {
            return false;
        }

        @Override
        public boolean isFloatingLicense() {
            return false;
        }

        @Override
        public ModuleLicenseInfo getLicenseInfo() {
            return null;
        }

        @Override
        public void initLicenseSupport(ActivationMode mode, boolean reload) {
            // there is no licence to load
        }

        @Override
        public int deactivateLicense(boolean force) {
            return 0;
        }

        @Override
        public void deleteExistingLicense() {
            // there is no licence to delete
        }

        @Override
        public void checkInFloatingLicense() throws InvalidLicenseException {
            throw new InvalidLicenseException("No floating license is checked out", null);
        }

        @Override
        public boolean installFloatingLicense() {
            return false;
        }

        @Override
        public SoapuiProtectionSupport getProtectionHelper() {
            return new SoapuiProtectionSupport() {
                @Override
                public void reInitializeProtectionLauncher() {
                }

                @Override
                public ModuleLicenseInfo getLicenseInfo() {
                    return null;
                }

                @Override
                public LicenseActivationResult activateOnline(Customer customer) {
                    return new LicenseActivationResult(false, false, 0, "Online activation is not available");
                }
            };
        }
    }
}
