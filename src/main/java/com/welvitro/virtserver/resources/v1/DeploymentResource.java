/*
 * Serves the v1.1 deployment endpoints by delegating each one to DeploymentResourceV3 with the
 * same deployment id, SecurityContext and request. Most methods pass their arguments through
 * untouched. assignTag and updateDeploymentMetadata first copy v1 model fields into new v3 model
 * objects, and getDeployments fills the two extra V3 parameters itself. Every method requires
 * authentication and carries AllowedUsers with no role named. License checks differ per method:
 * some allow a grace period, startVirt does not, and several have none.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v1.DeploymentsApi;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.model.v1.Metadata;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;
import com.welvitro.virtserver.resources.v3.DeploymentResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v1.1/deployments")
public class DeploymentResource extends DeploymentsApi {
    /**
     * The V3 resource is injected, so the v1.1 and v3 endpoints run through the same
     * implementation behind it.
     */
    private final DeploymentResourceV3 deploymentResourceV3;

    @Inject
    public DeploymentResource(DeploymentResourceV3 deploymentResourceV3) {
        this.deploymentResourceV3 = deploymentResourceV3;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response assignTag(String deploymentId, Tag tag, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        // Only the name is copied from the v1 Tag, and any other field of the v3 Tag stays unset.
        com.welvitro.virtserver.gen.resource.model.v3.Tag tagV3 = new com.welvitro.virtserver.gen.resource.model.v3.Tag();
        tagV3.setName(tag.getName());
        return deploymentResourceV3.assignTag(deploymentId, tagV3, securityContext, req);
    }

    /**
     * Creating a deployment is license-checked but allowed during the grace period, as are
     * updating it and reading its virt, transaction log and message exchange.
     */
    @LicenseCheck(
            allowGracePeriod = true
    )
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response createDeployment(InputStream virtContents, String virtID, String projectPassword, String contentType,
            SecurityContext securityContext, HttpServletRequest req) throws NotFoundException {
        return deploymentResourceV3.createDeployment(virtContents, virtID, projectPassword, contentType, securityContext, req);
    }

    /**
     * Deletion, like stopping, tagging and the plain deployment reads, has no LicenseCheck
     * annotation.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response deleteDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.deleteDeployment(deploymentId, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getAssignedTags(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.getAssignedTags(deploymentId, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.getDeployment(deploymentId, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getDeployments(SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        // The v1.1 method takes nothing beyond the context and request, so null and false are
        // passed for the two extra V3 arguments.
        return deploymentResourceV3.getDeployments(null, false, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(
            allowGracePeriod = true
    )
    public Response getMessageExchange(String deploymentId, String timestamp, SecurityContext securityContext,
            HttpServletRequest req) throws NotFoundException {
        return deploymentResourceV3.getMessageExchange(deploymentId, timestamp, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(
            allowGracePeriod = true
    )
    public Response getTransactionLog(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.getTransactionLog(deploymentId, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck(
            allowGracePeriod = true
    )
    public Response getVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.getVirt(deploymentId, securityContext, req);
    }

    /**
     * startVirt is the only method here whose LicenseCheck omits allowGracePeriod = true.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    @LicenseCheck
    public Response startVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.startVirt(deploymentId, securityContext, req);
    }

    /**
     * Stopping a virt has no license check, unlike starting one.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response stopVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.stopVirt(deploymentId, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response unassignTag(String deploymentId, String tagName, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        return deploymentResourceV3.unassignTag(deploymentId, tagName, securityContext, req);
    }

    @LicenseCheck(
            allowGracePeriod = true
    )
    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response updateDeployment(String deploymentId, InputStream data, Boolean autoStart, String projectPassword,
            String contentType, SecurityContext securityContext, HttpServletRequest req) throws NotFoundException {
        // autoStart is a boxed Boolean and is passed to V3 as is, null included.
        return deploymentResourceV3.updateDeployment(deploymentId, data, autoStart, projectPassword, contentType, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response updateDeploymentMetadata(String deploymentId, Metadata metadata, SecurityContext securityContext,
            HttpServletRequest req) throws NotFoundException {
        com.welvitro.virtserver.gen.resource.model.v3.Metadata metadataV3 = new com.welvitro.virtserver.gen.resource.model.v3.Metadata();
        // Only autoStart and port are copied into the v3 Metadata, and other v3 fields stay at
        // their defaults.
        metadataV3.setAutoStart(metadata.getAutoStart());
        metadataV3.setPort(metadata.getPort());
        return deploymentResourceV3.updateDeploymentMetadata(deploymentId, metadataV3, securityContext, req);
    }
}
