/*
 * Handles password changes and account unlocks under /password. Each POST reads a JSON body into a
 * model object and forwards it with the caller's security context to a factory-supplied service.
 * The handler returns that service's Response directly.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.api.v3.factories.PasswordApiServiceFactory;
import com.welvitro.virtserver.gen.resource.model.v3.ChangePasswordInfo;
import com.welvitro.virtserver.gen.resource.model.v3.Credentials;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/password")


@Api(description = "the password API")
public class PasswordApi  {

  /**
   * Single delegate created with the resource and shared by both handlers.
   */
  private final PasswordApiService delegate = PasswordApiServiceFactory.getPasswordApi();

    @POST
    @Path("/edit")
    
    @Consumes({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "A user edits his password", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Password successfully changed", response = void.class) })
    public Response editPassword(@ApiParam(value = "Password entry to update" ,required=true) ChangePasswordInfo data
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        // Which account is changed is decided by the delegate from the body and the security
        // context.
        return delegate.editPassword(data, securityContext);
    }
    /**
     * POST /password/unlock reads a Credentials body naming the user to unlock; the delegate
     * judges whether the caller may do so.
     */
    @POST
    @Path("/unlock")
    
    @Consumes({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Unlock a blocked user", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    @io.swagger.annotations.ApiResponses(value = { 
        @io.swagger.annotations.ApiResponse(code = 200, message = "Successful operation", response = void.class) })
    public Response unlockUser(@ApiParam(value = "Username to unlock" ,required=true) Credentials credentials
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException {
        return delegate.unlockUser(credentials, securityContext);
    }
}
