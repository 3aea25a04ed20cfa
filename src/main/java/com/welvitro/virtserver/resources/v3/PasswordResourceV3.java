/*
 * Handles password changes and account unlocks under /api/v3/password. editPassword first checks
 * the caller's old password and lets FailedAuthenticationTools accept the login, recording a
 * failure otherwise. Only then does it test the new password for spaces, complexity and length,
 * and it stores the password through the VirtServerUsers singleton. unlockUser lets only admins
 * remove a named user's black-list entries for every login source. Rejections use non-standard
 * status codes defined as constants here.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.MessageSupport;
import com.google.inject.Inject;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.dao.BlackListDAO;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.gen.resource.api.v3.PasswordApi;
import com.welvitro.virtserver.gen.resource.model.v3.ChangePasswordInfo;
import com.welvitro.virtserver.gen.resource.model.v3.Credentials;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.roles.AllowedUsers;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("/api/v3/password")
@ReadyApiEventHandler
public class PasswordResourceV3 extends PasswordApi {
    /**
     * Custom status codes let clients tell the rejection reasons apart: 437 for a space, 432 for
     * complexity, 440 for length and 401 for a wrong old password.
     */
    private static final int CONTAINS_SPACE_STATUS = 437;
    private static final int COMPLEXITY_STATUS = 432;
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int UNAUTHORIZED_STATUS = 401;
    private static final int LENGTH_ERROR_STATUS = 440;

    private static final MessageSupport messages = MessageSupport.getMessages(PasswordResourceV3.class);

    private final FailedAuthenticationTools failedAuthenticationTools;
    private final BlackListDAO blackListDAO;
    private final ConfigurationContainer configurationContainer;

    @Inject
    public PasswordResourceV3(BlackListDAO blackListDAO, FailedAuthenticationTools failedAuthenticationTools,
                              ConfigurationContainer configurationContainer) {
        this.blackListDAO = blackListDAO;
        this.failedAuthenticationTools = failedAuthenticationTools;
        this.configurationContainer = configurationContainer;
    }

    /**
     * True only when the user store lists ADMIN among the roles of the given user.
     */
    private boolean isAdmin(final String userName) {
        return VirtServerUsers.getInstance().getUserRoles(userName).contains(Role.ADMIN);
    }


    @Override
    @RequiresAuthentication
    public Response editPassword(ChangePasswordInfo info, SecurityContext securityContext, HttpServletRequest request) {
        // The account changed is always the authenticated caller's own, taken from the security
        // principal and never from the request body.
        String loginName = securityContext.getUserPrincipal().getName();
        String oldPsw = info.getOldPassword();
        String newPsw = info.getNewPassword();
        // Check if the old password value is right.
        try {
            // Short-circuit order matters: handleValidUser runs only after the old password
            // matched. Either failure is passed to processFailedAuthorization with the WEB source
            // before 401 is returned.
            if (!VirtServerUsers.getInstance().checkPasswordForUser(loginName, oldPsw)
                    || !failedAuthenticationTools.handleValidUser(loginName, true, VirtServerLoginSource.WEB,
                    configurationContainer.isPasswordComplexityModeEnabled())) {
                failedAuthenticationTools.processFailedAuthorization(loginName, VirtServerLoginSource.WEB, false);
                return Response.status(UNAUTHORIZED_STATUS).build();
            }
        } catch (Exception e) {
            // An error while checking the old password becomes an error response, and the new
            // password is never examined.
            return SvpServerResponse.respond(e);
        }
        // Continue operation with new password if it complies with new password requirements.
        if (newPsw.contains(" ")) {
            return
                    Response.status(CONTAINS_SPACE_STATUS)
                            .entity(
                                    messages.get("PasswordResourceV3.Login.Or.Password.Contains.Space"))
                            .build();
        } else if (!PasswordComplexityValidator.validate(newPsw)) {
            return
                    Response.status(COMPLEXITY_STATUS)
                            .entity(
                                    "The password must be at least 6 characters long, and requires at least one capital letter and one numeric character. Please reset to meet security requirements.")
                            .build();
        } else if (newPsw.length() < MIN_PASSWORD_LENGTH) {
            return
                    Response.status(LENGTH_ERROR_STATUS)
                            .entity(
                                    messages.get("PasswordResourceV3.Password.Length.Error.Message"))
                            .build();
        }

        // Reached only after all three checks pass, and newPsw is handed over unchanged.
        VirtServerUsers.getInstance().changeUserPassword(loginName, newPsw);
        // All parameters were verified properly, and operation was successful.
        return Response.status(Response.Status.OK).build();
    }

    @RequiresAuthentication
    @Override
    @AllowedUsers
    public Response unlockUser(Credentials credentials, SecurityContext securityContext, HttpServletRequest request) {
        String userName = credentials.getUserName();
        String loginName = securityContext.getUserPrincipal().getName();

        // The admin test is made here as well as through the annotations; a non-admin caller gets
        // 403 and no entries are removed.
        if (!isAdmin(loginName)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Every login source is visited, so a user blocked on several sources is unblocked on all
        // of them by one call.
        EnumSet<VirtServerLoginSource> loginSources = EnumSet.allOf(VirtServerLoginSource.class);

        for (VirtServerLoginSource source : loginSources) {
            // Only existing entries are deleted, so an unknown user or one with no entries still
            // gets 200.
            if(blackListDAO.findOne(userName, source.getId()) != null) {
                blackListDAO.delete(userName, source.getId());
            }
        }

        return SvpServerResponse.respond(Response.Status.OK.getStatusCode());
    }
}
