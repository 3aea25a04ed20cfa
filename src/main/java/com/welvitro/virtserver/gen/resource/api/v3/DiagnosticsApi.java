/*
 * Serves GET /diagnostics as a zip download by passing the caller's security context to a service
 * implementation supplied by a factory. The endpoint adds nothing itself, so the report's content
 * and status come entirely from that service.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.api.v3.factories.DiagnosticsApiServiceFactory;

import io.swagger.annotations.Api;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/diagnostics")


@Api(description = "the diagnostics API")
public class DiagnosticsApi  {
	
	/**
	 * Obtained once when the resource object is built; which implementation answers depends on the
	 * factory.
	 */
	private final DiagnosticsApiService delegate = DiagnosticsApiServiceFactory.getDiagnosticsApi();

    @GET
    @Produces({ "application/zip" })
    @io.swagger.annotations.ApiOperation(value = "Collect logs, configuration and more that is useful for investigating bugs and strange behaviour.", notes = "", response = File.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Diagnostics report successfully created and returned as zip", response = File.class) })
    public Response getDiagnostics(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // The Response is returned unchanged, so headers and the zip body are set by the delegate.
        return delegate.getDiagnostics( securityContext);
    }
}
