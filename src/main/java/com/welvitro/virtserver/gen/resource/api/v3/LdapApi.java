/*
 * Binds four routes under /ldap to abstract methods that a subclass implements: GET and POST on
 * /ldap itself, POST on /ldap/check and GET on /ldap/enabled. Each method gets only the security
 * context and the raw servlet request.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The POST bodies are JSON objects that the implementation reads from the request itself.
 */
@Path("/ldap")


@Api(description = "the ldap API")
public abstract class LdapApi  {

    @GET
    public abstract Response getLdapSettings(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @POST
    public abstract Response setLdapSettings(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @POST
    @Path("/check")
    public abstract Response checkLdapCredentials(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @GET
    @Path("/enabled")
    public abstract Response isLdapEnable(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
