/*
 * Subclass of InvalidAccessTokenException, so handlers of that type also catch it.
 */
package com.welvitro.virtserver.security.exceptions;

public class BadRequestException extends InvalidAccessTokenException {

    public BadRequestException(String message) {
        super(message);
    }

}
