/*
 * Issues and revokes session tokens. Login first requires the user name to exist in the user
 * store. The password is then accepted either by the LDAP provider or, if that refuses, by the
 * stored bcrypt hash of a locally sourced user, while the failed-authentication tools count
 * failures and may block the user. A successful login creates a token with an optional expiry,
 * registers it in the shared Tokens instance for that user and client, posts a LOGIN audit entry
 * and records an analytics event. Logout marks that user's token for the client inactive and posts
 * a LOGOUT audit entry.
 */
package com.welvitro.virtserver.service;

import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.impl.events.virtserver.api.users.VirtServerLoginApiEvent;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.gen.resource.published.model.Credentials;
import com.welvitro.virtserver.gen.resource.published.model.Token;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.utils.ErrorResponseUtil;
import com.welvitro.virtserver.resources.v3.LoginType;
import com.welvitro.virtserver.security.ClientHeader;
import com.welvitro.virtserver.security.exceptions.BadRequestException;
import com.welvitro.virtserver.security.exceptions.UserIsBlockedException;
import com.welvitro.virtserver.security.exceptions.UserWillBeBlockedException;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.ldap.LdapProvider;
import com.welvitro.virtserver.security.utils.ClientTools;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;
import com.welvitro.virtserver.security.utils.TokenV3AuthorizationTools;

import java.util.Date;
import java.util.Optional;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokensService {
    /**
     * Shared 401 reply for rejected credentials. An unknown user, a wrong password and a refused
     * directory login all return this same reply.
     */
    private static final Supplier<Response> INVALID_CREDENTIALS_RESPONSE = ErrorResponseUtil.createErrorResponse(Response.Status.UNAUTHORIZED,
            ErrorResponseUtil.INVALID_LOGIN_ERROR_MESSAGE);

    private final ConfigurationContainer configuration;
    private final FailedAuthenticationTools failedAuthenticationTools;
    private final UserDAO userDao;
    private final PasswordService passwordService;

    /**
     * One provider instance serves every login and is re-initialized with the configured URL each
     * time.
     */
    private final LdapProvider ldapProvider = new LdapProvider();
    private static final Logger LOG = LoggerFactory.getLogger(TokensService.class);

    @Inject
    public TokensService(ConfigurationContainer configuration,
                         FailedAuthenticationTools failedAuthenticationTools,
                         UserDAO userDao,
                         PasswordService passwordService) {
        this.configuration = configuration;
        this.failedAuthenticationTools = failedAuthenticationTools;
        this.userDao = userDao;
        this.passwordService = passwordService;
    }

    /**
     * Results: 200 with a JSON token, 401 for rejected credentials or blocked users, and 400 when
     * the client header cannot be resolved. It returns 500 when token creation yields null, and
     * the complexity error when a local password is too weak.
     */
    public Response login(Credentials credentials, HttpServletRequest request) {
        LoginType loginType = LoginType.REGULAR;
        try {
            String username = credentials.getUserName();
            String password = credentials.getPassword();

            TokenClient client = resolveClient(request);
            Optional<UserEntry> userOptional = userDao.findUserByLogin(username);
            // An unknown login is rejected before any password check and without calling
            // processFailedAuthorization, so no failure is counted for it.
            if (!userOptional.isPresent()) {
                return INVALID_CREDENTIALS_RESPONSE.get();
            }

            UserEntry user = userOptional.get();
            // The directory is asked first; the local hash is consulted only when the directory
            // refuses.
            if (!getInitializedLdapProvider().isValidUser(username, password, true)) {
                boolean validUser = user != null && user.getSource() == UserSource.LOCAL.getId();
                // The local fallback needs, in order, a LOCAL user source, a passing bcrypt check
                // and acceptance by handleValidUser under the current complexity mode. Because of
                // short-circuiting, handleValidUser runs only after a correct password. Any miss
                // records a failed attempt and returns 401, and handleValidUser may also throw the
                // blocked exceptions caught below.
                if (!validUser || !this.passwordService.isValidPassword(user, password) || !failedAuthenticationTools.handleValidUser(
                        username, true, VirtServerLoginSource.WEB, configuration.isPasswordComplexityModeEnabled())) {
                    failedAuthenticationTools.processFailedAuthorization(username, VirtServerLoginSource.WEB, false);
                    return INVALID_CREDENTIALS_RESPONSE.get();
                }
                // Complexity is checked only on the local path and only after the credentials were
                // accepted. A weak but correct password therefore gets its own error instead of
                // 401.
                if (!PasswordComplexityValidator.validate(password)) {
                    return ErrorResponseUtil.INSUFFICIENT_PASSWORD_COMPLEXITY_ERROR_RESPONSE.get();
                }
            } else if (!failedAuthenticationTools.handleValidUser(username, true, VirtServerLoginSource.WEB, configuration.isPasswordComplexityModeEnabled())) {
                // A blocked user stays blocked when the directory accepts the password.
                failedAuthenticationTools.processFailedAuthorization(username, VirtServerLoginSource.WEB, false);
                return INVALID_CREDENTIALS_RESPONSE.get();
            } else {
                // Marks the analytics event as a directory login; every local login keeps REGULAR.
                loginType = LoginType.LDAP;
            }

            // A null expiry is passed when session time limits are off.
            String tokenStr = TokenV3AuthorizationTools.createToken(username, getSessionExpirationDate(), client);
            if (tokenStr == null) {
                return ErrorResponseUtil.INTERNAL_SERVER_ERROR_RESPONSE.get();
            }

            Token token = new Token();
            token.setToken(tokenStr);
            long userId = user.getId();
            // The user id comes from the local store even for directory logins, which is why the
            // user must exist before LDAP is tried.
            Tokens.getInstance().login(userId, client, tokenStr, true);

            AuditLogEntry entry = new AuditLogEntry()
                    .description("")
                    .dateTime(new Date())
                    .clientHost(request.getRemoteAddr())
                    .userName(username)
                    .deploymentId(-1L)
                    .extraInformation("User " + username + " logged in")
                    .action(Audit.Action.LOGIN.name())
                    .result(AuditLogEntry.ResultEnum.SUCCESS);
            EventBus.getEventBus().postAsync(new VirtServerAuditMessage(entry));

            Analytics.getAnalyticsManager().trackEvent(new VirtServerLoginApiEvent(client.getName(), loginType.getName(), String.valueOf(true)));
            return Response.status(Response.Status.OK).entity(token).type(MediaType.APPLICATION_JSON_TYPE).build();
        } catch (UserIsBlockedException | UserWillBeBlockedException e) {
            LOG.info(e.getMessage());
            return ErrorResponseUtil.createErrorResponse(Response.Status.UNAUTHORIZED, e.getMessage()).get();
        } catch (BadRequestException e) {
            return ErrorResponseUtil.createErrorResponse(Response.Status.BAD_REQUEST, e.getMessage()).get();
        }
    }

    /**
     * The principal name comes from the security context. An unknown user raises
     * InternalServerErrorException, which is not caught here. Only the token of the client
     * resolved from this request is deactivated.
     */
    public Response logout(SecurityContext securityContext, HttpServletRequest request) {
        String username = securityContext.getUserPrincipal().getName();
        try {
            TokenClient client = resolveClient(request);
            UserEntry user = userDao.findUserByLogin(username)
                    .orElseThrow(() -> new InternalServerErrorException(ErrorResponseUtil.INVALID_LOGIN_ERROR_MESSAGE));

            long userId = user.getId();
            Tokens.getInstance().setActive(userId, client, false);

            AuditLogEntry entry = new AuditLogEntry()
                    .description("")
                    .dateTime(new Date())
                    .clientHost(request.getRemoteAddr())
                    .userName(username)
                    .deploymentId(-1L)
                    .extraInformation("User " + username + " logged out")
                    .action(Audit.Action.LOGOUT.name())
                    .result(AuditLogEntry.ResultEnum.SUCCESS);
            EventBus.getEventBus().postAsync(new VirtServerAuditMessage(entry));

            return Response.status(Response.Status.OK).build();
        } catch (BadRequestException e) {
            return ErrorResponseUtil.createErrorResponse(Response.Status.BAD_REQUEST, e.getMessage()).get();
        }
    }

    /**
     * Converts the limit from minutes to an absolute expiry time. The cast to long comes before
     * the multiplication, so the product is computed as a long. Example: 30 minutes gives 30 × 60
     * × 1000 = 1,800,000 ms added to the current time, and 40,000 minutes gives 2,400,000,000 ms,
     * which int arithmetic would overflow.
     */
    private Date getSessionExpirationDate() {
        if (!configuration.isSessionTimeLimitEnabled()) {
            return null;
        }
        long timeout = (long) configuration.getSessionTimeoutLimit() * 60 * 1000;
        long now = new Date().getTime();
        return new Date(now + timeout);
    }

    /**
     * Without a request, the custom client is assumed. Otherwise the header value is normalized by
     * ClientTools using the old-versions compatibility flag, then converted. A BadRequestException
     * from this method becomes a 400 in both login and logout.
     */
    private TokenClient resolveClient(HttpServletRequest request) throws BadRequestException {
        TokenClient client = TokenClient.CUSTOM_CLIENT;
        if (request == null) {
            return client;
        }

        String clientName = request.getHeader(ClientTools.AUTH_OPTION_HEADER_KEY);
        return ClientHeader.convert(ClientTools.getClientHeader(configuration.isOldVersionsCompatibility(), clientName));
    }

    /**
     * initialize runs on every call, using the URL currently in the configuration, before the
     * provider is returned.
     */
    private LdapProvider getInitializedLdapProvider() {
        ldapProvider.initialize(configuration.getLdapProviderUrl());
        return ldapProvider;
    }
}
