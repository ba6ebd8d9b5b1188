/*
 * Builds options for editing a user: a primary-group combo box filled with one GroupOptionValue
 * per group, then a role picker seeded with user.a_2 and offering the groups.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.as;

import java.util.ArrayList;
import java.util.List;

/**
 * Options used to input information about a user.
 */
class EditUserOptions extends Options {
    RoleAssigningOption<l> rolesOption;
    ComboBoxOption<GroupOptionValue> primaryGroupOption;

    public EditUserOptions(as user, List<l> groups) {
        List<GroupOptionValue> groupOptionValues = new ArrayList<GroupOptionValue>();
        GroupOptionValue primaryGroupOptionValue = null;
        for (l group : groups) {
            GroupOptionValue optionValue = new GroupOptionValue(group);
            // A group whose a_2 matches user.b by == becomes the combo box default; if several
            // match, the last one wins.
            if(group.a_2 == user.b) {
                primaryGroupOptionValue = optionValue;
            }
            groupOptionValues.add(optionValue);
        }
        boolean isEnabled = true;
        // With no match, a placeholder named "Unknown" carrying user.b is shown but not added to
        // the choices, and the combo box is disabled. For example, groups with a_2 values 3 and 7
        // and a user.b of 5 give a locked "Unknown".
        if(primaryGroupOptionValue == null) {
            primaryGroupOptionValue = new GroupOptionValue(new l("Unknown", user.b));
            isEnabled = false;
        }
        primaryGroupOption = addComboBoxOption("primaryGroup", "Primary Group:", groupOptionValues, primaryGroupOptionValue);
        primaryGroupOption.setEnabled(isEnabled);
        
        addLabel(" ");
        addDivider("Roles");
        rolesOption = addCustomOption(new RoleAssigningOption<l>("roles", "", user.a_2, groups, true));
        setHorizontallyCompact(true);
    }
}
