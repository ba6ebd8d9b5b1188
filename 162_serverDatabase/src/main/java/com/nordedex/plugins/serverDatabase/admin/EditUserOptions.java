/*
 * Builds the edit-user dialog: a primary-group combo box preset to the user's current group, and a
 * role table preset with the user's group roles over the visible groups.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.AccountDetails;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
class EditUserOptions extends Options {
    Options.ComboBoxOption<GroupOptionValue> primaryGroupOption;
    RoleAssigningOption<Group> rolesOption;

    public EditUserOptions(AccountDetails details, List<Group> groups) {
        List<GroupOptionValue> groupOptions = new ArrayList<GroupOptionValue>();
        GroupOptionValue primaryGroup = null;
        for (Group group : groups) {
            GroupOptionValue groupOption = new GroupOptionValue(group);
            if(group.id == details.groupId) {
                primaryGroup = groupOption;
            }
            groupOptions.add(groupOption);
        }
        boolean enabled = true;
        // If the user's primary group is not among the groups the administrator can see, the combo
        // box shows an "Unknown" entry carrying the real group ID and is disabled, so the primary
        // group cannot be changed here.
        if(primaryGroup == null) {
            primaryGroup = new GroupOptionValue(new Group("Unknown", details.groupId));
            enabled = false;
        }
        primaryGroupOption = addComboBoxOption("primaryGroup", "Primary Group:", groupOptions, primaryGroup);
        primaryGroupOption.setEnabled(enabled);
        addLabel(" ");
        addDivider("Roles");
        rolesOption = (RoleAssigningOption<Group>)addCustomOption(new RoleAssigningOption<Group>(
                "roles", "", details.roles, groups, true));
        setHorizontallyCompact(true);
    }
}
