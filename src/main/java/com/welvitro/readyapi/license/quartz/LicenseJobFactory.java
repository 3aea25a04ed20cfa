/*
 * This Quartz JobFactory builds the two license jobs itself, handing each the dependencies held
 * here, so jobs with constructor arguments can be created. The jobs scheduler is not injected;
 * LicenseQuartzJobsScheduler sets it from its own constructor through setJobsScheduler, which
 * breaks the circular dependency between the scheduler and the token job.
 */
package com.welvitro.readyapi.license.quartz;

import com.welvitro.readyapi.license.token.LicenseUsageTokenRefresher;
import com.welvitro.readyapi.license.util.LicenseUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

@Singleton
public final class LicenseJobFactory implements JobFactory {

    private final LicenseUtils licenseUtils;
    /**
     * Left non-final because it is filled in after construction, and it stays null until
     * setJobsScheduler is called.
     */
    private LicenseQuartzJobsScheduler jobsScheduler;
    private final LicenseUsageTokenRefresher usageTokenRefresher;

    @Inject
    public LicenseJobFactory(LicenseUtils licenseUtils, LicenseUsageTokenRefresher usageTokenRefresher) {
        this.licenseUtils = licenseUtils;
        this.usageTokenRefresher = usageTokenRefresher;
    }

    final void setJobsScheduler(LicenseQuartzJobsScheduler jobsScheduler) {
        this.jobsScheduler = jobsScheduler;
    }

    public final Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) {
        Class<? extends Job> jobClass = bundle.getJobDetail().getJobClass();
        if (LicenseExpirationJob.class.equals(jobClass)) {
            return new LicenseExpirationJob(licenseUtils);
        } else if (LicenseTokenUpdateJob.class.equals(jobClass)) {
            return new LicenseTokenUpdateJob(jobsScheduler, usageTokenRefresher, licenseUtils);
        } else {
            // Any other job class fired on a scheduler that uses this factory is rejected with an
            // exception instead of being created.
            throw new UnsupportedOperationException("Unknown Job class " + jobClass.getCanonicalName());
        }
    }
}
