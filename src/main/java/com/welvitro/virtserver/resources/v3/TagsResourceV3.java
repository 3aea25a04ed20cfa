/*
 * Manages the server's tags under /api/v3/tags through TagsDAO and keeps clients informed over the
 * ReadyApiEventBus. Each successful create, update or delete reposts the full tag list as a
 * TagsUpdatedMessage for the socket. Deletes and updates also post a TagUpdatedMessage carrying
 * the ids of the deployments that use the tag. Before a delete or rename,
 * findAuthorizedDeployments asks GroupsAuthorization about the deployments using the tag and
 * throws a ForbiddenException, which the handlers turn into 403. Unique-constraint failures are
 * detected by message text: they count as success on create and give 409 on update.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.event.tags.TagUpdatedMessage;
import com.welvitro.servicev.event.tags.TagsUpdatedMessage;
import com.welvitro.virtserver.db.dao.TagsDAO;
import com.welvitro.virtserver.gen.resource.api.v3.TagsApi;
import com.welvitro.virtserver.gen.resource.model.v3.Tag;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.utils.GroupsAuthorization;
import com.welvitro.virtserver.resources.websocket.SocketOutput;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang.BooleanUtils;
import org.jdbi.v3.core.statement.UnableToExecuteStatementException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/api/v3/tags")
@ReadyApiEventHandler
public class TagsResourceV3 extends TagsApi {

    /**
     * Texts sent with the 403 responses when the tag is used by a deployment the caller may not
     * modify.
     */
    private static final String DELETE_FORBIDDEN_MESSAGE = "The user is not allowed to delete the tag as it is used by at least one virtual" +
            " service the user has no permission to modify.";
    private static final String UPDATE_FORBIDDEN_MESSAGE = "The user is not allowed to update the tag as it is used by at least one virtual" +
            " service the user has no permission to modify.";

    private final static Logger LOGGER = LoggerFactory.getLogger(TagsResourceV3.class);

    private final TagsDAO tagsDAO;
    private final ReadyApiEventBus readyApiEventBus;
    private final GroupsAuthorization groupsAuthorization;

    @Inject
    public TagsResourceV3(TagsDAO tagsDAO, ReadyApiEventBus readyApiEventBus, GroupsAuthorization groupsAuthorization) {
        this.tagsDAO = tagsDAO;
        this.readyApiEventBus = readyApiEventBus;
        this.groupsAuthorization = groupsAuthorization;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response createTag(Tag tag, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            String tagName = tag.getName();
            // A null or empty name is rejected with 400 before any database access.
            if (StringUtils.isNullOrEmpty(tagName)) {
                return SvpServerResponse.respond(400, "Invalid tag name");
            }
            tagsDAO.saveTagToDB(tagName);
            broadcastTags();
            return SvpServerResponse.jsonOK(JsonOutput.output(tag), 201);
        } catch (Exception e) {
            // Creating a name that already exists returns the tag through the one-argument jsonOK
            // instead of 201, so a repeated create does not fail, and no broadcast is sent in that
            // case.
            if (isUniqueViolation(e)) {
                return SvpServerResponse.jsonOK(JsonOutput.output(tag));
            }
            LOGGER.warn("Exception while posting tag", e);
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getServerTags(Boolean withUsage, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            // BooleanUtils.toBoolean treats null as false, so leaving out withUsage returns the
            // plain tag list.
            if (BooleanUtils.toBoolean(withUsage)) {
                return SvpServerResponse.jsonOK(JsonOutput.output(tagsDAO.findAllTagsWithUsage()));
            }
            return SvpServerResponse.jsonOK(JsonOutput.output(tagsDAO.findAll()));
        } catch (Exception e) {
            LOGGER.debug("Exception while getting tags", e);
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response deleteTag(String tagName, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            // The deployment ids are read before the delete so they can still be sent in the
            // TagUpdatedMessage after it.
            List<String> relatedDeployments = findAuthorizedDeployments(tagName, securityContext, DELETE_FORBIDDEN_MESSAGE);

            long deletedRows = tagsDAO.deleteTagFromDB(tagName);
            // Zero deleted rows means no tag of that name existed, so nothing is broadcast and 404
            // is returned.
            if (deletedRows < 1) {
                return SvpServerResponse.respond(404, "Tag does not exist");
            } else {
                postTagUpdatedMessage(relatedDeployments);
                broadcastTags();
                return Response.ok().build();
            }
        } catch (Exception e) {
            LOGGER.warn("Exception while deleting tag", e);
            // The authorization check throws inside the try block, so its exception lands here and
            // is mapped to 403 with its message; any other error goes to the general mapping.
            if (e instanceof ForbiddenException) {
                return SvpServerResponse.respond(403, e.getMessage());
            }
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response updateTag(String tagName, Tag tag, SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            // Only the new name is validated here; the row count of the DAO update decides whether
            // the old name in the path existed.
            if (StringUtils.isNullOrEmpty(tag.getName())) {
                return SvpServerResponse.respond(400, "Invalid tag name");
            }
            findAuthorizedDeployments(tagName, securityContext, UPDATE_FORBIDDEN_MESSAGE);
            long updatedRows = tagsDAO.updateTagInDB(tagName, tag.getName());
            if (updatedRows < 1) {
                return SvpServerResponse.respond(404, "Tag does not exist");
            } else {
                // Deployments are looked up by the new name, because the rename has already been
                // written.
                broadcastDeploymentTagUpdate(tag.getName());
                broadcastTags();
                return SvpServerResponse.jsonOK(JsonOutput.output(tag));
            }
        } catch (Exception e) {
            // Renaming onto an existing tag name breaks the unique constraint and is reported as
            // 409 Conflict.
            if (isUniqueViolation(e)) {
                return SvpServerResponse.respond(409);
            }
            LOGGER.warn("Exception while putting tag", e);
            if (e instanceof ForbiddenException) {
                return SvpServerResponse.respond(403, e.getMessage());
            }
            return SvpServerResponse.respond(e);
        }
    }

    private void broadcastDeploymentTagUpdate(String tagName) {
        postTagUpdatedMessage(tagsDAO.findDeploymentIDsByTagName(tagName));
    }

    /**
     * A null or empty list posts nothing, so a tag with no deployments sends no per-deployment
     * message.
     */
    private void postTagUpdatedMessage(List<String> deploymentIds) {
        if (deploymentIds != null && deploymentIds.size() > 0) {
            readyApiEventBus.postAsync(new TagUpdatedMessage(deploymentIds));
        }
    }

    /**
     * Writes out the whole current tag list, adds the TAGS socket padding and posts the result
     * asynchronously. An IOException here is only logged, so the REST call still succeeds.
     */
    private void broadcastTags() {
        try {
            String allTags = SocketOutput.streamingToString(JsonOutput.output(tagsDAO.findAll()));
            this.readyApiEventBus.postAsync(
                    new TagsUpdatedMessage(
                            SocketOutput.addResourcePadding(
                                    SocketOutput.SocketInfo.TAGS, allTags)
                    )
            );
        } catch (IOException e) {
            LOGGER.warn("Could not post updated tags to the socket due to: " + e.getMessage());
        }
    }

    /**
     * True for a jdbi statement failure whose cause message contains "unique" in any letter case;
     * for example, a cause message holding "UNIQUE constraint failed" gives true.
     */
    private boolean isUniqueViolation(Exception exception) {
        return exception instanceof UnableToExecuteStatementException &&
                exception.getCause().getMessage() != null &&
                exception.getCause().getMessage().toLowerCase().contains("unique");
    }

    @NotNull
    private List<String> findAuthorizedDeployments(String tagName, SecurityContext securityContext, String forbiddenMessage) {
        List<String> relatedDeployments = tagsDAO.findDeploymentIDsByTagName(tagName);
        String loginName = securityContext.getUserPrincipal().getName();
        if (!groupsAuthorization.isUserAuthorized(relatedDeployments, loginName)) {
            throw new ForbiddenException(forbiddenMessage);
        }
        return relatedDeployments;
    }

}
