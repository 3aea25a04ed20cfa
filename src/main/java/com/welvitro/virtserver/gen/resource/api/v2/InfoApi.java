/*
 * Declares the GET routes under /info that return audit log entries, either across all deployments
 * or for one deployment, narrowed by limit, a time window and sort order.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/info")


@Api(description = "the info API")
public abstract class InfoApi  {

    /**
     * Every query parameter is boxed and has no default, so each one left out reaches the resource
     * as null. The window is documented as half-open: startTime=1000&endTime=2000 covers 1000 up
     * to 1999 milliseconds.
     */
    @GET
    @Path("/audit-log")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the audit log for all deployments", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getAuditLog(@ApiParam(value = "Defines how many log entries should be fetched") @QueryParam("limit") Integer limit
,@ApiParam(value = "Unix timestamp in milliseconds, inclusive") @QueryParam("startTime") Long startTime
,@ApiParam(value = "Unix timestamp in milliseconds, exclusive") @QueryParam("endTime") Long endTime
,@ApiParam(value = "Newest entries first") @QueryParam("descending") Boolean descending
,@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * deploymentID is bound as a Long, so a non-numeric segment such as /audit-log/abc fails
     * conversion and JAX-RS answers 404 without calling the method.
     */
    @GET
    @Path("/audit-log/{deploymentID}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the audit log for the provided deploymentID", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getAuditLogByDeploymentID(@ApiParam(value = "", required = true) @PathParam("deploymentID") Long deploymentID
,@ApiParam(value = "Defines how many log entries should be fetched") @QueryParam("limit") Integer limit
,@ApiParam(value = "Unix timestamp in milliseconds, inclusive") @QueryParam("startTime") Long startTime
,@ApiParam(value = "Unix timestamp in milliseconds, exclusive") @QueryParam("endTime") Long endTime
,@ApiParam(value = "Newest entries first") @QueryParam("descending") Boolean descending
,@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
