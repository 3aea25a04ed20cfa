/*
 * JAX-RS request filter at authorization priority that checks the caller's roles against the
 * AllowedUsers roles on the matched resource method or class, and aborts with 403 Forbidden when
 * none match. A method-level list takes precedence over the class list, and an empty result lets
 * the request through. Roles come from UserDAO when the published-APIs preview is on, and from
 * VirtServerUsers otherwise.
 */
package com.welvitro.virtserver.security.roles;

import com.google.inject.Inject;
import com.welvitro.virtserver.config.Preview;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.users.VirtServerUsers;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@AllowedUsers
@Provider
@Priority(Priorities.AUTHORIZATION)
public class AuthorizationFilter implements ContainerRequestFilter {

    /**
     * A Guice Provider is held so that the ResourceInfo for the current request is fetched inside
     * filter.
     */
    private final com.google.inject.Provider<ResourceInfo> resourceInfoProvider;
    private final UserDAO userDAO;

    @Inject
    AuthorizationFilter(com.google.inject.Provider<ResourceInfo> resourceInfoProvider, UserDAO userDAO) {
        this.resourceInfoProvider = resourceInfoProvider;
        this.userDAO = userDAO;
    }

    /**
     * A null element or a missing annotation yields an empty list, which isUserAllowed reads as
     * unrestricted.
     */
    private List<Role> getAllowedRoles(AnnotatedElement annotatedElement) {
        if (annotatedElement == null) {
            return new ArrayList<>();
        } else {
            AllowedUsers allowedUsers = annotatedElement.getAnnotation(AllowedUsers.class);
            if (allowedUsers == null) {
                return new ArrayList<>();
            } else {
                return Arrays.asList(allowedUsers.value());
            }
        }
    }

    /**
     * One shared role is enough; for example, allowed [A] against user roles [B, A] gives true. In
     * the preview path, a login unknown to the DAO is refused.
     */
    private boolean isUserAllowed(String username, List<Role> roles) {
        if (roles.isEmpty()) {
            return true;
        }

        List<Role> userRoles;
        if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
            Optional<UserEntry> userEntry = userDAO.findUserByLogin(username);
            if (!userEntry.isPresent()) {
                return false;
            }
            userRoles = userEntry.get().getRoles();
        } else {
            userRoles = VirtServerUsers.getInstance().getUserRoles(username);
        }

        for (Role role : userRoles) {
            if (roles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The security context must already carry a principal, since its name is read without a
        // null check.
        String username = requestContext.getSecurityContext().getUserPrincipal().getName();

        ResourceInfo resourceInfo = resourceInfoProvider.get();

        List<Role> classRoles = getAllowedRoles(resourceInfo.getResourceClass());
        List<Role> methodRoles = getAllowedRoles(resourceInfo.getResourceMethod());

        // For example, class [A] with no method annotation checks [A], while class [A] with method
        // [B] checks only [B].
        if (!isUserAllowed(username, methodRoles.isEmpty() ? classRoles : methodRoles)) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        }
    }
}
