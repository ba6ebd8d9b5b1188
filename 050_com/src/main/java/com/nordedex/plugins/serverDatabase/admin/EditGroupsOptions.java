/*
 * Dialog options for changing a group's role assignments: a heading quoting group.a, then a role
 * picker seeded with currentRoles and offering the given users. getRoles hands back whatever map
 * the picker holds when it is called.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;

import java.util.Map;
import java.util.Set;

/**
 * Options used to edit the user roles for a group.
 */
class EditGroupsOptions extends Options {
    private RoleAssigningOption<g> rolesOption;

    public EditGroupsOptions(l group, Map<g, Role> currentRoles, Set<g> users) {
        super(ServerDatabasePlugin.class);
        addLabel("Current Roles for Group \"" + group.a + "\"");
        rolesOption = addCustomOption(
                new RoleAssigningOption<g>("role", "", currentRoles, users, false)
        );
        setHorizontallyCompact(true);
    }

    Map<g, Role> getRoles() {
        return rolesOption.getValue();
    }
}
