/*
 * Builds a single stub GroupsApiService at class load and hands it out through a static getter;
 * each of its seven methods ignores its arguments and routes to one helper that builds the reply.
 */
package com.welvitro.virtserver.gen.resource.api.v3.factories;

import com.welvitro.virtserver.gen.resource.api.v3.GroupsApiService;
import com.welvitro.virtserver.gen.resource.model.v3.DeploymentReference;
import com.welvitro.virtserver.gen.resource.model.v3.GroupInfo;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The served groups resource overrides every GroupsApi method, so this delegate only answers 501
 * for a bare GroupsApi.
 */
public class GroupsApiServiceFactory {
    /**
     * Created once during static initialisation, so getGroupsApi never returns null and never
     * builds a new object.
     */
    private static final GroupsApiService service = new GroupsApiService() {
        @Override
        public Response addDeploymentToGroup(Integer groupId, DeploymentReference deploymentRef, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response addGroup(GroupInfo data, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response deleteGroup(Integer groupId, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response getGroup(Integer groupId, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response getGroups(SecurityContext securityContext) {
            return notImplemented();
        }

        // groupId and deploymentId are never read; even null ids yield 501 rather than an error.
        @Override
        public Response removeDeploymentFromGroup(Integer groupId, Integer deploymentId, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response updateGroup(Integer groupId, GroupInfo group, SecurityContext securityContext) {
            return notImplemented();
        }
    };

    /**
     * Returns the same object on each call; callers get no per-request instance.
     */
    public static GroupsApiService getGroupsApi() {
        return service;
    }

    /**
     * Builds a new 501 Response with no entity on every call, so no Response object is shared
     * between requests.
     */
    private static Response notImplemented() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }
}
