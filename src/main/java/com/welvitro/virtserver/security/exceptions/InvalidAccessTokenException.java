/*
 * Checked exception carrying a message; InactiveTokenException extends it with none.
 */
package com.welvitro.virtserver.security.exceptions;

public class InvalidAccessTokenException extends Exception {

    public InvalidAccessTokenException(String message) {
        super(message);
    }

}
