/*
 * Stands in the service tree for a folder whose metadata the user's group cannot read, built from
 * a FolderNode's folder info. It shows a "not authorized" panel, reports no child services or
 * child IDs, and labels itself with the folder name. On its first initialize it registers the
 * folder with the account's cache and marks itself initialized, and later calls do nothing.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * This class represents a handle to a folder in a DatabaseService for which the current user's group (role)
 * does not have permission to access the metadata from.
 *
 */
final class NoAccessServerDatabaseService extends GeneiousServiceWithPanel implements ServerFolder {

    final int folderId;
    private int level;
    private String folderName;
    GeneiousServiceListener listener;
    boolean initialized = false;
    private DatabaseAccount serviceRegistry;
    private Timestamp modified;

    public NoAccessServerDatabaseService(FolderNode folderNode, DatabaseAccount registry) {
        FolderInfo folder = folderNode.getFolder();
        this.folderId = folder.folderId;
        // The level is taken from the folder's group id.
        this.level = folder.groupId;
        this.folderName = folder.name;
        this.modified = folder.modified;
        this.serviceRegistry = registry;
    }

    protected void initialize(GeneiousServiceListener listener) {
        if(initialized) {
            return;
        }
        // The listener is kept for label changes. The loop body runs once, because it sets the
        // flag it tests.
        this.listener = listener;
        while(!initialized) {
            serviceRegistry.getCache().registerFolder(folderId, modified, getUniqueID(), false, false);
            initialized = true;
        }
    }

    @Override
    public GeneiousService getServiceRef() {
        return this.getParentService();
    }

    @Override
    public JPanel getPanel() {
        return new CannotViewPanel("Not Authorized", "Your database role does not have permission to access this folder.");
    }

    @Override
    public String getUniqueID() {
        // Built from the parent service's ID plus "/" and the folder name, so it changes when the
        // folder is renamed and needs a parent service to be set.
        return getParentService().getUniqueID() + "/" + folderName;
    }

    public int getFolderId() {
        return folderId;
    }

    public int getLevel() {
        return level;
    }

    public void setFolderName(String name) {
        this.folderName = name;
        // The listener is only set by initialize, so renaming before initialization would fail
        // here.
        listener.serviceTreeLabelChanged();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getName() {
        // The display name carries the "(Unauthorized)" suffix, while the tree label is the plain
        // folder name.
        return folderName + " (Unauthorized)";
    }

    public List<GeneiousService> getChildServices2() {
        // Returns a new empty list each time; this folder never exposes children.
        return new ArrayList<GeneiousService>();
    }

    public List<Integer> getChildIds() {
        return new ArrayList<Integer>();
    }

    public String getDescription() {
        return "You do not have access to the documents in this folder";
    }

    public String getHelp() {
        return "You do not have access to this folder";
    }

    public Icons getIcons() {
        Icons baseIcons = StandardIcons.folder.getIcons();
        Icons noEntry = IconUtilities.getIcons("noEntry16_overlay.png");
        return new OverlayIcons(baseIcons, new Icons[] {noEntry});
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getServiceTreeLabel(boolean addUnderlineForCountField, boolean render) {
        return folderName;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
