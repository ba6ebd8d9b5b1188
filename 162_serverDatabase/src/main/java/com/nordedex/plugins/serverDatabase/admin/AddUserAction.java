/*
 * Registers one or more new users. It loads the groups the current user administers and collects
 * usernames, optional passwords, a primary group and group roles through a dialog. It then checks
 * the names against existing group members and creates each user. When the backend can add users,
 * the account is created with its password; otherwise the user is only fetched or registered by
 * name and given a primary group and roles.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.AccountDetails;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AddUserAction extends GeneiousAdminAction {
    public AddUserAction(DatabaseAdmin utilities, int userId, boolean selectionRequired, double sortOrder) {
        super("Add New User...", utilities, userId, selectionRequired, sortOrder);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        List<Group> groups = getGroupsUserIsAdminForWhileDisplayingIndeterminateProgress();
        AddUserOptions options = new AddUserOptions(groups, utilities.isRestricted());
        boolean shouldContinue = displayOptionsOnDispatchThreadAndWait(options, "Add New User", "Add User(s)");
        if (shouldContinue) {
            GroupOptionValue groupOption =(GroupOptionValue) options.primaryGroupOption.getValue();
            Map<Group, Role> roles = (Map<Group, Role>)options.rolesOption.getValue();


            List<String> existingNames = new ArrayList<String>();
            List<Integer> groupIds = new ArrayList<Integer>();
            for (Map<User, Role> userMap : utilities.getGroupUsers(groupIds).values()) {
                for (User user : userMap.keySet()) {
                    existingNames.add(user.username);
                }
            }

            // All names are checked before any user is created, so one clashing name stops the
            // whole batch with nothing written; List.contains makes the check case-sensitive.
            for (AddUserOptions.NewUser newUser : options.getNewUsers()) {
                if(existingNames.contains(newUser.username)) {
                    throw new DatabaseServiceException("User with same name already exists", false);
                }
            }

            for(AddUserOptions.NewUser newUser : options.getNewUsers()) {
                // The flag comes from utilities.isRestricted() via the options, and only this
                // branch uses the password.
                if(options.supportsAddingUsersToBackend) {
                    utilities.createUser(newUser.username, newUser.password, groupOption.group.id, roles);
                }
                else {
                    AccountDetails user = utilities.getOrCreateUser(newUser.username);
                    utilities.setUserPrimaryGroup(user.userId, groupOption.group.id, roles);
                }
            }
        }
    }
}
