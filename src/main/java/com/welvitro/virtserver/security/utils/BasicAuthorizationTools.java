package com.welvitro.virtserver.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads "Basic base64(login:password)" authorization values.
 */
public class BasicAuthorizationTools {
    private static final String BASIC_PREFIX = "Basic ";

    public static boolean isBasicToken(String token) {
        return token != null && token.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length());
    }

    /**
     * Returns "login:password", or null when the value is not a Basic token or not valid base64.
     */
    public static String decryptToken(String token) {
        if (!isBasicToken(token)) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(token.substring(BASIC_PREFIX.length()).trim());
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Splits at the first colon; null when there is none.
     */
    public static BasicCredentials getCredentials(String token) {
        String loginAndPassword = decryptToken(token);
        int colon = loginAndPassword == null ? -1 : loginAndPassword.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new BasicCredentials(loginAndPassword.substring(0, colon), loginAndPassword.substring(colon + 1));
    }
}
