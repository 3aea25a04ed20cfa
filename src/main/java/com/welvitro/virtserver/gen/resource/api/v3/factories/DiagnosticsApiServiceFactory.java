/*
 * Creates one delegate when the class loads and returns that same instance from every call to the
 * getter.
 */
package com.welvitro.virtserver.gen.resource.api.v3.factories;

import com.welvitro.virtserver.gen.resource.api.v3.DiagnosticsApiService;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Diagnostics are served by DiagnosticsResource; this delegate only answers 501 for a bare
 * DiagnosticsApi.
 */
public class DiagnosticsApiServiceFactory {
    /**
     * The anonymous subclass holds no fields, so the one instance can answer concurrent requests
     * without locking.
     */
    private static final DiagnosticsApiService service = new DiagnosticsApiService() {
        @Override
        public Response getDiagnostics(SecurityContext securityContext) {
            return Response.status(Response.Status.NOT_IMPLEMENTED).build();
        }
    };

    public static DiagnosticsApiService getDiagnosticsApi() {
        return service;
    }
}
