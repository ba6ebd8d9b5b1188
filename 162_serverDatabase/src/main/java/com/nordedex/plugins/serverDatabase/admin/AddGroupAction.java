/*
 * Lets an administrator create a new group. It loads the users the current user administers and
 * shows a dialog for the group name and each user's role. On confirmation it rejects a name that
 * matches an existing group, ignoring case, and otherwise saves the new group with the chosen user
 * roles. The progress frame is closed in a finally block, so it disappears even when the duplicate
 * check throws.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

class AddGroupAction extends GeneiousAdminAction {
    public AddGroupAction(DatabaseAdmin utilities, int userId, boolean multiSelectAction, double order) {
        super("Add Group...", utilities, userId, multiSelectAction, order);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<User> users = getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress();

        AddGroupOptions options = new AddGroupOptions(users);
        boolean shouldContinue = displayOptionsOnDispatchThreadAndWait(options, "Add New Group", "Add Group");

        if (shouldContinue) {
            ProgressFrame progress = new ProgressFrame("Adding Group", "Adding group...", 1000L, true);
            progress.setIndeterminateProgress();
            try {
                String name = (String) options.nameOption.getValue();
                List<Group> existingGroups = utilities.getGroups(userId);
                // The comparison ignores case, so "Lab" and "lab" count as the same name, and the
                // exception aborts before anything is written.
                for (Group existingGroup : existingGroups) {
                    if(existingGroup.name.equalsIgnoreCase(name)) {
                        throw new DatabaseServiceException("A group with the same name already exists", false);
                    }
                }
                utilities.setGroupUsers(new Group(name, -128), (Map<User, Role>)options.rolesOption.getValue()
                );
            } finally {
                progress.setComplete();
            }
        }
    }
}
