package com.welvitro.virtserver.db.tokens;

/**
 * The kind of client a login token was issued to. The id is stored in the tokens table and in the
 * token itself, so it must never change.
 */
public enum TokenClient {
    CLI(1, "CLI"),
    WEB(2, "Web"),
    SERVICEV(3, "ServiceV"),
    CUSTOM_CLIENT(4, "Custom");

    private final long id;
    private final String name;

    TokenClient(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * An unknown id gives CUSTOM_CLIENT.
     */
    public static TokenClient from(long id) {
        for (TokenClient client : values()) {
            if (client.id == id) {
                return client;
            }
        }
        return CUSTOM_CLIENT;
    }
}
