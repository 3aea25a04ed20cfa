/* Stand-in for the vendor licence framework's LicenseFileUtil: the licence format and its signing keys cannot be had, so no file is accepted; the refusal is shown as an error dialog. */
package com.welvitro.ready.license.util;

import com.eviware.soapui.support.UISupport;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.protection.LicensedModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class LicenseFileUtil {

    private LicenseFileUtil() {
    }

    public static InstallationResult validateAndInstallLicensesFromFile(File file, boolean install, LicensedModule module)
            throws IOException, InvalidLicenseException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        UISupport.getDialogs().showErrorMessage("The file does not hold a valid " + module.getModernName() + " license.");
        return new InstallationResult(List.of());
    }
}
