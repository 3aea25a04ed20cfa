/*
 * Serves the v1.1 tag endpoints by delegating to TagsResourceV3. createTag and updateTag rebuild
 * the incoming v1 Tag as a v3 Tag holding only its name, while deleteTag and getServerTags forward
 * their arguments unchanged. All four methods require authentication, carry AllowedUsers with no
 * role named, and sit under a class-level LicenseCheck without a grace period.
 */
package com.welvitro.virtserver.resources.v1;

import com.google.inject.Inject;
import com.welvitro.readyapi.license.server.LicenseCheck;
import com.welvitro.virtserver.gen.resource.api.v1.NotFoundException;
import com.welvitro.virtserver.gen.resource.api.v1.TagsApi;
import com.welvitro.virtserver.gen.resource.model.v1.Tag;
import com.welvitro.virtserver.resources.v3.TagsResourceV3;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * This applies to the whole class, and no method here adds its own LicenseCheck.
 */
@LicenseCheck
@Path("/api/v1.1/tags")
public class TagsResource extends TagsApi {
    private final TagsResourceV3 tagsResourceV3;

    @Inject
    public TagsResource(TagsResourceV3 tagsResourceV3) {
        this.tagsResourceV3 = tagsResourceV3;
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response createTag(Tag tag, SecurityContext securityContext, HttpServletRequest req) throws NotFoundException {
        // A fresh v3 Tag is built per call, and a null name in the v1 Tag is copied as null.
        com.welvitro.virtserver.gen.resource.model.v3.Tag tagV3 = new com.welvitro.virtserver.gen.resource.model.v3.Tag();
        tagV3.setName(tag.getName());

        return tagsResourceV3.createTag(tagV3, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response deleteTag(String tagName, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        // The tag name is passed on as received, with no check here.
        return tagsResourceV3.deleteTag(tagName, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response getServerTags(Boolean withUsage, SecurityContext securityContext, HttpServletRequest req)
            throws NotFoundException {
        // withUsage is a boxed Boolean and reaches V3 unchanged, including null.
        return tagsResourceV3.getServerTags(withUsage, securityContext, req);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers
    public Response updateTag(String tagName, Tag tag, SecurityContext securityContext, HttpServletRequest req) throws NotFoundException {
        // This uses the same name-only conversion as createTag, and the tag name from the path is
        // passed separately.
        com.welvitro.virtserver.gen.resource.model.v3.Tag tagV3 = new com.welvitro.virtserver.gen.resource.model.v3.Tag();
        tagV3.setName(tag.getName());
        // The separate tag name and the body name may differ, and this method does not compare
        // them.
        return tagsResourceV3.updateTag(tagName, tagV3, securityContext, req);
    }
}
