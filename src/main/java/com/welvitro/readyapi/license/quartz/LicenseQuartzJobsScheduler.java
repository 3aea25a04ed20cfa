/*
 * Adds and removes the two license Quartz jobs on the default Quartz scheduler, with all keys in
 * the 'ReadyApiLicenseClient' group. The expiration job fires daily at midnight from 30 days
 * before license expiry until the expiry instant, and the trigger's data map carries the end date.
 * The token job fires every minute, starting one minute after it is scheduled. Each operation gets
 * the shared default scheduler, attaches the LicenseJobFactory and starts it, so the jobs receive
 * their dependencies.
 */
package com.welvitro.readyapi.license.quartz;

import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.readyapi.license.util.LicenseUtils;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LicenseQuartzJobsScheduler {
    private static final Logger logger = LoggerFactory.getLogger(LicenseQuartzJobsScheduler.class);

    private final LicenseUtils licenseUtils;
    private final LicenseJobFactory jobFactory;

    @Inject
    public LicenseQuartzJobsScheduler(LicenseUtils licenseUtils, LicenseJobFactory jobFactory) {
        this.licenseUtils = licenseUtils;
        this.jobFactory = jobFactory;
        this.jobFactory.setJobsScheduler(this);
    }


    public void scheduleLicenseExpirationJob() {
        try {
            OffsetDateTime expirationDate = licenseUtils.getLicenseExpirationDate();
            logger.info("scheduling license expiration job");

            // Example: a license expiring 30 days from now gives a start date of today, so the
            // daily warnings cover only the last 30 days.
            OffsetDateTime warningStartDate = expirationDate.minusDays(30);
            Date warningTriggerStartDate = new Date(warningStartDate.toInstant().toEpochMilli());
            Date warningTriggerEndDate = new Date(expirationDate.toInstant().toEpochMilli());

            final JobKey jobKey = new JobKey("LicenseExpirationJob", "ReadyApiLicenseClient");
            JobDetail jobDetail = JobBuilder.newJob(LicenseExpirationJob.class).withIdentity(jobKey).build();

            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("LicenseExpirationTrigger", "ReadyApiLicenseClient")
                    .startAt(warningTriggerStartDate)
                    .endAt(warningTriggerEndDate)
                    .withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(0, 0)
                            .withMisfireHandlingInstructionDoNothing())
                    .build();

            // LicenseExpirationJob reads this key to post license details on the final warning
            // day.
            trigger.getJobDataMap().put("warningTriggerEndDate", warningTriggerEndDate);

            scheduleJob(jobDetail, trigger);

        } catch (LicenseException licenseException) {
            logger.error("Missing License Details, scheduleLicenseExpirationJob would be skipped");
        }
    }

    public void scheduleLicenseTokenUpdateJob() {
        ModuleLicenseInfo licenseInfo = licenseUtils.getLicenseInfo();
        // getLicenseInfo signals missing data with null rather than an exception, so here a null
        // check takes the place of the catch used for the expiration job.
        if (licenseInfo == null) {
            logger.error("Missing License Details, scheduleLicenseTokenUpdateJob would be skipped");
            return;
        }
        logger.info("scheduling license token job");
        final JobKey jobKey = new JobKey("LicenseTokenUpdateJob", "ReadyApiLicenseClient");
        JobDetail jobDetail = JobBuilder.newJob(LicenseTokenUpdateJob.class).withIdentity(jobKey).build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("LicenseTokenUpdateTrigger", "ReadyApiLicenseClient")
                .startAt(Date.from(Instant.now().plus(1, ChronoUnit.MINUTES)))
                .withSchedule(SimpleScheduleBuilder.repeatMinutelyForever())
                .build();

        scheduleJob(jobDetail, trigger);
    }

    public void deleteLicenseExpirationJob() {
        logger.info("deleting the job: {}", "LicenseExpirationJob");
        deleteJobAndTrigger("LicenseExpirationJob", "LicenseExpirationTrigger");
    }

    public void deleteLicenseTokenUpdateJob() {
        logger.info("deleting the job: {}", "LicenseTokenUpdateJob");
        deleteJobAndTrigger("LicenseTokenUpdateJob", "LicenseTokenUpdateTrigger");
    }

    private Scheduler getStartedScheduler() throws SchedulerException {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // getDefaultScheduler returns a shared instance, so the same factory is attached again on
        // every call before starting.
        scheduler.setJobFactory(jobFactory);
        scheduler.start();
        return scheduler;
    }

    private void scheduleJob(JobDetail jobDetail, Trigger trigger) {
        Scheduler scheduler = null;
        try {
            scheduler = getStartedScheduler();
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            String format = String.format("Failed to schedule job: %s", trigger.getKey());
            logger.error(format, e);
            // A SchedulerException here includes keys that already exist, as on a second
            // scheduling call, and rescheduleJob then replaces the stored trigger under the same
            // key. If getting the scheduler failed, scheduler is still null and nothing more is
            // done.
            rescheduleTrigger(trigger, scheduler);
        }
    }

    private static void rescheduleTrigger(Trigger trigger, Scheduler scheduler) {

        try {
            if (scheduler != null) {
                scheduler.rescheduleJob(trigger.getKey(), trigger);
            }
        } catch (SchedulerException e) {
            logger.error(String.format("Unable to modify trigger for: %s", trigger.getKey()), e);
        }
    }

    private void deleteJobAndTrigger(String jobName, String triggerName) {
        TriggerKey triggerKey = TriggerKey.triggerKey(triggerName, "ReadyApiLicenseClient");
        JobKey jobKey = JobKey.jobKey(jobName, "ReadyApiLicenseClient");
        try {
            Scheduler scheduler = getStartedScheduler();
            Trigger oldTrigger = scheduler.getTrigger(triggerKey);


            // A missing trigger means the job was never scheduled or was already removed, so a
            // repeated delete does nothing.
            if (oldTrigger == null) {
                return;
            }

            // Pausing, unscheduling and then deleting the job detail clears both keys, so a later
            // scheduleJob with the same names does not collide.
            scheduler.pauseTrigger(triggerKey);
            scheduler.unscheduleJob(triggerKey);
            scheduler.deleteJob(jobKey);

        } catch (SchedulerException e) {
            logger.error(String.format("Failed to delete the trigger: %s", triggerName), e);
        }
    }

}
