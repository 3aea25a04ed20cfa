package com.welvitro.virtserver.resources.model;

/**
 * The kind of client a login attempt came from. Blocked logins are kept per source, under the id.
 */
public enum VirtServerLoginSource {
    CLI(1),
    WEB(2),
    SERVICE_V(3),
    OLD_VERSIONS(4);

    private final int id;

    VirtServerLoginSource(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
