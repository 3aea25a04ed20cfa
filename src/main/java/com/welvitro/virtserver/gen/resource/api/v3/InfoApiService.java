/*
 * Declares the delegate contract behind the info endpoints: every method receives the caller's
 * SecurityContext, plus any query values, and returns a complete JAX-RS Response or throws
 * NotFoundException.
 */
package com.welvitro.virtserver.gen.resource.api.v3;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * There is one abstract method per InfoApi endpoint.
 */
public abstract class InfoApiService {
    public abstract Response getAboutInformation(SecurityContext securityContext) throws NotFoundException;
    /**
     * count, from and to are boxed, so any of them may arrive as null; the implementation decides
     * what an absent bound or count means.
     */
    public abstract Response getAuditLog(Integer count,Long from,Long to,Boolean sortAscending, SecurityContext securityContext) throws NotFoundException;
    public abstract Response getAuditLogByDeploymentID(Long deploymentID,Integer count,Long from,Long to,Boolean sortAscending, SecurityContext securityContext) throws NotFoundException;
    public abstract Response getReleaseNotes(SecurityContext securityContext) throws NotFoundException;
    public abstract Response getServerName(SecurityContext securityContext) throws NotFoundException;
    public abstract Response setServerName(SecurityContext securityContext) throws NotFoundException;
}
