/*
 * Deploys and starts a virt through the DeploymentServiceTest helpers, listens for audit messages
 * on the global event bus, and then calls serverShutdown with the exit intercepted. The test then
 * checks the exit status and the single audit action, and checks that the virt no longer runs and
 * its port refuses connections. The bus is cleared after each test so registered listeners do not
 * carry into the next one.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Injector;
import com.welvitro.ready.core.EventBus;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;

import java.net.ConnectException;
import java.net.Socket;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminResourceV3Test {

    @AfterEach
    void clearBus() {
        // The event bus is global, so listeners registered here must be dropped before another
        // test posts on it.
        EventBus.getEventBus().clearEventBus();
    }

    /** Records the audit messages posted on the bus. */
    public static class AuditListener {
        /**
         * Copy-on-write because the bus may call handle on a thread other than the test's.
         */
        final List<String> actions = new CopyOnWriteArrayList<>();

        @Handler
        public void handle(VirtServerAuditMessage message) {
            actions.add(message.getAuditLogEntry().getAction());
        }
    }

    /**
     * The exit itself is refused by a security manager (allowed on Java 17) for the length of the
     * call, so the test JVM keeps running; everything before it is observed.
     */
    @SuppressWarnings("removal")
    @Test
    void shutdownAuditsStopsRunningVirtsAndThenExits() throws Exception {
        Injector injector = DeploymentServiceTest.injector(TestDatabase.create());
        int port = DeploymentServiceTest.freePort();
        Deployment deployment = DeploymentServiceTest.deploy(injector, "pets", port);
        deployment.prepare();
        injector.getInstance(DeploymentService.class).startDeployment(deployment);
        AuditListener audit = new AuditListener();
        EventBus.getEventBus().register(audit);
        // The exit can come from another thread after the response returns, so statuses are
        // collected in a thread-safe list and the latch lets the test wait for the first one.
        List<Integer> exits = new CopyOnWriteArrayList<>();
        CountDownLatch exitCalled = new CountDownLatch(1);

        SecurityManager previous = System.getSecurityManager();
        // Every permission check passes, which also lets the finally block restore the old
        // manager; only checkExit records the status and throws so the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                exitCalled.countDown();
                throw new SecurityException("the test refuses the exit");
            }
        });
        try {
            // The 200 arrives before the exit is attempted, so the test then waits up to 10
            // seconds for it.
            assertEquals(200, injector.getInstance(AdminResourceV3.class).serverShutdown(null, null).getStatus());
            assertTrue(exitCalled.await(10, TimeUnit.SECONDS));
        } finally {
            System.setSecurityManager(previous);
        }

        // Exactly one exit attempt, with status 0.
        assertEquals(List.of(0), exits);
        assertEquals(List.of("SERVER_STOP"), audit.actions);
        assertFalse(deployment.getDeploymentSummary().getVirtItem().isRunning());
        // A refused connection on the virt's port shows its listener was closed by the shutdown.
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
}
