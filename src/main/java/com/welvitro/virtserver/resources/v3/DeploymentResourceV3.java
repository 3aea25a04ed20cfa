/*
 * Serves the REST endpoints under /api/v3/deployments for uploading, redeploying, deleting,
 * starting, stopping, exporting and inspecting virtual services, and for managing their metadata
 * and tags. Handlers that change a deployment take the caller's name from the security context and
 * check group membership first, answering 403 with a fixed message on mismatch. Live Deployment
 * objects are kept by DeploymentService, keyed by the deployment ID string, while DeploymentDAO
 * and TagsDAO hold the persisted rows and VirtStorage holds the uploaded project bytes. Outcomes
 * are posted asynchronously to the event bus as audit messages marked SUCCESS or FAILURE, and virt
 * starts run on a shared thread pool after the HTTP response is built.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.model.iface.MessageExchange;
import com.google.inject.Inject;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.ready.ui.validate.Validators;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.servicev.core.model.AuditLog;
import com.welvitro.servicev.core.model.DeploymentSummary;
import com.welvitro.servicev.core.model.DeploymentTag;
import com.welvitro.servicev.core.model.RemoteTransactionLog;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.TcpVirt;
import com.welvitro.servicev.core.model.VirtDispatchException;
import com.welvitro.servicev.core.model.VirtUpdateSummary;
import com.welvitro.servicev.event.HttpRemoteVirtStopMessage;
import com.welvitro.servicev.event.RemoteVirtRemovedMessage;
import com.welvitro.servicev.event.VirtAutoStartedMessage;
import com.welvitro.servicev.event.VirtDeployedMessage;
import com.welvitro.servicev.event.VirtMetadataUpdatedMessage;
import com.welvitro.servicev.event.VirtRedeployedMessage;
import com.welvitro.servicev.event.tags.DeploymentsTagsUpdatedMessage;
import com.welvitro.virtserver.db.EncryptionUtils;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.gen.resource.api.v3.DeploymentsApi;
import com.welvitro.virtserver.gen.resource.model.v3.Metadata;
import com.welvitro.virtserver.gen.resource.model.v3.Tag;
import com.welvitro.virtserver.mixpanel.VirtServerAnalyticsManager;
import com.welvitro.virtserver.resources.DeploymentNotFoundException;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonMapper;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Deployment;
import com.welvitro.virtserver.resources.utils.GroupsAuthorization;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;
import com.welvitro.virtserver.storage.VirtStorage;
import com.welvitro.virtserver.virt.VirtBuilder;
import com.welvitro.virtserver.virt.VirtBuilderRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.welvitro.servicev.core.VirtItemHelper.getPortFrom;
import static com.welvitro.servicev.core.VirtItemHelper.isAutoStartVirt;
import static com.welvitro.servicev.core.VirtItemHelper.setAutoStartPortConflict;
import static com.welvitro.servicev.core.VirtItemHelper.setTooManyAutoStartVirts;
import static com.welvitro.virtserver.resources.SvpServerResponse.jsonOK;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.OK;

/**
 * JAX-RS resource implementing the generated DeploymentsApi contract; the event-handler annotation
 * registers it with the ReadyAPI event bus machinery. Every handler catches exceptions and turns
 * them into responses through SvpServerResponse.respond, so callers receive an HTTP status rather
 * than an exception.
 */
@Path("/api/v3/deployments")
@ReadyApiEventHandler
public class DeploymentResourceV3 extends DeploymentsApi {

    /**
     * Shared logger for verification failures and message-exchange lookup problems.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentResourceV3.class);
    /**
     * Response header on the export endpoint that tells the client whether the exported virt is
     * flagged to auto-start.
     */
    private static final String X_AUTO_START_VIRT_HEADER = "X-Auto-Start-Virt";
    /**
     * Starts with a space so it can be appended straight after a sentence ending in a period, as
     * in each denial message below.
     */
    private static final String GROUP_MISMATCH = " The user is not part of the same group as the virtual service.";

    /**
     * Each denial message below is returned with status 403 by the matching handler when
     * GroupsAuthorization rejects the caller for that deployment.
     */
    private static final String UNASSIGN_TAG_XGROUP_DENIED = "The user is not allowed to unassign tags from the virtual service." + GROUP_MISMATCH;
    private static final String ASSIGN_TAG_XGROUP_DENIED = "The user is not allowed to assign tags to the virtual service." + GROUP_MISMATCH;

    private static final String CHANGE_PORT_XGROUP_DENIED = "The user is not allowed to change the virtual service port." + GROUP_MISMATCH;
    private static final String CHANGE_DELAY_XGROUP_DENIED = "The user is not allowed to change the virtual service response delay." + GROUP_MISMATCH;
    private static final String CHANGE_AUTO_START_XGROUP_DENIED
            = "The user is not allowed to modify if virtual service should autostart." + GROUP_MISMATCH;

    private static final String STOP_VIRT_XGROUP_DENIED = "The user is not allowed to stop the virtual service." + GROUP_MISMATCH;
    private static final String START_VIRT_XGROUP_DENIED = "The user is not allowed to start the virtual service." + GROUP_MISMATCH;
    private static final String UPDATE_VIRT_XGROUP_DENIED = "The user is not allowed to update the virtual service." + GROUP_MISMATCH;
    private static final String DELETE_VIRT_XGROUP_DENIED = "The user is not allowed to delete the virtual service." + GROUP_MISMATCH;

    /**
     * Resolves to "Metadata can not be updated while the virtual service is running" and is used
     * both as the 412 body and as the audit message text.
     */
    private static final String UPDATE_METADATA_WHILE_VIRT_RUNNING = String.format("Metadata can not be updated while the %s is running", "virtual service");

    /**
     * Receives audit messages; postAsync is used throughout so that posting does not block the
     * request thread.
     */
    private final ReadyApiEventBus eventBus;
    /**
     * Persists deployment rows; insert produces the numeric deployment ID that every other store
     * uses as its key.
     */
    private final DeploymentDAO deploymentDao;
    /**
     * Looks up tag IDs by name and links or unlinks them from deployment IDs; a returned ID below
     * 1 is treated as "no such tag".
     */
    private final TagsDAO tagsDao;
    /**
     * Stores the raw uploaded virt content under the deployment ID string.
     */
    private final VirtStorage virtStorage;
    /**
     * Maps a request Content-Type to the VirtBuilder that can read it; a null result means the
     * type is unsupported.
     */
    private final VirtBuilderRegistry virtBuilderRegistry;
    /**
     * Decides whether a user may change a given deployment, based on the deployment ID and the
     * user name.
     */
    private final GroupsAuthorization groupsAuthorization;
    /**
     * Holds the live Deployment objects (put, get, require, remove) and carries the port,
     * auto-start and start logic the handlers delegate to.
     */
    private final DeploymentService deploymentService;
    /**
     * Receives named analytics events together with parameters collected from the virt.
     */
    private final VirtServerAnalyticsManager analyticsManager;

    /**
     * All collaborators are supplied by Guice; the resource keeps no mutable state of its own.
     */
    @Inject
    public DeploymentResourceV3(DeploymentDAO deploymentDao, TagsDAO tagsDao, VirtStorage virtStorage,
            VirtBuilderRegistry virtBuilderRegistry, ReadyApiEventBus eventBus, GroupsAuthorization groupsAuthorization,
            DeploymentService deploymentService, VirtServerAnalyticsManager analyticsManager) {
        this.deploymentDao = deploymentDao;
        this.tagsDao = tagsDao;
        this.virtStorage = virtStorage;
        this.virtBuilderRegistry = virtBuilderRegistry;
        this.eventBus = eventBus;
        this.groupsAuthorization = groupsAuthorization;
        this.deploymentService = deploymentService;
        this.analyticsManager = analyticsManager;
    }

    /**
     * Deploys a new virt: it validates the content type and virt ID, inserts the row to get an ID,
     * stores the content, builds and registers the Deployment, resolves its port and auto-start
     * state, and may start it in the background. A success returns 201 with the deployment
     * summary.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response createDeployment(InputStream virtContents,
            String virtID,
            String projectPassword,
            String contentType,
            SecurityContext securityContext,
            HttpServletRequest request) {
        // Read outside the try block so the failure audit in the catch can still name the user.
        String userName = securityContext.getUserPrincipal().getName();
        try {
            // The password actually used comes from DeploymentService, which combines the
            // parameter with the request; the result is later stored encrypted.
            String pwd = deploymentService.resolveProjectPassword(projectPassword, request);

            VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder(contentType);
            // No builder means the Content-Type is unsupported; the failure is audited with ID -1
            // and an empty name because no deployment exists yet, and the 400 body lists the
            // accepted types joined by commas.
            if (virtBuilder == null) {
                eventBus.postAsync(new VirtDeployedMessage("", Instant.now(), -1, userName, "Non-existing Content-Type",
                        request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
                return SvpServerResponse.respond(400, "Unsupported Content-Type, must be one of ["
                        + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',') + "]");
            }
            // Some builders need a caller-supplied ID: a blank one makes checkArgument throw
            // IllegalArgumentException, which the outer catch turns into an error response. For
            // other builders only a null ID is replaced by a random UUID; a non-null value is kept
            // as given.
            if (virtBuilder.requiresVirtId()) {
                checkArgument(!com.eviware.soapui.support.StringUtils.isBlank(virtID), "Invalid VirtID");
            } else {
                if (virtID == null) {
                    virtID = UUID.randomUUID().toString();
                }
            }

            // The DB insert comes first because the generated ID is the key for storage, the live
            // registry and all later messages.
            long deploymentID = deploymentDao.insert(virtID, contentType, userName, EncryptionUtils.encrypt(pwd));
            String deploymentIdString = String.valueOf(deploymentID);
            // The deployment date is read back from the DB so the response shows the stored value
            // rather than a local clock reading.
            Instant dateDeployed = deploymentDao.getDateDeployedForDeploymentID(deploymentID);
            // The upload stream is consumed here and saved under the ID string, for example "42"
            // for deployment ID 42.
            virtStorage.saveVirt(deploymentIdString, virtContents);

            // Lazily loaded Swagger content is not built now: the 201 reply carries a summary made
            // only from the virt ID, with no port, auto-start or analytics handling.
            if (DeploymentService.isLazyLoadSwagger(contentType)) {
                DeploymentSummary deploymentSummary = new DeploymentSummary(new RemoteVirtState(virtID), contentType, deploymentIdString, userName, null);
                deploymentSummary.setDateDeployed(dateDeployed);
                return SvpServerResponse.jsonOK(JsonOutput.output(deploymentSummary), 201);
            }

            // The Deployment is built from the stored content and registered, then fetched back
            // from the registry so the rest of the method works on the registered instance.
            deploymentService.putDeployment(deploymentIdString, deploymentService.createDeployment(deploymentIdString, virtID, userName, contentType, pwd));
            Deployment deployment = deploymentService.getDeployment(deploymentIdString);

            // reject ports that are reserved on Linux
            if (deployment.getDeploymentSummary().getVirt() instanceof TcpVirt tcpVirt && deploymentService.isReservedPortOnLinux(tcpVirt.getPort())) {
                deploymentService.removeDeployment(deploymentIdString);
                deploymentDao.delete(deploymentID);
                return SvpServerResponse.respond(409,
                        JsonOutput.simpleMap("error", "On Linux ports 1-1023 are reserved and can only be bound by root. Pick a different port and try again."));
            }

            // syncPort with true returns the port the deployment will use; updatePortInUse then
            // records that port for this deployment.
            int port = deploymentService.syncPort(deployment, true);
            deploymentService.updatePortInUse(deployment);
            DeploymentSummary deploymentSummary = deployment.getDeploymentSummary();
            deploymentSummary.setDateDeployed(dateDeployed);

            // persist auto-start flag
            RemoteVirtState virtState = deploymentSummary.getVirtItem();
            // The auto-start flag is read from the built virt and persisted, so the stored state
            // follows the uploaded project's setting.
            boolean autoStartVirt = isAutoStartVirt(virtState);
            deploymentDao.setAutoStartForDeploymentID((int) deploymentID, autoStartVirt);

            // update response for possible auto-start problems
            setAutoStartPortConflict(virtState, autoStartVirt && deploymentService.isPortUsedBy(port, new DeploymentService.AutoStartedVirtPredicate(deployment.getDeploymentID())));
            setTooManyAutoStartVirts(virtState, autoStartVirt && deploymentService.tooManyAutoStarted());

            //analytics prepare
            Map<String, String> analyticsParameters = deploymentService.collectAnalyticsParameters(deploymentSummary.getVirtItem());

            analyticsManager.trackEvent("DeployVirt", analyticsParameters);
            String virtName = deployment.getVirt().getName();

            // The success audit is posted before any auto-start, so it is not held back by start
            // time or start failures.
            eventBus.postAsync(new VirtDeployedMessage(virtName, dateDeployed, deploymentID,
                    userName, "", request.getRemoteHost(), AuditLog.ActivityResult.SUCCESS));

            // Auto-start happens only when checkAutoStartPort accepts the port and a free slot
            // exists. prepare() runs on the request thread, and the start itself runs on the pool,
            // so the 201 reply does not wait for it.
            if (deploymentService.checkAutoStartPort(port, autoStartVirt, userName, deployment.getVirt().getName(),
                    Long.parseLong(deploymentIdString)) && deploymentService.hasFreeSlot()) {

                deployment.prepare();
                // Captured before submitting because the servlet request object should not be used
                // once the response has completed.
                String remoteHost = request.getRemoteHost();
                ThreadPools.getThreadPool().submit(
                        () -> {
                            try {
                                deploymentService.startDeployment(deployment);

                                VirtAutoStartedMessage msg = new VirtAutoStartedMessage(userName, Instant.now(),
                                        deployment.getVirt().getName(), Long.parseLong(deploymentIdString), AuditLog.ActivityResult.SUCCESS, "");
                                eventBus.postAsync(msg);
                            } catch (Exception ex) {
                                // A background start failure is audited as a failed deploy with ID
                                // -1 and an empty name, even though the deployment row and
                                // registry entry remain.
                                eventBus.postAsync(new VirtDeployedMessage("", Instant.now(), -1L, userName,
                                        ex.getMessage(), remoteHost, AuditLog.ActivityResult.FAILURE));
                            }
                        });
            }

            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentSummary), 201);
        } catch (Exception ex) {
            eventBus.postAsync(new VirtDeployedMessage("", Instant.now(), -1, userName, ex.getMessage(),
                    request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Lists deployments; the filter and fetchChunks options are passed unchanged to
     * DeploymentService, which builds the JSON-ready list.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getDeployments(String filter,
            Boolean fetchChunks,
            SecurityContext securityContext,
            HttpServletRequest request) {

        try {
            return jsonOK(deploymentService.buildDeploymentList(filter, fetchChunks));

        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Returns one deployment's summary after DeploymentService converts it; an unknown ID fails in
     * requireDeployment and is mapped to an error response.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            DeploymentSummary deploymentSummary = deployment.getDeploymentSummary();
            return SvpServerResponse.jsonOK(JsonOutput.output(deploymentService.convertSummary(deploymentSummary)));
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Replaces a deployment's project content while keeping its deployment ID and virt ID. The
     * upload is verified before the old live deployment is removed, then the deployment is
     * rebuilt, its tags are reapplied, and it may be auto-started in the background.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response updateDeployment(String deploymentId,
            InputStream data,
            Boolean autoStart,
            String projectPassword,
            String contentType,
            SecurityContext securityContext,
            HttpServletRequest request) {

        String userName = securityContext.getUserPrincipal().getName();
        // Authorization is checked before any input is read or validated, so an unauthorized
        // caller always gets 403.
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, UPDATE_VIRT_XGROUP_DENIED);
        }

        try {

            // read all bytes to allow multiple reads .. eg. try to verify, reset and then store
            try (InputStream virtDefinitionIs = new ByteArrayInputStream(data.readAllBytes())) {
                // A null ID makes checkNotNull throw NullPointerException and a blank ID makes
                // checkArgument throw IllegalArgumentException; the outer catch maps both.
                checkArgument(!checkNotNull(deploymentId).trim().isEmpty(), "Invalid DeploymentID");
                String projectPasswordToUse = deploymentService.resolveProjectPassword(projectPassword, request);

                VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder(contentType);
                if (virtBuilder == null) {
                    eventBus.postAsync(new VirtRedeployedMessage(deploymentService.getVirtName(deploymentId), Instant.now(), Long.parseLong(deploymentId), userName, "Non-existing Content-Type",
                            request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
                    return SvpServerResponse.respond(400, "Unsupported Content-Type, must be one of [" + StringUtils.join(virtBuilderRegistry.getContentTypes(), ',')
                            + "]");
                }

                String virtId;
                long deploymentIdToUse = Long.parseLong(deploymentId);
                // The virt ID is taken from the existing DB row rather than the upload, so a
                // redeploy cannot change which virt the deployment ID refers to.
                virtId = deploymentDao.findVirtIDByDeploymentID(deploymentIdToUse);
                if (virtId == null) {
                    return badRequestResponse(deploymentId, request, userName,
                            "Could not find a virtual service deployed with deploymentID " + deploymentId + ".");
                }

                // Verification failures are logged and answered with 400 through
                // badRequestResponse. The previous deployment has not been touched at this point
                // and stays in place.
                try {
                    verifyProject(virtDefinitionIs, projectPasswordToUse, virtBuilder, virtId);
                    virtDefinitionIs.reset();
                } catch (Exception exception) {
                    logger.error(exception.getMessage(), exception);
                    return badRequestResponse(deploymentId, request, userName,
                            "Was unable to read project. " + capitalizeSentence(exception.getMessage()));
                }

                // The old live deployment is removed only after the new content has proved
                // readable.
                deploymentService.removeDeployment(deploymentId); // remove the previous deployment

                virtStorage.saveVirt(deploymentId, virtDefinitionIs); // replace previous content
                deploymentDao.updateContentType(deploymentIdToUse, contentType); // read again at the next start

                // prepare response
                deploymentDao.updateDeploymentActivityNow(deploymentIdToUse, userName);
                Instant dateDeployed = deploymentDao.getDateDeployedForDeploymentID(deploymentIdToUse);

                // For lazily loaded Swagger content the summary reports port -1, and nothing is
                // built or registered until it is needed.
                if (DeploymentService.isLazyLoadSwagger(contentType)) {
                    VirtUpdateSummary virtUpdateSummary = new VirtUpdateSummary(deploymentId, virtId, -1, userName,
                            dateDeployed);
                    return SvpServerResponse.jsonOK(JsonOutput.output(virtUpdateSummary));
                }

                Deployment deployment = deploymentService.createDeployment(deploymentId, virtId, userName, contentType, projectPasswordToUse);
                deployment.getDeploymentSummary().setDateDeployed(dateDeployed);
                deploymentService.putDeployment(deploymentId, deployment);

                // "reuse" deploymentSummary to update on auto-start status
                int port = deploymentService.syncPort(deployment, BooleanUtils.toBoolean(autoStart));
                // The persisted auto-start flag follows what the rebuilt virt reports after
                // syncPort, not the raw request parameter.
                boolean autoStartVirt = isAutoStartVirt(deployment.getDeploymentSummary().getVirtItem());
                deploymentDao.setAutoStartForDeploymentID(deploymentIdToUse, autoStartVirt);

                // now apply any tags already applied before we removed it
                deploymentService.applyTags(deploymentId, deployment);

                // The response summary carries the chosen port plus the same auto-start conflict
                // and too-many flags as a fresh deploy, each only set when auto-start is on.
                VirtUpdateSummary virtUpdateSummary = new VirtUpdateSummary(deploymentId, virtId, port, userName,
                        dateDeployed);
                virtUpdateSummary.setAutoStart(autoStartVirt);
                virtUpdateSummary.setAutoStartPortConflict(autoStartVirt && deploymentService.isPortUsedBy(port,
                        new DeploymentService.AutoStartedVirtPredicate(deployment.getDeploymentID())));
                virtUpdateSummary.setTooManyAutoStartVirts(autoStartVirt && deploymentService.tooManyAutoStarted());

                String virtName = deployment.getVirt().getName();

                eventBus.postAsync(new VirtRedeployedMessage(virtName, dateDeployed, deploymentIdToUse, userName, "",
                        request.getRemoteHost(), AuditLog.ActivityResult.SUCCESS));
                // The same conditions as createDeployment gate the background start; on success
                // the audit message uses the deployment date rather than the time the start
                // finished.
                if (deploymentService.checkAutoStartPort(port, autoStartVirt, userName, deployment.getVirt().getName(),
                        Long.parseLong(deploymentId)) && deploymentService.hasFreeSlot()) {

                    deployment.prepare();
                    String remoteHost = request.getRemoteHost();
                    ThreadPools.getThreadPool().submit(
                            () -> {
                                try {
                                    deploymentService.startDeployment(deployment);
                                    eventBus.postAsync(
                                            new VirtAutoStartedMessage(userName, dateDeployed,
                                                    deploymentService.getVirtName(deploymentId),
                                                    Long.parseLong(deploymentId), AuditLog.ActivityResult.SUCCESS, ""));
                                } catch (Exception e) {
                                    eventBus.postAsync(
                                            new VirtRedeployedMessage(deploymentService.getVirtName(deploymentId),
                                                    Instant.now(), Long.parseLong(deploymentId), userName, e.getMessage(),
                                                    remoteHost, AuditLog.ActivityResult.FAILURE));
                                }
                            });
                }

                return SvpServerResponse.jsonOK(JsonOutput.output(virtUpdateSummary));
            }

        } catch (Exception ex) {
            eventBus.postAsync(new VirtRedeployedMessage(deploymentService.getVirtName(deploymentId), Instant.now(),
                    Long.parseLong(deploymentId), userName, ex.getMessage(), request.getRemoteHost(),
                    AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Audits a failed redeploy with an empty message and returns 400 with a JSON body of the form
     * {"error": errorMessage}; the detailed text appears only in the response.
     */
    private Response badRequestResponse(String deploymentId, HttpServletRequest request, String userName,
            String errorMessage) {
        eventBus.postAsync(
                new VirtRedeployedMessage(deploymentService.getVirtName(deploymentId), Instant.now(),
                        Long.parseLong(deploymentId), userName, "", request.getRemoteHost(),
                        AuditLog.ActivityResult.FAILURE));
        return Response.status(BAD_REQUEST).entity(JsonOutput.simpleMap("error", errorMessage)).build();
    }

    /**
     * Turns an exception message into a sentence: null or empty gives "", "cannot open file" gives
     * "Cannot open file.", and "Bad input." keeps its existing period.
     */
    private String capitalizeSentence(String sentence) {
        return StringUtils.isEmpty(sentence) ? "" : Character.toUpperCase(sentence.charAt(0)) + sentence.substring(1)
                + (sentence.endsWith(".") ? "" : ".");
    }

    /**
     * Checks that the builder can open the content with the given password, using a fresh
     * RemoteVirtState for the virt ID. The built virt is discarded; a null result becomes a
     * VirtDispatchException, and exceptions from build propagate to the caller.
     */
    private void verifyProject(InputStream contents, String projectPassword, VirtBuilder virtBuilder, String virtId)
            throws Exception {
        var openVirt = virtBuilder.build(contents, new RemoteVirtState(virtId), projectPassword);
        if (openVirt == null) {
            throw new VirtDispatchException("There was an error when verifying the virtual service in the provided project.");
        }
    }

    /**
     * Removes a deployment from the live registry and the DB, sends analytics and a removal audit,
     * and returns a summary with port -1.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response deleteDeployment(String deploymentId, SecurityContext securityContext,
            HttpServletRequest request) {
        String userName = securityContext.getUserPrincipal().getName();
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, DELETE_VIRT_XGROUP_DENIED);
        }

        try {
            checkArgument(!checkNotNull(deploymentId).trim().isEmpty(), "Invalid DeploymentID");
            // removeDeployment returns the removed live Deployment, or null when none was
            // registered; the DB row is deleted in either case.
            Deployment deployment = deploymentService.removeDeployment(deploymentId);
            deploymentDao.delete(Integer.parseInt(deploymentId));

            // Under lazy loading a deployment may never have been built, so a missing live object
            // still counts as a successful delete and returns a summary with no virt ID.
            if (deployment == null && DeploymentService.shouldLazyLoadVirts()) {
                VirtUpdateSummary virtUpdateSummary = new VirtUpdateSummary(deploymentId, null, -1, userName,
                        Instant.now());
                return SvpServerResponse.jsonOK(JsonOutput.output(virtUpdateSummary));
            }

            // prepare analytics data, extract project
            Map<String, String> analyticsParameters = deploymentService.collectAnalyticsParameters(deployment.getDeploymentSummary().getVirtItem());

            //send event analytics
            analyticsManager.trackEvent("DeleteDeployment", analyticsParameters);
            String virtName = deployment.getVirt().getName();
            String remoteHost = request.getRemoteHost();
            eventBus.postAsync(new RemoteVirtRemovedMessage(virtName, Instant.now(),
                    Long.parseLong(deployment.getDeploymentID()), userName,
                    "", remoteHost, AuditLog.ActivityResult.SUCCESS));

            VirtUpdateSummary virtUpdateSummary = new VirtUpdateSummary(deploymentId,
                    deployment.getVirt().getVirtID(), -1, userName, Instant.now());
            return SvpServerResponse.jsonOK(JsonOutput.output(virtUpdateSummary));

        } catch (Exception ex) {
            eventBus.postAsync(new RemoteVirtRemovedMessage(deploymentService.getVirtName(deploymentId), Instant.now(),
                    Long.parseLong(deploymentId), userName, ex.getMessage(), request.getRemoteHost(),
                    AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Returns one logged message exchange found by its timestamp. The path value is parsed as a
     * long, so a non-numeric timestamp ends in the catch block.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response getMessageExchange(String deploymentId, String timestamp, SecurityContext securityContext,
            HttpServletRequest request) {
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            MessageExchange messageLog = deployment.getMessageExchangeByTimestamp(Long.parseLong(timestamp));
            // A missing entry is a plain 404 and is logged only as a warning.
            if (messageLog == null) {
                logger.warn("Could not find a MessageExchange with timestamp {}", timestamp);
                return SvpServerResponse.respond(404, "The log entry with the given timestamp does not exist");
            }
            return jsonOK(JsonOutput.output(messageLog));
        } catch (Exception ex) {
            logger.warn("Problem getting MessageExchange", ex);
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Starts a deployed virt in the background after synchronous checks. This handler's license
     * check, unlike the others, does not allow a grace period.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck
    public Response startVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        String userName = securityContext.getUserPrincipal().getName();
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, START_VIRT_XGROUP_DENIED);
        }
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            // A TCP virt on a port the service counts as reserved on Linux is refused with 409
            // before any start attempt.
            if (deployment.getDeploymentSummary().getVirt() instanceof TcpVirt tcpVirt
                    && deploymentService.isReservedPortOnLinux(tcpVirt.getPort())) {
                return SvpServerResponse.respond(409,
                        JsonOutput.simpleMap("error", "On Linux ports 1-1023 are reserved and can only be bound by root. Pick a different port and try again."));
            }
            // Starting a virt that is already running is audited as a failed start and answered
            // with 412.
            if (deploymentService.isVirtRunning(deployment)) {
                deploymentService.postRemoteStartFailed(deploymentId, userName, request.getRemoteHost(),
                        deployment.getVirt().getName(), "The Virt is already running");
                return SvpServerResponse.respond(412, "The virtual service is already running");
            }

            // startVirtChecked runs on the request thread, so any exception it throws is reported
            // in this response. The actual start then runs on the pool, and the returned summary
            // may reflect the virt before it has finished starting.
            deploymentService.startVirtChecked(deployment);
            String remoteHost = request.getRemoteHost();
            // bg starting deployment
            ThreadPools.getThreadPool().submit(() -> {
                try {
                    deploymentService.startDeployment(deployment);
                    deploymentService.postRemoteStarted(userName, deployment, remoteHost, true);
                } catch (Exception e) {
                    deploymentService.postRemoteStartFailed(deploymentId, userName, remoteHost,
                        deploymentService.getVirtName(deploymentId), e.getMessage());
                }
            });
            return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
        } catch (Exception ex) {
            deploymentService.postRemoteStartFailed(deploymentId, userName, request.getRemoteHost(),
                    deploymentService.getVirtName(deploymentId), ex.getMessage());
            return SvpServerResponse.respond(ex);
        }

    }

    /**
     * Handles a stop request; the stop message is posted only when the deployment has a runner.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response stopVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        String userName = securityContext.getUserPrincipal().getName();
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, STOP_VIRT_XGROUP_DENIED);
        }
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            // With no runner nothing is posted, and the current summary is returned with 200, so
            // stopping an idle virt is not treated as an error.
            if (deployment.getVirtRunner() != null) {
                deploymentService.postRemoteStopped(userName, deployment, request.getRemoteHost(), true);
            }
            return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
        } catch (Exception ex) {
            eventBus.postAsync(new HttpRemoteVirtStopMessage(deploymentService.getVirtName(deploymentId), Instant.now(),
                    Long.parseLong(deploymentId), userName, ex.getMessage(), request.getRemoteHost(),
                    AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Exports the deployment's project as a download, using the builder that matches the stored
     * content type. For virt ID "abc" the disposition header reads "attachment; filename =
     * abc.zip", and X-Auto-Start-Virt carries the auto-start flag.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response getVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            String virtId = deployment.getVirt().getVirtID();
            DeploymentSummary ds = deploymentService.convertSummary(deployment.getDeploymentSummary());
            VirtBuilder virtBuilder = virtBuilderRegistry.getVirtBuilder(ds.getContentType());
            return Response
                    .ok(deploymentService.exportProject(deployment, virtId, virtBuilder),
                            ds.getContentType())
                    .header(X_AUTO_START_VIRT_HEADER, isAutoStartVirt(ds.getVirtItem()))
                    .header("content-disposition", "attachment; filename = " + virtId + ".zip")
                    .build();
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Returns the deployment's recorded transactions as a JSON array, serialized with the shared
     * JsonMapper and sent with status 200.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response getTransactionLog(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            // Falls back to an empty list, which serializes as "[]", whenever no deployment object
            // is available.
            List<?> transactions = Collections.emptyList();
            if (deployment != null) {
                transactions = new RemoteTransactionLog(deployment.getTransactions()).getRemoteTransactions();
            }
            return Response.status(OK).entity(JsonMapper.getMapper().writeValueAsString(transactions)).build();
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Updates response delay, auto-start flag or port. Checks run in a fixed order: existence,
     * then a port change while running (412), port range (400), group authorization (403), and a
     * reserved Linux port (409). Changes are applied only after all checks pass.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response updateDeploymentMetadata(String deploymentId,
            Metadata metadata,
            SecurityContext securityContext,
            HttpServletRequest request) {

        String userName = securityContext.getUserPrincipal().getName();
        Integer newPort = metadata.getPort();
        Deployment deployment;
        // Only DeploymentNotFoundException is caught here; it is audited as a failed metadata
        // update and mapped to a response.
        try {
            deployment = deploymentService.requireDeployment(deploymentId);
        } catch (DeploymentNotFoundException ex) {
            eventBus.postAsync(new VirtMetadataUpdatedMessage(deploymentService.getVirtName(deploymentId),
                    Instant.now(), Long.parseLong(deploymentId), userName, ex.getMessage(),
                    request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }

        // verify new port range
        if (newPort != null && deploymentService.isVirtRunning(deployment)) {
            eventBus.postAsync(new VirtMetadataUpdatedMessage(deployment.getVirt().getName(), Instant.now(),
                    Long.parseLong(deploymentId), userName, UPDATE_METADATA_WHILE_VIRT_RUNNING,
                    request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(412, UPDATE_METADATA_WHILE_VIRT_RUNNING);
        }

        // Validators.validPort decides the range; the response text gives it as 0 to 65535.
        if (newPort != null && !Validators.validPort(newPort)) {
            eventBus.postAsync(new VirtMetadataUpdatedMessage(deployment.getVirt().getName(), Instant.now(),
                    Long.parseLong(deploymentId), userName, "Invalid port specified. Must be between 0 and 65535",
                    request.getRemoteHost(), AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(400, "Invalid port specified. The port must be a value between 0 and 65535.");
        }

        // The 403 message follows the first field present in the order auto-start, port, delay. A
        // body with none of them gets the port message because it would otherwise trigger a port
        // reallocation.
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            if (metadata.getAutoStart() != null) {
                return SvpServerResponse.respond(403, CHANGE_AUTO_START_XGROUP_DENIED);
            }
            if (metadata.getPort() != null) {
                return SvpServerResponse.respond(403, CHANGE_PORT_XGROUP_DENIED);
            }
            if (metadata.getResponseDelayMilliseconds() != null) {
                return SvpServerResponse.respond(403, CHANGE_DELAY_XGROUP_DENIED);
            }
            // with no field given the port is reallocated
            return SvpServerResponse.respond(403, CHANGE_PORT_XGROUP_DENIED);
        }

        if (metadata.getPort() != null && deploymentService.isReservedPortOnLinux(metadata.getPort())) {
            return SvpServerResponse.respond(409, "On Linux ports 1-1023 are reserved and can only be bound by root. Pick a different port and try again.");
        }

        try {
            Boolean autoStartMeta = metadata.getAutoStart();
            DeploymentSummary deploymentSummary = deployment.getDeploymentSummary();
            String remoteHost = request.getRemoteHost();

            // The delay is applied to the live deployment and copied onto the summary so the
            // response shows it straight away.
            if (metadata.getResponseDelayMilliseconds() != null) {
                deploymentService.setResponseDelay(deployment, metadata.getResponseDelayMilliseconds());
                deploymentSummary.setResponseDelayMilliseconds(metadata.getResponseDelayMilliseconds());
            }
            if (autoStartMeta != null) {
                deploymentService.setAutoStart(deployment, autoStartMeta, remoteHost, userName);
            }

            // An empty body, for example {}, reallocates the port through allocatePort. A body
            // with a port, such as {"port": 8089}, moves the virt there, and a body with only a
            // delay or auto-start value leaves the port unchanged.
            if (newPort == null
                    && autoStartMeta == null
                    && metadata.getResponseDelayMilliseconds() == null) {
                deploymentService.allocatePort(deployment, remoteHost, userName);
            } else if (newPort != null) {
                deploymentService.updatePort(deployment, newPort, request.getRemoteHost(), userName);
            }
            // update autostart conflict flag
            setAutoStartPortConflict(deploymentSummary.getVirtItem(), deploymentService.isPortUsedBy(getPortFrom(deployment.getDeploymentSummary().getVirtItem()),
                    new DeploymentService.AutoStartedVirtPredicate(deploymentId)));
            return SvpServerResponse.jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
        } catch (Exception ex) {
            eventBus.postAsync(new VirtMetadataUpdatedMessage(deploymentService.getVirtName(deploymentId), Instant.now(),
                    Long.parseLong(deploymentId), userName, ex.getMessage(), request.getRemoteHost(),
                    AuditLog.ActivityResult.FAILURE));
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Links an existing tag to a deployment. A tag ID below 1 means the tag name is unknown and
     * gives 404, checked before the deployment is required.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response assignTag(String deploymentId, Tag tag, SecurityContext securityContext,
            HttpServletRequest request) {
        String userName = securityContext.getUserPrincipal().getName();
        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, ASSIGN_TAG_XGROUP_DENIED);
        }

        try {
            long tagId = tagsDao.findTagIdByName(tag.getName());
            if (tagId < 1) {
                return SvpServerResponse.respond(404, "Tag does not exist");
            }

            Deployment deployment = deploymentService.requireDeployment(deploymentId);

            // A unique-constraint violation means the tag is already linked, so the call returns
            // 200 with the current summary instead of failing; any other DB error is mapped to a
            // response.
            try {
                tagsDao.linkTagIdToDeploymentId(Long.parseLong(deploymentId), tagId);
            } catch (Exception e) {
                if (deploymentService.isUniqueConstraintViolation(e)) {
                    return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
                } else {
                    return SvpServerResponse.respond(e);
                }
            }

            // applied to REST object and notify gui cache
            deployment.getDeploymentSummary().getVirtItem().getTags().add(new DeploymentTag(tag.getName()));
            // After a new link, the tag is added to the live summary and the full tag XML for the
            // deployment is broadcast, and the reply uses 201 to mark the new link.
            eventBus.postAsync(new DeploymentsTagsUpdatedMessage(deploymentService.getTagsXml(deploymentId)));
            return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()), 201);
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }

    }

    /**
     * Returns the summary after replacing its in-memory tag list with the tags read from the DB,
     * so the response reflects the persisted links.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getAssignedTags(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
        try {
            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            List<DeploymentTag> deploymentTags = tagsDao.findTagsByDeploymentID(Long.parseLong(deploymentId));
            deployment.getDeploymentSummary().getVirtItem().setTags(deploymentTags);

            return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }
    }

    /**
     * Removes a tag link. Both an unknown tag name and a tag that was not linked to this
     * deployment give the same 404 message.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response unassignTag(String deploymentId,
            String tagName,
            SecurityContext securityContext,
            HttpServletRequest request) {
        String userName = securityContext.getUserPrincipal().getName();

        boolean authorized = groupsAuthorization.isUserAuthorized(deploymentId, userName);
        if (!authorized) {
            return SvpServerResponse.respond(403, UNASSIGN_TAG_XGROUP_DENIED);
        }

        try {
            long tagId = tagsDao.findTagIdByName(tagName);
            if (tagId < 1) {
                return SvpServerResponse.respond(404, "Tag does not exist");
            }

            try {
                // The link row is deleted before the live deployment is looked up, so the DB
                // change stands even if requireDeployment later fails.
                long affected = tagsDao.unlinkTagIdFromDeploymentId(Long.parseLong(deploymentId), tagId);
                if (affected < 1) {
                    return SvpServerResponse.respond(404, "Tag does not exist");
                }
            } catch (Exception e) {
                return SvpServerResponse.respond(e);
            }

            Deployment deployment = deploymentService.requireDeployment(deploymentId);
            // List.remove matches through DeploymentTag.equals, so the live entry is dropped only
            // if a tag built from the same name compares as equal to it.
            deployment.getDeploymentSummary().getVirtItem().getTags().remove(new DeploymentTag(tagName));
            eventBus.postAsync(new DeploymentsTagsUpdatedMessage(deploymentService.getTagsXml(deploymentId)));

            return jsonOK(JsonOutput.output(deployment.getDeploymentSummary()));
        } catch (Exception ex) {
            return SvpServerResponse.respond(ex);
        }

    }
}
