/*
 * JAX-RS resource at /api/tokens that issues a bearer token from posted credentials and deletes
 * the token used to authenticate the current request. Each method forwards its arguments unchanged
 * to the injected TokensApiService and returns that service's Response, so issuing, storing and
 * revoking tokens all happen behind the interface. Creation is documented under BasicAuth and
 * deletion under BearerAuth. A client therefore signs in with basic credentials, uses the returned
 * Token as its bearer credential, and later revokes that same token with DELETE.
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

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Both methods answer at exactly /api/tokens and are told apart only by their HTTP method.
 */
@Path("/api/tokens")
/**
 * The base of the implementation for the methods defined in {@link com.welvitro.virtserver.gen.resource.published.api.TokensApiService}
 */
public class TokensApi {

    /**
     * Delegate that performs all token handling; the resource adds no checks of its own.
     */
    private TokensApiService service;

    /**
     * The delegate stays null here, so the forwarding methods only work on an instance built
     * through the injecting constructor.
     */
    protected TokensApi(){
    }

    /**
     * The container supplies the TokensApiService implementation here, and this constructor is the
     * only place the delegate is assigned.
     */
    @Inject
    public TokensApi(TokensApiService service) {
        this.service = service;
    }

    /**
     * The JSON request entity is deserialized into Credentials before the call; success is
     * documented as 201 with a Token body, and bad credentials as 401.
     */
    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Operation(summary = "Create a token", description = "Create a bearer token to be used for authorization", tags = {"users"}, security = @SecurityRequirement(name = "BasicAuth"))
    @ApiResponses({@ApiResponse(responseCode = "201", description = "The token was successfully created", content = @Content(mediaType = "application/json", schema = @Schema(implementation = Token.class))), @ApiResponse(responseCode = "401", description = "Access token is missing or invalid", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response createToken(@Parameter(in = ParameterIn.DEFAULT, description = "") Credentials body, @Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The service builds the full reply, including the 201 status.
        return service.createToken(body, context, request);
    }

    /**
     * DELETE takes no body: the token to remove is the one presented with this request, so the
     * service must find it through the context or the servlet request.
     */
    @DELETE
    @Produces({"application/json"})
    @Operation(summary = "Delete token", description = "Deletes the token used to perform this request", tags = {"users"}, security = @SecurityRequirement(name = "BearerAuth"))
    @ApiResponses({@ApiResponse(responseCode = "204", description = "The token was successfully deleted"), @ApiResponse(responseCode = "401", description = "Access token is missing or invalid", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class))), @ApiResponse(responseCode = "403", description = "Operation not permitted", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ErrorBody.class)))})
    public Response deleteToken(@Context SecurityContext context, @Context HttpServletRequest request) throws NotFoundException {
        // The documented replies are 204 on success, 401 for a missing or invalid token, and 403
        // when the operation is not permitted.
        return service.deleteToken(context, request);
    }

}
