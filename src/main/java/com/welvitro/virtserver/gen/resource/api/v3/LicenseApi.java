/*
 * Binds GET /license to one abstract method that returns JSON and is documented for swagger as
 * using basic authentication.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/license")


@Api(description = "the license API")
public abstract class LicenseApi  {

    /**
     * response = void.class only affects the generated docs; the body is whatever the returned
     * Response carries. Unlike LdapApi and UsersApi, no NotFoundException is declared, so an
     * implementation can't throw that checked exception.
     */
    @GET
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Return information about the installed license", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })
    public abstract Response getLicenseInfo(@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
