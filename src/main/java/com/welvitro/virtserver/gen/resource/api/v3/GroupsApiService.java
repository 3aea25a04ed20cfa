/*
 * Abstract contract behind the groups resource, with one method per endpoint. Each method takes
 * the bound path and body values plus the caller's security context and returns the complete
 * Response, error statuses included.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.model.v3.DeploymentReference;
import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class GroupsApiService {
    public abstract Response addDeploymentToGroup(Integer groupId,DeploymentReference deploymentRef, SecurityContext securityContext) throws NotFoundException;
    public abstract Response addGroup(GroupInfo data, SecurityContext securityContext) throws NotFoundException;
    public abstract Response deleteGroup(Integer groupId, SecurityContext securityContext) throws NotFoundException;
    public abstract Response getGroup(Integer groupId, SecurityContext securityContext) throws NotFoundException;
    public abstract Response getGroups(SecurityContext securityContext) throws NotFoundException;
    /**
     * Both ids come from matched path segments that passed Integer conversion, so neither is null
     * when this is called through the resource.
     */
    public abstract Response removeDeploymentFromGroup(Integer groupId,Integer deploymentId, SecurityContext securityContext) throws NotFoundException;
    public abstract Response updateGroup(Integer groupId,GroupInfo group, SecurityContext securityContext) throws NotFoundException;
}
