/*
 * Abstract contract behind the password resource. Implementations receive the parsed JSON body and
 * the security context and build the whole Response, statuses included.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import com.welvitro.virtserver.gen.resource.model.v3.ChangePasswordInfo;
import com.welvitro.virtserver.gen.resource.model.v3.Credentials;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class PasswordApiService {
    public abstract Response editPassword(ChangePasswordInfo data, SecurityContext securityContext) throws NotFoundException;
    public abstract Response unlockUser(Credentials credentials, SecurityContext securityContext) throws NotFoundException;
}
