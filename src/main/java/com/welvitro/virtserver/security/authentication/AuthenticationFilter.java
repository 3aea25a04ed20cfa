/*
 * Authenticates incoming JAX-RS requests before they reach resources, accepting either a v3 token
 * or an older basic-style credential in the Authorization header. filter classifies the client
 * from a separate header and picks the token or basic path. It then either aborts the request with
 * an error response, or records the login and installs a security context carrying the user's
 * login. The PUBLISHED_APIS preview flag switches user lookup from VirtServerUsers to UserDAO and
 * turns several failures into 401 responses. Token entries are kept per user and client category,
 * and their last-login stamps drive the idle-session check.
 */
package com.welvitro.virtserver.security.authentication;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.google.inject.Inject;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.config.Preview;
import com.welvitro.virtserver.db.dao.UserDAO;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.db.tokens.TokenEntry;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.utils.ErrorResponseUtil;
import com.welvitro.virtserver.security.ClientHeader;
import com.welvitro.virtserver.security.exceptions.ExpiredTokenException;
import com.welvitro.virtserver.security.exceptions.InactiveTokenException;
import com.welvitro.virtserver.security.exceptions.InvalidAccessTokenException;
import com.welvitro.virtserver.security.exceptions.UserIsBlockedException;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.utils.BasicAuthorizationTools;
import com.welvitro.virtserver.security.utils.BasicCredentials;
import com.welvitro.virtserver.security.utils.ClientTools;
import com.welvitro.virtserver.security.utils.TokenInformation;
import com.welvitro.virtserver.security.utils.TokenV3AuthorizationTools;
import com.welvitro.virtserver.service.PasswordService;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Priority;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Provider
@RequiresAuthentication
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
    /**
     * Period of the housekeeping task started in the constructor; TokenHandlerPeriodicallyTask
     * counts its runs in units of this period.
     */
    private static final int TOKEN_HANDLER_INTERVAL_MINUTES = 5;

    public static final String INVALID_TOKEN_ERROR = "Token authentication failed. The supplied token is not valid";
    private static final MessageSupport messages = MessageSupport.getMessages(AuthenticationFilter.class);
    private final ConfigurationContainer configuration;
    private final FailedAuthenticationTools failedAuthentications;
    private final UserDAO userDao;
    private final PasswordService passwordService;


    @Inject
    public AuthenticationFilter(ConfigurationContainer configuration, FailedAuthenticationTools failedAuthentications, UserDAO userDao, TokenHandlerPeriodicallyTask clearBlacklistTask, PasswordService passwordService) {

        this.configuration = configuration;
        this.failedAuthentications = failedAuthentications;
        this.userDao = userDao;
        this.passwordService = passwordService;
        // Building the filter starts the housekeeping schedule as a side effect: the first run is
        // immediate, then one run every five minutes.
        clearBlacklistTask.launch(TOKEN_HANDLER_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Collects the login and user id while a request is authenticated, so the chosen path can hand
     * both back to filter. A userId of -1 means no user has been resolved yet; it is also the
     * value the code checks after findUserId to detect a missing user.
     */
    private static class InnerAuthenticationInformation {
        private String login;
        private long userId = -1;

        public void setLogin(String login) {
            this.login = login;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public String getLogin() {
            return login;
        }

        public long getUserId() {
            return userId;
        }
    }

    /**
     * Creates an entry for this user and client pair when none exists yet, then stamps the current
     * time as its last login. checkSessionExpiry measures idle time from this stamp.
     */
    private void recordLogin(TokenClient client, long userId) {
        Instant now = Instant.now();
        Tokens tokens = Tokens.getInstance();
        if (!tokens.exist(userId, client)) {
            tokens.add(userId, client, "", false);
        }
        tokens.updateLastLogin(userId, client, now);
    }

    /**
     * Handles every Authorization value that is not a valid v3 token. When the credentials cannot
     * be parsed, or checkBasicCredentials returns null, a failed attempt is recorded against the
     * login (null if parsing failed) and InvalidAccessTokenException is thrown. filter reports
     * that exception as a failed login.
     */
    private Response.Status authenticateOldBasic(String authorization, VirtServerLoginSource authenticationSource,
                                                 boolean automatedLogin, InnerAuthenticationInformation innerAuthenticationInformation)
            throws InvalidAccessTokenException {
        // Whether the header uses the basic scheme is worked out here and passed on to
        // handleValidUser.
        final boolean basicToken = BasicAuthorizationTools.isBasicToken(authorization);
        BasicCredentials oldBasic = ClientTools.getOldBasicModeCredentials(authorization);

        if (oldBasic != null) {
            // Set before the password check, so a failure below is still recorded under this
            // login.
            innerAuthenticationInformation.setLogin(oldBasic.getLogin());
            Response.Status status = checkBasicCredentials(authenticationSource, innerAuthenticationInformation, basicToken, oldBasic.getPassword());
            if (status != null) return status;
        }

        failedAuthentications.processFailedAuthorization(innerAuthenticationInformation.getLogin(), authenticationSource, automatedLogin);

        throw new InvalidAccessTokenException(messages.get("AuthenticationFilter.Authorization.Failure"));
    }

    /**
     * Returns OK when the password matches and handleValidUser accepts the user. Returns
     * INTERNAL_SERVER_ERROR when the legacy store cannot resolve an id for a login whose password
     * matched. Returns null in every other case, which the caller treats as a failed attempt.
     */
    @Nullable
    private Response.Status checkBasicCredentials(VirtServerLoginSource authenticationSource,
                                                  InnerAuthenticationInformation innerAuthenticationInformation, boolean basicToken, String password) {
        if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
            // With the preview flag, an unknown login never reaches the password check, because
            // findUser throws a 401 ClientErrorException instead.
            UserEntry userEntry = findUser(innerAuthenticationInformation.getLogin());
            if (passwordService.isValidPassword(userEntry, password)) {
                innerAuthenticationInformation.setUserId(userEntry.getId());
                if (failedAuthentications.handleValidUser(innerAuthenticationInformation.getLogin(), basicToken,
                        authenticationSource, configuration.isPasswordComplexityModeEnabled()))
                    return Response.Status.OK;
            }
        } else {
            boolean validPassword = VirtServerUsers.getInstance().checkPasswordForUser(innerAuthenticationInformation.getLogin(), password);
            if (validPassword) {
                innerAuthenticationInformation.setUserId(VirtServerUsers.getInstance().findUserId(innerAuthenticationInformation.getLogin()));
                if (innerAuthenticationInformation.getUserId() == -1) {
                    return Response.Status.INTERNAL_SERVER_ERROR;
                }
                if (failedAuthentications.handleValidUser(innerAuthenticationInformation.getLogin(), basicToken,
                        authenticationSource, configuration.isPasswordComplexityModeEnabled()))
                    return Response.Status.OK;
            }
        }

        return null;
    }

    /**
     * The idle timeout is configured in minutes and compared in milliseconds. With 15 minutes the
     * limit is 900000 ms, so an entry whose last login was 16 minutes ago (960000 ms) is
     * deactivated and rejected. A timeout of 0, or a disabled session time limit, skips the check.
     * Since filter calls recordLogin after each success, idle time counts from the last
     * authenticated request.
     */
    private void checkSessionExpiry(TokenEntry entry) throws ExpiredTokenException {
        if (!configuration.isSessionTimeLimitEnabled()){
            return;
        }

        long userId = entry.getUserId();
        int sessionTimeout = configuration.getIdleTimeout() * 60 * 1000;
        if (sessionTimeout != 0) {
            long lastLogin = entry.getLastLogin().toEpochMilli();
            long currentPeriod = new Date().getTime() - lastLogin;
            if (currentPeriod > sessionTimeout) {
                TokenClient client = TokenClient.from(entry.getClient());
                // The entry is deactivated before throwing, so later requests with the same token
                // fail at the isActive check in authenticateToken rather than here.
                Tokens.getInstance().setActive(userId, client,false);
                if (Preview.isEnabled(Preview.PUBLISHED_APIS) ) {
                    throw tokenAuthenticationFailed();
                }
                throw new ExpiredTokenException();
            }
        }
    }

    private UserEntry findUser(String login) {
        return userDao.findUserByLogin(login).orElseThrow(AuthenticationFilter::basicAuthenticationFailed);
    }

    @NotNull
    private static ClientErrorException basicAuthenticationFailed() {
        return new ClientErrorException("Basic authentication failed. Invalid username/password combination.", Response.Status.UNAUTHORIZED);
    }

    @NotNull
    private static ClientErrorException tokenAuthenticationFailed() {
        return new ClientErrorException(INVALID_TOKEN_ERROR, Response.Status.UNAUTHORIZED);
    }

    /**
     * Resolves the login carried inside the token and finds the stored entry for that user and
     * this client category. It accepts only when the entry is active, holds exactly the whole
     * Authorization header string, and has not been idle too long. Because the lookup key includes
     * the client, a token presented under a different client header finds no entry.
     */
    private Response.Status authenticateToken(String authorization, TokenClient client,
                                              InnerAuthenticationInformation innerAuthenticationInformation) throws ExpiredTokenException, InactiveTokenException {
        TokenInformation tokenInformation = TokenV3AuthorizationTools.getTokenInformation(authorization);
        // An unreadable token yields 401 with the preview flag and 400 without it.
        if (tokenInformation == null) {
            if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
                return Response.Status.UNAUTHORIZED;
            }
            return Response.Status.BAD_REQUEST;
        } else {
            innerAuthenticationInformation.setLogin(tokenInformation.getLogin());
        }
        if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
            UserEntry user = userDao.findUserByLogin(tokenInformation.getLogin()).orElseThrow(AuthenticationFilter::tokenAuthenticationFailed);
            innerAuthenticationInformation.setUserId(user.getId());
        } else {
            innerAuthenticationInformation.setUserId(VirtServerUsers.getInstance().findUserId(innerAuthenticationInformation.getLogin()));
        }
        // Here -1 means the lookup found no id for the login carried in the token.
        if (innerAuthenticationInformation.getUserId() == -1) {
            return Response.Status.INTERNAL_SERVER_ERROR;
        } else {
            TokenEntry entry = Tokens.getInstance().find(innerAuthenticationInformation.getUserId(), client);
            if (entry == null) {
                return Response.Status.UNAUTHORIZED;
            }

            if (!entry.isActive()) {
                if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
                    throw tokenAuthenticationFailed();
                } else {
                    throw new InactiveTokenException();
                }
            }

            // The comparison uses the full header value, so the stored token must match everything
            // the client sends in that header.
            if (!authorization.equals(entry.getToken())) {
                return Response.Status.UNAUTHORIZED;
            }

            checkSessionExpiry(entry);
        }
        return Response.Status.OK;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // These two flags live outside the try so the catch block sees whatever was determined
        // before an exception. If the exception comes earlier, both stay false.
        boolean isOldClient = false;
        boolean automatedLogin = false;
        try {
            String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
            // A missing or empty Authorization header gets a bare 401 before any client
            // classification or failure accounting.
            if (StringUtils.isNullOrEmpty(authorization)) {
                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                return;
            }
            String clientHeader = requestContext.getHeaderString(ClientTools.AUTH_OPTION_HEADER_KEY);

            ClientHeader client = ClientTools.getClientHeader(configuration.isOldVersionsCompatibility(), clientHeader);
            isOldClient = client == ClientHeader.OLD_CLIENT;
            VirtServerLoginSource authenticationSource = ClientTools.fromHeader(client);
            TokenClient tokenClient = ClientHeader.convert(client);
            // Clients for which needAnalytics is false count as automated logins, and this flag is
            // passed to failure handling and to the analytics calls.
            automatedLogin = !ClientTools.needAnalytics(client);
            InnerAuthenticationInformation innerAuthenticationInformation = new InnerAuthenticationInformation();

            Response.Status responseStatus;
            // Only whether the header is a valid v3 token chooses the path; anything else,
            // whatever its form, goes to the basic path.
            if (TokenV3AuthorizationTools.isValid(authorization)) {
                responseStatus = authenticateToken(authorization, tokenClient, innerAuthenticationInformation);
            } else {
                responseStatus = authenticateOldBasic(authorization, authenticationSource, automatedLogin, innerAuthenticationInformation);
            }

            // With the preview flag, 401 and 500 get the shared error bodies from
            // ErrorResponseUtil. Other non-OK statuses fall through to the plain status response
            // below.
            if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
                if (responseStatus == Response.Status.UNAUTHORIZED) {
                    requestContext.abortWith(ErrorResponseUtil.UNAUTHORIZED_ERROR_RESPONSE.get());
                    return;
                } else if (responseStatus == Response.Status.INTERNAL_SERVER_ERROR) {
                    requestContext.abortWith(ErrorResponseUtil.INTERNAL_SERVER_ERROR_RESPONSE.get());
                    return;
                }
            }

            if (responseStatus != Response.Status.OK) {
                requestContext.abortWith(Response.status(responseStatus).build());
                return;
            }

            // Reached only on OK: the success is reported, the last-login stamp is refreshed, and
            // the security context is replaced.
            ClientTools.sendVirtServerLoginResultAnalytics(ClientTools.SUCCESSFUL_LOGIN_PARAMETER, automatedLogin, isOldClient);

            recordLogin(tokenClient, innerAuthenticationInformation.getUserId());

            SecurityContext securityContext = requestContext.getSecurityContext();
            // Downstream code sees a context built from the original one plus the login resolved
            // during authentication.
            requestContext.setSecurityContext(new SecurityContextWrapper(securityContext, innerAuthenticationInformation.getLogin()));
        } catch (Exception e) {
            // Analytics are sent only for clients that are neither automated nor old, and only for
            // blocked-user and invalid-credential failures. Every exception, reported or not,
            // becomes the abort response via SvpServerResponse.respond.
            if (!automatedLogin && !isOldClient) {
                if (e instanceof UserIsBlockedException) {
                    ClientTools.sendVirtServerLoginResultAnalytics(ClientTools.LOCKED_LOGIN_PARAMETER, automatedLogin, isOldClient);
                } else if (e instanceof InvalidAccessTokenException) {
                    ClientTools.sendVirtServerLoginResultAnalytics(ClientTools.FAILED_LOGIN_PARAMETER, automatedLogin, isOldClient);
                }
            }
            requestContext.abortWith(SvpServerResponse.respond(e));
        }

    }
}
