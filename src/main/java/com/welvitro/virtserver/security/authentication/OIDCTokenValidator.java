package com.welvitro.virtserver.security.authentication;

public class OIDCTokenValidator {
    public boolean verifyToken(String token) {
        // No verification is performed, so no token is accepted
        return false;
    }
}
