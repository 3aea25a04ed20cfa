/*
 * Declares five JAX-RS operations on users: list all, add one, and get, update or delete one
 * chosen by the userName path segment. The two methods that take a body read JSON into a User, and
 * every method produces JSON. Each also receives the caller's SecurityContext and the servlet
 * request, which the container injects through @Context, so an implementation can check who is
 * calling.
 */
package com.welvitro.virtserver.gen.resource.published.api;

import com.welvitro.virtserver.gen.resource.published.model.User;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Implemented by the users resource, which carries the class path. A PUT changes only the fields
 * present in the body.
 */
public interface UsersApiService {
    @GET
    @Produces({"application/json"})
    Response getUsers(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    Response addUser(User body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * The userName comes from the path, so /{userName} under the resource path selects the user;
     * get, update and delete all use this template.
     */
    @GET
    @Path("/{userName}")
    @Produces({"application/json"})
    Response getUser(@PathParam("userName") String userName, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    @PUT
    @Path("/{userName}")
    @Consumes({"application/json"})
    @Produces({"application/json"})
    Response updateUser(@PathParam("userName") String userName, User body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    @DELETE
    @Path("/{userName}")
    @Produces({"application/json"})
    Response deleteUser(@PathParam("userName") String userName, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;
}
