/*
 * Immutable login and password pair, as BasicAuthorizationTools.getCredentials splits a Basic
 * token at its first colon.
 */
package com.welvitro.virtserver.security.utils;

public class BasicCredentials {
    private final String login;
    private final String password;

    public BasicCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
