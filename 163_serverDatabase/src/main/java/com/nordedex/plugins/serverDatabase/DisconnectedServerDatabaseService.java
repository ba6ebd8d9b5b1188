/*
 * Represents, in the service tree, a server database whose connection failed, showing a
 * Disconnected placeholder panel and the account's actions instead of the database contents.
 * initialize marks the account Disconnected, builds its actions and stores the listener, which
 * folder renames then notify so the tree label is redrawn. The unique ID is the account's database
 * ID, and the service reports no sub-service IDs.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

final class DisconnectedServerDatabaseService extends GeneiousServiceWithPanel implements ServerDatabaseInfo{
    GeneiousServiceListener listener;
    private String folderName;
    /**
     * Empty until initialize replaces it with the actions the account builds when passed false.
     */
    private List<GeneiousAction> actions = Collections.emptyList();
    final DatabaseAccount server;
    private final String databaseName;

    public DisconnectedServerDatabaseService(DatabaseAccount server, String folderName, String databaseName) {
        this.server = server;
        this.folderName = folderName;
        this.databaseName = databaseName;
    }

    protected void initialize(final GeneiousServiceListener listener) {
        server.setConnectionStatus(ConnectionStatus.Disconnected);
        actions = server.createActions(false);
        this.listener = listener;
    }

    public GeneiousService getGeneiousService() {
        return getParentService();
    }

    public JPanel getPanel() {
        return new CannotViewPanel("Disconnected", databaseName);
    }

    @Override
    public String getUniqueID() {
        return server.getDatabaseUniqueId();
    }

    public List<GeneiousAction> getActionsAlwaysEnabled() {
        return actions;
    }

    public int getDisplayPriority() {
        return 1;
    }

    /**
     * listener is only assigned in initialize, so a rename must come after it; the call makes the
     * tree redraw the label.
     */
    public void setFolderName(String newName) {
        folderName = newName;
        listener.serviceTreeLabelChanged();
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public String getName() {
        // A folder named Lab shows as Lab (disconnected).
        return folderName + " (disconnected)";
    }

    public List<GeneiousService> getSubServices() {
        return getChildServices();
    }

    /**
     * @noinspection RefusedBequest
     */
    public List<Integer> getSubServiceIds() {
        // Returns a new empty list on each call, while getSubServices still returns whatever child
        // services the parent class holds.
        return new ArrayList<Integer>(); //there are no sub services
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
