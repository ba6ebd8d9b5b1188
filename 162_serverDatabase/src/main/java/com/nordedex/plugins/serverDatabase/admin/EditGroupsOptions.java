/*
 * Dialog for one group's roles: a heading naming the group and a role table preset with its
 * current user roles over the given users. getRoles returns the table's edited map for saving.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;

import java.util.Map;
import java.util.Set;

@SuppressWarnings({"WeakerAccess"})
class EditGroupsOptions extends Options {

    private RoleAssigningOption<User> roleOption;

    public EditGroupsOptions(Group group, Map<User, Role> roles, Set<User> users) {
        super(ServerDatabasePlugin.class);
        addLabel("Current Roles for Group \"" + group.name + "\"");
        roleOption = (RoleAssigningOption<User>)addCustomOption(new RoleAssigningOption<User>("role", "", roles, users, false));
        setHorizontallyCompact(true);
    }

    Map<User, Role> getRoles() {
        return (Map<User, Role>)roleOption.getValue();
    }
}
