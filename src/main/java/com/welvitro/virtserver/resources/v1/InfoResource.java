/*
 * Serves the v1.1 activity log endpoint by forwarding it to InfoResourceV3.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v1.InfoApi;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * LicenseCheck appears twice: on the class without a grace period and on getActivityLog with
 * allowGracePeriod = true.
 */
@LicenseCheck
@Path("/api/v1.1/info")
public class InfoResource extends InfoApi {
    /**
     * This field is not final, but it is assigned only in the injecting constructor.
     */
    private InfoResourceV3 infoResourceV3;

    @Inject
    public InfoResource(InfoResourceV3 infoResourceV3) {
        this.infoResourceV3 = infoResourceV3;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(
            allowGracePeriod = true
    )
    public Response getActivityLog(SecurityContext securityContext, HttpServletRequest req) throws NotFoundException {
        // The V3 result is returned unchanged, with no v1 model conversion.
        return infoResourceV3.getActivityLog(securityContext, req);
    }
}
