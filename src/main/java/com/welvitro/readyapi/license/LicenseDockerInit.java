/*
 * Activates an SLM license inside a container from environment variables. initLicenseInDocker
 * reads four SLM variables and rejects the setup if all are blank, with a deprecation message when
 * the old file-based variables are present instead. It also rejects a mix of access key and client
 * credentials. It then passes the values to SlmLicenseService.acquire and adds the docker shutdown
 * callback only after acquire returns normally.
 */
package com.welvitro.readyapi.license;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.license.slm.exceptions.LicenseActivationFailedException;
import com.welvitro.ready.license.slm.exceptions.TokenException;
import com.welvitro.readyapi.license.models.SlmActivationInfo;
import com.welvitro.readyapi.license.slm.SlmLicenseService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LicenseDockerInit {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseDockerInit.class);

    private final SlmLicenseService licenseService;
    private final DockerShutdownSequence shutdownSequence;
    private final EnvironmentReader environmentReader;

    @Inject
    public LicenseDockerInit(SlmLicenseService licenseService, DockerShutdownSequence shutdownSequence, EnvironmentReader environmentReader) {
        this.licenseService = licenseService;
        this.shutdownSequence = shutdownSequence;
        this.environmentReader = environmentReader;
    }

    public void initLicenseInDocker() throws TokenException {
        String slmServer = environmentReader.getEnv("SlmServerUrl");
        String slmAccessKey = environmentReader.getEnv("SlmAccessKey");
        String slmClientId = environmentReader.getEnv("SlmClientId");
        String slmClientSecret = environmentReader.getEnv("SlmClientSecret");

        // isAllBlank is true only when every value is null, empty or whitespace, so one non-blank
        // SLM variable is enough to continue.
        if (StringUtils.isAllBlank(slmServer, slmAccessKey, slmClientId, slmClientSecret)) {
            String virtServerLicense = environmentReader.getEnv("VirtServerLicense");
            String virtServerLicenseServer = environmentReader.getEnv("VirtServerLicenseServer");

            // Reached only when no SLM variable is usable; any non-empty legacy variable selects
            // the deprecation message over the generic one.
            if (!StringUtils.isAllEmpty(virtServerLicense, virtServerLicenseServer)) {
                throw new LicenseActivationFailedException("File-based licensing is deprecated. SmartBear ReadyAPI has transitioned to the ID-based SmartBear License Management (SLM) system. " +
                        "Please update your activation command to use the SLM format."
                );
            }

            throw new LicenseActivationFailedException("The licensing variables specified are not valid. " +
                    "Please specify license variables for SmartBear ID-based license. " +
                    "Please check with your licensing administrator for assistance.");
        }

        // Client credentials and access key are mutually exclusive
        if (slmClientId != null || slmClientSecret != null) {
            // Tests for null rather than blank, so an access key set to an empty string still
            // counts as conflicting with client credentials.
            if (slmAccessKey != null) {
                throw new LicenseActivationFailedException("The licensing variables specified are not valid. " +
                        "Please specify either accessKey or clientId and clientSecretKey for SLM license activation.");
            }
            // Example: SlmClientId and SlmClientSecret set but SlmServerUrl unset fails here;
            // access-key mode skips this check, so its server is not required to be non-empty.
            if (StringUtils.isAnyEmpty(slmClientId, slmClientSecret, slmServer)) {
                throw new LicenseActivationFailedException("The licensing variables specified are not valid. " +
                        "Please specify slmServer, clientId and clientSecretKey for SLM license activation.");
            }
        }

        licenseService.acquire(new SlmActivationInfo()
                .server(slmServer)
                .accessKey(slmAccessKey)
                .clientId(slmClientId)
                .clientSecret(slmClientSecret),
                null);

        // Because the hook is added after acquire, an activation that throws leaves no docker
        // shutdown callback registered.
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownSequence::onShutdownDocker));
    }
}
