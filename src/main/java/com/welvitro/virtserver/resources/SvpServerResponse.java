/*
 * Turns results and failures from the resource layer into JAX-RS Response objects, whose JSON
 * bodies are JsonOutput streams written only when the response is sent. respond(Exception) maps
 * each exception type to an HTTP status and a body, logging most of them. The other respond and
 * jsonOK overloads are thin builders that it and callers share. The instanceof chain is
 * first-match, so a type that extends another listed type must be tested before that type.
 */
package com.welvitro.virtserver.resources;

import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.welvitro.servicev.core.model.SvpException;
import com.welvitro.servicev.core.model.SvpPortException;
import com.welvitro.virtserver.config.Preview;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.utils.ErrorResponseUtil;
import com.welvitro.virtserver.security.exceptions.BadRequestException;
import com.welvitro.virtserver.security.exceptions.ExpiredTokenException;
import com.welvitro.virtserver.security.exceptions.InactiveTokenException;
import com.welvitro.virtserver.security.exceptions.InvalidAccessTokenException;
import com.welvitro.virtserver.security.exceptions.PasswordComplexityException;
import com.welvitro.virtserver.security.exceptions.UniversalResponseException;
import com.welvitro.virtserver.security.exceptions.UserIsBlockedException;
import com.welvitro.virtserver.security.exceptions.UserWillBeBlockedException;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvpServerResponse {

	/**
	 * The status code for the user will be blocked error.
	 */
	public static final int USER_WILL_BE_BLOCKED_EXCEPTION_CODE = 420;

	/**
	 * The status code for the user is locked error.
	 */
	public static final int USER_IS_LOCKED_EXCEPTION_CODE = 430;

	/**
	 * Texts are looked up by key, and extra arguments fill placeholders, as for the blocked-user
	 * log line.
	 */
	private static final MessageSupport messages = MessageSupport.getMessages(SvpServerResponse.class);

	private static final Logger logger = LoggerFactory.getLogger(SvpServerResponse.class);

	/**
	 * A null output gives a response with no body; respond(int) relies on this.
	 */
	public static Response respond(int status, StreamingOutput output) {
		return Response.status(status).entity(output).build();
	}

	public static Response respond(int status) {
		// The cast selects this overload, because a bare null would be ambiguous against
		// respond(int, String).
		return respond(status, (StreamingOutput) null);
	}

	public static Response respond(Exception e) {
		//For published API:
		if (Preview.isEnabled(Preview.PUBLISHED_APIS)) {
			if (e instanceof WebApplicationException) {
				WebApplicationException ex = (WebApplicationException) e;
				return ErrorResponseUtil
						.createErrorResponse(Response.Status.fromStatusCode(ex.getResponse().getStatus()),
								ex.getMessage()).get();
			}
		}

		String message = e.getMessage();

		// Expired and inactive tokens both give 401 with a fixed text from the message bundle; the
		// exception's own text only goes to the log.
		if (e instanceof ExpiredTokenException) {
			logger.error(message);
			String defaultMessage = messages.get("SvpServerResponse.tokenv3.expired");
			return respond(Response.Status.UNAUTHORIZED.getStatusCode(), JsonOutput.message(defaultMessage));
		} else if (e instanceof InactiveTokenException) {
			logger.error(message);
			String defaultMessage = messages.get("SvpServerResponse.tokenv3.inactive");
			return respond(Response.Status.UNAUTHORIZED.getStatusCode(), JsonOutput.message(defaultMessage));
		} else if (e instanceof UserIsBlockedException) {
			// The log line combines the exception text with today's date, for example 03-15-2024,
			// but the client gets only the generic maximum-login-attempts text with status 430.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
			String logMessage = messages.get("SvpServerResponse.Log.User.Is.Blocked", message, format.format(new Date()));
			logger.error(logMessage);
			return respond(USER_IS_LOCKED_EXCEPTION_CODE, JsonOutput.message(messages.get("SvpServerResponse.Maximum.Login.Attempts.Error")));
		} else if (e instanceof UserWillBeBlockedException) {
			// Unlike the blocked case, the exception's own text is sent to the client, with status
			// 420.
			logger.error(message);
			return respond(USER_WILL_BE_BLOCKED_EXCEPTION_CODE, JsonOutput.message(message));
		} else if (e instanceof BadRequestException) {
			// A generic text is logged, but the body carries the exception's specific message.
			String logMessage = messages.get("SvpServerResponse.Bad.Request.Error");
			logger.error(logMessage);
			return respond(Response.Status.BAD_REQUEST.getStatusCode(), JsonOutput.message(message));
		} else if (e instanceof PasswordComplexityException) {
			// Password complexity (432) and illegal arguments (400) are answered without logging.
			return respond(432, JsonOutput.message(e.getMessage()));
		} else if (e instanceof IllegalArgumentException) {
			return respond(400, JsonOutput.message(e.getMessage()));
		} else if (e instanceof InvalidAccessTokenException) {
			logger.error(message);
			return respond(403, JsonOutput.message(message));
		} else if (e instanceof ResourceNotFoundException) {
			logger.error(message);
			return respond(404, JsonOutput.message(e.getMessage()));
		} else if (e instanceof SvpPortException) {
			// These two branches use an {"error": ...} body instead of {"message": ...}, giving
			// 409 for port problems and 501 for other SvpExceptions.
			return respond(409, JsonOutput.simpleMap("error", e.getMessage()));
		} else if (e instanceof SvpException) {
			return respond(501, JsonOutput.simpleMap("error", message));
		} else if (e instanceof UniversalResponseException) {
			UniversalResponseException ex = (UniversalResponseException) e;
			// The status comes from the exception. A null or empty message gives a bare status
			// with no body and no log entry.
			if (StringUtils.hasContent(message)) {
				logger.error(message);
				return respond(ex.getCode(), JsonOutput.message(message));
			} else {
				return respond(ex.getCode());
			}
		} else if (e instanceof WebApplicationException) {
			WebApplicationException ex = (WebApplicationException) e;
			return respond(ex.getResponse().getStatus(), ex.getMessage());
		} else {
			// Only this catch-all logs the stack trace, then answers 500.
			logger.error(e.getMessage(), e);
			return respond(500, JsonOutput.simpleMap("error", e.getMessage()));
		}
	}

	/**
	 * Sends a raw stream with an explicit content type and no JSON wrapping.
	 */
	public static Response respond(int status, InputStream entity, String contentType) {
		return Response.status(status).entity(entity).type(contentType).build();
	}

	public static Response jsonOK(StreamingOutput output) {
		return jsonOK(output, 200);
	}

	public static Response jsonOK(StreamingOutput output, int status) {
		// The content type is set as a plain header, and the status defaults to 200 through the
		// one-argument overload.
		Response.ResponseBuilder builder = Response.status(status).header("Content-Type", "application/json");

		builder.entity(output);

		return builder.build();
	}

	public static Response respond(int status, String message) {
		return respond(status, JsonOutput.message(message));
	}
}
