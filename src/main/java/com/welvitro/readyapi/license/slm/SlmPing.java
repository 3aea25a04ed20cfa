/*
 * Keeps the license token from the license server alive by refreshing it at a fixed interval and
 * records each outcome in the shared SlmLicenseState. startPeriodicLicenseFetch schedules repeated
 * delayed pings on one daemon thread and runs one immediate ping on the caller's thread. A
 * success, or a failure on an immediate ping, rearms a watchdog Timer; if five intervals plus five
 * seconds pass without a rearm, handleLostLicense marks the license lost. The instance registers
 * on the event bus, so a grace-period-ended message deletes the license.
 */
package com.welvitro.readyapi.license.slm;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.slm.exceptions.CorruptedTokenVerifierException;
import com.welvitro.ready.slm.exceptions.ExpiredLicenseTokenException;
import com.welvitro.ready.slm.exceptions.InvalidLicenseTokenException;
import com.welvitro.ready.slm.exceptions.LicenseAssignmentRevokedException;
import com.welvitro.ready.slm.exceptions.LicenseLockRevokedException;
import com.welvitro.ready.slm.exceptions.LockNotFoundException;
import com.welvitro.ready.slm.exceptions.RefreshLicenseTokenException;
import com.welvitro.ready.slm.services.DefaultLicenseTokenService;
import com.welvitro.ready.slm.tokens.IdleCounter;
import com.welvitro.ready.slm.tokens.client.FingerprintTokenDispatcher;
import com.welvitro.ready.slm.tokens.external.ExternalDataTokenDispatcher;
import com.welvitro.ready.slm.tokens.license.LicenseToken;
import com.welvitro.readyapi.license.events.LicenseGracePeriodEndedMessage;
import com.welvitro.readyapi.license.events.SlmLicenseLostMessage;
import com.welvitro.readyapi.license.events.SlmLicenseRecoveredMessage;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.models.SlmDetails;

import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.engio.mbassy.listener.Handler;

import org.glassfish.jersey.internal.guava.ThreadFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SlmPing {
    public static final String PING_SUCCESSFUL = "Last ping was successful.";
    private static final Logger logger = LoggerFactory.getLogger(SlmPing.class);
    private final DefaultLicenseTokenService tokenService;
    /**
     * A single daemon thread runs the pings one after another and does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("SLM-ping-%d").setDaemon(true).build());
    private final FingerprintTokenDispatcher fingerprintDispatcher;
    private final IdleCounter idleCounter;
    private final SlmLicenseState licenseState;
    private final LicenseModuleConfiguration moduleConfiguration;
    private ScheduledFuture<?> pingFuture;
    private final int pingFrequency;
    /**
     * A new Timer replaces this one on each rearm, because a cancelled java.util.Timer cannot
     * schedule again.
     */
    private Timer timer = new Timer();


    @Inject
    public SlmPing(DefaultLicenseTokenService tokenService, ExternalDataTokenDispatcher externalDataTokenDispatcher,
                   IdleCounter idleCounter, SlmLicenseState licenseState, LicenseModuleConfiguration moduleConfiguration) {
        pingFrequency = readPingFrequency();
        this.tokenService = tokenService;
        this.fingerprintDispatcher = new FingerprintTokenDispatcher(externalDataTokenDispatcher.getToken());
        this.idleCounter = idleCounter;
        this.licenseState = licenseState;
        this.moduleConfiguration = moduleConfiguration;
        EventBus.getEventBus().register(this);
    }

    /**
     * Returns the ping interval in seconds from the system property slm.pingFrequency, falling
     * back to 60 when the property is absent or not numeric. For example, '30' gives 30 and 'abc'
     * gives 60.
     */
    private static int readPingFrequency() {
        String prop = System.getProperty("slm.pingFrequency");

        try {
            int pingFrequency = (prop == null) ? 60 : Integer.parseInt(prop);
            return pingFrequency;
        } catch (NumberFormatException numberFormatException) {
            return 60;
        }
    }

    public synchronized void startPeriodicLicenseFetch() {
        // Cancelling a running schedule first keeps at most one periodic ping active when this
        // method is called again.
        if (pingFuture != null && !pingFuture.isCancelled()) {
            this.stopPingThread();
        }

        logger.info("Starting SLM ping thread.");
        pingFuture = executor.scheduleAtFixedRate(this::pingSlm, (long) this.pingFrequency, (long) this.pingFrequency, TimeUnit.SECONDS);
        // This first ping passes delayedRequest false, so a failure is logged, sets the status to
        // NOT_OK and starts the watchdog.
        this.ping(false);
    }

    private void pingSlm() {
        this.ping(true);
    }

    private void ping(boolean delayedRequest) {
        try {
            // The network call runs outside the monitor and only the state updates take the lock,
            // so a slow server does not block deleteLicense.
            LicenseToken token = tokenService.refresh(licenseState.getLicenseToken(), Objects.requireNonNull(fingerprintDispatcher.getToken()), idleCounter);
            synchronized (this) {
                this.handlePingResult(delayedRequest, token);
            }
        } catch (LockNotFoundException lockNotFoundException) {
            // A new lock is requested only on scheduled pings and only when an auth token is
            // stored; in every other case the LockNotFoundException is dropped without any state
            // change.
            if (!(!delayedRequest || this.licenseState.getAuthToken() == null)) {
                try {
                    LicenseToken token = this.tokenService.acquire(this.moduleConfiguration.getLicensedModule().getSlmProductId(),
                            licenseState.getAuthToken(), Objects.requireNonNull(fingerprintDispatcher.getToken()));
                    synchronized (this) {
                        this.licenseState.setLicenseToken(token);
                    }
                    // After a new token is acquired, it is refreshed straight away as a delayed
                    // request, so handlePingResult stores the result.
                    this.pingSlm();
                } catch (Exception acquireException) {
                    synchronized (this) {
                        this.handlePingFailure(delayedRequest, lockNotFoundException);
                    }
                }
            }
        } catch (CorruptedTokenVerifierException | ExpiredLicenseTokenException | InvalidLicenseTokenException
                 | LicenseLockRevokedException | LicenseAssignmentRevokedException | RefreshLicenseTokenException |
                 IOException pingException) {
            synchronized (this) {
                this.handlePingFailure(delayedRequest, pingException);
            }
        }
    }

    /**
     * Only immediate pings log the error, set NOT_OK and rearm the watchdog; on a scheduled ping
     * only the message changes, and the watchdog eventually reports the loss.
     */
    private void handlePingFailure(boolean delayedRequest, Exception exception) {
        if (!delayedRequest) {
            logger.error(exception.getMessage(), exception);
            licenseState.setPingStatus(SlmDetails.PingStatusEnum.NOT_OK);
            this.scheduleFailureTimer();
        }

        // Example: 'Connection refused' becomes 'Connection refused. Please verify your network
        // connection…'.
        licenseState.setLastPingMessage(ensureTrailingPeriod(exception.getMessage()) + "Please verify your network connection and contact your license administrator to assign a new license before you attempt another install.");
    }

    private void handlePingResult(boolean delayedRequest, LicenseToken newToken) {
        // A result that arrives after the schedule was cancelled is ignored, so a late ping cannot
        // restore state that deleteLicense cleared.
        if (!this.pingFuture.isCancelled()) {
            // A scheduled success while the state holds no license announces that the license has
            // been recovered.
            if (!this.licenseState.hasLicense() && delayedRequest) {
                EventBus.getEventBus().post(new SlmLicenseRecoveredMessage("SLM license recovered"));
            }

            if (newToken != null) {
                licenseState.setLicenseToken(newToken);
                licenseState.setLastPingMessage("Last ping was successful.");
                licenseState.setPingStatus(SlmDetails.PingStatusEnum.OK);
                logger.trace("SLM ping successful");
                this.scheduleFailureTimer();
            }

        }
    }

    private synchronized void handleLostLicense() {
        if (this.licenseState.hasLicense()) {
            EventBus.getEventBus().post(new SlmLicenseLostMessage("Ping to SLM server failed for 5th time in a row. Uninstalling license."));
        }

        // Only the success text is replaced, so a more specific failure message set by
        // handlePingFailure stays visible.
        if ("Last ping was successful.".equals(licenseState.getLastPingMessage())) {
            licenseState.setLastPingMessage("Ping to SLM server failed for 5th time in a row.");
        }

        licenseState.setPingStatus(SlmDetails.PingStatusEnum.NOT_OK);
    }

    private void scheduleFailureTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public final void run() {
                SlmPing.this.handleLostLicense();
            }
        };
        this.timer.cancel();
        this.timer = new Timer();
        // With the default 60-second interval, the delay is (60*5+5)*1000 = 305000 ms, just over
        // five missed pings.
        this.timer.schedule(timerTask, (this.pingFrequency * 5L + 5L) * 1000L);
    }

    private synchronized void stopPingThread() {
        logger.info("Stopping SLM ping thread.");
        if (pingFuture != null && !pingFuture.isCancelled()) {
            // cancel(false) lets a ping in progress finish, and handlePingResult then discards its
            // result because the future is cancelled.
            pingFuture.cancel(false);
        }

    }

    @Handler
    public void handleLicenseGracePeriodEndedMessage(LicenseGracePeriodEndedMessage message) {
        this.deleteLicense();
    }

    public void deleteLicense() {
        // Holding the monitor while stopping and clearing makes a concurrent ping result wait;
        // when it proceeds, it finds the future cancelled.
        synchronized (this) {
            this.stopPingThread();
            licenseState.setLicenseToken(null);
            licenseState.setAuthToken(null);
            licenseState.setLastPingMessage(null);
            licenseState.setPingStatus(null);
        }
    }

    /**
     * Example: ' Timeout ' becomes 'Timeout. ' and 'Done.' becomes 'Done. ', ready to have the
     * guidance sentence appended.
     */
    private static String ensureTrailingPeriod(String message) {
        String newMessage = message.trim();
        if (!newMessage.endsWith(".")) {
            newMessage = newMessage + ".";
        }

        return newMessage + " ";
    }
}
