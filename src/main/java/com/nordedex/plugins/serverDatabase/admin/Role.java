/*
 * Three roles with fixed ids 0, 1 and 2. forId scans the values for a matching id and throws
 * IllegalArgumentException otherwise, for example for 3.
 */
package com.nordedex.plugins.serverDatabase.admin;

/**
 * Roles of a user on a {@link l}
 */

public enum Role {
    ADMIN(0),
    EDIT(1),
    VIEW(2);
    
    public final int id;

    Role(int id) {
        this.id = id;
    }

    public static Role forId(int id) {
        for (Role role : Role.values()) {
            if(role.id == id) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unsupported role id");
    }
}
