/*
 * Declares the POST /admin/shutdown route that asks the overriding resource to shut the server
 * down.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/admin")


@Api(description = "the admin API")
public abstract class AdminApi  {

    /**
     * Takes no parameters besides the injected context; the basicAuth entry documents the expected
     * scheme but does not enforce it.
     */
    @POST
    @Path("/shutdown")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Shut the server down", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response serverShutdown(@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
