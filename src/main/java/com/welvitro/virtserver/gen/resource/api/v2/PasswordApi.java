/*
 * Declares a single POST route, /password/unlock, that takes JSON credentials and hands them to
 * the overriding resource.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import com.welvitro.virtserver.gen.resource.model.v2.Credentials;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/password")


@Api(description = "the password API")
public abstract class PasswordApi  {

    @POST
    @Path("/unlock")
    @Consumes({ "application/json" })
    public abstract Response unlockUser(Credentials credentials
,@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
