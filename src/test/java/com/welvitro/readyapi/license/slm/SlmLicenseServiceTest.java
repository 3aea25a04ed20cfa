/*
 * Checks the messages SlmLicenseService.acquire throws when licence login fails. An anonymous
 * LicenseFacade subclass throws the given refusal from login. acquire must then throw
 * LicenseActivationFailedException with a readable text for that refusal, followed by a fixed
 * sentence pointing to the licence administrator. user.home points at a temporary folder for each
 * test and is restored afterwards, so anything written relative to the user home lands there.
 */
package com.welvitro.readyapi.license.slm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welvitro.ready.license.LicenseFacade;
import com.welvitro.ready.license.LicenseFlowParameters;
import com.welvitro.ready.license.LicenseUserInterface;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedExceptionUnchecked;
import com.welvitro.ready.license.slm.tokens.DefaultTokenManager;
import com.welvitro.ready.license.state.LicenseState;
import com.welvitro.ready.license.ui.wizard.install.LicenseSource;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.SlmActivationInfo;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * SLM activation with test doubles in place of the licence service that refuse: the refusal texts.
 */
class SlmLicenseServiceTest {

    /**
     * Appended after every readable text, leading space included, so the expected message is
     * exactly shown + CONTACT.
     */
    private static final String CONTACT = " Please verify your access information with your license administrator and try again.";
    private static final LicenseModuleConfiguration CONFIGURATION = new LicenseModuleConfiguration(
            com.welvitro.ready.license.protection.LicensedModule.VirtServer, "VirtServer", "1.0", "vs_project_", null,
            false, false, 3600);

    @TempDir
    Path home;
    private String previousHome;
    private final LicenseGracePeriod gracePeriod = new LicenseGracePeriod(CONFIGURATION);

    @BeforeEach
    void useTempHome() {
        previousHome = System.getProperty("user.home");
        // Set before the test method builds the service, so the service sees the temporary home
        // from its start.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        gracePeriod.stopLicenseGracePeriod();
        // Puts the previous user.home back so later tests in the same JVM see the real home.
        System.setProperty("user.home", previousHome);
    }

    /**
     * Rows are refusal|readable text. For example, a refusal of "seat limit reached" becomes "Seat
     * limit reached.", and both the expired access-key and command-line credential refusals become
     * token-mismatch texts.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "Auth token expired|Token input is not matching for accesskey and may be invalid or expired.",
            "Unable to get a license by using credentials specified in the command line.|Token input is not matching for clientcredentials and may be invalid or expired.",
            "HttpHostConnectException: Connection refused|The license server address entered is not valid.",
            "seat limit reached|Seat limit reached."
    })
    void refusalTextsAreMadeReadable(String refusal, String shown) {
        // login throws the unchecked exception, and acquire is expected to turn it into the
        // checked LicenseActivationFailedException with a reworded message.
        SlmLicenseService service = service(new LicenseFacade(null, null, null) {
            @Override
            public void login(LicenseUserInterface lui, LicenseSource source, LicenseFlowParameters parameters) {
                throw new LicenseActivationFailedExceptionUnchecked(refusal);
            }
        }, new LicenseState(List.of(CONFIGURATION.getLicensedModule())));

        assertEquals(shown + CONTACT, assertThrows(LicenseActivationFailedException.class,
                () -> service.acquire(new SlmActivationInfo().accessKey("key"), "admin")).getMessage());
    }

    /**
     * Fresh storage and state for each service, but the test's gracePeriod field, so restoreHome
     * can stop it.
     */
    private SlmLicenseService service(LicenseFacade facade, LicenseState licenseState) {
        return new SlmLicenseService(CONFIGURATION, facade, new SlmActivationInfoStorage(CONFIGURATION),
                new SlmLicenseState(gracePeriod, licenseState, CONFIGURATION), new DefaultTokenManager());
    }
}
