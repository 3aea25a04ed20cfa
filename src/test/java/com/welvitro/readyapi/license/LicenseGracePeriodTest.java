/*
 * Drives LicenseGracePeriod through a start, its natural end, an explicit stop and a zero length.
 * Each period is built from a LicenseModuleConfiguration whose last argument is its length in
 * seconds. The natural end is seen through a LicenseGracePeriodEndedMessage handler on the
 * process-wide EventBus. That handler is unregistered in finally so it does not outlive the test.
 */
package com.welvitro.readyapi.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.readyapi.license.events.LicenseGracePeriodEndedMessage;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.Test;

class LicenseGracePeriodTest {

    public static class EndListener {
        final CountDownLatch ended = new CountDownLatch(1);

        @Handler
        public void handle(LicenseGracePeriodEndedMessage message) {
            ended.countDown();
        }
    }

    /**
     * Only the length varies between tests; every other configuration value is the same fixed
     * VirtServer module setting.
     */
    private static LicenseGracePeriod gracePeriod(long seconds) {
        return new LicenseGracePeriod(new LicenseModuleConfiguration(LicensedModule.VirtServer, "VirtServer", "1.0",
                "vs_project_", null, false, false, seconds));
    }

    @Test
    void gracePeriodRunsForItsLengthAndThenEnds() throws InterruptedException {
        LicenseGracePeriod gracePeriod = gracePeriod(1);
        EndListener listener = new EndListener();
        EventBus.getEventBus().register(listener);
        try {
            gracePeriod.startLicenseGracePeriod();

            assertTrue(gracePeriod.isRunningGracePeriod());
            // The end time is an ISO-8601 instant string; for a 1-second period the time left must
            // fall between 0 and 1 second.
            Duration left = Duration.between(Instant.now(), Instant.parse(gracePeriod.getGracePeriodEndDateTime()));
            assertTrue(left.compareTo(Duration.ofSeconds(1)) <= 0 && !left.isNegative());

            // Waits up to 5 seconds for the end message, well past the 1-second length, and only
            // then expects the period to report not running.
            assertTrue(listener.ended.await(5, TimeUnit.SECONDS));
            assertFalse(gracePeriod.isRunningGracePeriod());
        } finally {
            EventBus.getEventBus().unregister(listener);
        }
    }

    @Test
    void stopEndsTheGracePeriod() {
        LicenseGracePeriod gracePeriod = gracePeriod(60);
        gracePeriod.startLicenseGracePeriod();
        assertNotNull(gracePeriod.getGracePeriodEndDateTime());

        gracePeriod.stopLicenseGracePeriod();

        assertFalse(gracePeriod.isRunningGracePeriod());
    }

    @Test
    void zeroLengthDisablesTheGracePeriod() {
        // A length of 0 means starting does nothing and the period never runs.
        LicenseGracePeriod gracePeriod = gracePeriod(0);

        gracePeriod.startLicenseGracePeriod();

        assertFalse(gracePeriod.isRunningGracePeriod());
    }
}
