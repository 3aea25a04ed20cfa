/*
 * A JAX-RS route table for deployments. Each abstract method pairs an HTTP verb and a path under
 * /deployments with the parameters Jersey injects, and the subclass supplies the behaviour. Every
 * method also receives the SecurityContext and the raw servlet request, so the implementation can
 * see the caller and read headers that are not bound as parameters. Each method may throw
 * NotFoundException, which carries an HTTP status code as well as the message.
 */
package com.welvitro.virtserver.gen.resource.api.v1;

import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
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
 * Routes of the v1.1 deployments API. The resource class overrides every method without repeating
 * these annotations, so the routes, parameter bindings and media types come from here. The
 * resource passes its arguments on to the v3 resource by position, so each is bound to what v3
 * reads in that place: virt id, project password, Content-Type. The upload and redeploy bodies are
 * read raw, whatever their type.
 */
@Path("/deployments")


@Api(description = "the deployments API")
public abstract class DeploymentsApi  {

    @POST
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Deploys a virtual service from a project zip or a Swagger 2 / OpenAPI 3 spec (JSON or YAML); the Content-Type tells which", response = void.class, tags={  })
    public abstract Response createDeployment(@ApiParam(value = "The project zip or spec" ,required=true) InputStream virtContents
,@ApiParam(value = "The id of the virtual service in the project; required for project zips"  )  @QueryParam("virtID")  String virtID
,@ApiParam(value = "The project password, URL-encoded; else taken from the projectPassword header"  )  @QueryParam("projectPassword")  String projectPassword
,@HeaderParam("Content-Type") String contentType
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Takes no filter or paging parameters; only the injected context reaches the implementation.
     */
    @GET
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Lists the deployments", response = void.class, tags={  })
    public abstract Response getDeployments(@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * deploymentId is bound as a String, so a malformed id reaches the implementation instead of
     * being turned into a 404 by Jersey's parameter conversion.
     */
    @GET
    @Path("/{deploymentId}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Returns one deployment", response = void.class, tags={  })
    public abstract Response getDeployment(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * autoStart is a boxed Boolean, so when the query parameter is absent it arrives as null
     * rather than false, and the implementation can tell "not given" from "off".
     */
    @PUT
    @Path("/{deploymentId}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Replaces the content of a deployment", response = void.class, tags={  })
    public abstract Response updateDeployment(@PathParam("deploymentId") String deploymentId
,@ApiParam(value = "The project zip or spec" ,required=true) InputStream data
,@ApiParam(value = "Whether the virtual service starts with the server"  )  @QueryParam("autoStart")  Boolean autoStart
,@ApiParam(value = "The project password, URL-encoded; else taken from the projectPassword header"  )  @QueryParam("projectPassword")  String projectPassword
,@HeaderParam("Content-Type") String contentType
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Shares its path with getDeployment and updateDeployment; the HTTP verb alone selects this
     * method.
     */
    @DELETE
    @Path("/{deploymentId}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Removes a deployment", response = void.class, tags={  })
    public abstract Response deleteDeployment(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * A POST with no body; the action is the last path segment.
     */
    @POST
    @Path("/{deploymentId}/start")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Starts the virtual service", response = void.class, tags={  })
    public abstract Response startVirt(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * The mirror of startVirt: same path shape, no body, and the action is in the final segment.
     */
    @POST
    @Path("/{deploymentId}/stop")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Stops the virtual service", response = void.class, tags={  })
    public abstract Response stopVirt(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * The response carries its own content type and a content-disposition header.
     */
    @GET
    @Path("/{deploymentId}/virt")
    @io.swagger.annotations.ApiOperation(value = "", notes = "Exports the virtual service as a project zip", response = void.class, tags={  })
    public abstract Response getVirt(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Matches only when nothing follows transaction-log; one more segment selects
     * getMessageExchange below.
     */
    @GET
    @Path("/{deploymentId}/transaction-log")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Returns the latest request/response exchanges", response = void.class, tags={  })
    public abstract Response getTransactionLog(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * timestamp arrives as a String, so parsing it as milliseconds, and rejecting bad input, is
     * left to the implementation; for example /deployments/7/transaction-log/123456 passes
     * "123456".
     */
    @GET
    @Path("/{deploymentId}/transaction-log/{timestamp}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Returns the exchange logged at the given time (milliseconds)", response = void.class, tags={  })
    public abstract Response getMessageExchange(@PathParam("deploymentId") String deploymentId
,@PathParam("timestamp") String timestamp
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * One of the two JSON bodies here, with assignTag. Jersey deserialises the body into Metadata,
     * and a request with any other Content-Type is refused with 415 before this method runs.
     */
    @PUT
    @Path("/{deploymentId}/metadata")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Changes port, auto-start or response delay; an empty body allocates a free port", response = void.class, tags={  })
    public abstract Response updateDeploymentMetadata(@PathParam("deploymentId") String deploymentId
,@ApiParam(value = "The settings to change" ,required=true) Metadata metadata
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * The tag is identified by the request body here, but by the tagName path segment in
     * unassignTag.
     */
    @POST
    @Path("/{deploymentId}/tags")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Assigns an existing tag to the deployment", response = void.class, tags={  })
    public abstract Response assignTag(@PathParam("deploymentId") String deploymentId
,@ApiParam(value = "The tag to assign" ,required=true) Tag tag
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Shares its path with assignTag; GET reads the tags and POST adds one.
     */
    @GET
    @Path("/{deploymentId}/tags")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Returns the deployment with its tags", response = void.class, tags={  })
    public abstract Response getAssignedTags(@PathParam("deploymentId") String deploymentId
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;

    /**
     * Removes by the name in the path and takes no body.
     */
    @DELETE
    @Path("/{deploymentId}/tags/{tagName}")
    @Produces({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Unassigns a tag from the deployment", response = void.class, tags={  })
    public abstract Response unassignTag(@PathParam("deploymentId") String deploymentId
,@PathParam("tagName") String tagName
,@Context SecurityContext securityContext, @Context HttpServletRequest request)
    throws NotFoundException;
}
