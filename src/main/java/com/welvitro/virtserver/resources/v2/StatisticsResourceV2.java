/*
 * Serves the v1.2 deployment statistics endpoint by forwarding the deployment id and time range
 * unchanged to the injected v3 statistics resource, after authentication, user and grace-period
 * license checks.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v2.StatisticsApi;
import com.welvitro.virtserver.resources.v3.StatisticsResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.2/statistics")
public class StatisticsResourceV2 extends StatisticsApi {
    private final StatisticsResourceV3 delegate;

    @Inject
    public StatisticsResourceV2(StatisticsResourceV3 delegate) {
        this.delegate = delegate;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(allowGracePeriod = true)
    public Response getDeploymentStatistics(Long deploymentID, Long startTime, Long endTime, SecurityContext securityContext, HttpServletRequest servletRequest) {
        // The v3 resource interprets the time range and builds the response; any null bounds are
        // passed on as they are.
        return delegate.getDeploymentStatistics(deploymentID, startTime, endTime, securityContext, servletRequest);
    }
}
