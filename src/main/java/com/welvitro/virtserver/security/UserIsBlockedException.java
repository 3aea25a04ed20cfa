package com.welvitro.virtserver.security;

public class UserIsBlockedException extends InvalidAccessTokenException {

    public UserIsBlockedException(String message){
        super(message);
    }

}
