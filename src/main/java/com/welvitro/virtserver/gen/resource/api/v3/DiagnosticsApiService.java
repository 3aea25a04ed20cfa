/*
 * Contract the diagnostics resource calls; an implementation builds the full Response from the
 * security context.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public abstract class DiagnosticsApiService {
    public abstract Response getDiagnostics(SecurityContext securityContext) throws NotFoundException;
}
