/*
 * Tracks a one-shot license grace period whose length comes from configuration in seconds.
 * Starting it records the time, posts a started message and schedules a timer task that posts an
 * ended message; stopping it cancels the timer. A startTime of -1 means no period is running, and
 * the synchronized methods share that field.
 */
package com.welvitro.readyapi.license;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.EventBus;
import com.welvitro.readyapi.license.events.LicenseGracePeriodEndedMessage;
import com.welvitro.readyapi.license.events.LicenseGracePeriodStartedMessage;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;

import java.time.Instant;
import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class LicenseGracePeriod {

    private final long gracePeriodMillis;
    private long startTime = -1;
    private Timer timer;

    @Inject
    public LicenseGracePeriod(LicenseModuleConfiguration configuration) {
        // Converts seconds to milliseconds, so 30 becomes 30000; a zero or negative value makes
        // startLicenseGracePeriod do nothing.
        gracePeriodMillis = configuration.getGracePeriodInSeconds() * 1000L;
    }

    public synchronized void stopLicenseGracePeriod() {
        if (startTime != -1) {
            timer.cancel();
            startTime = -1;
        }
    }

    public synchronized void startLicenseGracePeriod() {
        // A start call while a period is running is ignored, so the end time is never pushed back.
        if (startTime != -1 || gracePeriodMillis <= 0) {
            return;
        }

        startTime = System.currentTimeMillis();
        EventBus.getEventBus().postAsync(new LicenseGracePeriodStartedMessage());
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                synchronized (this) {
                    EventBus.getEventBus().postAsync(new LicenseGracePeriodEndedMessage());
                    startTime = -1;
                }
            }
        };

        // One-shot schedule: the task fires once, gracePeriodMillis after this call.
        timer.schedule(task, gracePeriodMillis);
    }

    public synchronized boolean isRunningGracePeriod() {
        // Needs both a recorded start and an end still in the future; with start 1000 and period
        // 30000 it is true until time 31000.
        return startTime != -1 && getGracePeriodEndMillis() > System.currentTimeMillis();
    }

    private long getGracePeriodEndMillis() {
        return startTime + gracePeriodMillis;
    }

    public String getGracePeriodEndDateTime() {
        if (startTime == -1) {
            return null;
        }
        // Formats the end as ISO-8601 UTC text using Instant.toString.
        return Instant.ofEpochMilli(getGracePeriodEndMillis()).toString();
    }

}
