/*
 * A JAX-RS resource under /api/v3/groups that creates, lists, reads, updates and deletes groups,
 * and adds deployments to a group or removes them from it. Create, update and delete carry the
 * admin role annotation. The two deployment endpoints instead check in code whether the caller is
 * an admin or a member of the group. Requests are validated before any write, and create and
 * update do their writes inside jdbi.inTransaction. The blank-name and name-length rules are
 * shared by create and update, and each deployment membership change posts an audit message to the
 * event bus.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.welvitro.ready.core.EventBus;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.DeploymentDAO;
import com.welvitro.virtserver.db.dao.GroupDAO;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.gen.resource.api.v3.GroupsApi;
import com.welvitro.virtserver.gen.resource.model.v3.DeploymentReference;
import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.jdbi.v3.core.Jdbi;
import org.jetbrains.annotations.NotNull;

@Path("/api/v3/groups")
public class GroupsResourceV3 extends GroupsApi
{
    /**
     * Upper bound measured with String.length(): a 255-character name passes and a 256-character
     * name is rejected with NAME_TOO_LONG_MESSAGE.
     */
    private final static int MAX_NAME_LENGTH = 255;
    private final static String GROUP_NOT_FOUND_MESSAGE = "Group does not exist";
    /**
     * Built once when the class loads, so the message always quotes the current MAX_NAME_LENGTH.
     */
    private final static String NAME_TOO_LONG_MESSAGE = String.format(
            "Group name can not be longer than %s characters", MAX_NAME_LENGTH);
    private final static String BLANK_NAME_MESSAGE = "Group name must contain at least one none-whitespace character";
    private final static String DUPLICATE_NAME_MESSAGE = "There is already a group with that name";
    /**
     * Filled with a List, whose toString gives text such as "Deployments [3, 7] does not exist".
     */
    private final static String DEPLOYMENTS_NOT_FOUND_FORMAT = "Deployments %s does not exist";

    private final GroupDAO groupDAO;
    private final UserDAO userDAO;
    private final DeploymentDAO deploymentDAO;
    private final VirtServerUsers users;
    private final Jdbi jdbi;
    private final DeploymentService deploymentService;

    /**
     * Guice injects every collaborator; jdbi is the instance bound under the name "svp-db".
     */
    @Inject
    public GroupsResourceV3(
            GroupDAO groupDAO, UserDAO userDAO,
            DeploymentDAO deploymentDAO, VirtServerUsers users,
            @Named("svp-db") Jdbi jdbi,
            DeploymentService deploymentService)
    {
        this.groupDAO = groupDAO;
        this.userDAO = userDAO;
        this.deploymentDAO = deploymentDAO;
        this.users = users;
        this.jdbi = jdbi;
        this.deploymentService = deploymentService;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(value = Role.ADMIN)
    @POST
    public Response addGroup(GroupInfo groupInfo, @Context SecurityContext securityContext,
            @Context HttpServletRequest request)
    {
        // The group id is returned by groupDAO.saveGroup, so an id supplied by the client is
        // rejected rather than ignored.
        if (groupInfo.getId() != null)
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Id should not be present when creating a new group");
        }

        // The null check must come first, because isBlank on null would throw; isBlank is true for
        // both "" and whitespace-only names such as "   ".
        if (groupInfo.getName() == null || groupInfo.getName().isBlank())
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    BLANK_NAME_MESSAGE);
        }

        if (groupInfo.getName().length() > MAX_NAME_LENGTH)
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    NAME_TOO_LONG_MESSAGE);
        }

        if (groupDAO.groupWithNameExists(groupInfo.getName()))
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    DUPLICATE_NAME_MESSAGE);
        }
        // createGroup can throw NotFoundException for an unknown login or deployment, and JAX-RS
        // turns that into a 404 instead of this 200.
        int groupId = createGroup(groupInfo);
        // The response echoes the request body with only the new id added, so users and
        // deployments appear exactly as the client sent them.
        groupInfo.setId(groupId);
        return SvpServerResponse.jsonOK(JsonOutput.output(groupInfo), Response.Status.OK.getStatusCode());
    }

    @Override
    @RequiresAuthentication
    @GET
    public Response getGroups(@Context SecurityContext securityContext,
            @Context HttpServletRequest request)
    {
        // There is no role annotation here, so any authenticated user gets the full list of
        // groups.
        List<GroupInfo> groups = groupDAO.getGroups();
        return SvpServerResponse.jsonOK(JsonOutput.output(groups), Response.Status.OK.getStatusCode());
    }

    @Override
    @RequiresAuthentication
    @GET
    @Path("/{groupId}")
    public Response getGroup(@PathParam("groupId") Integer groupId,
            @Context SecurityContext securityContext, @Context HttpServletRequest request)
    {
        // An absent group yields a bare 404 with no message body, unlike the endpoints that use
        // SvpServerResponse.respond.
        return groupDAO.getGroup(groupId)
                .map(group -> SvpServerResponse.jsonOK(JsonOutput.output(group), Response.Status.OK.getStatusCode()))
                .orElse(Response.status(Response.Status.NOT_FOUND).build());
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(value = Role.ADMIN)
    @DELETE
    @Path("/{groupId}")
    public Response deleteGroup(@PathParam("groupId") Integer groupId,
            @Context SecurityContext securityContext, @Context HttpServletRequest request)
    {
        // The existence check lets a missing id produce 404 rather than a 200 for a delete that
        // did nothing.
        if (groupDAO.groupExists(groupId))
        {
            groupDAO.deleteGroup(groupId);
            return Response.status(Response.Status.OK).build();
        }
        else
        {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(value = Role.ADMIN)
    @PUT
    @Path("/{groupId}")
    public Response updateGroup(@PathParam("groupId") Integer groupId, @RequestBody GroupInfo groupInfo,
            @Context SecurityContext securityContext, @Context HttpServletRequest request)
    {
        // The body id is optional, but if present it must equal the path id: path 5 with body id 6
        // gives 400. Integer.equals compares values, not references.
        if (groupInfo.getId() != null && !groupId.equals(groupInfo.getId()))
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Group id in body must match group id in path");
        }

        // A null name means the name is left unchanged, so name validation only runs when a name
        // is given.
        if (groupInfo.getName() != null)
        {
            if (groupInfo.getName().isBlank())
            {
                return SvpServerResponse.respond(
                        Response.Status.BAD_REQUEST.getStatusCode(), BLANK_NAME_MESSAGE);
            }
            if (groupInfo.getName().length() > MAX_NAME_LENGTH)
            {
                return SvpServerResponse.respond(
                        Response.Status.BAD_REQUEST.getStatusCode(), NAME_TOO_LONG_MESSAGE);
            }
        }

        // applyGroupUpdate returns its Response from inside the transaction callback. An unknown
        // group throws NotFoundException out of inTransaction, which JAX-RS maps to 404.
        return jdbi.inTransaction(handle -> groupDAO.getGroup(groupId)
                .map(group -> applyGroupUpdate(groupId, groupInfo, group))
                .orElseThrow(() -> new NotFoundException(GROUP_NOT_FOUND_MESSAGE)));
    }

    /**
     * group is the stored state and groupInfo is the partial update. Validation runs first
     * (deployments, then name), then the writes, then the response is completed.
     */
    private Response applyGroupUpdate(Integer groupId, GroupInfo groupInfo, GroupInfo group)
    {
        if (groupInfo.getDeployments() != null)
        {
            // Every unknown id is collected before responding: a request for [4, 9] where only 9
            // is missing returns "Deployments [9] does not exist" with 404.
            List<Integer> missingDeployments = findMissingDeployments(groupInfo);
            if (!missingDeployments.isEmpty())
            {
                return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(),
                        String.format(DEPLOYMENTS_NOT_FOUND_FORMAT, missingDeployments));
            }
        }

        // Keeping the current name is excluded from the duplicate check; otherwise a group would
        // clash with itself.
        if (groupInfo.getName() != null && !groupInfo.getName().equals(group.getName())
                && groupDAO.groupWithNameExists(groupInfo.getName()))
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    DUPLICATE_NAME_MESSAGE);
        }
        persistGroupChanges(groupId, groupInfo, group);
        // This runs after persisting, so fields missing from the body are filled from the stored
        // state read before the update. The id always comes from the stored group, even when the
        // body omitted it.
        copyMissingFields(groupInfo, group);
        return SvpServerResponse.jsonOK(JsonOutput.output(groupInfo), Response.Status.OK.getStatusCode());
    }

    private void copyMissingFields(GroupInfo groupInfo, GroupInfo group)
    {
        groupInfo.setId(group.getId());
        if (groupInfo.getName() == null)
        {
            groupInfo.setName(group.getName());
        }
        if (groupInfo.getUsers() == null)
        {
            groupInfo.setUsers(group.getUsers());
        }
        if (groupInfo.getDeployments() == null)
        {
            groupInfo.setDeployments(group.getDeployments());
        }
    }

    @NotNull
    private List<Integer> findMissingDeployments(GroupInfo groupInfo)
    {
        // This makes one groupDAO.deploymentExists call per requested id and keeps duplicates and
        // order.
        return groupInfo.getDeployments().stream()
                .filter(deploymentId -> !groupDAO.deploymentExists(deploymentId))
                .collect(Collectors.toList());
    }

    /**
     * A null list leaves that part of the group alone, while a non-null list replaces it entirely,
     * including an empty list that clears it.
     */
    private void persistGroupChanges(Integer groupId, GroupInfo groupInfo, GroupInfo group)
    {
        if (groupInfo.getName() != null)
        {
            groupDAO.updateName(groupId, groupInfo.getName());
        }
        if (groupInfo.getUsers() != null)
        {
            // With stored [alice, bob] and requested [bob, carol], alice is removed and then carol
            // is added. Both sets go through resolveUserIds, which throws NotFoundException on any
            // unknown login.
            Set<Integer> usersToRemove = resolveUserIds(difference(group.getUsers(), groupInfo.getUsers()));
            groupDAO.removeUsersFromGroup(usersToRemove, groupId);
            Set<Integer> usersToAdd = resolveUserIds(difference(groupInfo.getUsers(), group.getUsers()));
            groupDAO.addUsersToGroup(usersToAdd, groupId);
        }
        if (groupInfo.getDeployments() != null)
        {
            // Every requested deployment is passed to addDeploymentToGroup, including ones already
            // in the group. Then stored ones not requested are removed: stored [1, 2] and
            // requested [2, 3] adds 2 and 3 and removes 1. removeDeploymentFromGroup takes only
            // the deployment id.
            groupInfo.getDeployments().forEach(deploymentId -> groupDAO.addDeploymentToGroup(deploymentId, group.getId()));
            difference(group.getDeployments(), groupInfo.getDeployments()).forEach(groupDAO::removeDeploymentFromGroup);
        }
    }

    // Elements of left that are not contained in right
    public <T> List<T> difference(List<T> left, List<T> right)
    {
        // The copy leaves both inputs unchanged. removeAll drops every occurrence found in right,
        // and both lists must be non-null because ArrayList's constructor and removeAll throw
        // NullPointerException on null.
        List<T> leftCopy = new ArrayList<>(left);
        leftCopy.removeAll(right);

        return leftCopy;
    }

    @Override
    @RequiresAuthentication
    @PUT
    @Path("/{groupId}/deployments")
    public Response addDeploymentToGroup(@PathParam("groupId") Integer groupId,
            @RequestBody DeploymentReference deploymentReference, @Context SecurityContext securityContext,
            @Context HttpServletRequest request)
    {
        // getId is unboxed into an int, so the body must carry an id.
        int deploymentId = deploymentReference.getId();
        // The principal's login serves three purposes: looking up the user row, checking admin
        // status, and naming the actor in the audit.
        String username = securityContext.getUserPrincipal().getName();
        Optional<Integer> optionalUserId = userDAO.getUserIdFromLogin(username);
        // An authenticated login with no matching user row is refused with 403.
        if (optionalUserId.isEmpty())
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), "User login not found");
        int userId = optionalUserId.get();
        boolean isAdmin = users.isAdmin(username);

        // Checks run in a fixed order: group exists, caller belongs to it, deployment exists, then
        // the deployment's current group. So a non-member asking for a missing group gets 404, not
        // 403.
        if (!groupDAO.groupExists(groupId))
        {
            return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(),
                    GROUP_NOT_FOUND_MESSAGE);
        }
        if (!isAdmin && !groupDAO.userInGroupExists(userId, groupId))
        {
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(),
                    "User is not member of that group");
        }
        if (!groupDAO.deploymentExists(deploymentId))
        {
            return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(),
                    "Deployment does not exist");
        }
        // A non-admin may move a deployment that is already grouped only if they also belong to
        // its current group. Admins skip this check.
        if (!isAdmin && groupDAO.deploymentGrouped(deploymentId))
        {
            int deploymentGroupId = deploymentDAO.getDeploymentGroup(deploymentId);
            if (!groupDAO.userInGroupExists(userId, deploymentGroupId))
            {
                return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(),
                        "Deployment is already in a group user has no access to");
            }
        }
        groupDAO.addDeploymentToGroup(deploymentId, groupId);
        // The audit runs only after the write succeeds, so rejected requests are never audited.
        auditDeploymentGroupChange(Audit.Action.DEPLOYMENT_GROUP, deploymentId,
                "added to", groupId, request, username);
        return Response.status(Response.Status.OK).build();
    }

    @Override
    @RequiresAuthentication
    @DELETE
    @Path("/{groupId}/deployments/{deploymentId}")
    public Response removeDeploymentFromGroup(@PathParam("groupId") Integer groupId,
            @PathParam("deploymentId") Integer deploymentId,
            @Context SecurityContext securityContext, @Context HttpServletRequest request)
    {
        // The same caller lookup as in addDeploymentToGroup: an unknown login gets 403 before any
        // group check.
        String username = securityContext.getUserPrincipal().getName();
        Optional<Integer> optionalUserId = userDAO.getUserIdFromLogin(username);
        if (optionalUserId.isEmpty())
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), "User login not found");
        if (!groupDAO.groupExists(groupId))
        {
            return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(),
                    GROUP_NOT_FOUND_MESSAGE);
        }
        if (!users.isAdmin(username) && !groupDAO.userInGroupExists(optionalUserId.get(), groupId))
        {
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(),
                    "User is not member of that group");
        }
        if (!groupDAO.deploymentExists(deploymentId))
        {
            return SvpServerResponse.respond(Response.Status.NOT_FOUND.getStatusCode(),
                    "Deployment does not exist");
        }
        // This two-argument check asks whether the deployment belongs to this particular group, so
        // removing it through some other group's path gives 400 and changes nothing.
        if (!groupDAO.deploymentGrouped(deploymentId, groupId))
        {
            return SvpServerResponse.respond(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Deployment is not part of that group");
        }
        groupDAO.removeDeploymentFromGroup(deploymentId);

        auditDeploymentGroupChange(Audit.Action.DEPLOYMENT_UNGROUP, deploymentId,
                "removed from", groupId, request, username);
        return Response.status(Response.Status.OK).build();
    }

    /**
     * verb fills the description, for example "Deployment added to group 'Team A'". The group name
     * is read after the change, and the group still exists in both callers.
     */
    private void auditDeploymentGroupChange(Audit.Action action, int deploymentId, String verb,
            int groupId, HttpServletRequest request, String username)
    {
        // deploymentService takes the id as a string, so 42 is passed as "42". The virt name found
        // there labels the audit message.
        String virtName = deploymentService.getDeployment(Long.toString(deploymentId))
                .getVirt().getName();
        String groupName = groupDAO.getGroupName(groupId);
        String auditDescription = String.format("Deployment %s group '%s'", verb, groupName);
        // The message is posted through postAsync rather than delivered inline.
        EventBus.getEventBus().postAsync(new VirtServerAuditMessage(virtName, request, username,
                deploymentId, action, auditDescription));
    }

    private int createGroup(GroupInfo groupInfo)
    {
        return jdbi.inTransaction(h -> {
            // Users are resolved before saveGroup, so an unknown login throws before the group row
            // is written. A null user list counts as empty.
            Set<Integer> userIds = resolveUserIds(groupInfo.getUsers() == null ? List.of() : groupInfo.getUsers());
            int groupId = groupDAO.saveGroup(groupInfo.getName());
            groupDAO.addUsersToGroup(userIds, groupId);
            // Deployments are checked only after the group and its users are saved. A missing one
            // throws NotFoundException out of the inTransaction callback, and the caller then gets
            // a 404.
            addDeploymentsToGroup(groupInfo, groupId);
            return groupId;
        });
    }

    private void addDeploymentsToGroup(GroupInfo groupInfo, int groupId)
    {
        if (groupInfo.getDeployments() != null)
        {
            List<Integer> missingDeployments = findMissingDeployments(groupInfo);
            if (!missingDeployments.isEmpty())
            {
                throw new NotFoundException(String.format(DEPLOYMENTS_NOT_FOUND_FORMAT, missingDeployments));
            }
            groupInfo.getDeployments().forEach(deploymentId -> groupDAO.addDeploymentToGroup(deploymentId, groupId));
        }
    }

    @NotNull
    private Set<Integer> resolveUserIds(List<String> users)
    {
        // A set removes duplicates, so ["ann", "ann"] gives one id. Every missing login is
        // gathered before throwing, so one error lists them all.
        HashSet<Integer> userIds = new HashSet<>();
        Set<String> missingUsers = new HashSet<>();
        users.forEach((login) ->
                userDAO.getUserIdFromLogin(login).ifPresentOrElse(userIds::add,
                        () -> missingUsers.add(login)));
        if (!missingUsers.isEmpty())
        {
            throw new NotFoundException("Users " + missingUsers + " does not exist");
        }
        return userIds;
    }
}
