/*
 * Invalid-token exception for an inactive token, built with no message.
 */
package com.welvitro.virtserver.security.exceptions;

public class InactiveTokenException extends InvalidAccessTokenException {

    public InactiveTokenException() {
        super(null);
    }

}
