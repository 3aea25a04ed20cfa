package com.welvitro.virtserver.resources.v3;

/**
 * How a login was checked; the name goes into the login analytics event.
 */
public enum LoginType {
    REGULAR("Regular"),
    LDAP("LDAP");

    private final String name;

    LoginType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
