/*
 * Tracks whether SLM pings keep arriving and drives the grace period from that. Each successful
 * ping records success and re-arms a one-shot 305-second timer; if the timer fires first, the ping
 * status becomes NOT_OK and server-unreachable and license-lost events are posted. Ping errors for
 * an expired or revoked license start the grace period. For an expired license, a daemon executor
 * also retries acquisition every 60 seconds until a ping resets the timer or the license is
 * deleted.
 */
package com.welvitro.readyapi.license.slm;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.license.events.LicenseUpdatedMessage;
import com.welvitro.readyapi.license.LicenseGracePeriod;
import com.welvitro.readyapi.license.events.SlmLicenseServerUnreachable;
import com.welvitro.readyapi.license.models.SlmDetails;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code SlmConnectivityMonitor} is responsible for reacting to SLM pings with the timer and for initiating
 * acquiring of the license in background if it is expired.
 */
@Singleton
public class SlmConnectivityMonitor {
    public static final String PING_SUCCESSFUL = "Last ping was successful.";

    private static final Logger LOG = LoggerFactory.getLogger(SlmConnectivityMonitor.class);

    private final SlmLicenseState licenseState;
    private Timer timer = new Timer();
    /**
     * Starts false, so the very first successful ping also posts the "recovered" message.
     */
    private boolean licenseActive;
    private final SlmLicenseService licenseService;
    /**
     * Stays null until an expired license first starts the grace period, and is recreated only
     * after it has been shut down.
     */
    private ScheduledExecutorService executor;
    private final LicenseGracePeriod gracePeriod;

    /**
     * Instantiates a new {@code SlmConnectivityMonitor} instance.
     *
     * @param licenseState   object which maintains SLM license state.
     * @param licenseService service that handles SLM interactions.
     * @param gracePeriod    license grace period handler.
     */
    @Inject
    public SlmConnectivityMonitor(SlmLicenseState licenseState, SlmLicenseService licenseService, LicenseGracePeriod gracePeriod) {
        this.licenseState = licenseState;
        this.licenseService = licenseService;
        this.gracePeriod = gracePeriod;
    }

    public void updatePingMessage() {
        synchronized (this) {
            // licenseActive is false after a timeout or a grace-period start, so recovery is
            // announced once per outage.
            if (!licenseActive) {
                EventBus.getEventBus().post(new LicenseUpdatedMessage("SLM license recovered"));
            }
            licenseState.setLastPingMessage(PING_SUCCESSFUL);
            licenseState.setPingStatus(SlmDetails.PingStatusEnum.OK);
            LOG.trace("SLM ping successful");
            resetTimer();
        }
    }

    public void resetTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                handlePingTimeout();
            }
        };

        // A cancelled Timer cannot schedule again, so a new one is created each time; cancelling
        // also drops any pending timeout.
        timer.cancel();
        timer = new Timer();
        // 305000 ms is 305 seconds; each successful ping within that window calls resetTimer again
        // and pushes the timeout back.
        timer.schedule(task, 305000L);
        licenseActive = true;

        // if we were running grace period when pings got restored, stop the grace period
        gracePeriod.stopLicenseGracePeriod();
        shutdownExecutor();
    }

    private synchronized void handlePingTimeout() {
        // Posted before the message is overwritten below, so the event carries the last recorded
        // ping message.
        EventBus.getEventBus().post(new SlmLicenseServerUnreachable(licenseState.getLastPingMessage()));
        // Only the first timeout after an active period reports the license as lost.
        if (licenseActive) {
            EventBus.getEventBus().post(new LicenseLostMessage("", LicenseLostMessage.Reason.NO_REASON));
        }

        // keep a previously recorded error message, only replace the success message
        if (PING_SUCCESSFUL.equals(licenseState.getLastPingMessage())) {
            licenseState.setLastPingMessage("Ping to SLM server failed for 5th time in a row.");
        }

        licenseState.setPingStatus(SlmDetails.PingStatusEnum.NOT_OK);
        licenseActive = false;
    }

    public void deleteLicense() {
        licenseState.deleteLicense();
        shutdownExecutor();
    }

    public void updatePingErrorMessage(String error) {
        synchronized (this) {
            // For example, "Server down" becomes "Server down. " followed by
            // CONTACT_LICENSE_ADMINISTRATOR; an existing trailing period is not doubled.
            String message = error.trim();
            if (!message.endsWith(".")) {
                message = message + ".";
            }
            licenseState.setLastPingMessage(message + " " + SlmLicenseService.CONTACT_LICENSE_ADMINISTRATOR);
            licenseState.setPingStatus(SlmDetails.PingStatusEnum.NOT_OK);
            if (licenseState.isLicenseExpired() || licenseState.isLicenseRevoked()) {
                startLicenseGracePeriod();
            }
        }
    }

    public void startLicenseGracePeriod() {
        // Clearing the flag first means repeated error pings start the grace period and the
        // executor only once until a ping succeeds again.
        if (licenseActive) {
            licenseActive = false;
            gracePeriod.startLicenseGracePeriod();
            if (licenseState.isLicenseExpired()) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    });

                    // The first attempt runs 60 seconds after scheduling, then every 60 seconds.
                    // Exceptions are caught because an uncaught one would stop scheduleAtFixedRate
                    // from running later attempts.
                    executor.scheduleAtFixedRate(() -> {
                        try {
                            licenseService.attemptToReacquireLicense();
                        } catch (Exception e) {
                            LOG.error("Error acquiring license in background", e);
                        }
                    }, 60, 60, TimeUnit.SECONDS);
                }
            }
        }
    }

    public void handleSlmLicenseUninstalledMessage() {
        licenseState.setLastPingMessage(null);
        // Unlike startLicenseGracePeriod, this starts the grace period regardless of licenseActive
        // and schedules no reacquire attempts.
        gracePeriod.startLicenseGracePeriod();
    }


    private void shutdownExecutor() {
        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
        }

    }
}
