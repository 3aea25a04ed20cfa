package com.welvitro.virtserver.security;

public class UserWillBeBlockedException extends InvalidAccessTokenException{

    public UserWillBeBlockedException(String message){
        super(message);
    }
}
