/*
 * Carries the user id, group id and group-to-role map of an account. AccountRoles.reload copies
 * these into its cache, and the map is stored as given.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.plugins.serverDatabase.admin.Group;
import com.nordedex.plugins.serverDatabase.admin.Role;

import java.util.Map;

public class AccountDetails {
    public final int userId;
    public final int groupId;
    public final Map<Group, Role> roles;

    public AccountDetails(int userId, int groupId, Map<Group, Role> roles) {
        this.userId = userId;
        this.groupId = groupId;
        this.roles = roles;
    }
}
