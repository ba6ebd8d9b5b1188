/*
 * Admin action that removes users. If utilities.a() is false it only shows an information dialog.
 * Otherwise it asks for one or more users from those returned by
 * getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress, collects each chosen
 * user's a_2, and passes the list to utilities.b while an indeterminate progress frame is open.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.plugins.serverDatabase.V;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class RemoveUserAction extends GeneiousAdminAction {

    public RemoveUserAction(V serverDatabase, int position, boolean isEnabled, double weight) {
        super("Remove Users...", serverDatabase, position, isEnabled, weight);
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        if(!utilities.a()) {
            Dialogs.showMessageDialog("Removing users is only supported when the server is configured to use database authentication.  " +
                        "For all other methods of authentication you must remove users in the underlying system.  " +
                        "For example if LDAP is being used for authentication then the user must be removed from the LDAP directory.",
                    "Removing Users Not Supported", null, Dialogs.DialogIcon.INFORMATION
            );
            return;
        }
        List<g> selectedUsers = requestUserSelection(getUsersAdministratedByCurrentUserWhileDisplayingIndeterminateProgress(), true);
        // An empty selection ends the action before any progress frame appears.
        if(selectedUsers.isEmpty()) {
            return;
        }
        List<Integer> selectedUserIds = new ArrayList<Integer>(selectedUsers.size());
        for (g selectedUser : selectedUsers) {
            selectedUserIds.add(selectedUser.a_2);
        }
        ProgressFrame progressFrame = new ProgressFrame("Removing Users", "Removing Users...");
        progressFrame.setIndeterminateProgress();
        try {
            utilities.b(selectedUserIds);
        } finally {
            progressFrame.setComplete();
        }
    }
}
