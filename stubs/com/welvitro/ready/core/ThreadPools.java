/* Stand-in for the vendor framework's ThreadPools: the shared pool for background work. */
package com.welvitro.ready.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "shared-pool-" + COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPools() {
    }

    public static ExecutorService getThreadPool() {
        return POOL;
    }
}
