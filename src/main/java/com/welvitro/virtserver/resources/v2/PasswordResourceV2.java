/*
 * Serves the v1.2 unlock-user endpoint by converting the v1.2 Credentials model into the v3 model
 * and forwarding the call to the injected v3 password resource. The class-level license check
 * covers every method in the class, and the method adds its own authentication and user checks.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v2.PasswordApi;
import com.welvitro.virtserver.gen.resource.model.v3.Credentials;
import com.welvitro.virtserver.resources.v3.PasswordResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * We need to create a custom PasswordResource class as API version 1.2 contains a different definition of the Credentials model.
 */
@ReadyApiEventHandler
@Path("/api/v1.2/password")
@LicenseCheck
public class PasswordResourceV2 extends PasswordApi {
    private PasswordResourceV3 delegate;

    @Inject
    public PasswordResourceV2(PasswordResourceV3 delegate) {
        this.delegate = delegate;
    }

    /**
     * Copies exactly four fields: auth string, user name, confirm password and new password. Any
     * other v3 field keeps its default, and a null source would throw before the delegate is
     * called.
     */
    private Credentials toV3Credentials(com.welvitro.virtserver.gen.resource.model.v2.Credentials source) {
        Credentials credentials = new Credentials();
        credentials.setAuthString(source.getAuthString());
        credentials.setUserName(source.getUserName());
        credentials.setConfirmPassword(source.getConfirmPassword());
        credentials.setNewPassword(source.getNewPassword());
        return credentials;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response unlockUser(com.welvitro.virtserver.gen.resource.model.v2.Credentials credsV2, SecurityContext securityContext, HttpServletRequest request) {
        Credentials credentialsV3 = toV3Credentials(credsV2);
        // The v3 resource does the unlocking and builds the response; this method returns that
        // response unchanged.
        return delegate.unlockUser(credentialsV3, securityContext, request);
    }
}
