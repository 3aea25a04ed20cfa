/*
 * Checks that an object Guice builds with ReadyApiCoreModule, whose class carries
 * ReadyApiEventHandler, receives String messages from both the static EventBus and the injected
 * ReadyApiEventBus. The synchronous post must reach it before post returns; the asynchronous one
 * is awaited.
 */
package com.welvitro.ready.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReadyApiCoreModuleTest {

    @ReadyApiEventHandler
    public static class Receiver {
        /**
         * Starts at 2, one count for each expected message: sync, then async.
         */
        final CountDownLatch received = new CountDownLatch(2);

        @Handler
        public void handle(String message) {
            received.countDown();
        }
    }

    @AfterEach
    void clear() {
        // The receiver stays on the process-wide bus otherwise and would count later tests'
        // messages.
        EventBus.getEventBus().clearEventBus();
    }

    @Test
    void handlerCreatedByGuiceReceivesMessagesOfTheStaticAndTheInjectedBus() throws Exception {
        Injector injector = Guice.createInjector(new ReadyApiCoreModule());
        Receiver receiver = injector.getInstance(Receiver.class);

        EventBus.getEventBus().post("sync");
        // Already 1 here, so the synchronous post was delivered before it returned.
        assertEquals(1, receiver.received.getCount());
        injector.getInstance(ReadyApiEventBus.class).postAsync("async");
        assertTrue(receiver.received.await(5, TimeUnit.SECONDS));
    }
}
