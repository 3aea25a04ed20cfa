/*
 * A fixed set of roles, each with a numeric id, a name and a description. ADMIN and DEFAULT_USER
 * read their texts from Role's MessageSupport messages when the enum is initialized, while UNKNOWN
 * uses literals. getRole maps stored ids back to roles.
 */
package com.welvitro.virtserver.db;

import com.eviware.soapui.support.MessageSupport;

import java.util.List;

public enum Role {
    UNKNOWN(0, "UNKNOWN", "unrecognized role"),
    ADMIN(1, MessageSupport.getMessages(Role.class).get("ADMIN"),
            MessageSupport.getMessages(Role.class).get("Role.AdminRole.Description")),
    DEFAULT_USER(2, MessageSupport.getMessages(Role.class).get("DEFAULT_USER"),
            MessageSupport.getMessages(Role.class).get("Role.UserRole.Description"));

    private final long roleId;
    private final String roleName;
    private final String roleDescription;
    /**
     * UNKNOWN is left out, and List.of makes the returned list unmodifiable for callers.
     */
    private static final List<Role> VALID_ROLES = List.of(ADMIN, DEFAULT_USER);

    Role(long roleId, String roleName, String roleDescription) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleDescription = roleDescription;
    }

    public long getId() {
        return roleId;
    }

    public String getName() {
        return roleName;
    }

    public String getDescription() {
        return roleDescription;
    }

    /**
     * Linear scan over all constants. For example, id 2 gives DEFAULT_USER, while 0 or any
     * unmatched id such as 7 gives UNKNOWN.
     */
    public static Role getRole(long roleId) {
        for (Role role : Role.values()) {
            if (roleId == role.getId()) {
                return role;
            }
        }
        return UNKNOWN;
    }

    public static List<Role> getValidRolesList() {
        return VALID_ROLES;
    }
}
