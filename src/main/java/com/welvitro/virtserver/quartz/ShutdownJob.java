/*
 * Runs once as the JVM shutdown hook that JobScheduler registers. It reports the server stop
 * twice, first as a SERVER_STOP usage event with no virt name and then as an audit message on the
 * event bus. After that it shuts down the deployment service and then the virt engine.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.v3.DeploymentService;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs when the server is shutting down
 */
public class ShutdownJob implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ShutdownJob.class);

    private final ReadyApiEventBus eventBus;
    private final HttpVirtEngine virtEngine;
    private final UsageEventPublisher usagePublisher;
    private final DeploymentService deploymentService;

    @Inject
    public ShutdownJob(ReadyApiEventBus eventBus, HttpVirtEngine virtEngine,
                       UsageEventPublisher usagePublisher, DeploymentService deploymentService) {
        this.eventBus = eventBus;
        this.virtEngine = virtEngine;
        this.usagePublisher = usagePublisher;
        this.deploymentService = deploymentService;
    }

    @Override
    public void run() {
        logger.info("Running shutdown job");
        usagePublisher.publishEvent(EventType.SERVER_STOP, null);
        eventBus.post(new VirtServerAuditMessage(Audit.Action.SERVER_STOP, "VirtServer stopped"));
        // Both stop notices are sent before either component is shut down, and this order is kept
        // for every shutdown.
        deploymentService.shutdown();
        virtEngine.shutDown();
    }
}
