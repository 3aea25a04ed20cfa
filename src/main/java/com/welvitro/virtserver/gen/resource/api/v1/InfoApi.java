/*
 * A JAX-RS route for GET /info/activity-log, which the subclass implements. The basicAuth entry
 * only records the scheme in the generated API description; the annotation enforces nothing.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/info")


@Api(description = "the info API")
public abstract class InfoApi  {

    @GET
    @Path("/activity-log")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Gets the latest deploy, update, remove, start and stop entries", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getActivityLog(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
