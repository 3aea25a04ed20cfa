/*
 * Subclass of InvalidAccessTokenException, caught separately where a lockout must be reported.
 */
package com.welvitro.virtserver.security.exceptions;

public class UserIsBlockedException extends InvalidAccessTokenException {

    public UserIsBlockedException(String message){
        super(message);
    }

}
