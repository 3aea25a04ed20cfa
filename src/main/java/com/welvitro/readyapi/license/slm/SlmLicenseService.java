/*
 * Installs, reinstalls and removes the SLM license for the configured module. acquire logs in
 * through the license facade with the activation info. Only if the resulting license is VALID does
 * it store that info, stop the grace period and post an installed event.
 * acquireLicenseInBackground replays the stored info on a daemon thread, and release posts logout
 * and uninstall events and deletes the stored info. Failures in acquire become a user-facing
 * message ending with CONTACT_LICENSE_ADMINISTRATOR.
 */
package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.LicenseFacade;
import com.welvitro.ready.license.LicenseFlowParameters;
import com.welvitro.ready.license.LicenseUserInterface;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.slm.tokens.DefaultTokenManager;
import com.welvitro.ready.license.slm.tokens.license.License;
import com.welvitro.ready.license.state.LogoutRequestEvent;
import com.welvitro.ready.license.state.SlmShutdownRequestEvent;
import com.welvitro.readyapi.license.events.SlmLicenseInstalledMessage;
import com.welvitro.readyapi.license.events.SlmLicenseUninstalledMessage;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.SlmActivationInfo;
import com.welvitro.readyapi.license.models.SlmDetails;
import com.welvitro.readyapi.license.util.LicenseUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code SlmLicenseService} provides way to install, access and remove SLM license.
 */
@Singleton
public class SlmLicenseService {

    /**
     * Appended to error messages here and by SlmConnectivityMonitor.updatePingErrorMessage.
     */
    public static final String CONTACT_LICENSE_ADMINISTRATOR = "Please verify your access information with your " +
            "license administrator and try again.";
    private static final Logger LOG = LoggerFactory.getLogger(SlmLicenseService.class);

    private final LicenseModuleConfiguration moduleConfiguration;

    private final LicenseFacade licenseFacade;
    private final SlmActivationInfoStorage storage;
    private final SlmLicenseState licenseState;
    private final DefaultTokenManager tokenManager;

    /**
     * Instantiates {@code SlmLicenseService} service.
     *
     * @param moduleConfiguration configuration of current module
     * @param licenseFacade       facade used to log in with the SLM license.
     * @param storage             persistent storage of the activation info
     * @param licenseState        object which maintains SLM license state.
     * @param tokenManager        SLM client api responsible for management of SLM license tokens lifecycle.
     */
    @Inject
    public SlmLicenseService(LicenseModuleConfiguration moduleConfiguration,
                             LicenseFacade licenseFacade,
                             SlmActivationInfoStorage storage,
                             SlmLicenseState licenseState, DefaultTokenManager tokenManager) {
        this.moduleConfiguration = moduleConfiguration;
        this.licenseFacade = licenseFacade;
        this.storage = storage;
        this.licenseState = licenseState;
        this.tokenManager = tokenManager;
    }

    public void acquireLicenseInBackground() {
        // Does nothing when no activation info is stored; otherwise acquire is called with a null
        // source, and the returned details are discarded.
        Thread loadLicenseThread = new Thread(() -> {
            // Reads the storage's in-memory token, not the file.
            SlmActivationInfoToken slmActivationInfoToken = storage.getSlmActivationInfoToken();
            try {
                if (slmActivationInfoToken != null) {
                    acquire(slmActivationInfoToken.toSlmActivationInfoModel(), null);
                }
            } catch (LicenseActivationFailedException e) {
                LOG.error(e.getMessage(), e);
            }
        });
        // As a daemon thread it does not keep the JVM running.
        loadLicenseThread.setDaemon(true);
        loadLicenseThread.start();
    }

    /**
     * Tries to uninstall SLM license.
     *
     * @param source (e.g. Command line) of execution
     */
    public void release(String source) {
        try {
            EventBus.getEventBus().postAsync(new LogoutRequestEvent(this, moduleConfiguration.getLicensedModule()));
            EventBus.getEventBus().postAsync(SlmLicenseUninstalledMessage.success(
                    "SLM license successfully uninstalled.", source));
        } catch (Exception e) {
            EventBus.getEventBus().postAsync(SlmLicenseUninstalledMessage.fail(e.getMessage(), source));
            LOG.error(e.getMessage(), e);
        }
        // Runs whether or not posting threw, so acquireLicenseInBackground has nothing to replay
        // afterwards.
        storage.remove();
    }

    public void unlock() {
        EventBus.getEventBus().post(new SlmShutdownRequestEvent());
    }

    /**
     * Attempts to acquire a SLM license.
     *
     * @param slmActivationInfo An object representing a SLM Activation object.
     * @param source            (e.g. Command line) of execution
     * @return details of the installed license, or null if no valid license was obtained
     * @throws LicenseActivationFailedException
     */
    public SlmDetails acquire(SlmActivationInfo slmActivationInfo, String source) throws LicenseActivationFailedException {
        // This check sits outside the try, so an "already installed" failure is thrown as is,
        // without a failed-install event or the contact text.
        validateNoLicenseInstalled();
        // replace missing fields with empty strings
        if (null == slmActivationInfo.getServer()) {
            // The caller's object is changed in place, and the empty strings also reach the stored
            // token, so a later reload gives "" rather than null.
            slmActivationInfo.setServer("");
        }
        if (null == slmActivationInfo.getAccessKey()) {
            slmActivationInfo.setAccessKey("");
        }
        if (null == slmActivationInfo.getClientId()) {
            slmActivationInfo.setClientId("");
        }
        if (null == slmActivationInfo.getClientSecret()) {
            slmActivationInfo.setClientSecret("");
        }
        LicenseFlowParameters params = LicenseUtils.convertToLicenseFlowParameters(slmActivationInfo);
        try {
            licenseFacade.login(LicenseUserInterface.COMMAND_LINE,
                    LicenseUtils.getLicenseSource(slmActivationInfo), params);
            // A null or non-VALID license returns null without storing anything or posting any
            // event.
            License validatedLicense = licenseState.getLicense(true);
            if (validatedLicense == null || validatedLicense.getState() != License.LicenseState.VALID) {
                return null;
            }
            SlmDetails slmDetails;
            // Storing the token, stopping the grace period, posting the event and reading the
            // details all happen under the service's lock.
            synchronized (this) {
                storage.save(new SlmActivationInfoToken(slmActivationInfo));
                licenseState.stopLicenseGracePeriod();
                EventBus.getEventBus().postAsync(SlmLicenseInstalledMessage.success(
                        "SLM license successfully installed.", source));
                slmDetails = getLicenseDetails();
            }
            return slmDetails;
        } catch (Exception e) {
            // Catches everything from login through getLicenseDetails and posts the failure with
            // the raw message before rewriting it.
            String errorMessage = e.getMessage();
            EventBus.getEventBus().post(SlmLicenseInstalledMessage.fail(errorMessage, source));
            String errorMessageBody = errorMessage;
            if (StringUtils.equalsAny(errorMessageBody,"Auth token expired","Auth token does not exist")) {
                errorMessageBody = "Token input is not matching for accesskey and may be invalid or expired.";
            }
            else if (StringUtils.equals(errorMessageBody,"Unable to get a license by using credentials specified in the command line.")) {
                errorMessageBody = "Token input is not matching for clientcredentials and may be invalid or expired.";
            }
            else if ((errorMessageBody.toLowerCase()).contains("httphostconnectexception") && (errorMessageBody.toLowerCase()).contains("connection refused") || (errorMessageBody.toLowerCase()).contains("http/https protocol")) {
                // By Java precedence, this branch is taken when the lower-cased text has both
                // "httphostconnectexception" and "connection refused", or has "http/https
                // protocol" alone.
                errorMessageBody="The license server address entered is not valid.";            }

            // For "Auth token expired", the result is "Token input is not matching for accesskey
            // and may be invalid or expired. " followed by CONTACT_LICENSE_ADMINISTRATOR.
            errorMessage = com.eviware.soapui.support.StringUtils.addEndingDotIfNecessary(
                    com.eviware.soapui.support.StringUtils.capitalize(errorMessageBody)) + " ";
            errorMessage += CONTACT_LICENSE_ADMINISTRATOR;

            throw new LicenseActivationFailedException(errorMessage);
        }
    }

    /**
     * Tries to acquire the license again.
     */
    public void attemptToReacquireLicense() {
        // Called every 60 seconds by SlmConnectivityMonitor's executor while an expired license is
        // in its grace period.
        tokenManager.acquireLicense(moduleConfiguration.getLicensedModule(), true);
    }

    public void validateNoLicenseInstalled() throws LicenseActivationFailedException {
        // Only a professional license blocks a new install; acquire calls this before touching
        // anything.
        if (licenseState.isProfessionalLicensePresent()) {
            throw new LicenseActivationFailedException(
                    "There is already a license installed. You need to uninstall your current license before " +
                            "installing a new license.");
        }
    }

    /**
     * Returns details about the SLM license.
     *
     * @return {@link SlmDetails} object
     */
    public SlmDetails getLicenseDetails() {
        // Also called inside acquire's synchronized block to return the details of the newly
        // installed license.
        return licenseState.getLicenseDetails();
    }
}
