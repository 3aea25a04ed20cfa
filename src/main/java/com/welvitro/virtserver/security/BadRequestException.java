package com.welvitro.virtserver.security;

public class BadRequestException extends InvalidAccessTokenException {

    public BadRequestException(String message) {
        super(message);
    }

}
