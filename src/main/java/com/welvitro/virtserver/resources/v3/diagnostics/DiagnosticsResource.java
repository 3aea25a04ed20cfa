/*
 * Serves GET /api/v3/diagnostics to authenticated admin users and returns the collector's freshly
 * built archive as a zip download with a timestamped file name.
 */
package com.welvitro.virtserver.resources.v3.diagnostics;

import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.json.JSONException;

@Path("/api/v3")
public class DiagnosticsResource {
    private final DiagnosticsCollector collector;

    @Inject public DiagnosticsResource(DiagnosticsCollector collector) {
        this.collector = collector;
    }

    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    @GET
    @Path("diagnostics")
    @Produces("application/zip")
    public Response getDiagnostics() throws IOException, JSONException {
        // A new SimpleDateFormat per request, because the class isn't thread-safe. Local time to
        // the second, so two requests within one second get the same file name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        String fileName = String.format("diagnostics-%s.zip", dateFormat.format(new Date()));
        // The response body is the temporary file itself, which is deleted only when the JVM
        // exits.
        return Response.ok(collector.createArchive()).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }
}
