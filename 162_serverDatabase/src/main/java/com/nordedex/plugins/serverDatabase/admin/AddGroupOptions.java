/*
 * Builds the dialog for a new group: an empty name field, then a divider and a role-assignment
 * table over the given users that starts with no roles assigned, laid out compactly.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"WeakerAccess"})
class AddGroupOptions extends Options {

    StringOption nameOption = addStringOption("name", "Group Name:", "");
    RoleAssigningOption<User> rolesOption;

    public AddGroupOptions(List<User> users) {
        super(AddGroupOptions.class);
        addLabel(" ");
        addDivider("User Roles for Group");
        rolesOption = (RoleAssigningOption<User>)addCustomOption(new RoleAssigningOption<User>("roles", "", Collections.<User, Role>emptyMap(),
                users, false
        ));
        setHorizontallyCompact(true);
    }
}
