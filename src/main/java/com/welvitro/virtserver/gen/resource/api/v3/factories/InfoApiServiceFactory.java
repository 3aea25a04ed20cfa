/*
 * Supplies one static stub InfoApiService, built at class load, whose six methods all ignore their
 * arguments and answer through a shared helper.
 */
package com.welvitro.virtserver.gen.resource.api.v3.factories;

import com.welvitro.virtserver.gen.resource.api.v3.InfoApiService;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The served info resource overrides every InfoApi method, so this delegate only answers 501 for
 * a bare InfoApi.
 */
public class InfoApiServiceFactory {
    /**
     * Because every method funnels into notImplemented, changing the reply for the whole info API
     * means editing that one helper.
     */
    private static final InfoApiService service = new InfoApiService() {
        @Override
        public Response getAboutInformation(SecurityContext securityContext) {
            return notImplemented();
        }

        // Null count, from, to or sortAscending cause no error here, since none of them is read.
        @Override
        public Response getAuditLog(Integer count, Long from, Long to, Boolean sortAscending, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response getAuditLogByDeploymentID(Long deploymentID, Integer count, Long from, Long to, Boolean sortAscending, SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response getReleaseNotes(SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response getServerName(SecurityContext securityContext) {
            return notImplemented();
        }

        @Override
        public Response setServerName(SecurityContext securityContext) {
            return notImplemented();
        }
    };

    /**
     * Returns the instance created in the static initialiser on every call.
     */
    public static InfoApiService getInfoApi() {
        return service;
    }

    /**
     * Each call builds a new 501 Response with no entity.
     */
    private static Response notImplemented() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }
}
