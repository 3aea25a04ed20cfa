package com.welvitro.virtserver.quartz;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JobScheduler {

    /**
     * Every job first runs as soon as this constructor runs (initial delay 0). The shutdown hook
     * runs shutdownJob when the JVM exits.
     */
    @Inject
    public JobScheduler(AuditLogCleanupJob auditLogCleanupJob, HarLogJob harLogJob, SendBackUpEventsJob sendBackUpEventsJob, ShutdownJob shutdownJob,
                        UsageTrackingCleanupJob usageTrackingCleanupJob, UsageTrackingJob usageTrackingJob, VirtHeartbeatJob virtHeartbeatJob) {
        // One thread runs every job, so a slow job delays the others. Under the executor's
        // contract, a job that throws is not run again.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        //Delete audit log data every day.
        scheduler.scheduleAtFixedRate(auditLogCleanupJob, 0L, 1L, TimeUnit.DAYS);

        //Run the HAR log job every day.
        scheduler.scheduleAtFixedRate(harLogJob, 0L, 1L, TimeUnit.DAYS);

        //try and send events that failed to be posted to the usage server every 5 minutes
        scheduler.scheduleAtFixedRate(sendBackUpEventsJob, 0L, 5L, TimeUnit.MINUTES);

        //Delete usage data every day.
        scheduler.scheduleAtFixedRate(usageTrackingCleanupJob, 0L, 1L, TimeUnit.DAYS);

        //Save usage data every hour.
        scheduler.scheduleAtFixedRate(usageTrackingJob, 0L, 1L, TimeUnit.HOURS);

        //Send live virts to the server every 30 seconds.
        scheduler.scheduleAtFixedRate(virtHeartbeatJob, 0L, 30L, TimeUnit.SECONDS);

        //Register the shutdown job to Runtime to run on shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownJob));
    }
}
