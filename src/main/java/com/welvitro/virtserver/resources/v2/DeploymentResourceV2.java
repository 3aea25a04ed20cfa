/*
 * Serves the v1.2 deployments endpoints by handing every call to the injected v3 deployment
 * resource, so both API versions share one implementation. Each method carries its own
 * authentication, user and, on some, license annotations, then calls the same-named v3 method and
 * returns that Response as is. Metadata updates and tag assignment are the exceptions: they first
 * copy the v1.2 request model into a newly built v3 model. The only state is the delegate
 * reference set once at construction.
 */
package com.welvitro.virtserver.resources.v2;

import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v2.DeploymentsApi;
import com.welvitro.virtserver.gen.resource.model.v2.Metadata;
import com.welvitro.virtserver.gen.resource.model.v2.Tag;
import com.welvitro.virtserver.resources.v3.DeploymentResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@ReadyApiEventHandler
@Path("/api/v1.2/deployments")
public class DeploymentResourceV2 extends DeploymentsApi {

        /**
         * Single v3 resource that does all the work; every endpoint in this class ends in a call
         * on it.
         */
        private final DeploymentResourceV3 delegate;

        /**
         * Guice supplies the v3 resource, so both versions run against the same injected instance
         * and whatever it holds.
         */
        @Inject
        public DeploymentResourceV2(DeploymentResourceV3 delegate) {
                this.delegate = delegate;
        }

        /**
         * Creation and update take the raw upload stream plus its content type and project
         * password, passed on untouched so the v3 code reads and interprets the body.
         */
        @Override
        @RequiresAuthentication
        @LicenseCheck(allowGracePeriod = true)
        @AllowedUsers
        public Response createDeployment(InputStream virtContents, String virtID, String projectPassword,
                                         String contentType, SecurityContext securityContext, HttpServletRequest request) {
                // The stream is handed over unread; the v3 method is responsible for consuming it.
                return delegate.createDeployment(virtContents, virtID, projectPassword, contentType, securityContext, request);

        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response getDeployments(String filter, Boolean fetchChunks, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getDeployments(filter, fetchChunks, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response getDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getDeployment(deploymentId, securityContext, request);
        }

        /**
         * Like creation, the update carries a license check with a grace period, and the v1.2
         * autoStart flag goes straight through as a separate argument.
         */
        @Override
        @RequiresAuthentication
        @AllowedUsers
        @LicenseCheck(allowGracePeriod = true)
        public Response updateDeployment(String deploymentId, InputStream data, Boolean autoStart, String projectPassword, String contentType, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.updateDeployment(deploymentId, data, autoStart, projectPassword, contentType, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response deleteDeployment(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.deleteDeployment(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        @LicenseCheck(allowGracePeriod = true)
        public Response getMessageExchange(String deploymentId, String timestamp, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getMessageExchange(deploymentId, timestamp, securityContext, request);
        }

        /**
         * Starting a virt uses the license check without allowGracePeriod, unlike the other
         * license-checked endpoints here.
         */
        @Override
        @RequiresAuthentication
        @LicenseCheck
        @AllowedUsers
        public Response startVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.startVirt(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response stopVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.stopVirt(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        @LicenseCheck(allowGracePeriod = true)
        public Response getVirt(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getVirt(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        @LicenseCheck(allowGracePeriod = true)
        public Response getTransactionLog(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getTransactionLog(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response updateDeploymentMetadata(String deploymentId, Metadata metadata, SecurityContext securityContext, HttpServletRequest request) {
                // The v1.2 and v3 Metadata classes are distinct generated types, so the v3 object
                // is built by hand. Only autoStart and port are copied; any other v3 field stays
                // at its default when the update reaches the delegate. A null metadata body would
                // throw here, before the delegate is reached.
                com.welvitro.virtserver.gen.resource.model.v3.Metadata newMetadata = new com.welvitro.virtserver.gen.resource.model.v3.Metadata();
                newMetadata.setAutoStart(metadata.getAutoStart());
                newMetadata.setPort(metadata.getPort());
                return delegate.updateDeploymentMetadata(deploymentId, newMetadata, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response assignTag(String deploymentId, Tag tag, SecurityContext securityContext, HttpServletRequest request) {
                // Same conversion for tags: a new v3 Tag receives only the name from the v1.2 Tag
                // before the assignment is forwarded.
                com.welvitro.virtserver.gen.resource.model.v3.Tag newTag = new com.welvitro.virtserver.gen.resource.model.v3.Tag();
                newTag.setName(tag.getName());
                return delegate.assignTag(deploymentId, newTag, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response getAssignedTags(String deploymentId, SecurityContext securityContext, HttpServletRequest request) {
                return delegate.getAssignedTags(deploymentId, securityContext, request);
        }

        @Override
        @RequiresAuthentication
        @AllowedUsers
        public Response unassignTag(String deploymentId, String tagName, SecurityContext securityContext, HttpServletRequest request) {
                // Unassignment takes the tag as a plain name string, so no model conversion is
                // needed.
                return delegate.unassignTag(deploymentId, tagName, securityContext, request);
        }
}
