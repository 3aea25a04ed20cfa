package com.welvitro.virtserver.db.users;

/**
 * Where a user was created: in this server, or on first login through LDAP. The id is what the
 * users table stores in its source column.
 */
public enum UserSource {
    LOCAL(0),
    LDAP(1);

    private final long id;

    UserSource(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * An unknown id gives LOCAL, the source column's default.
     */
    public static UserSource convert(long id) {
        for (UserSource source : values()) {
            if (source.id == id) {
                return source;
            }
        }
        return LOCAL;
    }
}
