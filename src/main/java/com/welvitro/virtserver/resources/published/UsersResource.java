/*
 * Serves the /api/users endpoints by handing each call straight to an injected UsersService, which
 * builds the Response. Every method requires authentication. Adding, deleting and listing users
 * also carry an ADMIN role restriction, while reading or updating a single user do not. The
 * caller's SecurityContext is forwarded only by the single-user methods and by deleteUser.
 */
package com.welvitro.virtserver.resources.published;

import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.gen.resource.published.api.UsersApiService;
import com.welvitro.virtserver.gen.resource.published.model.User;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.roles.AllowedUsers;
import com.welvitro.virtserver.service.UsersService;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/users")
public class UsersResource implements UsersApiService {
    private final UsersService usersService;

    @Inject
    public UsersResource(final UsersService usersService) {
        this.usersService = usersService;
    }

    /**
     * The new user is forwarded alone, so any check on who is adding comes from the annotations
     * above.
     */
    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response addUser(final User user, final SecurityContext securityContext, final HttpServletRequest request) {
        return usersService.addUser(user);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response deleteUser(final String userName, final SecurityContext securityContext, final HttpServletRequest request) {
        return usersService.deleteUser(userName, securityContext);
    }

    /**
     * Any authenticated caller reaches this method, and both the requested name and the
     * SecurityContext are handed to the service.
     */
    @Override
    @RequiresAuthentication
    public Response getUser(final String userName, final SecurityContext securityContext, final HttpServletRequest request) {
        return usersService.getUser(userName, securityContext);
    }

    @Override
    @RequiresAuthentication
    @AllowedUsers(Role.ADMIN)
    public Response getUsers(final SecurityContext securityContext, final HttpServletRequest request) {
        return usersService.getUsers();
    }

    @Override
    @RequiresAuthentication
    public Response updateUser(final String userName, final User user, final SecurityContext securityContext, final HttpServletRequest request) {
        return usersService.updateUser(userName, user, securityContext);
    }
}
