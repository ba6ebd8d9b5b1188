/*
 * Changes which group owns a server folder, optionally including its subfolders. It fetches the
 * groups visible to the current user, then shows a combo box preset to the folder's current group
 * and an apply-to-subfolders checkbox on the Swing event thread, waiting for the answer. On
 * confirmation it writes the change while holding the monitor's lock, then walks the folder tree,
 * updating the group level and timestamp of each folder reported as changed.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.ServerFolder;
import com.nordedex.plugins.serverDatabase.ServerDatabasePlugin;
import com.nordedex.plugins.serverDatabase.DatabaseMonitor;
import com.nordedex.plugins.serverDatabase.DatabaseAdmin;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

class ChangeFolderGroupAction extends GeneiousAdminAction {

    private int folderId;
    private String folderName;
    private int groupId;
    private final ServerFolder service;
    private final DatabaseMonitor monitor;

    ChangeFolderGroupAction(ServerFolder service, DatabaseAdmin utilities, DatabaseMonitor monitor, int userId, int folderId, String folderName, int groupId, double sortOrder) {
        super("Change Group of Folder...", utilities, userId, true, sortOrder);
        this.utilities = utilities;
        this.userId = userId;
        this.folderId = folderId;
        this.folderName = folderName;
        this.groupId = groupId;
        this.monitor = monitor;
        this.service = service;
    }

    @Override
    void performAdminAction() throws SQLException, DatabaseServiceException {
        // A failure to load groups is reported to the user and ends the action; the progress frame
        // is completed on both paths.
        ProgressFrame progressFrame = new ProgressFrame("Change Group of Folder", "Fetching groups from database", 1000L, true);
        List<Group> groups = new ArrayList<Group>();
        progressFrame.setIndeterminateProgress();
        try {
            groups.addAll(utilities.getGroups(userId));
            progressFrame.setComplete();
        }
        catch (DatabaseServiceException ex) {
            ErrorUtilities.displayExceptionMessage("Could not obtain list of groups from database", ex);
            progressFrame.setComplete();
            return;
        }


        // The anonymous Runnable can only set a final, mutable holder, and AtomicBoolean makes the
        // write on the event thread visible to this thread.
        final AtomicBoolean confirmed = new AtomicBoolean(false);

        final Options options = new Options(ServerDatabasePlugin.class);
        // Keyed by group ID so the folder's current group can be found for the preselection; if
        // groupId is not among the fetched groups, currentGroup is null.
        Map<Integer, GroupOptionValue> idToGroupOption = new HashMap<Integer, GroupOptionValue>(groups.size());
        for (Group group : groups) {
            idToGroupOption.put(group.id, new GroupOptionValue(group));
        }
        GroupOptionValue currentGroup = idToGroupOption.get(groupId);
        Options.ComboBoxOption<GroupOptionValue> chooseGroup = options.addComboBoxOption("group", "Group:", new ArrayList<GroupOptionValue>(idToGroupOption.values()), currentGroup);
        final BooleanOption applyToSubFolders = options.addBooleanOption("subfolders", "Apply to subfolders", true);
        try {
            // invokeAndWait blocks this thread until the dialog closes; if the wait is interrupted
            // or the dialog throws, confirmed stays false and nothing is changed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    confirmed.set(Dialogs.showOptionsDialog(options, "Change Folder Group", false));
                }
            });
        } catch (InterruptedException e) {
            ErrorUtilities.displayExceptionMessage("Operation Interrupted", e);
        } catch (InvocationTargetException e) {
            ErrorUtilities.displayTalkbackDialog(e);
        }

        if (confirmed.get()) {
            ProgressFrame progress = new ProgressFrame("Setting group", "Setting group for " + folderName, 1000L, true);
            progress.setIndeterminateProgress();
            try {
                // Holding the monitor's lock keeps the database update and the timestamp updates
                // together, as seen by other code synchronized on the same monitor.
                synchronized (monitor) {
                    int newGroupId = chooseGroup.getValue().group.id;
                    Map<Integer, Timestamp> changedFolders = utilities.setFolderGroup(userId, folderId, newGroupId, applyToSubFolders.getValue());
                    
                    applyTimestamps(service, newGroupId, changedFolders);    
                }
            }
            catch (DatabaseServiceException ex) {
                ErrorUtilities.displayExceptionMessage(ex.getMessage(), ex);
            }
            progress.setComplete();
        }
    }

    /**
     * Recurses from the given folder down through its child folders and stops at any folder with
     * no entry in changedFolders, so children of an unchanged folder are never visited. For
     * example, if only the root and one child changed, folders under that child are checked, while
     * those under unchanged siblings are not.
     */
    private void applyTimestamps(ServerFolder folder, int newGroupId, Map<Integer, Timestamp> changedFolders) {
        Timestamp timestamp = changedFolders.get(folder.getFolderId());
        if (timestamp != null) {
            folder.setLevel(newGroupId);
            monitor.setFolderTimestamp(folderId, timestamp);

            for (GeneiousService service : folder.getChildServices2()) {
                if (service instanceof ServerFolder) {
                    applyTimestamps((ServerFolder)service, newGroupId, changedFolders);
                }
            }
        }
    }
}
