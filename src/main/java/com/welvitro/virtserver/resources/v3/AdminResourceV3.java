/*
 * Provides an admin-only endpoint that stops the whole server process. The request posts a
 * server-stop audit message, shuts down the injected HTTP virtualization engine, and then starts a
 * thread that calls System.exit(0). Only if all of that succeeds does it return OK.
 */
package com.welvitro.virtserver.resources.v3;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.bus.ReadyApiEventBus;
import com.welvitro.servicev.core.model.http.impl.HttpVirtEngine;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.api.v3.AdminApi;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.3/admin")
public class AdminResourceV3 extends AdminApi {

    /**
     * Receives the server-stop audit message before anything is shut down.
     */
    private final ReadyApiEventBus eventBus;

    private final HttpVirtEngine virtEngine;

    @Inject
    public AdminResourceV3(ReadyApiEventBus eventBus, HttpVirtEngine virtEngine) {
        this.eventBus = eventBus;
        this.virtEngine = virtEngine;
    }

    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    @Override
    public Response serverShutdown(SecurityContext securityContext, HttpServletRequest httpServletRequest) {
        try {
            // This runs before shutDown. If posting the audit throws, the engine is left running
            // and the catch block answers instead.
            eventBus.post(new VirtServerAuditMessage(Audit.Action.SERVER_STOP, "VirtServer stopped"));
            virtEngine.shutDown();
            // Exit on a separate thread so this request can still return its response.
            Thread shutdownThread = new Thread(() -> System.exit(0));
            shutdownThread.start();
            return SvpServerResponse.respond(Response.Status.OK.getStatusCode());
        }
        catch (Exception e) {
            // Any exception from the audit post or from shutDown ends up here and is returned as
            // FORBIDDEN with its message. The exit thread is started only after shutDown returns,
            // so a failed shutdown never ends the JVM.
            return SvpServerResponse.respond(Response.Status.FORBIDDEN.getStatusCode(), e.getMessage());
        }
    }
}
