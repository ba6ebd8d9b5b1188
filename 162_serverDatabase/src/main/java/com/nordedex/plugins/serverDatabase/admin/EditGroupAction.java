/*
 * Lets an administrator edit the user roles of one group. The administrator picks a group they
 * administer, and the action loads the user-role mappings for all of those groups. A dialog then
 * shows the chosen group's roles alongside every user found in any of them. Saving writes the
 * edited map back for the chosen group only.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EditGroupAction extends GeneiousAdminAction {
    public EditGroupAction(DatabaseAdmin utilities, int userId, boolean selectionRequired, double sortOrder) {
        super("Edit Group Roles...", utilities, userId, selectionRequired, sortOrder);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<Group> groups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();
        List<Group> groupToEdit = requestGroupSelection(groups, false);
        // An empty selection ends the action before anything is loaded.
        if (!groupToEdit.isEmpty()) {
            final Group group = groupToEdit.get(0);
            ProgressFrame progress = new ProgressFrame("Fetching details from database", "Fetching...", 1000L, true);
            progress.setIndeterminateProgress();
            Map<Group, Map<User, Role>> groupUsers = utilities.getGroupUsers(Group.getGroupIds(groups));
            Map<User, Role> groupRoles = groupUsers.get(group);
            // A group with no entry in the result gets an empty map, so the dialog starts with no
            // roles.
            if (groupRoles == null) {
                groupRoles = new HashMap<User, Role>();
            }
            // Candidates come from all administered groups, not just the chosen one, so users from
            // other groups can be added to this group.
            Set<User> users = getUsersFromRolesMap(groupUsers);
            progress.setComplete();

            EditGroupsOptions options = new EditGroupsOptions(group, groupRoles, users);
            boolean shouldContinue = displayOptionsOnDispatchThreadAndWait(options, "Edit Group Roles", "Save");

            if (shouldContinue) {
                ProgressFrame progressFrame = new ProgressFrame("Editing Group Roles", "Editing group roles...", 1000L, true);
                progressFrame.setIndeterminateProgress();
                try {
                    utilities.setGroupUsers(group, options.getRoles());
                } finally {
                    progressFrame.setComplete();
                }
            }
        }
    }
}
