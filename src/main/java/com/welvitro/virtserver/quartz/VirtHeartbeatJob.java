/*
 * On each run, once UsageTrackingJob has finished its first seeding run, publishes a SERVER_HB
 * usage event with no virt name that carries the current list of live virt names.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

public class VirtHeartbeatJob implements Runnable{

    private final UsageTrackingJob usageTrackingJob;
    private final UsageEventPublisher eventPublisher;

    @Inject
    public VirtHeartbeatJob(UsageEventPublisher eventPublisher, UsageTrackingJob usageTrackingJob) {
        this.eventPublisher = eventPublisher;
        this.usageTrackingJob = usageTrackingJob;
    }

    @Override
    public void run() {
        // With usage tracking off, the flag is never set, so no heartbeat is ever sent.
        if(usageTrackingJob.isInitialized()) {
            eventPublisher.publishEvent(EventType.SERVER_HB, null, usageTrackingJob.getLiveVirts());
        }
    }
}
