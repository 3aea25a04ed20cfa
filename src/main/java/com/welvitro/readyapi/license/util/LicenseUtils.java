/*
 * Answers license questions by combining the license manager injected under the "LicenseClient"
 * name with SlmLicenseState. The instance methods read ModuleLicenseInfo and convert its Dates to
 * UTC OffsetDateTime values. The static methods normalize a server URL and choose between the
 * access-key flow and the server flow. They then build the flow parameters for the chosen flow
 * from SlmActivationInfo.
 */
package com.welvitro.readyapi.license.util;

import com.welvitro.ready.license.CommandLineLicenseFlowParameters;
import com.welvitro.ready.license.LicenseFlowParameters;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.slm.saas.SlmSaasCommandLineAccessKeyLicenseFlowParameters;
import com.welvitro.ready.license.ui.wizard.install.LicenseSource;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.models.LicenseDetails;
import com.welvitro.readyapi.license.models.SlmActivationInfo;
import com.welvitro.readyapi.license.slm.SlmLicenseState;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

public class LicenseUtils {

    private final LicenseManagerService licenseManager;
    private final SlmLicenseState slmLicenseState;
    private final LicenseGracePeriod gracePeriod;

    @Inject
    public LicenseUtils(@Named("LicenseClient") LicenseManagerService licenseManager, SlmLicenseState slmLicenseState,
                        LicenseGracePeriod gracePeriod) {
        this.licenseManager = licenseManager;
        this.slmLicenseState = slmLicenseState;
        this.gracePeriod = gracePeriod;
    }

    /**
     * The installed file or floating licence, or null when there is none.
     */
    public ModuleLicenseInfo getLicenseInfo() {
        return licenseManager.getLicenseInfo();
    }

    /**
     * Null when no file or floating licence is installed.
     */
    public LicenseDetails getLicenseDetails() {
        ModuleLicenseInfo info = getLicenseInfo();
        if (info == null) {
            return null;
        }
        return new LicenseDetails()
                .active(licenseManager.isLicenseValid())
                .licenseId(info.getLicenseId())
                .licensedModule(info.getModuleName())
                .userName(info.getName())
                .organization(info.getOrganization())
                .startDate(toOffsetDateTime(info.getLicenseStartDate()))
                .expireDate(toOffsetDateTime(info.getExpirationDate()))
                .professional(info.isProfessional())
                .fixed(info.isFixed())
                .expired(info.isExpired())
                .trial(info.isTrial())
                .gracePeriodEndDateTime(gracePeriod.getGracePeriodEndDateTime());
    }

    /**
     * A trial, file or SLM, may be replaced; any other valid licence must be uninstalled first.
     */
    public void validateNoLicenseInstalled() throws LicenseException {
        ModuleLicenseInfo info = getLicenseInfo();
        // Installation is blocked when an SLM professional license exists, or when the installed
        // license is valid and not a trial.
        if (slmLicenseState.isProfessionalLicensePresent()
                || (info != null && licenseManager.isLicenseValid() && !info.isTrial())) {
            throw new LicenseException("There is already a license installed. You need to uninstall your current "
                    + "license before installing a new license.");
        }
    }

    public OffsetDateTime getLicenseExpirationDate() throws LicenseException {
        ModuleLicenseInfo info = getLicenseInfo();
        if (info == null || info.getExpirationDate() == null) {
            throw new LicenseException("Missing License Details");
        }
        return toOffsetDateTime(info.getExpirationDate());
    }

    public int calculateNumberOfDaysBeforeExpiration() throws LicenseException {
        // Counts whole days from now, in UTC, to expiry, truncated, so the result turns negative
        // once the license has expired. A LicenseException propagates when there is no expiry
        // date.
        return (int) ChronoUnit.DAYS.between(OffsetDateTime.now(ZoneOffset.UTC), getLicenseExpirationDate());
    }

    public boolean isTrial() {
        ModuleLicenseInfo info = getLicenseInfo();
        // Either source can make this a trial. SLM details are fetched only when a token resolves.
        return (info != null && info.isTrial())
                || (slmLicenseState.getLicenseToken() != null && slmLicenseState.getLicenseDetails().isTrial());
    }

    private static OffsetDateTime toOffsetDateTime(Date date) {
        return date == null ? null : date.toInstant().atOffset(ZoneOffset.UTC);
    }

    public static LicenseSource getLicenseSource(SlmActivationInfo slmActivationInfo) {
        // An access key with no server selects ONLINE; every other combination selects SERVER.
        if (isSaasAccessKeyFlow(slmActivationInfo)) {
            return LicenseSource.ONLINE;
        }

        return LicenseSource.SERVER;
    }

    public static LicenseFlowParameters convertToLicenseFlowParameters(SlmActivationInfo slmActivationInfo) throws LicenseActivationFailedException {
        // The order matters. Normalizing turns a blank server into null, which isSaasAccessKeyFlow
        // then checks, so an access key with a blank server string counts as the access-key flow.
        slmActivationInfo.setServer(validateAndNormalizeServerUrl(slmActivationInfo.getServer()));

        if (isSaasAccessKeyFlow(slmActivationInfo)) {
            return new SlmSaasCommandLineAccessKeyLicenseFlowParameters(
                    slmActivationInfo.getAccessKey(),
                    "https://api.licensing.example",
                    Integer.parseInt("443"),
                    "",
                    0);
        }

        // The host is the text before ":<port>", so it keeps the scheme prefix. An explicit port
        // comes either from the user or from the one appended during normalization.
        int port = parseUrl(slmActivationInfo.getServer()).getPort();
        String host = StringUtils.substringBefore(slmActivationInfo.getServer(), ":" + port);

        // The last argument is true only when a server is given and the access key, client id and
        // secret are all blank.
        return new CommandLineLicenseFlowParameters(host,
                port,
                slmActivationInfo.getAccessKey(),
                slmActivationInfo.getClientId(),
                slmActivationInfo.getClientSecret(),
                StringUtils.isNotBlank(slmActivationInfo.getServer()) &&
                        StringUtils.isAllBlank(
                                slmActivationInfo.getAccessKey(),
                                slmActivationInfo.getClientId(),
                                slmActivationInfo.getClientSecret()));
    }

    public static boolean isSaasAccessKeyFlow(SlmActivationInfo slmActivationInfo) {
        return StringUtils.isNotBlank(slmActivationInfo.getAccessKey()) && slmActivationInfo.getServer() == null;
    }

    public static String validateAndNormalizeServerUrl(String serverUrl) throws LicenseActivationFailedException {
        // A null or blank URL yields null rather than an error.
        if (StringUtils.isBlank(serverUrl)) {
            return null;
        }

        serverUrl = serverUrl.strip();

        if (serverUrl.indexOf("://") == -1) {
            // A bare host and port gains the https scheme, so that URL parsing succeeds.
            serverUrl = "https://" + serverUrl;
        }

        URL parsedUrl = parseUrl(serverUrl);

        String finalUrl = serverUrl;

        // no usable port given: fall back to the default license server port
        if (parsedUrl.getPort() == -1 || parsedUrl.getPort() == 0) {
            if (serverUrl.endsWith(":" + parsedUrl.getPort())) {
                serverUrl = serverUrl.substring(0, serverUrl.lastIndexOf(":" + parsedUrl.getPort()));
            }
            serverUrl += serverUrl.endsWith(":") ? "" : ":";

            serverUrl += "40892";

            finalUrl = serverUrl;

        }

        // The path and protocol checks use the URL parsed before any port was appended. Any path,
        // even a lone "/", is rejected.
        if (!StringUtils.isBlank(parsedUrl.getPath())) {
            throw new LicenseActivationFailedException("Server url should not include a path.");
        }

        if (!parsedUrl.getProtocol().equals("http") && !parsedUrl.getProtocol().equals("https")) {
            throw new LicenseActivationFailedException("Server url protocol should be either http or https.");
        }

        return finalUrl;
    }

    private static URL parseUrl(String url) throws LicenseActivationFailedException {
        URL parsedUrl;
        try {
            // A MalformedURLException becomes an activation failure that keeps the original
            // message.
            parsedUrl = new URL(url);
        } catch (MalformedURLException e) {
            throw new LicenseActivationFailedException("Provided server url is not a valid URL. " + e.getMessage());
        }

        return parsedUrl;
    }
}
