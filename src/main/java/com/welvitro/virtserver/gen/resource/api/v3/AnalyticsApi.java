/*
 * Declares one GET route, the bare /analytics path, that returns the parameters analytics is
 * reported with.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/analytics")


@Api(description = "the analytics API")
public abstract class AnalyticsApi  {

    @GET
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return the parameters analytics is reported with", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getAnalyticsInfo(@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
