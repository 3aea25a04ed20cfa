package com.welvitro.virtserver.security.utils;

import com.welvitro.virtserver.db.tokens.TokenClient;

/**
 * The claims read from a login ticket.
 */
public class TokenInformation {
    private final String token;
    private String login;
    private long createDate;
    private TokenClient client;

    public TokenInformation(String token) {
        this.token = token;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * A ticket without a create date counts as created at 0.
     */
    public void setCreateDate(Long createDate) {
        this.createDate = createDate == null ? 0 : createDate;
    }

    public void setClient(TokenClient client) {
        this.client = client;
    }
}
