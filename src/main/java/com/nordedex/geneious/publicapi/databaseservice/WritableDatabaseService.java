package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A database service that documents can be added to, removed from and moved within, arranged in folders.
 * Each folder is a WritableDatabaseService; child folders are its child services. Besides documents a
 * service keeps hidden folders and hidden elements (XML) that never show in the service tree.
 * <p>
 * The public operations check and notify; subclasses implement the underscore methods that do the storage.
 */
public abstract class WritableDatabaseService extends DatabaseService {

    /**
     * Adjusts the search result properties of each document a search finds, e.g. to add its folder.
     */
    public interface SearchResultPropertiesAdjuster {
        void adjustProperties(AnnotatedPluginDocument document, Map<String, Object> properties);

        void adjustPropertyFields(List<DocumentField> fields);
    }

    private boolean allowChangingFolderProperties = true;
    private boolean hidden = false;
    private Icons overlayIcons;
    private final List<GeneiousAction> additionalActions = new ArrayList<GeneiousAction>();

    /**
     * @return the name of this folder
     */
    public abstract String getFolderName();

    /**
     * @return the unique id of the database this folder belongs to
     */
    protected abstract String getRootUniqueId();

    /**
     * The root folder has the database's id; a folder below it its parent's id followed by "/" and its name.
     */
    public String getUniqueID() {
        GeneiousService parent = getParentService();
        if (parent instanceof WritableDatabaseService) {
            return parent.getUniqueID() + "/" + getFolderName();
        }
        if (hidden) {
            return getRootUniqueId() + "/" + getFolderName();
        }
        return getRootUniqueId();
    }

    /**
     * @return the top folder of the database this folder is in
     */
    public WritableDatabaseService getDatabaseRoot() {
        WritableDatabaseService root = this;
        while (root.getParentService() instanceof WritableDatabaseService) {
            root = (WritableDatabaseService) root.getParentService();
        }
        return root;
    }

    /**
     * @return the child folder with the given name, or null if there is none
     */
    public WritableDatabaseService getChildService(String folderName) {
        for (GeneiousService child : getChildServices()) {
            if (child instanceof WritableDatabaseService && ((WritableDatabaseService) child).getFolderName().equals(folderName)) {
                return (WritableDatabaseService) child;
            }
        }
        return null;
    }

    /**
     * @return true if documents and folders can't be added to or changed in this folder
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * @return true if the documents of this service are stored on this computer
     */
    public boolean isLocal() {
        return false;
    }

    /**
     * @return true if this folder is a hidden folder, got through {@link #getHiddenFolder(String, boolean)}
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return true once this folder has been deleted
     */
    public boolean isDeleted() {
        return false;
    }

    /**
     * @param tryToGetFromServer whether the service may ask its server for the colour
     * @return the colour the folder is shown with, or null for the default; services that store folder
     * colours override this
     */
    public Color getColor(boolean tryToGetFromServer) {
        return null;
    }

    /**
     * @return the object to synchronize on while reading several documents of this service consistently
     */
    public Object getLock() {
        return getDatabaseRoot();
    }

    /**
     * Services that index documents for searching in the background override this to wait for it.
     *
     * @param includeSubfolders whether to also wait for the subfolders
     */
    public void waitForSearchIndexingToComplete(boolean includeSubfolders) {
    }

    // ---------------------------------------------------------------- folder properties

    /**
     * @return whether the user may rename, move or delete this folder
     */
    public boolean allowChangingFolderProperties() {
        return allowChangingFolderProperties && !isReadOnly();
    }

    public void setAllowChangingFolderProperties(boolean allowChangingFolderProperties) {
        this.allowChangingFolderProperties = allowChangingFolderProperties;
    }

    /**
     * Icons drawn over this folder's own icons, e.g. to mark the Deleted Items folder.
     */
    public void addOverlayIcons(Icons overlayIcons) {
        this.overlayIcons = overlayIcons;
    }

    /**
     * Adds an action offered when this folder is selected, besides the standard folder actions.
     */
    public void addAdditionalAction(GeneiousAction action) {
        synchronized (additionalActions) {
            additionalActions.add(action);
        }
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.actionsChanged();
        }
    }

    // ---------------------------------------------------------------- GeneiousService

    protected abstract Icons _getIcons();

    protected abstract String _getHelp();

    public final Icons getIcons() {
        Icons icons = _getIcons();
        if (overlayIcons == null || icons == null) {
            return icons;
        }
        return new Icons(new OverlaidIcon(icons.getIcon16(), overlayIcons.getIcon16()),
                new OverlaidIcon(icons.getIcon24(), overlayIcons.getIcon24()));
    }

    public final String getHelp() {
        return _getHelp();
    }

    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        return Collections.emptyList();
    }

    /**
     * The service's own actions, then the actions added to it, then the standard folder actions.
     */
    public final List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>(_getActionsEnabledWhenServiceSelected());
        synchronized (additionalActions) {
            actions.addAll(additionalActions);
        }
        actions.addAll(WritableDatabaseServiceActionsProvider.getActions(this));
        return actions;
    }

    public boolean isBrowsable() {
        return true;
    }

    // ---------------------------------------------------------------- retrieval

    protected abstract void _retrieve(Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve) throws DatabaseServiceException;

    protected abstract void _retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException;

    public void retrieve(Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve) throws DatabaseServiceException {
        _retrieve(query, callback, documentsNotToRetrieve == null ? new URN[0] : documentsNotToRetrieve);
    }

    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        _retrieve(urns, callback);
    }

    /**
     * @return the document with the given URN in this database, or null if it isn't there
     */
    public AnnotatedPluginDocument getDocument(URN urn) throws DatabaseServiceException {
        final List<AnnotatedPluginDocument> found = new ArrayList<AnnotatedPluginDocument>();
        _retrieve(new URN[]{urn}, new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                throw new IllegalStateException("Writable database services return annotated documents");
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                found.add(document);
            }
        });
        for (AnnotatedPluginDocument document : found) {
            if (urn.equals(document.getURN())) {
                return document;
            }
        }
        return null;
    }

    /**
     * @param includeSubfolders whether to count the documents of the subfolders too
     */
    public abstract int getDocumentCount(boolean includeSubfolders);

    /**
     * @return true if the document is in this folder or any folder of this database
     */
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        return getDocumentLocation(urn) != null;
    }

    /**
     * @return the folder of this database the document is in, or null if it isn't in the database
     */
    public abstract WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException;

    // ---------------------------------------------------------------- documents

    protected abstract AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    protected abstract AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException;

    protected abstract void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return false if the document already was in this folder
     */
    protected abstract boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    private void checkWritable() throws DatabaseServiceException {
        if (isReadOnly()) {
            throw new DatabaseServiceException("The folder " + getFolderName() + " is read only", false);
        }
    }

    /**
     * Stores a copy of the document in this folder.
     *
     * @return the copy stored here
     */
    public AnnotatedPluginDocument addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.documentCopyAboutToBeAdded(document);
        }
        return _addDocumentCopy(document, progressListener);
    }

    /**
     * Stores a copy of the document in this folder with search result properties (keyed by field code)
     * shown beside it in the folder.
     *
     * @return the copy stored here
     */
    public AnnotatedPluginDocument addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
        checkWritable();
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.documentCopyAboutToBeAdded(document);
        }
        return _addDocumentCopyWithProperties(document, progressListener, properties);
    }

    public void removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        _removeDocument(document, progressListener);
    }

    /**
     * Removes the documents one after another, sharing out the progress; stops when cancelled.
     */
    public void removeDocuments(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        for (int i = 0; i < documents.size(); i++) {
            if (progressListener.setProgress(i, documents.size())) {
                return;
            }
            _removeDocument(documents.get(i), ProgressListener.EMPTY);
        }
        progressListener.setProgress(1.0);
    }

    /**
     * Moves a document from wherever it is stored in this database into this folder, and tells the
     * listeners where it came from.
     *
     * @return false if the document already was in this folder
     */
    public boolean moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        checkWritable();
        DatabaseService originalLocation = document.getDatabase();
        boolean moved = _moveDocument(document, progressListener);
        if (moved) {
            for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                listener.documentMoved(document, originalLocation);
            }
        }
        return moved;
    }

    /**
     * Writes the changes of a document of this database back to it.
     *
     * @param saveAttachments whether to also save the document's additional per-document XML
     * @return true if the document was saved
     */
    public abstract boolean saveDocument(AnnotatedPluginDocument document, boolean saveAttachments, ProgressListener progressListener) throws DatabaseServiceException;

    // ---------------------------------------------------------------- additional XML stored per document

    public abstract void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, Element xml, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the XML saved under the id for the document, or null
     */
    public abstract Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract List<String> getAdditionalPerDocumentXmlKeys(boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException;

    // ---------------------------------------------------------------- folders

    /**
     * Creates a folder in this one.
     *
     * @return the new folder
     */
    public abstract WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException;

    public abstract void removeChildFolder(String folderName) throws DatabaseServiceException;

    protected abstract boolean _canRemoveChildFolder(String folderName);

    /**
     * @return whether the child folder may be deleted
     */
    public final boolean canRemoveChildFolder(String folderName) {
        WritableDatabaseService child = getChildService(folderName);
        return child != null && !isReadOnly() && child.allowChangingFolderProperties() && _canRemoveChildFolder(folderName);
    }

    public abstract void renameFolder(String newName) throws DatabaseServiceException;

    /**
     * @return whether this folder may be moved into the given folder: not into itself or one of its
     * own subfolders, and only within the same database
     */
    public boolean canMoveTo(WritableDatabaseService destination) {
        if (!allowChangingFolderProperties() || destination.isReadOnly() || destination.getDatabaseRoot() != getDatabaseRoot()) {
            return false;
        }
        for (GeneiousService s = destination; s != null; s = s.getParentService()) {
            if (s == this) {
                return false;
            }
        }
        return destination != getParentService();
    }

    /**
     * Moves this folder into the given folder. Services whose folders can be moved override this.
     */
    public void moveTo(WritableDatabaseService destination) throws DatabaseServiceException {
        throw new DatabaseServiceException("The folder " + getFolderName() + " can't be moved", false);
    }

    // ---------------------------------------------------------------- folder views

    protected abstract AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException;

    /**
     * @return the document that decides which columns the folder shows, or null
     */
    public AnnotatedPluginDocument getFolderViewDocument() throws DatabaseServiceException {
        return _getFolderViewDocument();
    }

    /**
     * @param document a document whose plugin document is a {@link FolderViewDocument}, or null to clear it
     */
    public abstract void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Creates a child folder shown through the given folder view document.
     */
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument document) throws DatabaseServiceException {
        WritableDatabaseService folder = createChildFolder(folderName);
        folder.setFolderViewDocument(document, ProgressListener.EMPTY);
        return folder;
    }

    // ---------------------------------------------------------------- hidden folders and elements

    protected abstract WritableDatabaseService _getHiddenFolder(String folderName, boolean createIfMissing) throws DatabaseServiceException;

    /**
     * @return a folder of this database that is never shown in the service tree; it is made when it
     * doesn't exist yet, and the flag is handed to the storage
     */
    public final WritableDatabaseService getHiddenFolder(String folderName, boolean createIfMissing) throws DatabaseServiceException {
        WritableDatabaseService folder = _getHiddenFolder(folderName, createIfMissing);
        if (folder != null) {
            folder.hidden = true;
        }
        return folder;
    }

    public abstract String[] getHiddenFolderNames() throws DatabaseServiceException;

    /**
     * Stores an element under a new key.
     *
     * @return the key the element was stored under
     */
    public abstract String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract void addHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * @return the element stored under the key, or null
     */
    public abstract Element getHiddenElement(String key, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract String[] getHiddenElementNames() throws DatabaseServiceException;

    public abstract void updateHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException;

    public abstract void removeHiddenElement(String key) throws DatabaseServiceException;

    /**
     * Draws an overlay icon over the bottom-right part of a base icon.
     */
    private static class OverlaidIcon implements Icon {
        private final Icon base;
        private final Icon overlay;

        OverlaidIcon(Icon base, Icon overlay) {
            this.base = base;
            this.overlay = overlay;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            base.paintIcon(c, g, x, y);
            overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(), y + getIconHeight() - overlay.getIconHeight());
        }

        public int getIconWidth() {
            return Math.max(base.getIconWidth(), overlay.getIconWidth());
        }

        public int getIconHeight() {
            return Math.max(base.getIconHeight(), overlay.getIconHeight());
        }
    }

    /**
     * A folder that holds no documents, standing for a choice that isn't a real folder (e.g. "Select a
     * Folder" in an option). Nothing can be stored in it.
     */
    public static class DummyService extends WritableDatabaseService {
        private final String name;
        private final String uniqueId;
        private final Icons icons;

        public DummyService(String name, String uniqueId, Icons icons) {
            this.name = name;
            this.uniqueId = uniqueId;
            this.icons = icons;
        }

        private DatabaseServiceException cannotStore() {
            return new DatabaseServiceException(name + " is not a folder", false);
        }

        public String getFolderName() {
            return name;
        }

        protected String getRootUniqueId() {
            return uniqueId;
        }

        public String getUniqueID() {
            return uniqueId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return name;
        }

        protected Icons _getIcons() {
            return icons;
        }

        protected String _getHelp() {
            return null;
        }

        public boolean isReadOnly() {
            return true;
        }

        public QueryField[] getSearchFields() {
            return new QueryField[0];
        }

        protected void _retrieve(Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve) {
            // holds no documents
        }

        protected void _retrieve(URN[] urns, RetrieveCallback callback) {
            // holds no documents
        }

        public int getDocumentCount(boolean includeSubfolders) {
            return 0;
        }

        public WritableDatabaseService getDocumentLocation(URN urn) {
            return null;
        }

        protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public boolean saveDocument(AnnotatedPluginDocument document, boolean saveAttachments, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, Element xml, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, ProgressListener progressListener) {
            return null;
        }

        public List<String> getAdditionalPerDocumentXmlKeys(boolean autoDelete, ProgressListener progressListener) {
            return Collections.emptyList();
        }

        public WritableDatabaseService createChildFolder(String folderName) throws DatabaseServiceException {
            throw cannotStore();
        }

        public void removeChildFolder(String folderName) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected boolean _canRemoveChildFolder(String folderName) {
            return false;
        }

        public void renameFolder(String newName) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected AnnotatedPluginDocument _getFolderViewDocument() {
            return null;
        }

        public void setFolderViewDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        protected WritableDatabaseService _getHiddenFolder(String folderName, boolean createIfMissing) throws DatabaseServiceException {
            if (createIfMissing) {
                throw cannotStore();
            }
            return null;
        }

        public String[] getHiddenFolderNames() {
            return new String[0];
        }

        public String addHiddenElement(Element element, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public void addHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public Element getHiddenElement(String key, ProgressListener progressListener) {
            return null;
        }

        public String[] getHiddenElementNames() {
            return new String[0];
        }

        public void updateHiddenElement(String key, Element element, ProgressListener progressListener) throws DatabaseServiceException {
            throw cannotStore();
        }

        public void removeHiddenElement(String key) throws DatabaseServiceException {
            throw cannotStore();
        }
    }
}
