/*
 * Declares the license operations that LicenseApi forwards to, one method for each resource method
 * with identical parameter lists. An implementation receives already-converted arguments (a
 * deserialized ActivationInfo, or a raw file stream with its content-disposition and a converted
 * activationInfo field) together with the caller's security context and servlet request. It must
 * return a complete Response, because the resource wraps nothing around it. The JAX-RS and OpenAPI
 * annotations repeat those on LicenseApi and describe the same HTTP contract: JSON output,
 * admin-tagged operations, and BasicAuth or BearerAuth credentials.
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

/**
 * Both activation overloads must be implemented even when only one input form is expected, since
 * LicenseApi calls each of them directly.
 */
public interface LicenseApiService {
    /**
     * Deactivates the license; the request carries no body, so the outcome can depend only on the
     * current license state and the caller's identity.
     */
    @DELETE
    @Produces({"application/json"})
    @Operation(summary = "Deactivate the license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Successfully deactivated"), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response licenseDelete(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * Returns the current license; the implementation chooses the JSON entity placed in the 200
     * response.
     */
    @GET
    @Produces({"application/json"})
    @Operation(summary = "Retrieve a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response licenseGet(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * JSON-body activation; the ActivationInfo reaches this method exactly as LicenseApi received
     * it, so validation belongs here and invalid input is documented as a 400 with an ErrorBody.
     */
    @POST
    @Consumes({"application/json", "multipart/form-data"})
    @Produces({"application/json"})
    @Operation(summary = "Activate a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "400", description = "The request could not be performed", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response licensePost(@Parameter(in = ParameterIn.DEFAULT, description = "" ) ActivationInfo body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * Multipart activation; fileInputStream and fileDetail describe the same "file" part, and the
     * stream has not been consumed when this method is called.
     */
    @POST
    @Consumes({"application/json", "multipart/form-data"})
    @Produces({"application/json"})
    @Operation(summary = "Activate a license", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = ""), @ApiResponse(responseCode = "400", description = "The request could not be performed", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response licensePost(@FormDataParam("file") InputStream fileInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail,@Parameter(description = "") @FormParam("activationInfo")LicenseActivationInfoActivationInfo activationInfo, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * Forces the license session to update so the license is active again; a server that is not
     * ready is documented to answer 503 with an ErrorBody.
     */
    @POST
    @Path("/reclaim")
    @Produces({"application/json"})
    @Operation(summary = "Forces an update of the license session", description = "", tags = {"admin"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = "License successfully reclaimed, so that it is now activated again"), @ApiResponse(responseCode = "503", description = "The server is not ready to handle the request", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response licenseReclaimPost(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;
}
