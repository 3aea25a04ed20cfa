/*
 * Builds JAX-RS error Responses whose entity is an ErrorBody holding the numeric status, the
 * status name and a message. Shared errors are kept as Suppliers rather than Responses, so each
 * get() builds a new Response object.
 */
package com.welvitro.virtserver.resources.utils;

import com.welvitro.virtserver.gen.resource.published.model.ErrorBody;

import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * Utility class for creating error responses
 */
public final class ErrorResponseUtil {
    private ErrorResponseUtil() {
    }

    /**
     * Unlike the constants below, this is a bare string and not a Response supplier.
     */
    public static final String INVALID_LOGIN_ERROR_MESSAGE = "Invalid username/password combination.";

    public static final Supplier<Response> UNAUTHORIZED_ERROR_RESPONSE = createErrorResponse(
            Response.Status.UNAUTHORIZED, "Access token is missing or invalid.");

    public static final Supplier<Response> INTERNAL_SERVER_ERROR_RESPONSE = createErrorResponse(
            Response.Status.INTERNAL_SERVER_ERROR, "An error has occurred.");

    public static final Supplier<Response> INSUFFICIENT_PASSWORD_COMPLEXITY_ERROR_RESPONSE = createErrorResponse(
            Response.Status.BAD_REQUEST, "The Password Complexity Mode is on. The password must be at least 6 " +
                    "characters long and contain at least one capital letter and one numeric character.");

    /**
     * Creates a supplier that generates a Response object with a specified status code and error message.
     *
     * @return supplier(s) of error message(s)
     */
    public static Supplier<Response> createErrorResponse(final Response.Status status, final String message) {
        // For Response.Status.UNAUTHORIZED the body holds status 401 and type "UNAUTHORIZED" next
        // to the given message. The lambda captures status and message, so nothing is built until
        // get() is called.
        return () -> Response.status(status).entity(new ErrorBody()
                .status(status.getStatusCode())
                .type(status.name())
                .message(message))
                .build();
    }
}
