/*
 * Tracks the license of the configured licensed module and turns it into SlmDetails for display.
 * Code outside this class sets the last ping message and status through the setters.
 * isLicenseExpired and isLicenseRevoked test that message by its prefix. While the message reports
 * expiry, the license stored by getLicense(true) is used in place of a live lookup. The
 * constructor hands the shared LicenseState to the module configuration so that both read the same
 * state.
 */
package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.license.slm.LicenseManagerService;
import com.welvitro.ready.license.slm.ModuleLicenseInfo;
import com.welvitro.ready.license.slm.tokens.license.License;
import com.welvitro.ready.license.state.LicenseState;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.SlmDetails;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class SlmLicenseState {

    private final LicenseGracePeriod gracePeriod;
    private final LicenseState licenseState;
    private final LicenseModuleConfiguration moduleConfiguration;

    private String lastPingMessage;
    private SlmDetails.PingStatusEnum pingStatus;
    /**
     * Set only by getLicense(true), to whatever the lookup returned, null included, and cleared by
     * deleteLicense. It is read only while isLicenseExpired is true.
     */
    private License cachedLicense;

    @Inject
    public SlmLicenseState(LicenseGracePeriod gracePeriod, LicenseState licenseState, LicenseModuleConfiguration moduleConfiguration) {
        this.gracePeriod = gracePeriod;
        this.licenseState = licenseState;
        this.moduleConfiguration = moduleConfiguration;

        moduleConfiguration.setLicenseState(licenseState);
    }

    public synchronized boolean hasLicense() {
        // A license counts when LicenseState reports one available. It also counts when the last
        // ping reported expiry and an earlier getLicense(true) stored a license, so an expired
        // session keeps its last known license.
        return licenseState.atLeastOneLicenseAvailable() || (isLicenseExpired() && cachedLicense != null);
    }

    public boolean isProfessionalLicensePresent() {
        // Professional means a license is available and the details resolved by getLicenseDetails
        // are not marked as a trial.
        return licenseState.atLeastOneLicenseAvailable() && !getLicenseDetails().isTrial();
    }

    public void stopLicenseGracePeriod() {
        gracePeriod.stopLicenseGracePeriod();
    }

    public synchronized SlmDetails getLicenseDetails() {
        SlmDetails currentLicense = new SlmDetails()
                .issuer(SlmDetails.IssuerEnum.SLM)
                .lastPingMessage(lastPingMessage)
                .pingStatus(pingStatus)
                .gracePeriodEndDateTime(gracePeriod.getGracePeriodEndDateTime());

        // Same choice as getLicense(): during expiry the cached copy is used, otherwise a fresh
        // lookup that leaves the cache untouched.
        License license = isLicenseExpired() ? cachedLicense : getLicense(false);

        // With no license, the result carries only the issuer, the ping data and the grace period
        // end.
        if (license != null) {
            // The type text is upper-cased with Locale.ROOT and stripped of spaces before the enum
            // lookup, so a type printing as "Floating User" becomes "FLOATINGUSER".
            return currentLicense
                    .createdDate(license.getCreatedDate().toString())
                    .expirationDate(license.getExpirationDate().toString())
                    .daysToExpiration(license.getDaysToExpiration())
                    .licenseNumber(license.getLicenseNumber())
                    .state(SlmDetails.StateEnum.fromValue(license.getState().name()))
                    .trial(license.isTrial())
                    .type(SlmDetails.TypeEnum.fromValue(license.getType().toString().toUpperCase(Locale.ROOT).replaceAll(" ", "")))
                    .kind(SlmDetails.KindEnum.fromValue(license.getKind().name()))
                    .model(SlmDetails.ModelEnum.fromValue(license.getModel().name()))
                    .properties(license.getProperties());
        }

        return currentLicense;
    }

    /**
     * Passes cacheLicense through to LicenseState. When it is true, the result, even null,
     * replaces cachedLicense.
     */
    public License getLicense(boolean cacheLicense) {
        License license = licenseState.getLicense(moduleConfiguration.getLicensedModule(), cacheLicense);

        if (cacheLicense) {
            cachedLicense = license;
        }

        return license;
    }

    /**
     * The licence shown to users: the cached one while the last ping reports expiry.
     */
    public License getLicense() {
        return isLicenseExpired() ? cachedLicense : getLicense(false);
    }

    public License getLicenseToken() {
        return getLicense();
    }

    public ModuleLicenseInfo getModuleLicenseInfo() {
        // Takes the first license manager whose module equals the configured one, or null when
        // none matches.
        return licenseState.getLicenseManagers().stream()
                .filter(manager -> manager.getLicensedModule().equals(moduleConfiguration.getLicensedModule()))
                .findFirst()
                .map(LicenseManagerService::getLicenseInfo)
                .orElse(null);
    }

    public void deleteLicense() {
        // Shuts down the shared LicenseState and drops the cache, so hasLicense and getLicense can
        // no longer fall back to it.
        licenseState.shutdown();
        cachedLicense = null;
    }

    public void setLastPingMessage(String lastPingMessage) {
        this.lastPingMessage = lastPingMessage;
    }

    public void setPingStatus(SlmDetails.PingStatusEnum pingStatus) {
        this.pingStatus = pingStatus;
    }

    public SlmDetails.PingStatusEnum getPingStatus() {
        return pingStatus;
    }

    public String getLastPingMessage() {
        return lastPingMessage;
    }

    /**
     * Expiry and a detected clock change are treated alike. Matching is by prefix, so text after
     * the sentence still matches, and a null message yields false.
     */
    public boolean isLicenseExpired() {
        return StringUtils.startsWithAny(lastPingMessage, "Your license has expired.",
                "The license subsystem has detected significant time change on your machine. Please correct time on your machine.");
    }

    /**
     * Revocation and a freed seat are both read as revoked, by the same prefix matching on the
     * last ping message.
     */
    public boolean isLicenseRevoked() {
        return StringUtils.startsWithAny(lastPingMessage, "The license administrator has revoked your license.",
                "The license administrator has interrupted your license session to free the license seat.");
    }
}
