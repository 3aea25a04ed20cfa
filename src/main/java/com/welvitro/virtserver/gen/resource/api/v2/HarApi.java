/*
 * Declares the JAX-RS routes under /har for listing, deleting and downloading HAR log files; the
 * overriding resource supplies the behaviour, and every method also receives the injected
 * SecurityContext and servlet request. Files are named either by a single path segment or by a
 * JSON list of names in the body.
 */
package com.welvitro.virtserver.gen.resource.api.v2;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/har")


@Api(description = "the har API")
public abstract class HarApi  {

    /**
     * The basicAuth entry only describes the operation in the generated Swagger model; nothing in
     * this annotation checks credentials.
     */
    @GET
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "List the HAR log files with their sizes", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response getFilesInformation(@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * fileName is one path segment, so a name containing a slash cannot be addressed here; the
     * bulk removeFiles shares DELETE but sits on the bare /har path.
     */
    @DELETE
    @Path("/{fileName}")
    
    @io.swagger.annotations.ApiOperation(value = "", notes = "Delete one HAR log file", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response removeFile(@ApiParam(value = "", required = true) @PathParam("fileName") String fileName
,@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * Without a body every HAR log file is deleted.
     */
    @DELETE
    
    @Consumes({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Delete the listed HAR log files", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response removeFiles(@ApiParam(value = "File names") List<String> fileNames
,@Context SecurityContext securityContext, @Context HttpServletRequest request);

    /**
     * POST under /fetch, so it does not clash with DELETE /{fileName} even for a file literally
     * named fetch.
     */
    @POST
    @Path("/fetch")
    
    @Consumes({ "application/json" })
    @io.swagger.annotations.ApiOperation(value = "", notes = "Download the listed HAR log files as a zip", response = void.class, authorizations = {
        @io.swagger.annotations.Authorization(value = "basicAuth")
    }, tags={  })
    public abstract Response fetchFiles(@ApiParam(value = "File names", required = true) List<String> fileNames
,@Context SecurityContext securityContext, @Context HttpServletRequest request);
}
