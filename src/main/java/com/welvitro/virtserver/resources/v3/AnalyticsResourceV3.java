/*
 * Serves the analytics parameters built by the injected AnalyticsService as a JSON body with
 * status 200. Any exception while the map is built or serialized is audited asynchronously as a
 * failed analytics access and answered with FORBIDDEN and the exception message.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.virtserver.gen.resource.api.v3.AnalyticsApi;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.3/analytics")
public class AnalyticsResourceV3 extends AnalyticsApi {

    /**
     * Used only on the failure path, to record the failed access.
     */
    private final ReadyApiEventBus eventBus;

    private final AnalyticsService analyticsService;

    @Inject
    public AnalyticsResourceV3(AnalyticsService analyticsService,
                               ReadyApiEventBus eventBus) {
        this.analyticsService = analyticsService;
        this.eventBus = eventBus;
    }

    @RequiresAuthentication @AllowedUsers
    @Override
    public Response getAnalyticsInfo(SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            // The map from AnalyticsService is serialized as it stands. When analytics is off or
            // no license is found, the body is just the enabled flag set to false.
            return SvpServerResponse.jsonOK(JsonOutput.output(analyticsService.getAnalyticsParameters()),
                    Response.Status.OK.getStatusCode());
        } catch (Exception e) {
            // postAsync lets the error response go back without waiting for the audit to be
            // handled. The audit text calls every failure unauthorized access, whatever exception
            // was actually thrown.
            eventBus.postAsync( new VirtServerAuditMessage(Audit.Action.ANALYTICS, "Unauthorized access to analytics info",
                    AuditLogEntry.ResultEnum.FAILURE) );
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), e.getMessage());
        }
    }
}
