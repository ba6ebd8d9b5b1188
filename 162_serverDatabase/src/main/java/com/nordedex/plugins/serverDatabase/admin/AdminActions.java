/*
 * Builds the administration menu entries for a server database folder. createAdministrationAction
 * packs three group actions, a divider and three user actions into one submenu, and all six
 * actions share the same admin service and folder id. createChangeFolderGroupAction only hands its
 * arguments on to ChangeFolderGroupAction.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;
import com.nordedex.plugins.serverDatabase.DatabaseMonitor;
import com.nordedex.plugins.serverDatabase.ServerFolder;

import java.util.ArrayList;
import java.util.List;

public class AdminActions {

    /**
     * Adding and removing groups or users take the administration flag, while the two edit actions
     * take only the group flag.
     */
    public static GeneiousAction createAdministrationAction(DatabaseAdmin administrationService, int folderId, boolean hasGroupPermissions, boolean hasAdministrationPermissions) {
        GeneiousActionOptions options = new GeneiousActionOptions("Administration", "Perform administration tasks, such as adding, editing or removing users or groups");
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // The weights 0.71 to 0.76 fix the menu order, and the divider's 0.735 places it between
        // the group entries and the user entries.
        actions.add(new AddGroupAction(administrationService, folderId, hasAdministrationPermissions, 0.71));
        actions.add(new EditGroupAction(administrationService, folderId, hasGroupPermissions, 0.72));
        actions.add(new RemoveGroupAction(administrationService, folderId, hasAdministrationPermissions, 0.73));
        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.735));
        actions.add(new AddUserAction(administrationService, folderId, hasAdministrationPermissions, 0.74));
        actions.add(new EditUserAction(administrationService, folderId, hasGroupPermissions, 0.75));
        actions.add(new RemoveUserAction(administrationService, folderId, hasAdministrationPermissions, 0.76));
        return new GeneiousAction.SubMenu(options, actions);        
    }

    public static GeneiousAction createChangeFolderGroupAction(ServerFolder folder, DatabaseAdmin admin, DatabaseMonitor monitor, int folderId, int serverId, final String databaseName, int currentGroupId, double weight) {
        return new ChangeFolderGroupAction(folder, admin, monitor, folderId, serverId, databaseName, currentGroupId, weight);
    }
}
