package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Routes of the v1.1 tags API. The resource class overrides every method without repeating these
 * annotations, so the routes, parameter bindings and media types come from here. The resource
 * passes its arguments on to the v3 resource, so each is bound to what v3 reads: tags are
 * addressed by name, and the list flag is v3's withUsage.
 */
@Path("/tags")


@Api(description = "the tags API")
public abstract class TagsApi  {

    @POST
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Creates a tag", response = Tag.class, tags={  })
    public abstract Response createTag(@ApiParam(value = "The tag to create" ,required=true) Tag tag
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @GET
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Lists the tags, optionally with the number of deployments using each", response = void.class, tags={  })
    public abstract Response getServerTags(@ApiParam(value = "Include usage counts"  )  @QueryParam("withUsage")  Boolean withUsage
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @PUT
    @Path("/{tagName}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Renames a tag", response = Tag.class, tags={  })
    public abstract Response updateTag(@PathParam("tagName") String tagName
,@ApiParam(value = "The tag with its new name" ,required=true) Tag tag
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    @DELETE
    @Path("/{tagName}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Deletes a tag", response = void.class, tags={  })
    public abstract Response deleteTag(@PathParam("tagName") String tagName
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
