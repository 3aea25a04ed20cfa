/*
 * Installs, deactivates and checks in the license of one module through the injected
 * LicenseManagerService. Each install or fixed deactivation first takes a BackupLicense snapshot,
 * so a failure can restore the previous license. File installs and fixed deactivation swap
 * UISupport's dialogs for a LicenseCapturingDialogs during the call, so errors the license library
 * reports through dialogs can be read back into the thrown LicenseException; the finally blocks
 * then put back the previous dialogs. Floating installs instead collect errors with a
 * LicenseInstallationFailedListener, and they post the server address on the EventBus before
 * initializing license support.
 */
package com.welvitro.readyapi.license;

import com.eviware.soapui.support.UISupport;
import com.eviware.x.dialogs.XDialogs;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.api.ActivationMode;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.events.LicenseServerAddressMessage;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.ready.license.protection.BackupLicense;
import com.welvitro.ready.license.protection.LicenseActivationResult;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.protection.SoapuiProtectionSupport;
import com.welvitro.ready.license.util.InstallationResult;
import com.welvitro.ready.license.util.LicenseFileUtil;
import com.welvitro.readyapi.license.events.LicenseConfigurationUpdatedMessage;
import com.welvitro.readyapi.license.events.LicenseInstallationFailedListener;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.FloatingLicenseServerInfo;
import com.welvitro.readyapi.license.util.LogUtil;

import dev.entities.Customer;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHandler {

    private final static Logger logger = LoggerFactory.getLogger(LicenseHandler.class);

    private final LicenseManagerService licenseManagerService;
    /**
     * Read once at construction. It is the module that is backed up, the one looked for among
     * newly installed modules, and the name sent with the server-address message.
     */
    private final LicensedModule licensedModule;

    @Inject
    public LicenseHandler(LicenseModuleConfiguration licenseModuleConfiguration,
                          @Named("LicenseClient")LicenseManagerService licenseManagerService) {
        this.licensedModule = licenseModuleConfiguration.getLicensedModule();
        this.licenseManagerService = licenseManagerService;
    }

    public void deactivateLicense() throws LicenseException {
        deactivateLicense(false);
    }

    /**
     * No license info means nothing happens. A trial with force is deleted locally. A fixed
     * license, or a trial without force, takes the full deactivation path. Any other type is
     * checked in as floating. Example: a valid trial with force=false enters the fixed branch and
     * ends at the "not required for trial license" exception.
     */
    public void deactivateLicense(boolean force) throws LicenseException {
        ModuleLicenseInfo moduleLicenseInfo = licenseManagerService.getLicenseInfo();
        if (moduleLicenseInfo != null) {
            if (!moduleLicenseInfo.isTrial() || !force) {
                if (moduleLicenseInfo.isFixed() || moduleLicenseInfo.isTrial()) {
                    // Validity is checked before the type checks, so an invalid trial reports "no
                    // valid license" rather than the trial message.
                    if (!licenseManagerService.isLicenseValid()) {
                        throw new LicenseException("License could not be deactivated - no valid license found");
                    }

                    if (licenseManagerService.getLicenseInfo().isTrial()) {
                        throw new LicenseException("Deactivation is not required for trial license");
                    }
                    // A license that info reports as fixed but the service reports as floating is
                    // rejected here.
                    if (licenseManagerService.isFloatingLicense()) {
                        throw new LicenseException("Deactivation is not required for floating license");
                    }

                    // The previous dialogs are saved so the finally block can restore them
                    // whatever the outcome.
                    XDialogs previousDialog = UISupport.getDialogs();
                    BackupLicense backupLicense = BackupLicense.getInstance();
                    try {
                        // The backup is taken before deactivation, so revert() can restore the
                        // license when deactivation returns 0 or throws IOException.
                        backupLicense.createLicenseBackupForModule(licensedModule);

                        LicenseCapturingDialogs dialogs = new LicenseCapturingDialogs();
                        UISupport.setDialogs(dialogs);

                        // The int status is tested only against 0. Zero means failure; any other
                        // value is treated as success.
                        int result = licenseManagerService.deactivateLicense(false);

                        // The errors captured by the substituted dialogs are appended so the
                        // caller sees why deactivation was refused.
                        if (result == 0) {
                            backupLicense.revert();
                            throw new LicenseException("License could not be deactivated! " + dialogs.getErrors());
                        } else {
                            logger.info("License has been deactivated successfully!");
                            licenseManagerService.deleteExistingLicense();
                        }
                    } catch (IOException e) {
                        backupLicense.revert();
                        throw new LicenseException("License could not be deactivated!");
                    } finally {
                        UISupport.setDialogs(previousDialog);
                    }
                } else {
                    checkInFloatingLicense();
                }
            } else {
                licenseManagerService.deleteExistingLicense();
            }
        }
    }

    /**
     * Requires a license that is both valid and floating. An IOException from the check-in becomes
     * a fixed message, while an InvalidLicenseException keeps its own message in the rethrown
     * LicenseException.
     */
    public void checkInFloatingLicense() throws LicenseException {
        if (!licenseManagerService.isLicenseValid()) {
            throw new LicenseException("License could not be checked in - no valid license found");
        } else if (!licenseManagerService.isFloatingLicense()) {
            throw new LicenseException("Only floating licenses can be checked in");
        }
        try {
            licenseManagerService.checkInFloatingLicense();
        } catch (IOException e) {
            throw new LicenseException("License could not be checked in: IO Exception");
        } catch (InvalidLicenseException e) {
            throw new LicenseException("License could not be checked in: " + e.getMessage());
        }
    }

    /**
     * A null customer skips the online activation block entirely. With a customer, a trial skips
     * activation, a fixed license is activated online, and any other non-trial type is rejected as
     * floating.
     */
    public void installLicenseFromFile(File file, Customer customer) throws IOException, LicenseException {
        List<LicensedModule> modulesWithNewLicenses;

        XDialogs previousDialog = UISupport.getDialogs();
        LicenseCapturingDialogs dialogs = new LicenseCapturingDialogs();
        BackupLicense backupLicense = BackupLicense.getInstance();

        try {
            UISupport.setDialogs(dialogs);
            // The backup is taken before validateAndInstallLicensesFromFile, so every failure path
            // below can revert to it.
            backupLicense.createLicenseBackupForModule(licensedModule);
            InstallationResult installationResult = LicenseFileUtil.validateAndInstallLicensesFromFile(file,
                    true, licensedModule);

            modulesWithNewLicenses = installationResult.getModulesWithNewLicenses();
            // The file may hold licenses for several modules. Success requires this module to be
            // among those newly installed; otherwise the captured dialog errors become the
            // exception message.
            if (modulesWithNewLicenses.contains(licensedModule)) {
                if (customer != null) {
                    SoapuiProtectionSupport protectionSupport = licenseManagerService.getProtectionHelper();
                    // The launcher is reinitialized first, and the trial and fixed checks below
                    // then read license info from it.
                    protectionSupport.reInitializeProtectionLauncher();

                    if(!protectionSupport.getLicenseInfo().isTrial()) {
                        if(protectionSupport.getLicenseInfo().isFixed()) {
                            LicenseActivationResult activationResult = protectionSupport.activateOnline(customer);

                            if (!activationResult.isActivationSuccessful()) {
                                String errorDescription = dialogs.getErrors();
                                // A cancelled activation reports only the captured dialog errors.
                                // A facade result of 2 reports the activation message plus those
                                // errors. Any other failure adds a connectivity hint after both.
                                String error = activationResult.isCancelled()
                                        ? errorDescription
                                        : activationResult.getLicenseFacadeResult() == 2
                                        ? activationResult.getMessage() + "\n" + errorDescription
                                        : activationResult.getMessage() + "\n"
                                        + errorDescription + "\n"
                                        + "It looks like the server doesn't have an active Internet connection, or the firewall blocks the connection to the Acme license server (https://activation.acme.example) at port 443.";

                                throw new LicenseException(error);
                            }
                        } else {
                            throw new LicenseException("Floating license can only be installed via floating license server.");
                        }
                    }
                }
                // Reached for every successful install, activated or not; license support is
                // initialized in ACTIVATE mode before the details are read and logged.
                licenseManagerService.initLicenseSupport(ActivationMode.ACTIVATE, true);

                logger.info("License has been installed successfully!");
                ModuleLicenseInfo moduleLicenseInfo = licenseManagerService.getLicenseInfo();

                // The guard keeps the date formatting from running unless INFO is on. Dates print
                // as ISO yyyy-MM-dd in the system default time zone.
                if (logger.isInfoEnabled()) {
                    logger.info("License Number: {}", moduleLicenseInfo.getLicenseId());
                    logger.info("License Type: {}", moduleLicenseInfo.getType().name());
                    logger.info("Issue Date: {}", DateTimeFormatter.ISO_LOCAL_DATE.format(moduleLicenseInfo.getLicenseStartDate().toInstant().atZone(ZoneId.systemDefault())));
                    logger.info("Expiration Date: {}", DateTimeFormatter.ISO_LOCAL_DATE.format(moduleLicenseInfo.getExpirationDate().toInstant().atZone(ZoneId.systemDefault())));
                }
            } else {
                backupLicense.revert();
                throw new LicenseException(dialogs.getErrors());
            }
        } catch (IOException | InvalidLicenseException | RuntimeException e) {
            backupLicense.revert();
            throw e;
        } finally {
            UISupport.setDialogs(previousDialog);
            // The backup is discarded on every exit, after any revert above has already run.
            backupLicense.clearBackUp();
        }
    }

    /**
     * Refused only when a present, valid, initialized, non-trial license exists; a trial or an
     * invalid license is replaced.
     */
    public void installFloatingLicense(FloatingLicenseServerInfo serverInfo) throws LicenseException, IOException {
        if (licenseManagerService.isLicensePresent() && licenseManagerService.isLicenseValid()
                && licenseManagerService.isLicenseInitialized()
                && !licenseManagerService.getLicenseInfo().isTrial()) {
            throw new LicenseException("Please uninstall existing license before checking out a new floating license");
        }
        BackupLicense backupLicense = BackupLicense.getInstance();
        // Try-with-resources closes the listener on every exit. While open, it collects the errors
        // used for the failure message.
        try (LicenseInstallationFailedListener listener = new LicenseInstallationFailedListener()) {
            backupLicense.createLicenseBackupForModule(licensedModule);
            // The current license is deleted after being backed up, so the checkout starts with no
            // local license.
            licenseManagerService.deleteExistingLicense();
            // Example: host "licsrv" and port 1099 give "licsrv:1099".
            String serverAddress = serverInfo.getHost() + ":" + serverInfo.getPort();
            if (logger.isInfoEnabled()) {
                logger.info("Setting floating license server to: {}", LogUtil.sanitize(serverAddress));
            }
            // The address message carries the module name. Both messages are posted before
            // initLicenseSupport, so reinitialization runs after the new address has been
            // announced.
            EventBus.getEventBus().post(new LicenseServerAddressMessage(serverAddress, licensedModule.name()));
            EventBus.getEventBus().post(new LicenseConfigurationUpdatedMessage());
            licenseManagerService.initLicenseSupport(ActivationMode.ACTIVATE, true);
            boolean installationResult = licenseManagerService.installFloatingLicense();
            if (!installationResult) {
                // When the listener captured nothing, a generic message is used instead of an
                // empty one.
                if (listener.getErrors().isEmpty()) {
                    throw new LicenseException("Getting a floating license failed");
                }
                throw new LicenseException(listener.getErrors());
            }
        } catch (Exception e) {
            licenseManagerService.deleteExistingLicense();
            backupLicense.revert();
            throw e;
        } finally {
            backupLicense.clearBackUp();
        }
    }
}
