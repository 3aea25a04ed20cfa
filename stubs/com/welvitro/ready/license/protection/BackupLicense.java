/* Stand-in for the vendor licence framework's BackupLicense: would keep a module's licence file aside while a licence is changed; no stand-in writes or removes that file, so there is nothing to keep or put back. */
package com.welvitro.ready.license.protection;

import java.io.IOException;

public class BackupLicense {

    private static final BackupLicense INSTANCE = new BackupLicense();

    public static BackupLicense getInstance() {
        return INSTANCE;
    }

    /** The callers handle a failed backup as an IOException. */
    public void createLicenseBackupForModule(LicensedModule module) throws IOException {
    }

    public void revert() {
    }

    public void clearBackUp() {
    }
}
