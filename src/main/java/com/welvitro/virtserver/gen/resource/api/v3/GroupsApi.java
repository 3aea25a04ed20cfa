/*
 * Maps group management requests under /groups to a service obtained from a factory. Each handler
 * binds path parameters and any request body to typed arguments. It forwards them, in the same
 * order and with the security context, to the matching delegate method and returns that method's
 * Response untouched. The status codes listed in the annotations and all access decisions
 * therefore depend on the delegate. The handlers share no state besides the delegate field.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.api.v3.factories.GroupsApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v3.DeploymentReference;
import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Class-level path prefix; every method path below is appended to it, so "/{groupId}" becomes
 * /groups/{groupId}.
 */
@Path("/groups")


@Api(description = "the groups API")
public class GroupsApi  {
   
  /**
   * Built once per resource instance through the factory; all seven handlers call this one object,
   * so changing the factory's implementation changes every endpoint at once.
   */
  private final GroupsApiService delegate = GroupsApiServiceFactory.getGroupsApi();

    @PUT
    @Path("/{groupId}/deployments")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Add a deployment to a group. If the deployment is already member of another group, it is reassigned.", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Deployment added to group", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Deployment not added to group as the user is not a member of that group, deployment is already in a group that user has no access to or user login not found", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not added to group as the group or deployment does not exist", response = void.class) })
    public Response addDeploymentToGroup(@ApiParam(value = "",required=true) @PathParam("groupId") Integer groupId
,@ApiParam(value = "Deployment to add" ,required=true) DeploymentReference deploymentRef
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // Reassigning a deployment that is already in another group, as the notes describe, is the
        // delegate's work; this line only forwards.
        return delegate.addDeploymentToGroup(groupId,deploymentRef, securityContext);
    }
    @POST
    
    @Consumes({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Adds a new group", response = GroupInfo.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Group added and returned", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 400, message = "Group with specfied name already exists", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Group not updated as the the operation is not permitted", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Group, deployment or user not found", response = GroupInfo.class) })
    public Response addGroup(@ApiParam(value = "Group entry to add" ,required=true) GroupInfo data
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // The delegate decides the 400 for a duplicate name and builds the returned GroupInfo.
        return delegate.addGroup(data, securityContext);
    }
    /**
     * DELETE /groups/{groupId} shares its path with getGroup and updateGroup, and JAX-RS picks
     * among them by HTTP method alone.
     */
    @DELETE
    @Path("/{groupId}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Delete a group", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Group was deleted", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Group not deleted as the the operation is not permitted", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Group not found", response = void.class) })
    public Response deleteGroup(@ApiParam(value = "",required=true) @PathParam("groupId") Integer groupId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.deleteGroup(groupId, securityContext);
    }
    /**
     * GET /groups/5 lands here, while GET /groups with no further segment goes to getGroups.
     */
    @GET
    @Path("/{groupId}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Get a group", response = GroupInfo.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Specified group returned", response = GroupInfo.class) })
    public Response getGroup(@ApiParam(value = "",required=true) @PathParam("groupId") Integer groupId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getGroup(groupId, securityContext);
    }
    /**
     * Matches only the collection path /groups for GET; no query parameters are bound, so the
     * delegate builds the whole list from the security context alone.
     */
    @GET
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Get all groups", response = GroupInfo.class, responseContainer = "List", authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "All groups returned", response = GroupInfo.class, responseContainer = "List") })
    public Response getGroups(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.getGroups(securityContext);
    }
    /**
     * DELETE /groups/7/deployments/12 binds groupId 7 and deploymentId 12; both are Integers
     * passed by position, so swapping them in the forwarded call would still compile but would
     * target the wrong group and deployment.
     */
    @DELETE
    @Path("/{groupId}/deployments/{deploymentId}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Remove a deployment from a group", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Deployment removed from group", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 400, message = "Deployment is not member of that group", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Deployment not removed from group as the user is not a member of that group or user login not found", response = void.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Deployment not removed from group as the group or deployment does not exist", response = void.class) })
    public Response removeDeploymentFromGroup(@ApiParam(value = "",required=true) @PathParam("groupId") Integer groupId
,@ApiParam(value = "",required=true) @PathParam("deploymentId") Integer deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // Argument order matches GroupsApiService: group first, then deployment.
        return delegate.removeDeploymentFromGroup(groupId,deploymentId, securityContext);
    }
    /**
     * PUT /groups/{groupId} differs from addDeploymentToGroup only by the trailing /deployments
     * segment. A request that leaves off that suffix is routed here instead, and its body is read
     * as GroupInfo.
     */
    @PUT
    @Path("/{groupId}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Update a group", response = GroupInfo.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Group was updated and returned", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 400, message = "Group with specfied name already exists", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 403, message = "Group not updated as the the operation is not permitted", response = GroupInfo.class),
        @io.swagger.annotations.ApiResponse(code = 404, message = "Group, deployment or user not found", response = GroupInfo.class) })
    public Response updateGroup(@ApiParam(value = "",required=true) @PathParam("groupId") Integer groupId
,@ApiParam(value = "Group update, the new state that the group should have. Will replace the current state. Any field with null specified will be kept as is and is not changed. " ,required=true) GroupInfo group
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // Merging non-null fields into the stored group, as the parameter description states,
        // happens in the delegate; this method passes the body through as received.
        return delegate.updateGroup(groupId,group, securityContext);
    }
}
