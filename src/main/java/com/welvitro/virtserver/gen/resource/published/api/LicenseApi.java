/*
 * JAX-RS resource rooted at /api/license that deactivates (DELETE), reads (GET), activates (two
 * POST forms) and reclaims (POST /reclaim) the server license. Each resource method passes its
 * arguments unchanged to the injected LicenseApiService and returns whatever Response that service
 * builds, so all license behaviour lives behind the service interface. The two activation methods
 * share the same path and media types. One takes an ActivationInfo entity and the other takes an
 * uploaded file plus an activationInfo form field. Every operation is documented as accepting
 * BasicAuth or BearerAuth credentials.
 */
package com.welvitro.virtserver.gen.resource.published.api;

import com.welvitro.virtserver.gen.resource.published.model.ActivationInfo;
import com.welvitro.virtserver.gen.resource.published.model.ErrorBody;
import com.welvitro.virtserver.gen.resource.published.model.LicenseActivationInfoActivationInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.InputStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/api/license")
/**
 * The base of the implementation for the methods defined in {@link com.welvitro.virtserver.gen.resource.published.api.LicenseApiService}
 */
public class LicenseApi {

    /**
     * Delegate that does all the work; none of the methods below inspect, validate or change the
     * arguments before handing them over.
     */
    private LicenseApiService service;

    /**
     * The delegate stays null here, so the forwarding methods only work on an instance built
     * through the injecting constructor.
     */
    protected LicenseApi(){
    }

    /**
     * The container supplies the LicenseApiService implementation here, and this constructor is
     * the only place the delegate is assigned.
     */
    @Inject
    public LicenseApi(LicenseApiService service) {
        this.service = service;
    }

    /**
     * DELETE on /api/license with no request body; the outcome is documented as a 200 response.
     */
    @DELETE
    @Produces({"application/json"})
    @Operation(summary = "Deactivate the license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Successfully deactivated"), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response licenseDelete(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The service alone decides the status and entity of the reply.
        return service.licenseDelete(context, request);
    }

    /**
     * GET on /api/license returns the current license as JSON, built entirely by the service.
     */
    @GET
    @Produces({"application/json"})
    @Operation(summary = "Retrieve a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response licenseGet(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        return service.licenseGet(context, request);
    }

    /**
     * Activation form whose request entity is read by a JAX-RS message body reader into an
     * ActivationInfo before the call.
     */
    @POST
    @Consumes({"application/json", "multipart/form-data"})
    @Produces({"application/json"})
    @Operation(summary = "Activate a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "400", description = "The request could not be performed", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response licensePost(@Parameter(in = ParameterIn.DEFAULT, description = "" ) ActivationInfo body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The deserialized body is forwarded as is, so any checks on its fields belong to the
        // service.
        return service.licensePost(body, context, request);
    }

    /**
     * Multipart activation form: the "file" part arrives twice, once as its content stream and
     * once as its content-disposition metadata, and the "activationInfo" form field is converted
     * to LicenseActivationInfoActivationInfo.
     */
    @POST
    @Consumes({"application/json", "multipart/form-data"})
    @Produces({"application/json"})
    @Operation(summary = "Activate a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "400", description = "The request could not be performed", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response licensePost(@FormDataParam("file") InputStream fileInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail,@Parameter(description = "") @FormParam("activationInfo")LicenseActivationInfoActivationInfo activationInfo, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The file stream is handed over unread, so reading it (and closing it, if needed) is the
        // service's job.
        return service.licensePost(fileInputStream, fileDetail, activationInfo, context, request);
    }

    @POST
    @Path("/reclaim")
    @Produces({"application/json"})
    @Operation(summary = "Forces an update of the license session", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = "License successfully reclaimed, so that it is now activated again"), @ApiResponse(responseCode = "503", description = "The server is not ready to handle the request", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response licenseReclaimPost(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The documented replies are 200 once the license is active again, or 503 when the server
        // is not ready.
        return service.licenseReclaimPost(context, request);
    }

}
