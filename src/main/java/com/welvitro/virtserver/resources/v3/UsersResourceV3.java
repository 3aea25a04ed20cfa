/*
 * Serves the /api/v3/users REST endpoints: the caller's own details, admin-only listing, adding,
 * editing and deleting of users, profile edits, and login and logout. Each handler checks its
 * input in a fixed order and returns on the first failure, using a dedicated status code and a
 * localized message, before it hands the change to the VirtServerUsers singleton. Login tries the
 * LDAP directory first and falls back to local accounts. It then creates a token, registers it
 * with Tokens, posts an audit entry asynchronously and records an analytics event. Logout marks
 * the caller's token for the request's client type inactive.
 */
package com.welvitro.virtserver.resources.v3;

import com.eviware.soapui.support.MessageSupport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.welvitro.analytics.Analytics;
import com.welvitro.analytics.impl.events.virtserver.api.users.VirtServerLoginApiEvent;
import com.welvitro.ready.core.EventBus;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.model.UserEntry;
import com.welvitro.virtserver.db.tokens.TokenClient;
import com.welvitro.virtserver.db.tokens.Tokens;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.gen.resource.api.v3.UsersApi;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.gen.resource.model.v3.LoginRequest;
import com.welvitro.virtserver.gen.resource.model.v3.LoginResponse;
import com.welvitro.virtserver.gen.resource.model.v3.UserInfo;
import com.welvitro.virtserver.gen.resource.model.v3.UserProfileInformation;
import com.welvitro.virtserver.resources.SvpServerResponse;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.model.VirtServerLoginSource;
import com.welvitro.virtserver.resources.v3.response.UserInformation;
import com.welvitro.virtserver.security.ClientHeader;
import com.welvitro.virtserver.security.authentication.RequiresAuthentication;
import com.welvitro.virtserver.security.exceptions.BadRequestException;
import com.welvitro.virtserver.security.exceptions.UniversalResponseException;
import com.welvitro.virtserver.security.impl.FailedAuthenticationTools;
import com.welvitro.virtserver.security.ldap.LdapProvider;
import com.welvitro.virtserver.security.roles.AllowedUsers;
import com.welvitro.virtserver.security.utils.ClientTools;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;
import com.welvitro.virtserver.security.utils.TokenV3AuthorizationTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

/**
 * Inherits the endpoint signatures from the UsersApi base class. Each handler below overrides one
 * of them, and the annotations add the authentication and ADMIN-role requirements.
 */
@Path("/api/v3/users")
public class UsersResourceV3 extends UsersApi
{

	/**
	 * The non-standard 43x–44x statuses below let a client tell validation failures apart by code
	 * alone. Only this one is public, so other code can match it.
	 */
	public static final int LOGIN_OR_PASSWORD_CONTAINS_SPACE_STATUS = 437;

	private final static int UNAUTHORIZED_STATUS = 401;
	private static final int PASSWORD_COMPLEXITY_ERROR_STATUS = 432;
	private static final int SELF_DELETE_ERROR_STATUS = 435;
	private static final int USERNAME_EXISTS_STATUS = 436;
	private static final int LAST_ADMIN_DOWNGRADE_STATUS = 438;
	private static final int USER_NOT_EXIST_STATUS = 439;
	private static final int EMAIL_INVALID_FORMAT_STATUS = 441;

	/**
	 * Attached as a warning to a successful login whose password fails the complexity rule. The
	 * login still succeeds.
	 */
	private static final String PASSWORD_COMPLEXITY_MESSAGE =
			"Your password does not meet the minimum standard for password complexity. Please update" +
					" the password either in the web interface or by using the command line.";

	/**
	 * Message keys used below, such as "UsersResourceV3.User.Does.Not.Exist", are looked up in
	 * this class's message bundle.
	 */
	private static final MessageSupport messages = MessageSupport.getMessages(UsersResourceV3.class);

	private final ConfigurationContainer configuration;
	private final FailedAuthenticationTools failedAuthenticationTools;
	private final VirtServerConfigurationContainer virtServerConfiguration;
	/**
	 * Created once per resource instance. It is initialized in the constructor and again with the
	 * configured URL each time login asks for it.
	 */
	private final LdapProvider ldapProvider = new LdapProvider();

	/**
	 * Guice injects the dependencies. The configuration must be non-null, because the constructor
	 * reads the LDAP URL from it straight away.
	 */
	@Inject
	public UsersResourceV3(ConfigurationContainer configuration,
			FailedAuthenticationTools failedAuthenticationTools,
			VirtServerConfigurationContainer virtServerConfiguration)
	{
		this.configuration = configuration;
		this.failedAuthenticationTools = failedAuthenticationTools;
		this.virtServerConfiguration = virtServerConfiguration;
		ldapProvider.initialize(configuration.getLdapProviderUrl());
	}


	/**
	 * Uses the principal name set by authentication to load that user's web view. Serialization
	 * fails only into a bodiless 500 response.
	 */
	@Override
	@RequiresAuthentication
	public Response getSelfInformation(SecurityContext securityContext, HttpServletRequest req)
	{
		String userName = securityContext.getUserPrincipal().getName();
		UserInformation userInfo = VirtServerUsers.getInstance().getWebUserInformation(userName);

		// The empty string is never sent. Either the conversion replaces it or the method returns
		// early.
		String responseEntity = "";

		try
		{
			responseEntity = JsonOutput.convert(userInfo);
		}
		catch (JsonProcessingException e)
		{
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return Response.status(Response.Status.OK)
				.entity(responseEntity)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.build();
	}

	/**
	 * ADMIN only. The list is serialized exactly as VirtServerUsers returns it.
	 */
	@Override
	@RequiresAuthentication
	@AllowedUsers(value = {Role.ADMIN})
	public Response getUsersList(SecurityContext securityContext, HttpServletRequest req)
	{
		List<?> allUsers =
				VirtServerUsers.getInstance().getWebUsers();

		String responseEntity = "";

		try
		{
			responseEntity = JsonOutput.convert(allUsers);
		}
		catch (JsonProcessingException e)
		{
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		return Response.status(Response.Status.OK)
				.entity(responseEntity)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.build();
	}

	/**
	 * Checks run in this order: missing login or password (500), a space in either (437), an
	 * existing name (436), then weak password (432). For example, login "bob smith" gets 437 even
	 * if that name exists.
	 */
	@Override @RequiresAuthentication @AllowedUsers(value = {Role.ADMIN})
	public Response addUser(UserInfo user, SecurityContext securityContext, HttpServletRequest req)
	{
		if((user.getLogin() == null) || (user.getPassword() == null))
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					messages.get("UsersResourceV3.Login.And.Password.Are.Required")).build();

		if(user.getLogin().contains(" ") || user.getPassword().contains(" "))
			return Response.status(LOGIN_OR_PASSWORD_CONTAINS_SPACE_STATUS).entity(
					messages.get("UsersResourceV3.Login.Or.Password.Contains.Space")).build();

		boolean userNameExists = VirtServerUsers.getInstance().doesUserExist(user.getLogin());
		if(userNameExists)
		{
			return Response.status(USERNAME_EXISTS_STATUS)
					.entity(messages.get("UsersResourceV3.Username.Already.Exists.Error.Message"))
					.build();
		}

		if(!PasswordComplexityValidator.validate(user.getPassword()))
		{
			return Response.status(PASSWORD_COMPLEXITY_ERROR_STATUS)
					.entity(messages.get("UsersResourceV3.Password.Complexity.Error.Message"))
					.build();
		}

		// Every new user gets DEFAULT_USER. ADMIN is added only when isAdmin is true, and a
		// missing flag counts as false.
		List<Role> roles = new ArrayList<Role>();
		roles.add(Role.DEFAULT_USER);
		Boolean userIsAdmin = user.getIsAdmin();
		if(userIsAdmin != null && userIsAdmin == Boolean.TRUE)
			roles.add(Role.ADMIN);

		// The account is always created as a LOCAL source. The boolean result goes back as a JSON
		// body with status 200, even when it is false.
		boolean result = VirtServerUsers.getInstance().addUser(user.getLogin(), user.getPassword(),
				true, roles, user.getEmail(), user.getFirstName(), user.getLastName(), UserSource.LOCAL);

		StreamingOutput responseString = JsonOutput.output(result);
		return SvpServerResponse.jsonOK(responseString, Response.Status.OK.getStatusCode());
	}

	@Override
	@RequiresAuthentication
	@AllowedUsers(value = {Role.ADMIN})
	public Response deleteUser(String login, SecurityContext securityContext, HttpServletRequest req)
	{
		// The existence check comes first, so a missing login yields 439 before the self-delete
		// check runs.
		boolean userNameExists = VirtServerUsers.getInstance().doesUserExist(login);
		if(!userNameExists)
		{
			return Response.status(USER_NOT_EXIST_STATUS)
					.entity(messages.get("UsersResourceV3.User.Does.Not.Exist"))
					.build();
		}
		// The comparison ignores case: a user "Admin" trying to delete "admin" gets 435.
		if(login.equalsIgnoreCase(securityContext.getUserPrincipal().getName()))
		{
			return Response
					.status(SELF_DELETE_ERROR_STATUS)
					.entity(messages.get("UsersResourceV3.Self.Delete.Error.Message"))
					.build();
		}

		boolean result = VirtServerUsers.getInstance().deleteUser(login);
		return SvpServerResponse.jsonOK(
				JsonOutput.output(result),
				Response.Status.OK.getStatusCode());
	}

	/**
	 * A null password leaves the password unchanged and skips both password checks. A null isAdmin
	 * leaves the roles unchanged, and it is passed through as null.
	 */
	@Override
	@RequiresAuthentication
	@AllowedUsers(value = {Role.ADMIN})
	public Response editUser(UserInfo user, SecurityContext securityContext, HttpServletRequest req)
	{
		if(user.getLogin() == null)
		{
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
					messages.get("UsersResourceV3.Login.Is.Required")).build();
		}

		boolean changingPassword = user.getPassword() != null;

		boolean userNameExists = VirtServerUsers.getInstance().doesUserExist(user.getLogin());
		if(!userNameExists)
		{
			return Response.status(USER_NOT_EXIST_STATUS)
					.entity(messages.get("UsersResourceV3.User.Does.Not.Exist"))
					.build();
		}
		if(changingPassword && user.getPassword().contains(" "))
		{
			return Response.status(LOGIN_OR_PASSWORD_CONTAINS_SPACE_STATUS)
					.entity(messages.get("UsersResourceV3.Login.Or.Password.Contains.Space"))
					.build();
		}

		if(changingPassword && !PasswordComplexityValidator.validate(user.getPassword()))
		{
			return Response.status(PASSWORD_COMPLEXITY_ERROR_STATUS)
					.entity(messages.get("UsersResourceV3.Password.Complexity.Error.Message"))
					.build();
		}

		boolean changingRoles = user.getIsAdmin() != null;
		// Blocks only self-demotion of the last admin. For example, sole admin "root" sending
		// isAdmin=false for "root" gets 438. Demoting a different admin, or sending isAdmin=true,
		// is not checked here.
		if(changingRoles && securityContext.getUserPrincipal().getName()
				.equalsIgnoreCase(user.getLogin()) && !user.getIsAdmin()
				&& VirtServerUsers.getInstance().isLastAdmin())
		{
			return Response
					.status(LAST_ADMIN_DOWNGRADE_STATUS)
					.entity(messages.get("UsersResourceV3.Downgrading.Last.Admin.Error.Message"))
					.build();
		}

		// First, last name and email are forwarded as given, nulls included, and VirtServerUsers
		// decides how to treat them.
		boolean result = VirtServerUsers.getInstance()
				.editUser(user.getLogin(), user.getPassword(), user.getFirstName(), user.getLastName(),
						user.getEmail(), user.getIsAdmin());
		return SvpServerResponse.jsonOK(
				JsonOutput.output(result),
				Response.Status.OK.getStatusCode());
	}

	/**
	 * Edits only the caller's own record: the login comes from the principal, not the body.
	 * isAdmin is passed as null, so roles cannot change through this route.
	 */
	@Override
	@RequiresAuthentication
	public Response editProfile(UserProfileInformation userProfileInfo,
			SecurityContext securityContext, HttpServletRequest req)
	{

		String EMAIL_REGEX =
				"^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

		// The profile owner is always the authenticated principal, whatever the body contains.
		String userName = securityContext.getUserPrincipal().getName();

		// A missing or empty email bypasses format validation and is passed on unchanged.
		if(userProfileInfo.getEmail() != null && !userProfileInfo.getEmail().equals(""))
			if(!Pattern.matches(EMAIL_REGEX, userProfileInfo.getEmail()))
				return Response.status(EMAIL_INVALID_FORMAT_STATUS)
						.entity(messages.get("UsersResourceV3.Email.Invalid.Format.Error.Message"))
						.build();

		// A new password passes the same space and complexity checks as in addUser and editUser.
		if(userProfileInfo.getPassword() != null && userProfileInfo.getPassword().contains(" "))
		{
			return Response.status(LOGIN_OR_PASSWORD_CONTAINS_SPACE_STATUS)
					.entity(messages.get("UsersResourceV3.Login.Or.Password.Contains.Space"))
					.build();
		}

		if(userProfileInfo.getPassword() != null && !PasswordComplexityValidator.validate(userProfileInfo.getPassword()))
		{
			return Response.status(PASSWORD_COMPLEXITY_ERROR_STATUS)
					.entity(messages.get("UsersResourceV3.Password.Complexity.Error.Message"))
					.build();
		}

		// A null password here keeps the current one, as in editUser.
		boolean result = VirtServerUsers.getInstance().editUser(userName,
				userProfileInfo.getPassword(), userProfileInfo.getFirstName(),
				userProfileInfo.getLastName(), userProfileInfo.getEmail(), null);

		return SvpServerResponse.jsonOK(JsonOutput.output(result), Response.Status.OK.getStatusCode());
	}


	/**
	 * Returns null when the session time limit is off, which createToken receives as the expiry.
	 * Otherwise the limit is read as minutes: 30 gives now plus 1,800,000 ms.
	 */
	private Date getSessionExpirationDate()
	{
		if(!configuration.isSessionTimeLimitEnabled())
		{
			return null;
		}

		// A long constant keeps the multiplication in long arithmetic.
		final long oneMinuteInMilliseconds = 60 * 1000;
		long timeoutInMilliseconds = configuration.getSessionTimeoutLimit() * oneMinuteInMilliseconds;
		long expirationInMilliseconds = (new Date()).getTime() + timeoutInMilliseconds;
		return new Date(expirationInMilliseconds);
	}

	/**
	 * Falls back to CUSTOM_CLIENT only when there is no request. Otherwise the client-type header
	 * is read, taking the old-versions compatibility flag into account, and that step may throw
	 * BadRequestException.
	 */
	private TokenClient getTokenClient(HttpServletRequest req) throws BadRequestException
	{
		TokenClient client = TokenClient.CUSTOM_CLIENT;

		if(req == null)
			return client;

		String clientHeader = req.getHeader(ClientTools.AUTH_OPTION_HEADER_KEY);
		ClientHeader header = ClientTools.getClientHeader(configuration.isOldVersionsCompatibility(), clientHeader);
		client = ClientHeader.convert(header);
		return client;
	}

	/**
	 * Re-initializes with the current configured URL before every use in login.
	 */
	private LdapProvider getLdapProvider()
	{
		ldapProvider.initialize(configuration.getLdapProviderUrl());
		return ldapProvider;
	}


	/**
	 * Any exception inside the try, including the 401 and 500 UniversalResponseExceptions thrown
	 * on purpose, ends in the catch. The catch audits a failure and turns the exception into the
	 * response.
	 */
	@Override
	public Response login(LoginRequest loginRequest, SecurityContext securityContext,
			HttpServletRequest req)
	{
		TokenClient client = TokenClient.CUSTOM_CLIENT;
		LoginType loginType = LoginType.REGULAR;

		try
		{
			// Used for the directory check. With domain "CORP" and login "jdoe" it becomes
			// "CORP\jdoe".
			String userLogin = getLoginWithDomain(loginRequest);
			String password = loginRequest.getPassword();

			client = getTokenClient(req);

			boolean passwordCorrect = false;
			if(!getLdapProvider().isValidUser(userLogin, password, true))
			{
				//user is not LDAP
				userLogin = loginRequest.getLogin();
				// Falls back to the plain login for the local lookup. An account that exists but
				// whose source is not LOCAL is rejected here just like an unknown one.
				UserEntry user = VirtServerUsers.getInstance().findUserByLogin(userLogin);
				if(user == null || user.getSource() != UserSource.LOCAL.getId())
				{
					failedAuthenticationTools.processFailedAuthorization(userLogin, VirtServerLoginSource.WEB, false);
					throw new UniversalResponseException(UNAUTHORIZED_STATUS);
				}
				if(VirtServerUsers.getInstance().checkPasswordForUser(userLogin, password))
				{
					// A correct password can still be refused when handleValidUser returns false.
					// That case is counted as a failed authorization below.
					passwordCorrect = failedAuthenticationTools.handleValidUser(userLogin, true,
							VirtServerLoginSource.WEB,
							configuration.isPasswordComplexityModeEnabled());
				}
				if(!passwordCorrect)
				{
					failedAuthenticationTools.processFailedAuthorization(userLogin, VirtServerLoginSource.WEB, false);
					throw new UniversalResponseException(UNAUTHORIZED_STATUS);
				}
			}
			else
			{
				//user is successfully validated as LDAP user
				loginType = LoginType.LDAP;
				// A blocked user stays blocked when the directory accepts the password.
				if(!failedAuthenticationTools.handleValidUser(userLogin, true, VirtServerLoginSource.WEB,
						configuration.isPasswordComplexityModeEnabled()))
				{
					failedAuthenticationTools.processFailedAuthorization(userLogin, VirtServerLoginSource.WEB, false);
					throw new UniversalResponseException(UNAUTHORIZED_STATUS);
				}
			}

			// On the LDAP path userLogin keeps the domain prefix. So the token, the user-id lookup
			// and the success audit all use "CORP\jdoe", not "jdoe".
			String token = TokenV3AuthorizationTools.createToken(userLogin, getSessionExpirationDate(), client);
			if(token == null)
			{
				throw new UniversalResponseException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			}
			LoginResponse response = new LoginResponse();
			response.setLoginTicket(token);

			// Runs on both paths and checks the submitted password, including directory passwords.
			if(!PasswordComplexityValidator.validate(password))
			{
				response.setWarning(PASSWORD_COMPLEXITY_MESSAGE);
			}

			String responseEntity = "";

			try
			{
				responseEntity = JsonOutput.convert(response);
			}
			catch (JsonProcessingException e)
			{
				throw new UniversalResponseException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			}

			// The token is registered only after the response body has been built. If the id
			// lookup or registration throws, the catch sends a failure response instead.
			long userId = VirtServerUsers.getInstance().findUserId(userLogin);
			Tokens.getInstance().login(userId, client, token, true);

			AuditLogEntry loginAuditLogEntry = new AuditLogEntry()
					.description("")
					.dateTime(new Date())
					.clientHost(req.getRemoteAddr())
					.userName(userLogin)
					.deploymentId(-1L)
					.extraInformation("User " + userLogin + " logged in")
					.action(Audit.Action.LOGIN.name())
					.result(AuditLogEntry.ResultEnum.SUCCESS);

			// Posted asynchronously, so the audit entry may be written after the response is
			// returned.
			EventBus.getEventBus().postAsync(new VirtServerAuditMessage(loginAuditLogEntry));

			// Reports the client type and login kind reached, plus "true" for success.
			Analytics.getAnalyticsManager().trackEvent(new VirtServerLoginApiEvent(client.getName(),
					loginType.getName(), String.valueOf(true)));

			return Response.status(Response.Status.OK)
					.entity(responseEntity)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.build();
		}
		catch (Exception e)
		{
			// The audit name is the raw login without the domain prefix. client and loginType hold
			// only what was set before the failure: an error before the header is read reports
			// CUSTOM_CLIENT and REGULAR.
			String userName = loginRequest == null ? "Unknown" : loginRequest.getLogin();

			AuditLogEntry loginAuditLogEntry = new AuditLogEntry()
					.description("")
					.dateTime(new Date())
					.clientHost(req.getRemoteAddr())
					.userName(userName)
					.deploymentId(-1L)
					.extraInformation("User " + userName + " failed to log in")
					.action(Audit.Action.LOGIN.name())
					.result(AuditLogEntry.ResultEnum.FAILURE);

			EventBus.getEventBus().postAsync(new VirtServerAuditMessage(loginAuditLogEntry));

			Analytics.getAnalyticsManager().trackEvent(new VirtServerLoginApiEvent(client.getName(),
					loginType.getName(), String.valueOf(false)));

			return SvpServerResponse.respond(e);
		}
	}


	/**
	 * A null or blank domain returns the login unchanged. Otherwise the trimmed domain and the
	 * login are joined with a single backslash.
	 */
	private String getLoginWithDomain(LoginRequest loginRequest)
	{
		String ldapDomain = virtServerConfiguration.getLdapDomain();
		if(ldapDomain == null || ldapDomain.trim().isEmpty())
		{
			return loginRequest.getLogin();
		}
		return ldapDomain.trim() + "\\" + loginRequest.getLogin();
	}

	/**
	 * Deactivates the token for the user and this request's client type, so tokens of other client
	 * types stay active.
	 */
	@Override @RequiresAuthentication
	public Response logout(SecurityContext securityContext, HttpServletRequest req)
	{
		String userName = securityContext.getUserPrincipal().getName();
		try
		{
			// An invalid client header throws here. The catch then records a failed logout and
			// responds from the exception.
			TokenClient client = getTokenClient(req);

			long userId = VirtServerUsers.getInstance().findUserId(userName);
			Tokens.getInstance().setActive(userId, client, false);

			AuditLogEntry logoutAuditLogEntry = new AuditLogEntry()
					.description("")
					.dateTime(new Date())
					.clientHost(req.getRemoteAddr())
					.userName(userName)
					.deploymentId(-1L)
					.extraInformation("User " + userName + " logged out")
					.action(Audit.Action.LOGOUT.name())
					.result(AuditLogEntry.ResultEnum.SUCCESS);

			EventBus.getEventBus().postAsync(new VirtServerAuditMessage(logoutAuditLogEntry));

			return Response.status(Response.Status.OK).build();
		}
		catch (Exception e)
		{
			// Mirrors the success entry but marks it FAILURE. The user name is read before the
			// try, so it is always available here.
			AuditLogEntry logoutAuditLogEntry = new AuditLogEntry()
					.description("")
					.dateTime(new Date())
					.clientHost(req.getRemoteAddr())
					.userName(userName)
					.deploymentId(-1L)
					.extraInformation("User " + userName + " failed to log out")
					.action(Audit.Action.LOGOUT.name())
					.result(AuditLogEntry.ResultEnum.FAILURE);

			EventBus.getEventBus().postAsync(new VirtServerAuditMessage(logoutAuditLogEntry));

			return SvpServerResponse.respond(e);
		}
	}
}
