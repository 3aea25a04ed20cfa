/*
 * Tracks which virts are live and keeps per-deployment request statistics, driven both by
 * scheduled runs and by event bus handlers. The first run seeds state from auto-started
 * deployments that are running. Each later run opens a new statistics row for every tracked
 * deployment. Start, stop, auto-start, removal and deploy events update the live list and publish
 * usage events, and request count events add to the deployment's current row. The live list and
 * the initialized flag are shared with VirtHeartbeatJob.
 */
package com.welvitro.virtserver.quartz;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.StatisticsDAO;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.v3.DeploymentService;
import com.welvitro.virtserver.usage.EventType;
import com.welvitro.virtserver.usage.UsageEventPublisher;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.engio.mbassy.listener.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to track usage in the database
 */
@ReadyApiEventHandler
public class UsageTrackingJob implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(UsageTrackingJob.class);

    /**
     * Maps a deployment id to the id of the statistics row that currently counts its requests; a
     * deployment is tracked only while it has an entry here.
     */
    private final Map<Long, Long> statisticsIdsByDeployment;
    /**
     * Copy-on-write list, so a reader iterates over a snapshot while handlers add or remove names.
     */
    private final List<String> liveVirts;

    private final StatisticsDAO statisticsDao;
    private final DeploymentDAO deploymentDao;
    private final DeploymentService deploymentService;
    private final UsageEventPublisher eventPublisher;
    /**
     * Volatile so that VirtHeartbeatJob, reading through isInitialized, sees the change made by
     * the first run.
     */
    private volatile boolean initialized;
    private final ConfigurationContainer configuration;

    @Inject
    public UsageTrackingJob(ConfigurationContainer configuration, StatisticsDAO statisticsDao, DeploymentDAO deploymentDao,
                            DeploymentService deploymentService, UsageEventPublisher eventPublisher) {
        this.initialized = false;
        this.statisticsIdsByDeployment = new ConcurrentHashMap<>();
        this.liveVirts = new CopyOnWriteArrayList<>();
        this.statisticsDao = statisticsDao;
        this.deploymentDao = deploymentDao;
        this.deploymentService = deploymentService;
        this.configuration = configuration;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void run() {
        // With tracking off, a run does nothing at all, including the first-run seeding, so
        // initialized stays false.
        if(configuration.isTrackingUsage()) {
            logger.debug("Running UsageTrackingJob");
            // The first run registers each running auto-started deployment as live, publishing
            // VIRT_AUTOSTART, and opens its first statistics row.
            if (!initialized) {
                deploymentDao.getAutoStartedDeploymentIDs()
                        .stream()
                        .filter(this::isDeploymentRunning)
                        .forEach(deploymentId -> {
                            registerRunningDeployment(deploymentId);
                            startStatistics(deploymentId);
                        });
                initialized = true;
            } else {
                // Later runs start a fresh row for each tracked deployment, and request counts
                // from then on go to that row; scheduled hourly, this gives one row per deployment
                // per hour.
                statisticsIdsByDeployment.keySet().forEach(this::startStatistics);
            }
        }
    }

    @Handler
    public void handleServerStart(VirtServerAuditMessage message) {
        logger.debug("Received message {} ", message.getAuditLogEntry().getAction());
        if (Audit.Action.SERVER_START.name().equals(message.getAuditLogEntry().getAction())) {
            eventPublisher.publishEvent(EventType.SERVER_START, null);
        }
    }

    @Handler
    public void handleVirtStarted(HttpRemoteVirtStartMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            // Only successful starts are listed and counted. The live list and event are updated
            // even with tracking off, but startStatistics then adds no row.
            liveVirts.add(message.getVirtName());
            eventPublisher.publishEvent(EventType.VIRT_START, message.getVirtName());
            startStatistics(message.getDeploymentID());
        }
    }

    @Handler
    public void handleVirtStopped(HttpRemoteVirtStopMessage message) {
        long deploymentID = message.getDeploymentID();
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            // List remove drops only the first matching name, so a name that was added twice stays
            // listed once.
            liveVirts.remove(message.getVirtName());
            eventPublisher.publishEvent(EventType.VIRT_STOP, message.getVirtName());
            // Removing the mapping stops both the per-run new rows and the request counting for
            // this deployment.
            statisticsIdsByDeployment.remove(deploymentID);
        }
    }

    @Handler
    public void handleVirtAutoStarted(VirtAutoStartedMessage message) {
        // The result is checked against the string form of SUCCESS rather than the enum value
        // itself.
        if (message.getResult().equals(AuditLog.ActivityResult.SUCCESS.toString())) {
            liveVirts.add(message.getVirtName());
            eventPublisher.publishEvent(EventType.VIRT_AUTOSTART, message.getVirtName());
            startStatistics(message.getDeploymentID());
        }
    }

    @Handler
    public void handleVirtRemoved(RemoteVirtRemovedMessage message) {
        long deploymentID = message.getDeploymentID();
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            liveVirts.remove(message.getVirtName());
            eventPublisher.publishEvent(EventType.VIRT_UNDEPLOY, message.getVirtName());
            statisticsIdsByDeployment.remove(deploymentID);
        }
    }

    @Handler
    public void handleRequestUpdate(VirtRequestAmountUpdateMessage message) {
        if(configuration.isTrackingUsage()) {
            long deploymentID = message.getDeploymentID();
            // Requests for a deployment with no current row, such as a stopped one, are not
            // counted.
            if (statisticsIdsByDeployment.containsKey(deploymentID)) {
                statisticsDao.updateRequestCounter(statisticsIdsByDeployment.get(deploymentID));
            }
        }
    }

    private void startStatistics(long deploymentId) {
        if(configuration.isTrackingUsage()) {
            // Opens a row starting now with a count of 0. Its id replaces any earlier id for the
            // deployment, so earlier rows receive no further counts.
            long statisticsId = statisticsDao.insertStatistics(Instant.now(), 0L, deploymentId);
            statisticsIdsByDeployment.put(deploymentId, statisticsId);
        }
    }

    private void registerRunningDeployment(long deploymentId) {
        // The summary's virt item supplies both the running state and the title that is stored in
        // the live list.
        RemoteVirtState virtItem = deploymentService.getDeploymentSummary(deploymentId).getVirtItem();
        if (virtItem.isRunning()) {
            liveVirts.add(virtItem.getTitle());
            eventPublisher.publishEvent(EventType.VIRT_AUTOSTART, virtItem.getTitle());
        }
    }

    @Handler
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {
        if (message.getResult() == AuditLog.ActivityResult.SUCCESS) {
            eventPublisher.publishEvent(EventType.VIRT_DEPLOY, message.getVirtName());
        }
    }

    private boolean isDeploymentRunning(long deploymentId) {
        // An auto-start row whose deployment was not loaded is skipped instead of failing the run.
        Deployment deployment = deploymentService.getDeployment(String.valueOf(deploymentId));
        return deployment != null && deployment.getDeploymentSummary()
                .getVirtItem()
                .isRunning();
    }

    /**
     * Returns the live list itself, not a copy, so callers see later changes.
     */
    public List<String> getLiveVirts() {
        return liveVirts;
    }
    public boolean isInitialized() {
        return initialized;
    }
}
