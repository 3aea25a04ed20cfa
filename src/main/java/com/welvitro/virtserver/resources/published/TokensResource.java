/*
 * Serves /api/tokens, where POST creates a login token from credentials and DELETE ends it. Both
 * delegate to TokensService, which builds the Response. createToken carries no
 * @RequiresAuthentication and needs only credentials, while deleteToken needs an authenticated
 * caller.
 */
package com.welvitro.virtserver.resources.published;

import com.welvitro.virtserver.gen.resource.published.api.TokensApiService;
import com.welvitro.virtserver.gen.resource.published.model.Credentials;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.service.TokensService;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/tokens")
public class TokensResource implements TokensApiService {

    private final TokensService tokensService;

    @Inject
    public TokensResource(TokensService tokensService) {
        this.tokensService = tokensService;
    }

    @Override
    public Response createToken(Credentials credentials,
                                SecurityContext securityContext,
                                HttpServletRequest servletRequest) {
        // The servlet request is passed on with the credentials, so TokensService can also use
        // request details.
        return tokensService.login(credentials, servletRequest);
    }

    @Override
    @RequiresAuthentication
    public Response deleteToken(SecurityContext securityContext, HttpServletRequest servletRequest) {
        // Passes the security context of the already authenticated caller, which identifies whose
        // token to end.
        return tokensService.logout(securityContext, servletRequest);
    }
}
