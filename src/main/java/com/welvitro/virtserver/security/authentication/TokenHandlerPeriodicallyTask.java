/*
 * Runs authentication housekeeping on a fixed schedule, using a run counter to give two jobs
 * different periods. launch starts a single-thread scheduler that runs at once and then once every
 * period. runPeriodicTasks counts the runs, triggers blacklist and unrecognized-user cleanup on
 * some runs, and updates session expiry state on others.
 */
package com.welvitro.virtserver.security.authentication;

import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TokenHandlerPeriodicallyTask {

    private final FailedAuthenticationTools failedAuthentications;
    private final ConfigurationContainer configuration;

    /**
     * Incremented at the start of each run, so the first run makes it 1 and the 144-run job does
     * not fire at start-up.
     */
    private int ticks = 0;

    @Inject
    public TokenHandlerPeriodicallyTask(ConfigurationContainer configuration, FailedAuthenticationTools failedAuthentications) {
        this.configuration = configuration;
        this.failedAuthentications = failedAuthentications;
    }

    public void launch(int time, TimeUnit timeUnit) {
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleAtFixedRate(this::runPeriodicTasks, 0, time, timeUnit);
    }

    void runPeriodicTasks() {
        ticks++;
        //Every 144th run
        if (ticks %  144 == 0) {
            // With the five-minute period the filter uses, 144 runs are 720 minutes, so this
            // cleanup happens every 12 hours.
            failedAuthentications.filterBlacklist();
            failedAuthentications.cleanUnrecognizedUsers();
        }
        //Every second run if session time limits are enabled
        if (configuration.isSessionTimeLimitEnabled() && ticks %  2 == 0) {
            // With that period, every second run means every 10 minutes. The limit in minutes is
            // converted to milliseconds, so 30 becomes 1800000.
            int sessionTimeout = configuration.getSessionTimeoutLimit() * 60 * 1000;
            Tokens.getInstance().updateUsersExpiryState(sessionTimeout);
        }
    }
}
