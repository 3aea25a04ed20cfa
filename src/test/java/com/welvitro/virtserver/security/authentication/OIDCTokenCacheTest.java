/*
 * Checks that a cache over a fresh OIDCTokenValidator refuses a string that is not a token.
 */
package com.welvitro.virtserver.security.authentication;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class OIDCTokenCacheTest {
    @Test
    void aTokenThatNothingVerifiesIsRefused() {
        assertFalse(new OIDCTokenCache(new OIDCTokenValidator()).verifyToken("not-a-token"));
    }
}
