/*
 * Declares the /users routes as abstract methods: reading the caller's own record and the user
 * list, adding, editing and deleting users, editing a profile, and logging in and out. Each method
 * gets the security context and servlet request and may throw NotFoundException.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.model.v3.LoginRequest;
import com.welvitro.virtserver.gen.resource.model.v3.UserInfo;
import com.welvitro.virtserver.gen.resource.model.v3.UserProfileInformation;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/users")


@Api(description = "the users API")
public abstract class UsersApi  {

    /**
     * /self is a literal segment; JAX-RS prefers literal paths over templates, and the only
     * template here, {login}, is bound to DELETE, so GET /users/self lands on this method.
     */
    @GET
    @Path("/self")
    public abstract Response getSelfInformation(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @GET
    public abstract Response getUsersList(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * addUser and editUser share the root path and the UserInfo body and differ only in verb: POST
     * here, PUT below.
     */
    @POST
    @Consumes({ "application/json" })
    public abstract Response addUser(UserInfo user
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * No path segment names the user, so any identity the edit needs has to come from the UserInfo
     * body or the security context.
     */
    @PUT
    @Consumes({ "application/json" })
    public abstract Response editUser(UserInfo user
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @DELETE
    @Path("/{login}")
    public abstract Response deleteUser(@PathParam("login") String login
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Takes UserProfileInformation rather than UserInfo, and like editUser carries no login in the
     * path.
     */
    @PUT
    @Path("/profile")
    @Consumes({ "application/json" })
    public abstract Response editProfile(UserProfileInformation userProfileInfo
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @POST
    @Path("/login")
    @Consumes({ "application/json" })
    public abstract Response login(LoginRequest loginRequest
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @POST
    @Path("/logout")
    public abstract Response logout(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
