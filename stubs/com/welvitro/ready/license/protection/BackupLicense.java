/* Stand-in for the vendor licence framework's BackupLicense: copies a module's licence file aside and puts it back on revert. */
package com.welvitro.ready.license.protection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class BackupLicense {

    private static final BackupLicense INSTANCE = new BackupLicense();

    private Path licenseFile;
    private Path backupFile;

    public static BackupLicense getInstance() {
        return INSTANCE;
    }

    public synchronized void createLicenseBackupForModule(LicensedModule module) throws IOException {
        licenseFile = Paths.get(module.getLicenseFilePath());
        backupFile = null;
        if (Files.exists(licenseFile)) {
            backupFile = Files.createTempFile(module.name(), ".bak");
            Files.copy(licenseFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public synchronized void revert() {
        if (licenseFile == null) {
            return;
        }
        try {
            if (backupFile != null) {
                Files.copy(backupFile, licenseFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(licenseFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void clearBackUp() {
        try {
            if (backupFile != null) {
                Files.deleteIfExists(backupFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            licenseFile = null;
            backupFile = null;
        }
    }
}
