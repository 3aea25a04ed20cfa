/*
 * Answers the v1.2 audit log queries by fetching entries through the injected v3 info resource and
 * reshaping them into the v1.2 AuditLog model. Both endpoints call getAuditLogsFromDB and then the
 * shared toAuditLogResponse mapper, differing only in whether a deployment id scopes the query.
 * Any exception, whether from the query or the mapping, becomes a response through
 * SvpServerResponse.respond.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.virtserver.gen.resource.api.v2.InfoApi;
import com.welvitro.virtserver.gen.resource.model.v2.AuditLog;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.text.WordUtils;

@ReadyApiEventHandler
@Path("/api/v1.2/info")
public class InfoResourceV2 extends InfoApi {

    /**
     * Source of audit entries; the only state this class holds.
     */
    private InfoResourceV3 delegate;

    @Inject
    public InfoResourceV2(InfoResourceV3 delegate) {
        this.delegate = delegate;
    }

    /**
     * Passes null as the deployment id, unlike getAuditLogByDeploymentID. The v1.2 flag asks for
     * descending order, so it is inverted for the v3 query, which takes an ascending flag.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getAuditLog(Integer limit, Long startTime, Long endTime, Boolean descending, SecurityContext securityContext, HttpServletRequest request) {
        try {
            List<AuditLogEntry> auditLogs = delegate.getAuditLogsFromDB(null, limit, startTime, endTime, descending == null ? null : !descending);
            return toAuditLogResponse(auditLogs);
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getAuditLogByDeploymentID(Long id, Integer limit, Long startTime, Long endTime, Boolean descending, SecurityContext securityContext, HttpServletRequest request) {
        try {
            // The deployment id narrows the query to one deployment; the descending flag is
            // inverted in the same way as in getAuditLog, and a null flag stays null.
            List<AuditLogEntry> auditLogs = delegate.getAuditLogsFromDB(id, limit, startTime, endTime, descending == null ? null : !descending);
            return toAuditLogResponse(auditLogs);
        } catch (Exception e) {
            return SvpServerResponse.respond(e);
        }
    }

    /**
     * Maps each v3 entry field by field into a new v1.2 AuditLog, keeping the list order the query
     * returned. The result enum becomes its constant name, and the Date becomes epoch milliseconds
     * through getTime.
     */
    private Response toAuditLogResponse(List<AuditLogEntry> auditLogEntries) {
        List<AuditLog> auditLogs = auditLogEntries.stream().map(e -> new AuditLog()
                .type(fixHarCase(WordUtils.capitalizeFully(e.getAction(), new char[]{'_'})))
                .result(e.getResult().name())
                .timeInMillis(e.getDateTime().getTime())
                .desciption(e.getDescription())
                .clientHost(e.getClientHost())
                .userID(e.getUserName())
                .deploymentID(e.getDeploymentId())
                .extraInformation(e.getExtraInformation())
                .auditLogId(e.getAuditLogId())
        ).collect(Collectors.toList());
        return SvpServerResponse.jsonOK(JsonOutput.output(auditLogs));
    }

    /**
     * capitalizeFully with '_' as delimiter turns an action such as "HAR_SAMPLE" into
     * "Har_Sample", and this step restores it to "HAR_Sample". Every occurrence of "Har_" is
     * replaced, not only a leading one. A null action stays null, since capitalizeFully also
     * returns null for null.
     */
    private String fixHarCase(String actionName) {
        if (actionName == null) {
            return null;
        } else {
            return actionName.replace("Har_", "HAR_");
        }
    }
}
