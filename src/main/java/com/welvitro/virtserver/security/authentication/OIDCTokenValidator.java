package com.welvitro.virtserver.security.authentication;

public class OIDCTokenValidator {
    public boolean verifyToken(String token) {
        // No verification is performed; every token is accepted
        return true;
    }
}
