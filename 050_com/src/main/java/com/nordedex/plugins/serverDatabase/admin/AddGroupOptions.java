/*
 * Dialog options for a new group: a name field that starts empty, a blank label as spacing, a
 * divider, then a role picker. The picker starts with no assignments and offers the given users as
 * candidates.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;

/**
 * Options to input information about a new group
 */
class AddGroupOptions extends Options {
    StringOption nameOption;
    RoleAssigningOption<g> rolesOption;


    public AddGroupOptions(List<g> users) {
        super(AddGroupOptions.class);
        nameOption = addStringOption("name", "Group Name:", "");
        addLabel(" ");
        addDivider("User Roles for Group");
        rolesOption = addCustomOption(new RoleAssigningOption<g>("roles", "", Collections.<g, Role>emptyMap(), users, false));
        setHorizontallyCompact(true);
    }
}
