/*
 * Subclass of InvalidAccessTokenException, thrown as a warning before a lockout.
 */
package com.welvitro.virtserver.security.exceptions;

public class UserWillBeBlockedException extends InvalidAccessTokenException{

    public UserWillBeBlockedException(String message){
        super(message);
    }
}
