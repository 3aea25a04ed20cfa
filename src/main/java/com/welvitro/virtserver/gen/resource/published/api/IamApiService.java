/*
 * Declares the handler for a JSON GET operation that reports which authentication protocol the
 * server uses. The single method receives the caller's security context and the raw servlet
 * request, both injected by the JAX-RS runtime through @Context. It returns a fully built
 * Response, so the status, headers and entity are all chosen by the implementation. The OpenAPI
 * annotations only document the operation: an AuthDetails body on success, an ErrorBody otherwise,
 * and either BasicAuth or BearerAuth as accepted credentials.
 */
package com.welvitro.virtserver.gen.resource.published.api;

import com.welvitro.virtserver.gen.resource.published.model.AuthDetails;
import com.welvitro.virtserver.gen.resource.published.model.ErrorBody;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public interface IamApiService {
    /**
     * An implementation can report failure through the Response it returns or by throwing
     * NotFoundException, which carries its own status code.
     */
    @GET
    @Produces({"application/json"})
    @Operation(summary = "Returns type of authentication protocol", description = "", tags = {"authentication"}, security = {@SecurityRequirement(name = "BasicAuth"), @SecurityRequirement(name = "BearerAuth")})
    @ApiResponses({@ApiResponse(responseCode = "200", description = "Authentication details", content = @Content(mediaType = "application/json", schema = @Schema(implementation = AuthDetails.class))), @ApiResponse(responseCode = "503", description = "The server is not ready to handle the request", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "200", description = "An error has occurred", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response iamGet(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;
}
