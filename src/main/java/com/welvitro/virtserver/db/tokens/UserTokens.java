/*
 * Holds one user's tokens, keyed by client kind. The map is an EnumMap, so getTokens iterates in
 * TokenClient declaration order: CLI, WEB, SERVICEV, CUSTOM_CLIENT.
 */
package com.welvitro.virtserver.db.tokens;

import java.util.EnumMap;
import java.util.Map;

/**
 * The tokens of one user, at most one per kind of client.
 */
public class UserTokens {
    private final long userId;
    private final Map<TokenClient, TokenEntry> tokens = new EnumMap<>(TokenClient.class);

    public UserTokens(long userId) {
        this.userId = userId;
    }

    /**
     * Replaces any entry already held for that client, which keeps it to one per kind.
     */
    public void put(TokenClient client, TokenEntry entry) {
        tokens.put(client, entry);
    }

    public boolean containsKey(TokenClient client) {
        return tokens.containsKey(client);
    }

    public TokenEntry get(TokenClient client) {
        return tokens.get(client);
    }

    public Iterable<TokenEntry> getTokens() {
        return tokens.values();
    }
}
