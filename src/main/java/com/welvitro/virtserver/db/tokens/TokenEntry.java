/*
 * A mutable bean with two constructors: the no-argument one for filling by setters, and the full
 * one that sets every column at once. Its fields match the columns that TokensDAO reads and
 * writes.
 */
package com.welvitro.virtserver.db.tokens;

import java.time.Instant;

/**
 * One row of the tokens table: the token a user holds for one kind of client. Client is the id of a
 * TokenClient.
 */
public class TokenEntry {
    private long id;
    private long userId;
    private String token;
    /**
     * Mirrors is_active; TokensDAO.updateActive changes it in the table by user and client, not by
     * this entry's id.
     */
    private boolean active;
    /**
     * Can be null when a row is inserted through the addToken overload without last_login, where
     * the column default supplies the time.
     */
    private Instant lastLogin;
    /**
     * Use TokenClient.from to turn it back into the enum, which gives CUSTOM_CLIENT for any
     * unknown id.
     */
    private long client;

    public TokenEntry() {
    }

    public TokenEntry(long id, long userId, String token, boolean active, Instant lastLogin, long client) {
        this.id = id;
        this.userId = userId;
        this.token = token;
        this.active = active;
        this.lastLogin = lastLogin;
        this.client = client;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Instant getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Instant lastLogin) {
        this.lastLogin = lastLogin;
    }

    public long getClient() {
        return client;
    }

    public void setClient(long client) {
        this.client = client;
    }
}
