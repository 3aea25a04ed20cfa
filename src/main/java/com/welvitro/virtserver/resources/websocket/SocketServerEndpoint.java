/*
 * WebSocket endpoint at /api/socket that keeps open client sessions in a static map and pushes
 * server events to all of them. Instances register on the event bus, and the handlers turn events
 * into JSON text frames. Deployment state changes are debounced per deployment ID: the first event
 * schedules one summary broadcast 100 ms later, built through DeploymentService. Removals, tag
 * changes and SLM license events are broadcast at once. Connections without a negotiated
 * subprotocol are closed on open.
 */
package com.welvitro.virtserver.resources.websocket;

import com.google.inject.Inject;
import com.welvitro.ready.core.EventBus;
import com.welvitro.readyapi.license.events.SlmLicenseInstalledMessage;
import com.welvitro.readyapi.license.events.SlmLicenseLostMessage;
import com.welvitro.readyapi.license.events.SlmLicenseRecoveredMessage;
import com.welvitro.readyapi.license.events.SlmLicenseUninstalledMessage;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.event.HttpRemoteVirtStartMessage;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.servicev.event.VirtRequestAmountUpdateMessage;
import com.welvitro.servicev.event.VirtResponseAmountUpdateMessage;
import com.welvitro.servicev.event.VirtStartedMessage;
import com.welvitro.servicev.event.VirtStartupFinishedMessage;
import com.welvitro.servicev.event.tags.DeploymentsTagsUpdatedMessage;
import com.welvitro.servicev.event.tags.TagsUpdatedMessage;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.v3.DeploymentService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(
        value = "/api/socket",
        configurator = SocketEndpointConfigurator.class,
        subprotocols = { "v1.2" }
)
public class SocketServerEndpoint {
    private static final long DEBOUNCE_DELAY_MS = 100;
    private static final Logger logger = LoggerFactory.getLogger(SocketServerEndpoint.class);
    // These fields are static, so sessions and pending tasks are shared by every instance of the
    // endpoint, including the instance the event bus calls.
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    // A deployment ID is present here exactly while a broadcast for it is scheduled and hasn't yet
    // started.
    private static final Map<Long, Runnable> pendingBroadcasts = new ConcurrentHashMap<>();
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors()
    );

    // Until this is set, deployment updates are not scheduled at all.
    private DeploymentService deploymentService;

    @Inject
    public SocketServerEndpoint() {
        // Each instance registers its handler methods on the event bus when it is constructed.
        EventBus.getEventBus().register(this);
    }

    public void setDeploymentService(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @OnOpen
    public void open(Session session) throws IOException {
        // Only "v1.2" is offered, so an empty negotiated subprotocol means the client didn't ask
        // for it, and the socket is closed with a protocol error.
        if (StringUtils.isEmpty(session.getNegotiatedSubprotocol())) {
            logger.error("Open with empty subprotocol. Closing socket connection");
            session.close(new CloseReason(CloseReason.CloseCodes.PROTOCOL_ERROR, "Protocol negotiation failed"));
            return;
        }

        logger.debug("A new connection  with id: " + session.getId());
        // A timeout of 0 disables idle expiry, so quiet clients stay connected.
        session.setMaxIdleTimeout(0);
        sessions.put(session.getId(), session);
    }

    @OnClose
    public void close(Session session, CloseReason reason) {
        logger.debug("Session with id: " + session.getId() + " was closed due to: " + reason);
        sessions.remove(session.getId());
    }

    @OnError
    public void onError(Throwable e) {
        logger.debug("ERROR: " + e.getMessage());
    }

    @OnMessage
    public void handleMessage(String message, Session session) {
        logger.debug("Incoming message: " + message + " from session: " + session.getId());
    }

    private void broadcast(String message) {
        logger.debug("Broadcasting message: " + message);
        // sendText is asynchronous and its result is not awaited, so a failed send to one session
        // doesn't stop the others.
        sessions.forEach((id, session) -> session.getAsyncRemote().sendText(message));
    }

    private void scheduleDeploymentUpdate(long deploymentID) {
        // Skips scheduling when no client is connected or no service is set. Long.valueOf picks
        // the boxed overload below instead of recursing into this one.
        if(sessions.size() > 0 && deploymentService != null) {
            scheduleDeploymentUpdate(Long.valueOf(deploymentID));
        }
    }

    // Coalesces updates for the same deployment into one broadcast after a short delay
    private void scheduleDeploymentUpdate(Long deploymentID) {
        // computeIfAbsent is atomic on the concurrent map. For example, five request-count events
        // for deployment 7 within 100 ms schedule one task and produce one broadcast.
        pendingBroadcasts.computeIfAbsent(deploymentID, id -> {
            Runnable task = createBroadcastTask(id);
            scheduler.schedule(task, DEBOUNCE_DELAY_MS, TimeUnit.MILLISECONDS);
            return task;
        });
    }

    private Runnable createBroadcastTask(Long deploymentID) {
        return () -> {
            // The ID is removed before the summary is built, so an event that arrives during the
            // broadcast schedules a fresh one instead of being lost.
            pendingBroadcasts.remove(deploymentID);
            broadcast(buildDeploymentSummary(String.valueOf(deploymentID)));
        };
    }

    @Handler()
    public void handleRemoteVirtStartMessage(HttpRemoteVirtStartMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            scheduleDeploymentUpdate(message.getDeploymentID());
        }

    }

    @Handler()
    public void handleRemoteVirtStopMessage(HttpRemoteVirtStopMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            scheduleDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler()
    public void handleVirtStartedMessage(VirtStartedMessage message) {
        scheduleDeploymentUpdate(message.getDeploymentId());
    }

    @Handler()
    public void handleVirtStartupFinishedMessage(VirtStartupFinishedMessage message) {
        scheduleDeploymentUpdate(message.getDeploymentId());
    }

    @Handler()
    public void handleVirtDeployedMessage(VirtDeployedMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            scheduleDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler()
    public void handleVirtReDeployedMessage(VirtRedeployedMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            scheduleDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler()
    public void handleRemoteVirtRemovedMessage(RemoteVirtRemovedMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            // Removal is sent immediately rather than debounced, because the deployment can no
            // longer be summarised. The payload carries only the ID.
            String payload = "{\n \"deploymentID\": \"" + message.getDeploymentID() + "\" \n}";
            broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.REMOVEDEPLOYMENT, payload));
        }
    }

    @Handler()
    public void handleVirtMetadataUpdatedMessage(VirtMetadataUpdatedMessage message) {
        if (AuditLog.ActivityResult.SUCCESS == message.getResult()) {
            scheduleDeploymentUpdate(message.getDeploymentID());
        }
    }

    @Handler()
    public void handleTagsUpdatedMessage(TagsUpdatedMessage message) {
        // Tag JSON is sent as the event provides it, without the type envelope.
        broadcast(message.getTagsJson());
    }

    @Handler()
    public void handleDeploymentTagsUpdatedMessage(DeploymentsTagsUpdatedMessage message) {
        broadcast(message.getTagsForDeploymentAsJson());
    }

    @Handler
    public void handleVirtRequestAmountUpdateMessage(VirtRequestAmountUpdateMessage message) {
        scheduleDeploymentUpdate(message.getDeploymentID());
    }

    @Handler
    public void handleVirtResponseAmountUpdateMessage(VirtResponseAmountUpdateMessage message) {
        scheduleDeploymentUpdate(message.getDeploymentID());
    }

    @Handler
    public void handleSlmLicenseLostMessage(SlmLicenseLostMessage message) {
        // The license message text is placed between quotes as it stands.
        broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.SLMLICENSELOST, "{\"message\": \"" + message.getMessage() + "\"}"));
    }

    @Handler
    public void handleSlmLicenseRecoveredMessage(SlmLicenseRecoveredMessage message) {
        broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.SLMLICENSERECOVERED, "{\"message\": \"" + message.getMessage() + "\"}"));
    }

    @Handler
    public void handleSlmLicenseInstalledMessage(SlmLicenseInstalledMessage message) {
        if(message.wasSuccessful()) {
            broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.SLMLICENSEINSTALLED, "{\"message\": \"" + message.getMessage() + "\"}"));
        }
    }

    @Handler
    public void handleSlmLicenseUninstalledMessage(SlmLicenseUninstalledMessage message) {
        if(message.wasSuccessful()) {
            broadcast(SocketOutput.addResourcePadding(SocketOutput.SocketInfo.SLMLICENSEUNINSTALLED, "{\"message\": \"" + message.getMessage() + "\"}"));
        }
    }

    private String stripWhitespace(String string) {
        // For example, "Deployment Summary List" becomes "DeploymentSummaryList".
        return string.replaceAll("\\s+","");
    }

    private String buildDeploymentSummary(String deploymentId) {
        // The first array element is the label and the second is the deployment's summary;
        // together they are passed to flatDeploymentResourceMap.
        return formatDeploymentMessage(
                new Object[] { stripWhitespace("Deployment Summary List"), deploymentService.getDeployment(deploymentId).getDeploymentSummary() }
        );
    }

    private String formatDeploymentMessage(Object[] entry) {
        try {
            return SocketOutput.addResourcePadding(
                    SocketOutput.SocketInfo.UPDATEDEPLOYMENT,
                    SocketOutput.streamingToString(JsonOutput.flatDeploymentResourceMap(entry))
            );
        } catch (IOException e) {
            // When rendering fails, this error text is returned and broadcast in place of the
            // update.
            String errorMsg = "Could not write to socket due to: " + e.getMessage();
            logger.error(errorMsg);
            return errorMsg;
        }
    }
}
