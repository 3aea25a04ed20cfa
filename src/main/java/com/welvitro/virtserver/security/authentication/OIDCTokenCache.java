/*
 * Wraps OIDCTokenValidator with a time-limited cache of accepted tokens, held in one shared map
 * because the class is a Guice singleton. A token accepted once is accepted again without asking
 * the validator until its expiry time passes. Rejected tokens are not cached and are checked every
 * time.
 */
package com.welvitro.virtserver.security.authentication;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class OIDCTokenCache {
    private static final String CACHE_TIMEOUT_PROPERTY = "virtserver.oidc.cachetimeout";
    private static final long DEFAULT_CACHE_TIMEOUT = 30 * 1000;//in ms

    private final Map<String, Long> tokenExpiries = Collections.synchronizedMap(new HashMap<>());
    private final OIDCTokenValidator tokenValidator;

    @Inject
    public OIDCTokenCache(OIDCTokenValidator tokenValidator) {
        this.tokenValidator = tokenValidator;
    }

    public boolean verifyToken(String token) {
        if (tokenExpiries.containsKey(token) && tokenExpiries.get(token) > System.currentTimeMillis()) {
            return true;
        }
        if (tokenValidator.verifyToken(token)) {
            tokenExpiries.put(token, System.currentTimeMillis() + getCacheTimeout());
            return true;
        }
        return false;
    }

    /**
     * Read on every successful validation. An unset or non-numeric property makes parseLong throw
     * NumberFormatException, which gives the 30000 ms default; a value of "60000" caches for one
     * minute.
     */
    private long getCacheTimeout() {
        try {
            return Long.parseLong(System.getProperty(CACHE_TIMEOUT_PROPERTY));
        } catch (NumberFormatException e) {
            return DEFAULT_CACHE_TIMEOUT;
        }
    }
}
