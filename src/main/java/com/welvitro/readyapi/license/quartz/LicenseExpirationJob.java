/*
 * Each time it fires, this Quartz job works out how many days remain before the license expires.
 * It logs that count as a warning and posts it asynchronously on the event bus as a
 * LicenseExpirationMessage. On the calendar day matching the trigger's 'warningTriggerEndDate', it
 * also posts a LicenseDetailsMessage with null details. If the day count cannot be computed, the
 * LicenseException message is logged and posted instead.
 */
package com.welvitro.readyapi.license.quartz;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.exception.LicenseException;
import com.welvitro.readyapi.license.events.LicenseDetailsMessage;
import com.welvitro.readyapi.license.events.LicenseExpirationMessage;
import com.welvitro.readyapi.license.util.LicenseUtils;

import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseExpirationJob implements Job {


    private static final Logger logger = LoggerFactory.getLogger(LicenseExpirationJob.class);

    private final LicenseUtils licenseUtils;

    @Inject
    public LicenseExpirationJob(LicenseUtils licenseUtils) {
        this.licenseUtils = licenseUtils;
    }

    public void execute(JobExecutionContext context) {

        try {
            int days = licenseUtils.calculateNumberOfDaysBeforeExpiration();

            // LicenseQuartzJobsScheduler puts this Date into the trigger's data map, and the
            // merged map exposes trigger data to the job, so the cast depends on that key holding
            // a Date.
            Date warningTriggerEndDate = (Date) context.getMergedJobDataMap().get("warningTriggerEndDate");
            String message = "License is expiring in " + days + " days.";

            logger.warn(message);
            EventBus.getEventBus().postAsync(new LicenseExpirationMessage(message));

            if (DateUtils.isSameDay(new Date(), warningTriggerEndDate)) {
                EventBus.getEventBus().postAsync(new LicenseDetailsMessage(null));
            }

        } catch (LicenseException licenseException) {
            String message = licenseException.getMessage();
            logger.warn(message);
            EventBus.getEventBus().postAsync(new LicenseExpirationMessage(message));
        }


    }


}
