/*
 * Represents, in the service tree, a database account that failed to connect: it shows a panel
 * with the failure text and offers the account's actions. It acts as a root folder with the fixed
 * id 1, the everybody group and no child ids, and it refuses group changes. initialize must run
 * before setFolderName, because it stores the listener that setFolderName notifies; it also marks
 * the account Disconnected.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.serverDatabase.admin.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServerFolder {

    GeneiousServiceListener listener;
    private String folderName;
    final DatabaseAccount server;
    /**
     * Stays empty until initialize fills it from the account.
     */
    private List<GeneiousAction> actions = Collections.emptyList();
    /**
     * Failure text received as exceptionMessageText and shown in the panel.
     */
    private final String title;

    public DisconnectedServerDatabaseService(DatabaseAccount connectionOptions, final String folderName, final String exceptionMessageText) {
        this.server = connectionOptions;
        this.folderName = folderName;
        this.title = exceptionMessageText;
    }

    protected void initialize(GeneiousServiceListener listener) {
        server.setStatus(ConnectionStatus.Disconnected);
        // The actions come from the account; this list is what getActionsAlwaysEnabled returns.
        actions = server.createActions(false);
        this.listener = listener;
    }

    public GeneiousService getServiceRef() {
        return getParentService();
    }

    public JPanel getPanel() {
        // Builds a new panel on each call, headed Disconnected and showing the stored failure
        // text.
        return new CannotViewPanel("Disconnected", title);
    }

    @Override
    public String getUniqueID() {
        // Uses the account's unique id.
        return server.getDatabaseUniqueId();
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actions;
    }

    public int getFolderId() {
        return 1;
    }

    public int getLevel() {
        return Group.EVERYBODY.id;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
        // Requires initialize to have run, since listener is set there; getName then supplies the
        // new label.
        listener.serviceTreeLabelChanged();
    }

    public void setLevel(int privacyLevel) {
        throw new UnsupportedOperationException("Cannot change the group of a DisconnectedServerDatabaseService.  It is always the root folder");
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public String getName() {
        // For example, the folder name "Lab" shows as "Lab (disconnected)".
        return folderName + " (disconnected)";
    }

    public List<GeneiousService> getChildServices2() {
        return getChildServices();
    }

    public List<Integer> getChildIds() {
        // Returns a fresh empty list on every call.
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "Failed to connect to this database.";
    }

    public String getHelp() {
        return "Failed to connect to this database.";
    }

    public Icons getIcons() {
        return StandardIcons.folder.getIcons();
    }
}
