/* Stand-in for the vendor licence framework's file/floating licence manager of one module. */
package com.welvitro.ready.license.api;

import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.protection.SoapuiProtectionSupport;

import java.io.IOException;

public interface LicenseManagerService {

    boolean isLicensePresent();

    boolean isLicenseValid();

    boolean isLicenseInitialized();

    boolean isFloatingLicense();

    ModuleLicenseInfo getLicenseInfo();

    void initLicenseSupport(ActivationMode mode, boolean reload);

    int deactivateLicense(boolean force);

    void deleteExistingLicense();

    void checkInFloatingLicense() throws IOException, InvalidLicenseException;

    boolean installFloatingLicense();

    SoapuiProtectionSupport getProtectionHelper();
}
