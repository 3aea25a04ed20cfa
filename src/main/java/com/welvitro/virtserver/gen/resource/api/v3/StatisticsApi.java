/*
 * Binds GET /statistics/{deploymentId} to one abstract method that takes the deployment from the
 * path and an optional time window from the query string.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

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

@Path("/statistics")


@Api(description = "the statistics API")
public abstract class StatisticsApi  {

    /**
     * A path segment or query value that can't be converted to Long fails JAX-RS parameter binding
     * and is answered with 404 before the method runs. startDate and endDate are boxed, so an
     * omitted parameter arrives as null and filling in the default window is left to the
     * implementation.
     */
    @GET
    @Path("/{deploymentId}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Request counts of a deployment in a time window, the last 24 hours by default", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getDeploymentStatistics(@ApiParam(value = "", required = true) @PathParam("deploymentId") Long deploymentId
,@ApiParam(value = "Unix timestamp in milliseconds") @QueryParam("startDate") Long startDate
,@ApiParam(value = "Unix timestamp in milliseconds") @QueryParam("endDate") Long endDate
,@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
