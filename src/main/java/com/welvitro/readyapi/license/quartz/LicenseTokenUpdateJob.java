/*
 * Runs every minute and refreshes the license usage token through LicenseUsageTokenRefresher,
 * using the current license info. When the refresher reports that it did not update, the job
 * removes its own Quartz job through LicenseQuartzJobsScheduler and posts the current license
 * details so that listeners can react. Missing license info is announced with a
 * LicenseExpirationMessage carrying MISSING_LICENSE_DETAILS.
 */
package com.welvitro.readyapi.license.quartz;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.readyapi.license.events.LicenseDetailsMessage;
import com.welvitro.readyapi.license.events.LicenseExpirationMessage;
import com.welvitro.readyapi.license.token.LicenseUsageTokenRefresher;
import com.welvitro.readyapi.license.util.LicenseUtils;

import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class LicenseTokenUpdateJob implements Job {

    private final LicenseQuartzJobsScheduler jobsScheduler;
    private final LicenseUsageTokenRefresher usageTokenRefresher;
    private final LicenseUtils licenseUtils;
    public static final String MISSING_LICENSE_DETAILS = "Missing License Details";

    @Inject
    public LicenseTokenUpdateJob(LicenseQuartzJobsScheduler jobsScheduler, LicenseUsageTokenRefresher usageTokenRefresher, LicenseUtils licenseUtils) {
        this.jobsScheduler = jobsScheduler;
        this.usageTokenRefresher = usageTokenRefresher;
        this.licenseUtils = licenseUtils;
    }

    public void execute(JobExecutionContext context) {
        ModuleLicenseInfo licenseInfo = licenseUtils.getLicenseInfo();
        if (licenseInfo == null) {
            EventBus.getEventBus().postAsync(new LicenseExpirationMessage(MISSING_LICENSE_DETAILS));
        }
        boolean updated = usageTokenRefresher.updateLicenseToken(licenseInfo);

        if (!updated) {
            // Deleting the job ends the minutely attempts, and they resume only after another call
            // to scheduleLicenseTokenUpdateJob.
            jobsScheduler.deleteLicenseTokenUpdateJob();
            EventBus.getEventBus().postAsync(new LicenseDetailsMessage(licenseUtils.getLicenseDetails()));
        }
    }
}
