/*
 * Performs license setup as a side effect of construction. When the module's license is invalid
 * and the configuration allows a remote license, it reads the environment variable named by the
 * module's string form followed by "License". A value starting with "/" is installed as a local
 * file; any other value is fetched with an HTTP GET into a temporary .key file and installed from
 * there, after which license support is reinitialized. The expiration job is then scheduled in
 * every case. Under the fixed license check, a usage token is created when license info exists and
 * the token update job is scheduled. Install failures escape the constructor as
 * InvalidLicenseException.
 */
package com.welvitro.readyapi.license;

import com.eviware.soapui.impl.wsdl.support.http.HttpClientSupport;
import com.eviware.soapui.support.SoapUITools;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.api.ActivationMode;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.exception.InvalidLicenseException;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.quartz.LicenseQuartzJobsScheduler;
import com.welvitro.readyapi.license.token.LicenseUsageTokenRefresher;
import com.welvitro.readyapi.license.util.LicenseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LicensingInitialization {

    private final LicenseManagerServiceFactory managerFactory;
    private final LicenseUsageTokenRefresher tokenRefresher;
    private final LicenseHandler licenseHandler;
    private final LicenseQuartzJobsScheduler jobsScheduler;
    private final LicenseUtils licenseUtils;
    private final LicenseModuleConfiguration moduleConfiguration;

    @Inject
    public LicensingInitialization(LicenseManagerServiceFactory managerFactory,
                                   LicenseUsageTokenRefresher tokenRefresher,
                                   LicenseHandler licenseHandler,
                                   LicenseQuartzJobsScheduler jobsScheduler,
                                   LicenseUtils licenseUtils,
                                   LicenseModuleConfiguration moduleConfiguration) throws LicenseException, IOException {
        this.managerFactory = managerFactory;
        this.tokenRefresher = tokenRefresher;
        this.licenseHandler = licenseHandler;
        this.jobsScheduler = jobsScheduler;
        this.licenseUtils = licenseUtils;
        this.moduleConfiguration = moduleConfiguration;

        boolean reload = false;

        // Installation is attempted only for an invalid license; a valid one skips straight to
        // scheduling.
        LicenseManagerService manager = managerFactory.getLicenseManager(moduleConfiguration.getLicensedModule());
        if (!manager.isLicenseValid()) {
            if (this.moduleConfiguration.shouldCheckForRemoteLicense()) {
                String licenseLocation = System.getenv(this.moduleConfiguration.getLicensedModule() + "License");
                if (licenseLocation != null) {
                    reload = licenseLocation.startsWith("/") ? installLicense(licenseLocation)
                            : requestRemoteLicense(licenseLocation);
                }
            }
            if (reload) {
                // Runs only after a successful install, so the license info read below comes from
                // the reinitialized manager.
                manager.initLicenseSupport(ActivationMode.ACTIVATE, true);
            }
        }

        // May be null; the token is then skipped, but the update job is still scheduled.
        ModuleLicenseInfo moduleLicenseInfo = licenseUtils.getLicenseInfo();

        jobsScheduler.scheduleLicenseExpirationJob();

        if (moduleConfiguration.isRunFixedLicenseCheck()) {
            if (moduleLicenseInfo != null) {
                tokenRefresher.createLicenseToken(moduleLicenseInfo);
            }
            jobsScheduler.scheduleLicenseTokenUpdateJob();
        }
    }

    /**
     * Passes a null customer, so LicenseHandler skips online activation. Any failure is printed
     * and rethrown as InvalidLicenseException carrying the cause.
     */
    private boolean installLicense(String licenseLocation) throws InvalidLicenseException {
        boolean result;

        System.out.println("Installing license from [" + licenseLocation + "]");
        try {
            File f = new File(licenseLocation);
            licenseHandler.installLicenseFromFile(f, null);
            result = true;
            System.out.println("Installed license from [" + licenseLocation + "]");
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidLicenseException("Failed to install license at [" + licenseLocation + "]; " + e.getMessage(), e);
        }
        return result;
    }

    private boolean requestRemoteLicense(String licenseLocation) throws IOException, InvalidLicenseException {
        boolean result;
        System.out.println("Requesting remote license from [" + licenseLocation + "]");
        // The name is the module name, a "-" and a random part, with a .key suffix; the finally
        // block deletes it whether or not the install succeeds.
        File temporaryFile = File.createTempFile(moduleConfiguration.getLicensedModule().name() + "-", ".key");

        HttpGet httpRequest = new HttpGet(licenseLocation);
        // The install runs while the output stream and response are still open. Both are closed
        // when the block exits, before the finally block runs.
        try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile);
             CloseableHttpResponse response = HttpClientSupport.getHttpClient().execute(httpRequest))
        {
            SoapUITools.writeAll(fileOutputStream, response.getEntity().getContent());
            System.out.println("Saved license to " + temporaryFile.getAbsolutePath() + ", fileSize: " + temporaryFile.length());
            try {
                licenseHandler.installLicenseFromFile(temporaryFile, null);
                result = true;
                System.out.println("Installed remote license from [" + licenseLocation + "]");
            } catch (Exception e) {
                System.out.println("Failed to install remote license");
                e.printStackTrace();
                throw new InvalidLicenseException("Failed to install license from [" + licenseLocation + "]; " + e.getMessage(), e);
            }
        } finally {
            // The boolean result of delete() is ignored; this runs after both resources are
            // already closed.
            temporaryFile.delete();
        }

        return result;
    }

}
