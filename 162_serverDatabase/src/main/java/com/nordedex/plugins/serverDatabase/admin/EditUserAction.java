/*
 * Edits an existing user's primary group and group roles. The administrator picks one user they
 * administer, and the action loads the groups visible to them and that user's account details. On
 * save it writes the chosen primary group and role map back, keyed by user ID.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.AccountDetails;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

class EditUserAction extends GeneiousAdminAction {
    public EditUserAction(DatabaseAdmin utilities, int userId, boolean selectionRequired, double sortOrder) {
        super("Edit User...", utilities, userId, selectionRequired, sortOrder);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<User> users = getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress();
        List<User> userToEdit = requestUserSelection(users, false);
        // Nothing happens when no user is selected.
        if (!userToEdit.isEmpty()) {
            final User user = userToEdit.get(0);
            ProgressFrame progress = new ProgressFrame("Fetching user details", "Fetching user details...", 1000L, true);
            progress.setIndeterminateProgress();
            List<Group> groups = utilities.getGroups(userId);
            // The account details are fetched by username, and their groupId and roles preset the
            // dialog.
            AccountDetails details = utilities.getOrCreateUser(user.username);
            progress.setComplete();
            EditUserOptions options = new EditUserOptions(details, groups);
            boolean shouldContinue = displayOptionsOnDispatchThreadAndWait(options, "Edit User", "Save");

            if (shouldContinue) {
                ProgressFrame progressFrame = new ProgressFrame("Editing User", "Editing user...", 1000L, true);
                progressFrame.setIndeterminateProgress();
                try {
                    // The ID comes from the selected User, while the details above were fetched by
                    // username.
                    utilities.setUserPrimaryGroup(user.id,
                            ((GroupOptionValue)options.primaryGroupOption.getValue()).group.id, (Map<Group, Role>)options.rolesOption.getValue());
                } finally {
                    progressFrame.setComplete();
                }
            }
        }
    }
}
