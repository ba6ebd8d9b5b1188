/*
 * Serves one folder of a server-backed document database: each instance wraps a DatabaseFolder
 * record that runs the SQL, while a DatabaseAccount shared by every folder of the account holds
 * the connection pool, session manager, document counts and the main (root) service. The root,
 * which has no parent, checks the connection, loads the folder tree and builds a cache of hidden
 * folders; child folders are built from FolderRemoval records and registered with the session
 * manager. Most writes run the DatabaseFolder call while holding the session manager's lock, then
 * update the session manager, listeners and open searches. Searches collect matching URNs, fetch
 * documents in growing batches through per-folder caches and register ActiveRetrievals so later
 * additions and removals reach open result lists. Many methods wait for initialize to finish
 * before using the service listener, so initialize must run before they can return.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"ConstantConditions"})
class ServerDatabaseService extends WritableDatabaseService implements ServerDatabaseInfo{

    // String field with code "document_folder"; the search adjuster fills it with each hit's
    // folder name when a query includes subfolders.
    public static DocumentField folderField = DocumentField.createStringField("Folder", "The folder this document is in", "document_folder");

    /** Null when this is the root service */
    private final ServerDatabaseService parentService;
    // Row wrapper for this folder; almost every database read and write in this class goes through
    // it, and its folder id doubles as the display priority.
    DatabaseFolder folderRecord;
    // Fixed before initialisation: setReadOnly throws once initialised is true, so child services
    // get their read-only state right after construction.
    private boolean readOnly = false;
    private boolean initialised = false;
    // Folder tree still to be turned into child services: the root loads it in initialize, a child
    // gets it from its constructor, and initialize clears it once used.
    private FolderRemoval pendingInfo = null;
    // Set only by initialize, so code that notifies it first calls waitForInitialised; hidden
    // folders never get one.
    private GeneiousServiceListener serviceListener;

    // Shared by the root and all its descendants, including hidden folders, so locks taken on its
    // session manager serialise work across the whole account.
    final DatabaseAccount serviceContext;

    // Computed at the end of initialize and again in setFolderViewDocument; when true the folder
    // icon gets a search overlay.
    private boolean hasFolderView = false;

    // Builds the root service: no parent, folder id 1 and folder type 1, then registers itself as
    // the account's service. Folder id 1 is what lookupService maps straight back to this root.
    public ServerDatabaseService(DatabaseAccount context, String folderName) {
        this(null, context, 1, 1, folderName);
        context.setService(this);
    }

    // Child service built from a loaded FolderRemoval; its record supplies id, group and name, and
    // the kept pendingInfo lets initialize create this child's own children.
    private ServerDatabaseService(ServerDatabaseService parentService, DatabaseAccount context, FolderRemoval pendingInfo) {
        this(parentService, context, pendingInfo.getRecord().id,
                pendingInfo.getRecord().groupId, pendingInfo.getRecord().name);
        this.pendingInfo = pendingInfo;
    }

    // Every constructor ends here; the DatabaseFolder shares the account's connection pool and
    // document store.
    private ServerDatabaseService(ServerDatabaseService parentService, DatabaseAccount context, int folderId, int folderType, String folderName) {
        this.serviceContext = context;
        this.parentService = parentService;
        this.folderRecord = new DatabaseFolder(context.getConnection(), context.getDocumentStore(),
                folderName, folderType, folderId);
    }

    public boolean isBrowsable() {
        return true;
    }

    // Returns the folder id; session-manager caches, document counts and lookupService all key
    // folders by this number.
    public int getDisplayPriority() {
        return folderRecord.getFolderId();
    }

    void setReadOnly(boolean readOnly) {
        if(initialised) {
            throw new RuntimeException("Server Database Service currently does not support setting readOnly status " +
                    "after initialisation");
        }
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    // Runs once per service; a repeat call returns at once. On the root it checks the connection,
    // loads the folder tree from folder 1, caches the visible top-level folders as hidden services
    // and makes sure "documentsOnlyReferenced" is reachable. On an SQL or service error the
    // account is disconnected, a message is shown and the method returns with initialised still
    // false.
    protected void initialize(GeneiousServiceListener serviceListener) {
        if(initialised) {
            return;
        }
        this.serviceListener = serviceListener;

        if(isRoot()) {
            serviceContext.setConnectionStatus(ConnectionStatus.Connecting);

            License.addWeakLicenseTypeChangeListener(iconsListener);

            try {
                serviceContext.getConnection().checkConnection();
                pendingInfo = FolderRemoval.load(serviceContext.getConnection(), 1);
                loadFolderRecords();
                getHiddenFolder("documentsOnlyReferenced", false);
            } catch (SQLException e) {
                serviceContext.disconnect();
                // A "permission denied" SQL message gets a specific dialog about table rights
                // instead of the generic exception display.
                if (e.getMessage().toLowerCase().contains("permission denied")) {
                    Dialogs.showMessageDialog("Permission denied, please contact your system administrator and make sure you have " +
                            "SELECT, INSERT, UPDATE rights on all " + Program.name() + " database tables.", "Permission Denied", null, Dialogs.DialogIcon.WARNING);
                    return;
                }
                ErrorUtilities.displayExceptionMessage("Error initialising " + getName() + ", service will be disconnected", e);
                return;
            } catch (DatabaseServiceException e) {
                serviceContext.disconnect();
                ErrorUtilities.displayExceptionMessage("Error initialising " + getName() + ", service will be disconnected", e);
                return;
            }
        }
        // For any service with a loaded tree, creates its child services and registers this folder
        // with the session manager as a non-hidden folder.
        if(pendingInfo != null) {
            FolderRecord record = pendingInfo.getRecord();
            loadChildServices(pendingInfo.getChildren());
            serviceContext.getSessionManager().registerFolder(record.id, record.modified, getUniqueID(), false);
        }
        // The root only reports Connected after every descendant is initialised, polled through
        // waitForConnection.
        if(isRoot()) {
            waitForConnection();
            serviceContext.setConnectionStatus(ConnectionStatus.Connected);
        }
        // Set before the session manager starts and before the folder view lookup, so threads
        // blocked in waitForInitialised may proceed from here on.
        initialised = true;
        if(isRoot()) {
            serviceContext.getSessionManager().start();
        }
        pendingInfo = null;

        // A failed folder view lookup is only printed; hasFolderView then stays false and no icon
        // change is sent.
        try {
            hasFolderView = getFolderViewDocument() != null;
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
        if(hasFolderView) {
            serviceListener.iconsChanged();
        }
    }

    // Runs only on the account's main service. For each visible folder record whose name is not
    // yet cached it builds a hidden service, so the cache holds one service per name.
    private void loadFolderRecords() throws SQLException {
        if(!equals(serviceContext.getService())) {
            return;
        }

        List<FolderRecord> records = folderRecord.getVisibleFolders(serviceContext.getCredentialsIndex());
        synchronized (hiddenFolderCache) {
            for(FolderRecord record : records) {
                if(!hiddenFolderCache.containsKey(record.name)) {
                    createHiddenFolder(record.id, record.name, record.modified);
                }
            }
        }
    }

    // Pushes any changes the session manager has buffered.
    final void commitChanges() {
        serviceContext.getSessionManager().flush();
    }

    // Polls every 100 ms until all descendants report ready; it has no timeout.
    private void waitForConnection() {
        while(!childrenReady()) {
            ThreadUtilities.sleep(100);
        }
    }

    synchronized boolean isInitialised() {
        return initialised;
    }

    /**
     * Whether this is a root node of a database that has been deleted.
     *
     * @return <code>true</code> if this node is a top level database that has been deleted
     * @throws DatabaseServiceException if the hidden folder names can't be read
     */
    private boolean isDeletedFolder() throws DatabaseServiceException {
        // True only when this service was built with a parent but getParentService now returns
        // null, and its name is not among the hidden folder names; such a folder rejects added and
        // moved documents.
        return getParentService() == null && parentService != null && !Arrays.asList(getHiddenFolderNames()).contains(getFolderName());
    }

    // Depth-first check: a server folder must have ready children and be initialised itself, a
    // no-access placeholder must report ready, and any other child type is ignored. An empty child
    // list counts as ready.
    boolean childrenReady() {
        for(GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseService) {
                ServerDatabaseService serverDatabaseService = (ServerDatabaseService)service;
                if(!serverDatabaseService.childrenReady()) {
                    return false;
                }
                if(!serverDatabaseService.isInitialised()) {
                    return false;
                }
            } else if(service instanceof NoAccessServerDatabaseService){
                if(!((NoAccessServerDatabaseService)service).isReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    // Read-only is set before the listener sees the child, since setReadOnly is refused after
    // initialisation. The listener is only called once this parent is initialised.
    private void addChildFolder(FolderRemoval folderRecord, boolean readOnly) {

        ServerDatabaseService childService = new ServerDatabaseService(this, serviceContext, folderRecord);
        childService.setReadOnly(readOnly);
        waitForInitialised();
        serviceListener.childServiceAdded(childService);
    }

    void addChildFolder(FolderRemoval folderRecord) {
        addChildFolder(folderRecord, isReadOnly());
    }

    // For each record: a viewable folder reuses the existing child of that name or gets a new
    // service, read-only when the group cannot be edited; a folder the user cannot view becomes a
    // NoAccessServerDatabaseService placeholder. The listener is told about every entry, reused
    // children included.
    private void loadChildServices(List<FolderRemoval> folderRecords) {
        for(FolderRemoval info : folderRecords) {

            FolderRecord folderRecord = info.getRecord();
            int folderId = folderRecord.id;
            String folderName = folderRecord.name;
            int groupId = folderRecord.groupId;

            GeneiousService newService;

            if(serviceContext.getConnection().getPermissions().canView(groupId)) {
                GeneiousService existingService = getChildService(folderName);
                if(existingService == null) {
                    newService = new ServerDatabaseService(this, serviceContext, info);
                    if(!serviceContext.getConnection().getPermissions().canEdit(groupId)) {
                        ((ServerDatabaseService)newService).setReadOnly(true);
                    }
                } else {
                    newService = existingService;
                }
            } else {
                newService = new NoAccessServerDatabaseService(folderId, folderName);
            }
            serviceListener.childServiceAdded(newService);
        }
    }

    // Counts this folder, and its subfolders when asked, including hidden documents; reports 0
    // while any needed count is still unknown.
    public int getDocumentCount(boolean includeSubServices) {
        Integer count = countDocuments(includeSubServices, false, true);
        return count == null ? 0 : count;
    }

    // Filled only on the main service and keyed by the exact, case-sensitive folder name. Every
    // read and write takes its own lock; refreshLabelIfNeeded also uses it to tell hidden folders
    // from visible ones.
    private final Map<String, ServerDatabaseService> hiddenFolderCache = new HashMap<String, ServerDatabaseService>();

    /**
     * @param folderName Name of the folder to get. Folder names are case sensitive, so we need to be careful
     * @param createIfMissing Whether to create the folder if it does not already exist.
     * @return A Folder that is never displayed in the services panel and not a child of this service.
     * @throws DatabaseServiceException If there is an issue getting the database
     */
    public WritableDatabaseService _getHiddenFolder(String folderName, boolean createIfMissing) throws DatabaseServiceException {
        // Any non-root service hands the call to the main service, so the cache and its hidden
        // folder services exist once per account.
        ServerDatabaseService mainService = serviceContext.getService();
        if(this != mainService) {
            return mainService.getHiddenFolder(folderName, createIfMissing);
        }
        // Locks the cache, then the session manager. For example, the first request for
        // "documentsOnlyReferenced" misses the cache, looks up or creates its record and caches a
        // new service; later requests return that same instance.
        synchronized (hiddenFolderCache) {
            ServerDatabaseService hiddenFolder = hiddenFolderCache.get(folderName);
            if(hiddenFolder == null) {
                try {
                    synchronized (serviceContext.getSessionManager()) {
                        serviceContext.getConnection().checkConnection();
                        FolderRecord record = folderRecord.findFolder(folderName, createIfMissing, serviceContext.getCredentialsIndex());
                        // With no existing record, a record of folder type 2 is created;
                        // createIfMissing is passed through to both calls.
                        if(record == null) {
                            record = folderRecord.createFolder(folderName, 2, false,
                                    createIfMissing, serviceContext.getCredentialsIndex());
                        }
                        hiddenFolder = createHiddenFolder(record.id, folderName, record.modified);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // The boolean passed on tells whether the SQL failure was a
                    // CouldNotObtainConnectionException; the same wrapping recurs throughout this
                    // class.
                    throw new DatabaseServiceException("An error was encountered while accessing the" +
                        " database " + mainService.getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
                }
            }
            return hiddenFolder;
        }
    }

    // Hidden folders hang off the main service with folder type 2, are registered with the session
    // manager as hidden under root id plus "/" plus name (for example "db/documentsOnlyReferenced"
    // when the root id is "db"), and are marked initialised directly. Both callers hold the cache
    // lock when this runs.
    ServerDatabaseService createHiddenFolder(int folderId, String folderName, Timestamp modified) {
        ServerDatabaseService toReturn = new ServerDatabaseService(serviceContext.getService(), serviceContext, folderId,
                2, folderName);
        hiddenFolderCache.put(folderName, toReturn);
        String uniqueId = getRootUniqueId() + "/" + folderName;
        serviceContext.getSessionManager().registerFolder(folderId, modified, uniqueId, true);
        toReturn.initialised = true;
        return toReturn;
    }

    // Returns an empty array while disconnected, otherwise the names of the child folders of this
    // folder's record.
    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        if(!isConnected()) {
            return new String[0];
        }
        try {
            return folderRecord.getChildFolderNames();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // The key is the next value of the "special_element" sequence written as a decimal string. The
    // element is stored and reported to the session manager under one lock; listeners are notified
    // after the lock is released.
    public String addHiddenElement(Element e, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            String randomKey = ""+getConnection().nextId("special_element");
            synchronized (serviceContext.getSessionManager()) {
                Timestamp newCreationTime = folderRecord.addSpecialElement(randomKey, e, progressListener);
                serviceContext.getSessionManager().hiddenElementChanged(getDisplayPriority(), randomKey, newCreationTime);
            }
            notifyHiddenElementsChanged();
            return randomKey;
        } catch (SQLException e1) {
            e1.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e1.getMessage(), e1 instanceof CouldNotObtainConnectionException);
        }
    }

    // Adds or replaces: an existing element under the key is updated, otherwise a new one is
    // stored. Either way the session manager gets the new timestamp.
    public void addHiddenElement(String key, Element e, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            synchronized (serviceContext.getSessionManager()) {
                Timestamp newCreationTime;
                if (folderRecord.getSpecialElement(key) != null) {
                    newCreationTime = folderRecord.updateSpecialElement(e, key);
                } else {
                    newCreationTime = folderRecord.addSpecialElement(key, e, progressListener);
                }
                serviceContext.getSessionManager().hiddenElementChanged(getDisplayPriority(), key, newCreationTime);
            }
            notifyHiddenElementsChanged();
        } catch (SQLException e1) {
            e1.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e1.getMessage(), e1 instanceof CouldNotObtainConnectionException);
        }
    }

    void notifyHiddenElementsChanged() {
        for(DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.hiddenElementsChanged();
        }
    }

    // A missing key raises an exception rather than returning null.
    public Element getHiddenElement(String key, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            Element element = folderRecord.getSpecialElement(key);
            if(element == null) {
                throw new DatabaseServiceException("No hidden element with name: " + key, false);
            }
            return element;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accesing the" +
                " database" + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        try {
            return folderRecord.getSpecialElementNames();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public void updateHiddenElement(String key, Element newContents, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            synchronized (serviceContext.getSessionManager()) {
                Timestamp newCreationTime = folderRecord.updateSpecialElement(newContents, key);
                serviceContext.getSessionManager().hiddenElementChanged(getDisplayPriority(), key, newCreationTime);
            }
            notifyHiddenElementsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // The session manager is told with a null timestamp even if nothing was deleted, but listeners
    // hear only when a row was removed.
    public void removeHiddenElement(String key) throws DatabaseServiceException {
        try {
            boolean removed;
            synchronized (serviceContext.getSessionManager()) {
                removed = folderRecord.deleteSpecialElement(key);
                serviceContext.getSessionManager().hiddenElementChanged(getDisplayPriority(), key, null);
            }
            if (removed) {
                notifyHiddenElementsChanged();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        return _addDocumentCopyWithProperties(document, progressListener, Collections.<String, Object>emptyMap());
    }

    // Refuses deleted folders. A null record from addDocument returns null and fires no events;
    // otherwise onDocumentAdded runs while the session lock is still held.
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument document, ProgressListener progressListener, Map<String, Object> properties)
            throws DatabaseServiceException {
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot add document to a deleted folder", false);
        }
        try {
            synchronized (serviceContext.getSessionManager()) {
                DocumentRecord added = folderRecord.addDocument(this, document, progressListener);
                if(added == null) {
                    return null;
                }
                onDocumentAdded(added.document, added.creationTime, properties);
                return added.document;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // Hands the document to the inherited duplicate helper, passing the element provider before
    // the XML reference.
    AnnotatedPluginDocument duplicateDocument(AnnotatedPluginDocument document, AtomicReference<Element> pluginXmlToUpdate, ElementProvider elementProvider) throws DatabaseServiceException {
        return duplicateDocumentAndDealWithReferencedDocuments(document, elementProvider, pluginXmlToUpdate);
    }

    // Treats a saved document as an added one with no extra search properties.
    protected void onDocumentSaved(AnnotatedPluginDocument document, Timestamp creationTime) {
        onDocumentAdded(document, creationTime, Collections.<String, Object>emptyMap());
    }

    // Refreshes the label, then records the properties in the folder view and saves it; folder
    // view failures are ignored. Every pending retrieval receives the document and it is cached,
    // while the session manager and then pendingRetrievals are locked, in that order.
    protected void onDocumentAdded(AnnotatedPluginDocument document, Timestamp creationTime, Map<String, Object> properties) {
        refreshLabelIfNeeded();
        synchronized (serviceContext.getSessionManager()) {
            try {
                AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
                FolderView folderView = getFolderView2();
                if (folderViewDocument != null && folderView != null) {
                    folderView.addDocumentProperties(document.getURN(), properties);
                    folderViewDocument.saveDocument();
                }
            } catch (DatabaseServiceException e) {
                //ignored
            }
            synchronized(pendingRetrievals) {
                for(ActiveRetrieval retrieval : pendingRetrievals) {
                    retrieval.add(document, properties);
                }
                serviceContext.getSessionManager().cacheDocument(getDisplayPriority(), document, creationTime);
            }
        }
    }

    // Drops the document from the session manager first, then from the folder view (failures
    // ignored) and from every pending retrieval, and refreshes the label last.
    protected void onDocumentRemoved(AnnotatedPluginDocument document) {
        serviceContext.getSessionManager().documentRemoved(document.getURN());
        try {
            AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
            FolderView folderView = getFolderView2();
            if(folderViewDocument != null && folderView != null) {
                folderView.removeDocumentProperties(document.getURN());
                folderViewDocument.saveDocument();
            }
        } catch (DatabaseServiceException e) {
            //ignored
        }
        synchronized(pendingRetrievals) {
            for(ActiveRetrieval retrieval : pendingRetrievals) {
                retrieval.remove(document);
            }
        }
        refreshLabelIfNeeded();
    }

    // Only a positive change refreshes the label; zero or negative deltas do nothing here.
    protected void onDocumentCountChanged(int delta) {
        if(delta > 0) {
            refreshLabelIfNeeded();
        }
    }

    // Stores the copy in the hidden "documentsOnlyReferenced" folder inside one transaction on a
    // connection acquired here and released in the finally block. A null record returns null;
    // otherwise the hidden folder runs its save hook so the copy is cached under that folder's id.
    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        ManagedConnection connection = null;
        try {
            synchronized (serviceContext.getSessionManager()) {
                connection = serviceContext.getConnection().acquire();
                ServerDatabaseService hiddenFolder = (ServerDatabaseService) getHiddenFolder("documentsOnlyReferenced", false);
                DocumentRecord documentRecord = hiddenFolder.folderRecord.addDocumentInTransaction(hiddenFolder, connection, document, progressListener);
                if (documentRecord == null) {
                    return null;
                }
                hiddenFolder.onDocumentSaved(documentRecord.document, documentRecord.creationTime);
                return documentRecord.document;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } finally {
            getConnection().release(connection);
        }
    }

    protected void _removeDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        // A cancelled listener makes the removal a silent no-op; the listener must not be null.
        if(progressListener.isCanceled()) {
            return;
        }

        try {
            synchronized (serviceContext.getSessionManager()) {
                folderRecord.removeDocument(this, document);
                onDocumentRemoved(document);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    /**
     * Clears the cached document count and, unless this is a hidden
     * folder, refreshes the tree label.
     */
    protected void refreshLabelIfNeeded() {
        // Invalidating the cached count makes the next label request count again. Folders whose
        // name is in the root's hidden cache skip the listener, since hidden services never
        // receive one.
        serviceContext.getDocumentCounts().invalidate(getDisplayPriority());
        if (!serviceContext.getService().hiddenFolderCache.containsKey(getFolderName())) {
            waitForInitialised();
            serviceListener.serviceTreeLabelChanged();
        }
    }

    // Returns false when the document already sits in this folder. Otherwise the record is moved
    // in the database, the old folder drops it and this folder treats it as saved. A document in
    // no known folder, or in a no-access folder, raises an exception.
    protected boolean _moveDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Destination folder is read only", false);
        }
        if(isDeletedFolder()) {
            throw new DatabaseServiceException("Cannot move a document to a deleted folder", false);
        }
        try {
            Integer folderId = folderRecord.getFolderIdForDocument(document.getURN());
            if(folderId != null) {
                ServerDatabaseInfo oldFolder = findServiceIncludingHidden(folderId);
                if(oldFolder != null && oldFolder instanceof ServerDatabaseService) {
                    ServerDatabaseService oldFolderService = (ServerDatabaseService)oldFolder;
                    if(oldFolderService.getDisplayPriority() == getDisplayPriority()) {
                        return false;
                    }
                    DocumentRecord savedRecord = folderRecord.moveDocument(oldFolderService, document, progressListener);
                    oldFolderService.onDocumentRemoved(document);
                    onDocumentSaved(document, savedRecord.creationTime);
                    return true;
                }
            }
            throw new DatabaseServiceException("Document could not be moved because it is not in the database", false);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // The hidden "documentsOnlyReferenced" folder is passed to the record's save. After saving,
    // the document's count is recounted rather than invalidated and the label is refreshed.
    // Returns true or throws.
    public boolean saveDocument(AnnotatedPluginDocument document, boolean saveAttachments, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            synchronized (serviceContext.getSessionManager()) {
                ServerDatabaseService hiddenFolder = (ServerDatabaseService) getHiddenFolder("documentsOnlyReferenced", false);
                Timestamp newCreationTime = folderRecord.saveDocument(document, saveAttachments, hiddenFolder, progressListener);
                serviceContext.getSessionManager().documentSaved(getDisplayPriority(), document.getURN(), newCreationTime);
                serviceContext.getDocumentCounts().recount(getDisplayPriority());
                waitForInitialised();
                serviceListener.serviceTreeLabelChanged();
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // Polls every 50 ms and returns only after initialize has set the flag.
    void waitForInitialised() {
        while(!initialised) {
            ThreadUtilities.sleep(50);
        }
    }

    // An existing child is returned once initialised. A read-only parent shows a dialog and
    // returns null. A null record from getChildFolder also gives null, and a record in a group the
    // user cannot view raises an exception instead of a service.
    public WritableDatabaseService createChildFolder(String name) throws DatabaseServiceException {
        ServerDatabaseService existing = (ServerDatabaseService) getChildService(name);
        if(existing != null) {
            existing.waitForInitialised();
            return existing;
        }
        if(readOnly) {
            Dialogs.showMessageDialog("Cannot create new child folder because folder is read only");
            return null;
        }
        try {
            synchronized (serviceContext.getSessionManager()) {
                FolderRecord record = folderRecord.getChildFolder(name);
                if(record == null) {
                    return null;
                }
                if(!serviceContext.getConnection().getPermissions().canView(record.groupId)) {
                    throw new DatabaseServiceException("A folder already exists with that name.  You do not have the correct" +
                            " access rights to view this folder.", false);
                }

                return addChildFolderRecord(record.id, name, record.groupId, record.modified);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    ServerDatabaseService addChildFolderRecord(int folderId, String folderName, int folderGroupId, Timestamp creationTime) {
        return addChildFolderRecord(folderId, folderName, folderGroupId, creationTime, isReadOnly());
    }

    // The new folder is registered with the session manager before the listener sees it. Open
    // searches that include subfolders are then attached to it, so documents later added there
    // reach their result lists.
    ServerDatabaseService addChildFolderRecord(int folderId, String folderName, int folderGroupId, Timestamp creationTime, boolean readOnly) {
        if(!initialised) {
            waitForInitialised();
        }
        ServerDatabaseService newService = new ServerDatabaseService(this, serviceContext, folderId, folderGroupId, folderName);
        newService.setReadOnly(readOnly);
        serviceContext.getSessionManager().registerFolder(newService.getDisplayPriority(), creationTime, newService.getUniqueID(), false);
        waitForInitialised();
        serviceListener.childServiceAdded(newService);

        // Add the pending retrievals that include sub folders to the new folder
        synchronized(pendingRetrievals) {
            for(ActiveRetrieval activeRetrieval : pendingRetrievals) {
                if(activeRetrieval.includesSubFolders()) {
                    newService.addRetrieval(activeRetrieval);
                }
            }
        }
        return newService;
    }

    // Moving is allowed only into a writable server folder of the same database that is not this
    // folder or one of its descendants, has no child of the same name, and only when this folder's
    // properties may be changed.
    public boolean canMoveTo(WritableDatabaseService destinationService) {
        if(destinationService.isReadOnly()) {
            return false;
        }
        if(!allowChangingFolderProperties()) {
            return false;
        }
        if(!(destinationService instanceof ServerDatabaseService)) {
            return false;
        }
        if(isWithin(destinationService)) {
            return false;
        }
        if(destinationService.getChildService(getFolderName()) != null) {
            return false;
        }
        return getRootUniqueId().equals(((ServerDatabaseService)destinationService).getRootUniqueId());
    }

    // Walks up from the destination through its parents. For example, moving folder A into A/B
    // visits B, then A, finds this folder and returns true, so canMoveTo refuses.
    private boolean isWithin(GeneiousService destinationService) {
        while(destinationService != null && !equals(destinationService)) {
            destinationService = destinationService.getParentService();
        }
        return equals(destinationService);
    }

    // The old parent drops this service. The folder's tree is reloaded from the database and a
    // fresh service is added under the new parent with the same read-only state; this object no
    // longer represents the folder in the tree.
    void reparentTo(ServerDatabaseService toService) throws SQLException {
        ServerDatabaseService oldParent = (ServerDatabaseService) getParentService();
        oldParent.removeChildService(this);
        FolderRemoval folderRemoval = FolderRemoval.load(serviceContext.getConnection(), folderRecord.getFolderId());
        toService.addChildFolder(folderRemoval, isReadOnly());
    }

    // Non-server destinations are ignored. The database move and the tree rebuild run under one
    // session lock, so other locked writes never see only half the move.
    public void moveTo(WritableDatabaseService destinationService) throws DatabaseServiceException {
        if(!(destinationService instanceof ServerDatabaseService)) {
            return;
        }
        if(!initialised) {
            waitForInitialised();
        }
        ServerDatabaseService destination = (ServerDatabaseService)destinationService;
        try {
            synchronized (serviceContext.getSessionManager()) {
                folderRecord.move((ServerDatabaseService) getParentService(), destination);
                reparentTo(destination);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // Checks the whole database, not just this folder: any folder id found means true.
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        try {
            return folderRecord.getFolderIdForDocument(urn) != null;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + throwables.getMessage(), throwables instanceof CouldNotObtainConnectionException);
        }
    }

    // Returns null when the document is absent, or when its folder is not a writable service, for
    // example a hidden folder, which findService skips, or a no-access placeholder.
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        try {
            Integer documentFolderId = folderRecord.getFolderIdForDocument(urn);
            if(documentFolderId == null) {
                return null;
            }

            ServerDatabaseInfo location = findService(documentFolderId);

            if(!(location instanceof WritableDatabaseService)) {
                return null;
            }
            return (WritableDatabaseService)location;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }


    public String getFolderName() {
        return folderRecord.getFolderName();
    }

    protected String getRootUniqueId() {
        return serviceContext.getDatabaseUniqueId();
    }

    // Expects a child of that name to exist.
    protected boolean _canRemoveChildFolder(String folderName) {
        return !getChildService(folderName).isReadOnly();
    }

    // A role error is shown to the user as a dialog rather than thrown, so the caller returns
    // normally.
    public void removeChildFolder(String folderName) throws DatabaseServiceException {
        if(!initialised) {
            waitForInitialised();
        }
        ServerDatabaseService folder = (ServerDatabaseService) getChildService(folderName);
        if(folder == null) {
            throw new DatabaseServiceException("There is no folder called: " + folderName, false);
        }
        if(!folder.allowChangingFolderProperties()) {
            throw new DatabaseServiceException("That folder may not be deleted: " + folderName, false);
        }
        try {
            synchronized (serviceContext.getSessionManager()) {
                folderRecord.delete(folder);
                removeChildService(folder);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        } catch (IncorrectRoleException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog(e.getMessage(), "Permission denied", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
        }
    }

    // The session manager forgets the folder before the listener is notified; the listener call
    // waits for initialisation.
    void removeChildService(ServerDatabaseInfo childService) {
        serviceContext.getSessionManager().folderRemoved(childService);
        waitForInitialised();
        serviceListener.childServiceRemoved((GeneiousService) childService);
    }

    // Renames the database row first; the local name and label change only if that succeeds.
    public void renameFolder(String newName) throws DatabaseServiceException {

        try {
            synchronized (serviceContext.getSessionManager()) {
                folderRecord.renameFolder(newName);
                setFolderName(newName);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public void setFolderName(String name) {
        folderRecord.setFolderName(name);
        waitForInitialised();
        serviceListener.serviceTreeLabelChanged();
    }

    // Plain folder icon, with a search overlay when the folder has a folder view.
    protected Icons _getIcons() {
        Icons icons = StandardIcons.folder.getIcons();
        Icons overlay = null;

        if (hasFolderView) {
            overlay = StandardIcons.search.getIcons();
        }

        if (overlay != null) {
            icons = new OverlayIcons(icons, overlay);
        }
        return icons;
    }

    // Builds HTML help. Click wording depends on the platform, and the sharing paragraph appears
    // only under a pro licence.
    protected String _getHelp() {
        StringBuilder toReturn = new StringBuilder();

        toReturn.append("This folder is part of your Server Database");
        toReturn.append(" service. This service is used for the remote storage of documents that you have:<br><br>");
        toReturn.append("&nbsp;&#149;&nbsp;moved from your local database<br>");
        toReturn.append("&nbsp;&#149;&nbsp;downloaded from external databases, eg NCBI or a contact's shared folder<br>");
        toReturn.append("&nbsp;&#149;&nbsp;created, eg by aligning or building a tree from existing documents<br>");
        toReturn.append("&nbsp;&#149;&nbsp;imported via File -> Import<br>");
        toReturn.append("<br>You can copy documents from another database to a remote folder ");
        toReturn.append("by copying and pasting.  Copy and paste are available from the Edit menu. ");
        toReturn.append("You can also drag documents directly from the document table to the desired folder.");
        toReturn.append("<br><br>");
        toReturn.append("If you have the correct permissions remote folders can be created, deleted, renamed and moved by ");
        toReturn.append(SystemUtilities.isMac() ? "holding ctrl and clicking" : "right-clicking");
        toReturn.append(" on the appropriate folder in the Sources panel.");
        toReturn.append("<br><br>");

        if(License.isProVersion()) {
            toReturn.append(SystemUtilities.isMac() ? "Hold ctrl and click" : "Right-click").append(" on this folder " +
                    "and select 'Share Folder' to allow ");
            toReturn.append("your contacts to search it over the Collaboration service.<br><br>");
            toReturn.append("If you share a folder, its sub-folders are always also shared. Any ");
            toReturn.append("folders you share can be searched by all your online contacts.");
            toReturn.append("<br><br>");
        }

        return toReturn.toString();
    }

    // Fetches by URN with no property adjuster, no filter and no status updates.
    protected final void _retrieve(URN[] docURNs, RetrieveCallback callback) throws DatabaseServiceException {
        try {
            sendDocuments(Arrays.asList(docURNs), callback, null, null, false);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException("An error was encountered while accessing the" +
                    " database " + serviceContext.getService().getName() + ": " + e.getMessage(),
                    e instanceof CouldNotObtainConnectionException);
        }
    }

    protected final void _retrieve(Query query,
                                   RetrieveCallback callback,
                                   URN[] prefilteredResults) throws DatabaseServiceException {
        // Subfolders are searched only when the option is set and the query is not a browse.
        final boolean includeSubFolders = query.getExtendedOptionValue("includeSubfolders") != null
                && !query.isBrowse();
        final FolderView folderView = getFolderView2();
        // Adds the folder name, or "unknown" if the location lookup fails, when subfolders are
        // searched, and merges any folder view properties for the document.
        SearchResultPropertiesAdjuster adjuster = new SearchResultPropertiesAdjuster() {
            public void adjustProperties(AnnotatedPluginDocument doc, Map<String, Object> properties) {
                if (includeSubFolders) {
                    try {
                        WritableDatabaseService documentLocation = getDocumentLocation(doc.getURN());
                        String name = documentLocation.getFolderName();
                        properties.put(folderField.getCode(), name);
                    } catch (DatabaseServiceException e) {
                        properties.put(folderField.getCode(), "unknown");
                    }
                }
                if (folderView != null) {
                    Map<String, Object> folderViewProps = folderView.getPropertiesForDocument(doc.getURN());
                    if (folderViewProps != null) {
                        properties.putAll(folderViewProps);
                    }
                }
            }

            public void adjustPropertyFields(List<DocumentField> fields) {
            }
        };

        // Fields are set before searching. The filter may rewrite the query, folder ids and URNs
        // are found, and the retrieval is registered before any document is sent.
        setRetrievalFields(query, callback, includeSubFolders);
        SearchFilter filter = new SearchFilter(callback);
        try {
            filter.analyze(query);
            if (filter.filtering) {
                query = filter.getDatabaseQuery(query);
            }
            List<Integer> folderIds = QueryBuilder.getFolderIds(this, query);
            List<URN> urns = DatabaseFolder.searchDocumentUrns(getConnection(), folderIds, prefilteredResults, query);

            registerRetrieval(callback, query, folderIds);

            sendDocuments(urns, callback, adjuster, filter, true);
        } catch(SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(),
                e instanceof CouldNotObtainConnectionException);
        } catch(DatabaseServiceException e) {
            // A service exception is rethrown with only its message, as a non-connection failure.
            e.printStackTrace();
            throw new DatabaseServiceException(e.getMessage(), false);
        }
    }

    // A folder view's fields and sort field take priority; otherwise QueryBuilder derives them
    // from the query.
    private void setRetrievalFields(Query query, RetrieveCallback callback, boolean includeSubFolders)
            throws DatabaseServiceException {
        FolderView view = getFolderView2();
        if (view != null) {
            callback.setPropertyFields(view.getPropertyFields(), view.getDefaultSortingField());
        } else {
            List<DocumentField> fields = QueryBuilder.getPropertyFields(this, query, includeSubFolders);
            DocumentField sortField = QueryBuilder.getSortField(query);
            callback.setPropertyFields(fields, sortField);
        }
    }

    // Null unless the folder view document is loaded and is a FolderViewDocument.
    private FolderView getFolderView2() throws DatabaseServiceException {
        FolderView folderView = null;
        AnnotatedPluginDocument folderViewDocument = getFolderViewDocument();
        if (folderViewDocument != null) {
            PluginDocument pluginDocument = folderViewDocument.getDocumentOrNull();
            if(pluginDocument instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument)pluginDocument).getFolderView();
            }
        }
        return folderView;
    }

    // Groups each batch of URNs by folder and fetches through that folder's cache. Batches start
    // at 250 and double up to 5000: 12000 URNs give 0–250, 250–750, 750–1750, 1750–3750, 3750–7750
    // and 7750–12000. An empty list runs one empty pass.
    private void sendDocuments(List<URN> urns,
                               RetrieveCallback callback,
                               SearchResultPropertiesAdjuster adjuster,
                               SearchFilter filter,
                               boolean updateStatus) throws SQLException, DatabaseServiceException {
        int batchSize = 250;
        int start = 0;

        waitForInitialised();
        Map<String, Object> adjustedProperties = new HashMap<String, Object>();
        int total = urns.size();
        if (updateStatus) {
            callback.setStatus("", total, false, 0, 0, 0);
        }
        int end = batchSize;
        int docCount = urns.size();
        do {
            if (end > docCount) {
                end = docCount;
            }
            List<URN> urnsToRetrieve = urns.subList(start, end);
            Map<Integer, List<URN>> folders = folderRecord.getFolderIdsForDocuments(urnsToRetrieve);
            for (Map.Entry<Integer, List<URN>> folderEntry : folders.entrySet()) {
                // A cancel check exits only the folder loop of the current batch; the batch loop
                // moves on to the next range.
                if (updateStatus && callback.isCanceled()) {
                    break;
                }
                ServerDatabaseInfo folder = findServiceIncludingHidden(folderEntry.getKey());
                if (folder instanceof ServerDatabaseService) {
                    List<URN> urnsForFolder = folderEntry.getValue();
                    List<AnnotatedPluginDocument> retrieved = ((ServerDatabaseService) folder).retrieveDocuments(urnsForFolder, false);
                    for (AnnotatedPluginDocument document : retrieved) {
                        // While filtering, documents are held by the filter instead of being sent;
                        // one property map is passed for every document.
                        if (filter != null && filter.filtering) {
                            filter.add(document);
                        } else {
                            if (adjuster != null) {
                                adjuster.adjustProperties(document, adjustedProperties);
                            }
                            callback.add(document, adjustedProperties);
                            if (updateStatus) {
                                callback.setStatus("", total, false, 0, 0, 0);
                            }
                        }
                    }
                }
            }
            batchSize *= 2;
            if (batchSize > 5000) {
                batchSize = 5000;
            }
            start = end;
            end += batchSize;
        } while (start < docCount);


        // Only query retrievals have both filter and adjuster. The filter sends its results here,
        // and a cancel raises DocumentRetrievalCanceledException.
        if (filter != null && adjuster != null && filter.filtering) {
            boolean canceled;
            try {
                canceled = filter.finish(adjuster);
            } catch (DocumentOperationException e) {
                throw new DatabaseServiceException(e, "", false);
            }
            if (canceled) {
                throw new DocumentRetrievalCanceledException();
            }
        }
    }

    // The retrieval is attached to each searched folder, hidden ones included, only if it accepts
    // later changes. Its listener calls removeRetrieval on this service when it is done.
    private void registerRetrieval(RetrieveCallback callback, Query query, List<Integer> folderIds) {
        ActiveRetrieval activeRetrieval = new ActiveRetrieval(getConnection(), callback, query, this);
        RemoveRetrievalListener removeRetrievalListener = new RemoveRetrievalListener(this, activeRetrieval);

        synchronized(pendingRetrievals) {
            if(activeRetrieval.acceptsChangesAfterRetrieveCompletes(removeRetrievalListener)){
                for(int folderId : folderIds) {
                    ServerDatabaseInfo folder = findServiceIncludingHidden(folderId);
                    if (folder instanceof ServerDatabaseService) {
                        ServerDatabaseService folderService = (ServerDatabaseService) folder;
                        folderService.addRetrieval(activeRetrieval);
                    }
                }
            }
        }
    }

    private void addRetrieval(ActiveRetrieval activeRetrieval) {
        pendingRetrievals.add(activeRetrieval);
    }

    // When the retrieval covers subfolders it is also removed from every descendant server folder,
    // recursively.
    private void removeRetrieval(ActiveRetrieval activeRetrieval) {
        pendingRetrievals.remove(activeRetrieval);
        if(activeRetrieval.includesSubFolders()) {
            for(GeneiousService service : getChildServices()) {
                if(service instanceof ServerDatabaseService) {
                    ((ServerDatabaseService)service).removeRetrieval(activeRetrieval);
                }
            }
        }
    }

    private class RemoveRetrievalListener implements SimpleListener {
        private ServerDatabaseService service;
        private ActiveRetrieval retrieval;

        private RemoveRetrievalListener(ServerDatabaseService service, ActiveRetrieval retrieval) {
            this.service = service;
            this.retrieval = retrieval;
        }

        public void objectChanged() {
            service.removeRetrieval(retrieval);
        }
    }

    // A synchronized list; loops over it also hold its lock explicitly, because iterating does not
    // lock it.
    private final List<ActiveRetrieval> pendingRetrievals = Collections.synchronizedList(new LinkedList<ActiveRetrieval>());

    // Refreshes the label, and fetches the document only when some retrieval is waiting. A fetched
    // document goes through the save hook so those retrievals receive it.
    AnnotatedPluginDocument findDocument(URN urn) throws SQLException {
        refreshLabelIfNeeded();
        if(pendingRetrievals.isEmpty()) {
            return null;
        }
        List<AnnotatedPluginDocument> retrieved = retrieveDocuments(Collections.singletonList(urn), true);
        if(retrieved.size() == 1) {
            return retrieved.get(0);
        }
        return null;
    }

    // Cached documents come first, then database records for the misses, so results are not in
    // input order. Null records are skipped, and each fetched document is cached.
    List<AnnotatedPluginDocument> retrieveDocuments(List<URN> urns, boolean notifyRetrievals) throws SQLException {
        List<AnnotatedPluginDocument> toReturn = new ArrayList<AnnotatedPluginDocument>();
        List<URN> needsRetrieval = new ArrayList<URN>();
        for(URN urn : urns) {
            AnnotatedPluginDocument document = serviceContext.getSessionManager().getCachedDocument(getDisplayPriority(), urn);
            if(document == null) {
                needsRetrieval.add(urn);
            } else {
                toReturn.add(document);
            }
        }

        List<DocumentRecord> records = folderRecord.getDocuments(needsRetrieval);
        for(DocumentRecord record : records) {
            if(record != null) {
                if(notifyRetrievals) {
                    onDocumentSaved(record.document, record.creationTime);
                }
                serviceContext.getSessionManager().cacheDocument(getDisplayPriority(), record.document, record.creationTime);
                toReturn.add(record.document);
            }
        }

        return toReturn;
    }

    // Depth-first, parent before children, listing ids of every server folder and no-access
    // placeholder below this one.
    public List<Integer> getSubServiceIds() {
        List<Integer> subServices = new ArrayList<Integer>();
        for(GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseInfo) {
                ServerDatabaseInfo serverDatabaseService = (ServerDatabaseInfo)service;
                subServices.add(serverDatabaseService.getDisplayPriority());
                subServices.addAll(serverDatabaseService.getSubServiceIds());
            }
        }
        return subServices;
    }

    // Returned as it stands; the first call gives an empty array while a background thread loads
    // the fields.
    private QueryField[] searchFields = new QueryField[0];
    public QueryField[] getSearchFields() {
        if(isConnected()) {
            // The flag lets only one refresh thread run at a time; it is cleared when
            // updateSearchFields ends.
            if(!searchFieldsUpdating.getAndSet(true)) {
                new Thread("Update search fields for " + getName() + " from database") {
                    public void run() {
                        updateSearchFields();
                    }
                }.start();
            }
        }
        return searchFields;
    }

    AtomicBoolean searchFieldsUpdating = new AtomicBoolean(false);

    // Listeners hear only when the fields changed. A connection failure triggers a keep-alive
    // without a dialog; other SQL errors show a message.
    private void updateSearchFields() {
        try {
            QueryField[] newSearchFields = folderRecord.getSearchFields();
            if (!Arrays.equals(searchFields, newSearchFields)) {
                searchFields = newSearchFields;
                for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
                    listener.fieldsChanged();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            if(e instanceof CouldNotObtainConnectionException) {
                serviceContext.keepAlive();
                return;
            }
            Dialogs.showMessageDialog(Program.name() + " encountered an error while retrieving the search fields, so " +
                            Program.name() + " could not load all the possible search fields", "Message",
                    GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        } finally {
            searchFieldsUpdating.set(false);
        }
    }

    /**
     * @return The short display name for this folder
     */
    public String getName() {
        return "Folder: " + folderRecord.getFolderName();
    }

    /**
     * Returns a list of the sub services this <code>GeneiousService</code>
     * provides.
     *
     * @return a <code>List</code> of the GeneiousService that this
     *         GeneiousService provides
     */
    public List<GeneiousService> getSubServices() {
        return getChildServices();
    }

    /**
     * @return A longer description of this service
     */
    public String getDescription() {
        return getName() + ", a folder for storing documents in your remote database";
    }

    final boolean isConnected() {
        return serviceContext.getConnectionStatus().equals(ConnectionStatus.Connected);
    }

    // Examples: 12 documents, 3 unread give "Name (12, <b>3 unread</b>)"; 12 with none unread give
    // "Name (12)"; an unknown count gives "Name (counting...)" with no italics. Folders whose
    // properties cannot change are italicised.
    public String getServiceTreeLabel(boolean showSubFolders, boolean showDocumentCount) {
        String toReturn = getFolderName();
        if(showDocumentCount && isConnected()) {
            final Integer count = countDocuments(!showSubFolders, false, false);
            final Integer unreadCount = countDocuments(!showSubFolders,true, false);
            if(count == null || unreadCount == null) {
                return toReturn + " (counting...)";
            } else {
                toReturn += " (";
                toReturn += count;
                if(unreadCount > 0) {
                    toReturn += ", " + "<b>" + unreadCount + " unread" + "</b>)";
                } else {
                    toReturn += ")";
                }
            }
            if(!allowChangingFolderProperties()) {
                toReturn = "<i>" + toReturn + "</i>";
            }
        }
        return toReturn;
    }

    // Any unknown count, here or in a descendant, makes the result null. For example, 5 here plus
    // children with 3 and 2 gives 10.
    private Integer countDocuments(boolean includeChildren, boolean unreadOnly, boolean includeHidden) {
        Integer count = serviceContext.getDocumentCounts().getCount(getDisplayPriority(), unreadOnly, includeHidden);
        if(count == null) {
            return null;
        }
        if(includeChildren) {
            for(GeneiousService childService : getChildServices()) {
                if(childService instanceof ServerDatabaseService) {
                    ServerDatabaseService child = (ServerDatabaseService)childService;
                    Integer childCount = child.countDocuments(true, unreadOnly, includeHidden);
                    if(childCount == null) {
                        return null;
                    } else{
                        count += childCount;
                    }
                }
            }
        }
        return count;
    }

    void refreshTreeLabel() {
        waitForInitialised();
        serviceListener.serviceTreeLabelChanged();
    }

    // Only the root registered the licence listener, so only it removes it; every service flushes
    // the session manager.
    public void _shutdown() {
        if(isRoot()) {
            License.removeLicenseTypeChangeListener(iconsListener);
        }
        serviceContext.getSessionManager().flush();
    }

    public boolean isProOnly() {
        return true;
    }

    ServerDatabaseInfo findService(int displayPriority) {
        return lookupService(displayPriority, false);
    }

    ServerDatabaseInfo findServiceIncludingHidden(int displayPriority) {
        return lookupService(displayPriority, true);
    }

    // Id 1 always maps to the main service, and other services hand the lookup to it. With
    // includeHidden the hidden cache is searched first, then the visible tree.
    private ServerDatabaseInfo lookupService(int displayPriority, boolean includeHidden) {
        if(displayPriority == 1) {
            return serviceContext.getService();
        }
        if(!isRoot()) {
            return serviceContext.getService().lookupService(displayPriority, includeHidden);
        }

        if(includeHidden) {
            synchronized (hiddenFolderCache) {
                for (ServerDatabaseService child : hiddenFolderCache.values()) {
                    if (child.getDisplayPriority() == displayPriority) {
                        return child;
                    }
                }
            }
        }
        return findDescendant(displayPriority);
    }

    public GeneiousService getGeneiousService() {
        return getParentService();
    }

    public boolean isRoot() {
        return parentService == null;
    }

    // Depth-first search of the visible tree; a no-access placeholder can match but is not
    // searched further.
    private ServerDatabaseInfo findDescendant(int displayPriority) {
        for(GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseService) {
                if( ((ServerDatabaseService)service).getDisplayPriority() == displayPriority) {
                    return (ServerDatabaseService)service;
                }
                ServerDatabaseInfo search = ((ServerDatabaseService)service).findDescendant(displayPriority);
                if(search != null) {
                    return search;
                }
            } else if(service instanceof NoAccessServerDatabaseService) {
                if( ((NoAccessServerDatabaseService)service).getDisplayPriority() == displayPriority) {
                    return (NoAccessServerDatabaseService)service;
                }
            }
        }
        return null;
    }

    // Only the root offers actions; the reindex action is added only for users who can administer
    // group 1.
    protected List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();
        if(isRoot()) {
            allActions.addAll(serviceContext.createActions(true));
            if(serviceContext.getConnection().getPermissions().canAdminister(1)) {
                allActions.add(new ReindexDatabaseAction(this, "Reindex the database", "Reindex your database", null, null, null, true, false, null));
            }
        }
        return allActions;
    }

    public String toString() {
        return "ServerDatabaseService[name=" + folderRecord.getFolderName() + ", host=" + "" + ", group " + folderRecord.getFolderType();
    }

    // Held in a field because initialize registers it as a weak listener on the root.
    private final SimpleListener iconsListener = new SimpleListener() {
        public void objectChanged() {
            if(serviceListener != null) {
                serviceListener.iconsChanged();
            }
        }
    };

    ConnectionPool getConnection() {
        return serviceContext.getConnection();
    }

    // Collects this folder's record, then each descendant's depth-first. A read-only folder or a
    // no-access child anywhere aborts with a permission error.
    private void collectFolderRecords(List<DatabaseFolder> folderRecords, boolean removeFolder) throws DatabaseServiceException {
        if(isReadOnly()) {
            throw new DatabaseServiceException("Permission denied to " + getName(), false);
        }
        folderRecords.add(folderRecord);
        for(GeneiousService service : getChildServices()) {
            if(service instanceof ServerDatabaseService) {
                ((ServerDatabaseService)service).collectFolderRecords(folderRecords, removeFolder);
            } else if(service instanceof NoAccessServerDatabaseService) {
                throw new DatabaseServiceException("Permission denied to " + service.getName(), false);
            }
        }
    }

    List<DatabaseFolder> getFolderRecords(boolean includeChildren) throws DatabaseServiceException {
        List<DatabaseFolder> toReturn = new ArrayList<DatabaseFolder>();
        collectFolderRecords(toReturn, includeChildren);
        return toReturn;
    }

    public boolean isLocal() {
        return false;
    }

    // A null element deletes the stored XML for that document and id; otherwise it is set.
    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, Element xml, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            if(xml == null) {
                folderRecord.deleteAdditionalXml(document.getURN(), id, autoDelete);
            } else {
                folderRecord.setAdditionalXml(document.getURN(), id, autoDelete, xml);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public Element getAdditionalPerDocumentXml(AnnotatedPluginDocument document, String id, boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return folderRecord.getAdditionalXml(document.getURN(), id, autoDelete, progressListener);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean autoDelete, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            return folderRecord.getAdditionalXmlKeys(autoDelete, progressListener);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new DatabaseServiceException(e, "An error was encountered while accessing the" +
                " database " + serviceContext.getService().getName() + ": " + e.getMessage(), e instanceof CouldNotObtainConnectionException);
        }
    }

    // Fails when the name is taken or the child cannot be created; the folder view is set without
    // progress reporting.
    @Override
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument document) throws DatabaseServiceException {
        if (getChildService(folderName) != null) {
            throw new DatabaseServiceException("Folder " + folderName + " already exists", false);
        }
        WritableDatabaseService childFolder = createChildFolder(folderName);
        if (childFolder == null) {
            throw new DatabaseServiceException("Failed to create folder named " + folderName, false);
        }
        childFolder.setFolderViewDocument(document, ProgressListener.EMPTY);
        return childFolder;
    }

    // Uses two progress parts when the document must first be copied into the hidden
    // "hidden_folder_for_folder_view_documents" folder, otherwise one. A null copy clears
    // hasFolderView. Listeners hear of changed contents only when no exception was thrown.
    public void setFolderViewDocument(AnnotatedPluginDocument fvDoc, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            WritableDatabaseService oldLocation = getDocumentLocation(fvDoc.getURN());
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, oldLocation == null ? 2 : 1);
            if(oldLocation == null) {
                // The document isn't in this database yet, so store a copy of it in a hidden folder
                progress.beginSubtask();
                fvDoc = getHiddenFolder("hidden_folder_for_folder_view_documents", false).addDocumentCopy(fvDoc, progress);
            }
            progress.beginSubtask();
            hasFolderView = fvDoc != null;
            if (fvDoc != null) {
                folderRecord.setFolderViewDocument(fvDoc, progress);
                if (serviceListener != null) {
                    serviceListener.iconsChanged();
                }
            }
        } catch (SQLException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
        for (DatabaseServiceListener listener : getDatabaseServiceListeners()) {
            listener.browsableContentsChanged();
        }
    }

    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        try {
            return DatabaseFolder.getFolderViewDocument(getConnection(), this);
        } catch (SQLException e) {
            // A "permission denied" message gets a hint to ask an administrator for rights.
            String message = e.getMessage();
            if(message.contains("permission denied")) {
                message += "\n\nPlease ask your system administrator to grant you the correct permissions.";
            }
            throw new DatabaseServiceException(e, message, false);
        }
    }
}
