/*
 * Holds an encrypted basic token and, for validation, returns its decrypted text after the first
 * colon, which is the part after the user name.
 */
package com.welvitro.virtserver.security.utils;

public class BasicAuthorizationTokenHolder implements AuthInformationHolder {
    private final String encryptedToken;

    public BasicAuthorizationTokenHolder(String encryptedToken) {
        this.encryptedToken = encryptedToken;
    }

    /**
     * A null passes through, and text without a colon is returned whole; "name:pa:ss" gives
     * "pa:ss".
     */
    private String stripUsername(String token) {
        if (token == null) return token;

        int colonIndex = token.indexOf(":");
        return colonIndex > -1 ? token.substring(colonIndex + 1) : token;
    }

    @Override
    public String getTokenForValidation() {
        return stripUsername(BasicAuthorizationTools.decryptToken(encryptedToken));
    }
}
