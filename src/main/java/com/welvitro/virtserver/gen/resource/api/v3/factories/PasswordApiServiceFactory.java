/*
 * Exposes one shared stub PasswordApiService, created at class load, whose two methods ignore
 * their ChangePasswordInfo or Credentials argument and answer 501 through a private helper.
 */
package com.welvitro.virtserver.gen.resource.api.v3.factories;

import com.welvitro.virtserver.gen.resource.api.v3.PasswordApiService;
import com.welvitro.virtserver.gen.resource.model.v3.ChangePasswordInfo;
import com.welvitro.virtserver.gen.resource.model.v3.Credentials;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The served password resource overrides every PasswordApi method, so this delegate only answers
 * 501 for a bare PasswordApi.
 */
public class PasswordApiServiceFactory {
    private static final PasswordApiService service = new PasswordApiService() {
        @Override
        public Response editPassword(ChangePasswordInfo data, SecurityContext securityContext) {
            return notImplemented();
        }

        // The Credentials here is the v3 model type imported above, not the v2 class of the same
        // name.
        @Override
        public Response unlockUser(Credentials credentials, SecurityContext securityContext) {
            return notImplemented();
        }
    };

    /**
     * Returns the same instance on every call.
     */
    public static PasswordApiService getPasswordApi() {
        return service;
    }

    private static Response notImplemented() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).build();
    }
}
