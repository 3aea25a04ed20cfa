/*
 * Wraps an existing SecurityContext and replaces only its principal with one built from the given
 * login. Role checks, the secure flag and the authentication scheme pass straight to the wrapped
 * context.
 */
package com.welvitro.virtserver.security.authentication;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * The request's security context with the authenticated login as its principal.
 */
public class SecurityContextWrapper implements SecurityContext {
    private final SecurityContext securityContext;
    private final Principal principal;

    public SecurityContextWrapper(SecurityContext securityContext, String login) {
        this.securityContext = securityContext;
        // The lambda implements getName, the only abstract method of Principal, so getName returns
        // the login as given.
        this.principal = () -> login;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public boolean isUserInRole(String role) {
        // Roles come from the wrapped context, not from the login.
        return securityContext.isUserInRole(role);
    }

    @Override
    public boolean isSecure() {
        return securityContext.isSecure();
    }

    @Override
    public String getAuthenticationScheme() {
        return securityContext.getAuthenticationScheme();
    }
}
