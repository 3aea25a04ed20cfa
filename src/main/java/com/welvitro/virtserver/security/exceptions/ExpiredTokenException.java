/*
 * A subtype of InvalidAccessTokenException, so a handler for that type also catches this one; the
 * no-argument form passes a null message.
 */
package com.welvitro.virtserver.security.exceptions;

public class ExpiredTokenException extends InvalidAccessTokenException {

    public ExpiredTokenException() {
        super(null);
    }

    public ExpiredTokenException(String message) {
        super(message);
    }

}
