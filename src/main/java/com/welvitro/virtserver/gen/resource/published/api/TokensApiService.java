/*
 * Declares the token operations that TokensApi forwards to, with the same parameter lists as the
 * resource methods. An implementation gets the deserialized Credentials (for creation) or nothing
 * but the request itself (for deletion), along with the caller's security context and raw servlet
 * request. It returns the complete Response. The annotations repeat the HTTP contract declared on
 * TokensApi: JSON output, BasicAuth for creating a token and BearerAuth for deleting one.
 */
package com.welvitro.virtserver.gen.resource.published.api;

import com.welvitro.virtserver.gen.resource.published.model.Credentials;
import com.welvitro.virtserver.gen.resource.published.model.ErrorBody;
import com.welvitro.virtserver.gen.resource.published.model.Token;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Whatever token createToken issues must be one that deleteToken can later recognise from an
 * incoming bearer request.
 */
public interface TokensApiService {
    /**
     * Checks the supplied credentials and issues a token; the expected replies are 201 with a
     * Token, or 401 with an ErrorBody.
     */
    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(summary = "Create a token", description = "Create a bearer token to be used for authorization", tags = {"users"}, security = @SecurityRequirement(name = "BasicAuth"))
    @ApiResponses({@ApiResponse(responseCode = "201", description = "The token was successfully created", content = @Content(mediaType = "application/json", schema = @Schema(implementation = Token.class))), @ApiResponse(responseCode = "401", description = "Access token is missing or invalid", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response createToken(@Parameter(in = ParameterIn.DEFAULT, description = "") Credentials body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;

    /**
     * Revokes only the token that authenticated this request; the expected replies are 204, 401
     * for a missing or invalid token, or 403 when not permitted.
     */
    @DELETE
    @Produces({"application/json"})
    @Operation(summary = "Delete token", description = "Deletes the token used to perform this request", tags = {"users"}, security = @SecurityRequirement(name = "BearerAuth"))
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The token was successfully deleted"), @ApiResponse(responseCode = "401", description = "Access token is missing or invalid", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "403", description = "Operation not permitted", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    Response deleteToken(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException;
}
