/*
 * Keeps a local picture of a server database's folder tree current by polling. A background thread
 * started by start() alternates between connect(), which acquires a pooled connection and prepares
 * three statements, and syncFolders(). syncFolders compares each folder's modified timestamp with
 * its FolderCache and, for changed folders, renames, reparents or reconciles documents and special
 * elements; it then adds newly seen folders under their parents and detaches folders no longer
 * returned. The connection is released after every pass, so each cycle reconnects.
 * setServerDatabase must have been called before start, because connect's failure path and
 * syncFolders both use serverDatabase.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Monitors server database.
 */
final class ServerDatabaseMonitor {

    private final Logger log= Logger.getLogger(this.getClass().getName());
    private ServerDatabaseService serverDatabase;
    private AccountCallbacks reconnector;

    /**
     * Maps folder id to cached state, guarded by the map's own monitor because the monitor thread
     * and callers such as addFolder and removeFolderTree use it concurrently; only folders in this
     * map are checked for modification.
     */
    private final Map<Integer,FolderCache> folderCaches = new HashMap<Integer, FolderCache>();
    /**
     * Cleared by stop(). The guarded changes (hidden folder creation, reparenting, adding and
     * removing children, document notifications) are made while holding this object's monitor
     * after rechecking it, so none of them start once stop has returned.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final String databaseName;
    private final Credentials login;
    /**
     * Only meaningful while connected is true, and released at the end of every sync pass.
     */
    private ManagedConnection connection;
    private final ConnectionPool connectionPool;
    /**
     * These statements are prepared on connection and bound to it, so they are prepared again on
     * every reconnect.
     */
    private StatementWrapper folderQuery;
    private StatementWrapper documentQuery;
    private StatementWrapper elementQuery;
    /**
     * True between a successful connect() and the release after a sync pass or an SQL failure.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);


    public ServerDatabaseMonitor(ConnectionPool connectionPool, String databaseName, Credentials login, AccountCallbacks reconnector) {
        this.databaseName = databaseName;
        this.login = login;
        this.connectionPool = connectionPool;
        this.reconnector = reconnector;
    }

    /**
     * Serialises connect() so that two callers cannot each acquire a connection.
     */
    private final Object connectionLock = new Object();

    /**
     * Sets connected only once all three statements are ready; if already connected, it returns at
     * once.
     */
    private void connect() {
        synchronized(connectionLock) {
            if(connected.get()) {
                return;
            }
            try {
                connection=connectionPool.acquire();
                // Get list of all folders plus their modification times in order to detect which are changed

                folderQuery =
                        connection.prepareStatement(
                                "SELECT id, modified, name, parent_folder_id, visible FROM folder WHERE g_group_id IN (select g_group_id from g_user_group_role where g_user_id = ?)" +
                                "OR (visible = ? AND id NOT IN (select hidden_folder_id from hidden_folder_to_user WHERE user_id != ?))");

                // Parameters 1 and 3 are the user id and 2 is false, so the query returns folders
                // of the user's groups plus invisible folders, except those listed in
                // hidden_folder_to_user for a different user.
                folderQuery.setParameter(1, login.getUserId());
                folderQuery.setParameter(2, false);
                folderQuery.setParameter(3, login.getUserId());

                documentQuery =
                    connection.prepareStatement(
                        "SELECT id, urn, modified FROM annotated_document WHERE folder_id = ?");
                elementQuery =
                    connection.prepareStatement(
                        "SELECT modified, xml, name FROM special_element WHERE folder_id = ?");
                connected.set(true);
            } catch(CouldNotObtainConnectionException e) {
                Dialogs.showMessageDialog("You have lost your connection to the server database: " + serverDatabase.getFolderName() + ". " +
                        Program.name() + " will attempt to reconnect to the server " +
                        "every minute.", "Connection Lost", null, Dialogs.DialogIcon.INFORMATION);
                // Asks the reconnector to extend this database's timeout by one minute (1000 * 60
                // ms); connected stays false, so the monitor loop retries after its 15 s sleep.
                reconnector.extendTimeout(serverDatabase.getUniqueID(), 1000 * 60);

            } catch (SQLException e) {
                // On a prepare failure the acquired connection goes back to the pool and connected
                // stays false, so the next loop iteration tries again.
                e.printStackTrace();
                connected.set(false);
                connectionPool.release(connection);
            }
        }
    }

    /**
     * Set by start(); stop() interrupts it to cut a sleep short.
     */
    Thread monitorThread = null;

    /**
     * Starts the monitoring operations in a separate thread.
     */
    public void start() {
        synchronized(running) {
            // running is set before the thread starts, so the loop condition holds on its first
            // check.
            running.set(true);
        }
        monitorThread = new Thread("Monitor server database(" + databaseName + ") for updates") {
            @Override
            public void run() {
                // Seeds element timestamps once for folders that already have a cache, so the
                // first syncSpecialElements for a folder only reports real differences.
                loadSpecialElements(connectionPool);

                // Each pass either syncs, releases the connection and sleeps 1 s, or, when
                // disconnected, connects and sleeps 15 s if that failed. An interrupt from stop()
                // only ends a sleep early; the loop then exits because running is false.
                while(running.get()) {
                    try {
                        if(connected.get()) {
                            long start = Logs.start();
                            syncFolders();
                            Logs.duration(start, 75, "checking server DB with "+databaseName);
                            // A failed sync has already released the connection and cleared
                            // connected, hence this recheck before releasing.
                            if(connected.get()) {
                                connectionPool.release(connection);
                                connected.set(false);
                            }
                            Thread.sleep(1000);
                        } else {
                            connect();
                            if(!connected.get()) {
                                Thread.sleep(15000);
                            }
                        }
                    } catch(InterruptedException e) {
                        // do nothing
                    }
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Reads the name and modified time of every special element in one query over a separate
     * pooled connection; rows for folders without a cache are skipped.
     */
    private void loadSpecialElements(ConnectionPool pool) {
        ManagedConnection conn = null;
        try {
            conn = pool.acquire();
            ResultSet rs = conn.prepareStatement("SELECT folder_id, name, modified FROM special_element").executeQuery();
            while(rs.next()) {
                FolderCache cache = getFolderCache(rs.getInt("folder_id"));
                if (cache != null) {
                    cache.putElementTimestamp(rs.getString("name"),rs.getTimestamp("modified"));
                }
            }
        } catch(SQLException e) {

        } finally {
            pool.release(conn);
        }
    }

    /**
     * Returns null for folders never added or already removed.
     */
    private FolderCache getFolderCache(int folderId) {
        synchronized(folderCaches) {
            return folderCaches.get(folderId);
        }
    }

    public void stop() {
        // Taking the monitor waits for any guarded change in progress to finish before running is
        // cleared.
        synchronized(running) {
            running.set(false);
        }
        if(monitorThread!= null){
            monitorThread.interrupt();
        }
    }

    private synchronized void syncFolders() {
        try {
            // Get list of all folders plus their modification times in order to detect which are changed
            Set<Integer> unseen;
            synchronized(folderCaches) {
                // unseen starts as every cached folder id; ids the query returns are removed, and
                // the ids left over belong to folders that disappeared or became inaccessible,
                // which are detached at the end.
                unseen = new HashSet<Integer>(folderCaches.keySet());
            }

            ResultSet rs = folderQuery.executeQuery();

            // Folder IDs mapped to their parent IDs, for visible folders that are not cached yet.
            Map<Integer, Integer> parents = new HashMap<Integer, Integer>();

            while(rs.next()) {
                int id = rs.getInt("id");
                int parentId = rs.getInt("parent_folder_id");
                String name = rs.getString("name");
                boolean hidden = !rs.getBoolean("visible");
                Timestamp modified = rs.getTimestamp("modified");

                FolderCache cache = getFolderCache(id);
                // Uncached hidden folders are created at once. Uncached visible folders are
                // deferred until all rows are read, because their parent may appear later in the
                // result.
                if(cache == null) {
                    if(hidden){
                        synchronized(running) {
                            if(!running.get()) return;
                            serverDatabase.createHiddenFolder(id,name,modified);
                        }
                    }
                    else {
                        // There's no cache yet, and it's not from a hidden folder,
                        // so maybe we just need to have its parent created first.
                        parents.put(id, parentId);
                    }
                } else {
                    unseen.remove(id);

                    // Equal timestamps mean nothing in the folder changed, and the folder is
                    // skipped.
                    if(!modified.equals(cache.modified)) {
                        // We found a folder that has been modified.
                        boolean requiresDocumentSync = true;

                        ServerDatabaseInfo info = serverDatabase.findServiceIncludingHidden(id);
                        if (!name.equals(info.getFolderName())) {
                            renameFolder(id, name);
                        }

                        GeneiousService service = info.getGeneiousService();

                        // A move is detected when the current parent's display priority differs
                        // from the row's parent_folder_id.
                        if(service instanceof ServerDatabaseInfo &&
                                parentId != ((ServerDatabaseInfo)service).getDisplayPriority()) {
                            // The parent ID is the same as the display priority of the parent service,
                            // so we can easily look it up
                            ServerDatabaseInfo parent = serverDatabase.findServiceIncludingHidden(parentId);
                            if(info instanceof ServerDatabaseService && parent instanceof ServerDatabaseService) {
                                // We found the new parent folder, and shifted the service.
                                synchronized(running) {
                                    if(!running.get()) return;
                                    ((ServerDatabaseService)info).reparentTo((ServerDatabaseService)parent);
                                    // A reparented folder skips document and element sync and
                                    // keeps its old cache timestamp, so it is still seen as
                                    // modified on the next pass and its contents are synced then.
                                    requiresDocumentSync = false;
                                }
                            }
                        }

                        // If either sync throws, cache.modified keeps its old value and the folder
                        // is retried on the next pass.
                        if(requiresDocumentSync) {
                            // The documents should update themselves as necessary
                            syncDocuments(id);
                            syncSpecialElements(id);

                            // Do this only after syncing the docs
                            cache.modified = modified;
                        }
                    }
                }

            }

            rs.close();

            // Stops here if stop() was called during the scan.
            if(!running.get()) return;

            // Find all the "unreconciled" folders, and add them to their known parents
            for (Map.Entry<Integer, Integer> entry : parents.entrySet()) {
                // For example, with parents {5→2, 7→5}, folder 5 is attached under 2 now, and 7 is
                // skipped this pass because its parent 5 is itself pending.
                int id = entry.getKey();
                int parentId = entry.getValue();

                // Skip folders whose parent is itself unreconciled
                if (!parents.containsKey(parentId)) {

                    // Skips folders that already have a service but no cache yet.
                    if(serverDatabase.findServiceIncludingHidden(id) == null) {
                        // Create the folder and attach it to its parent
                        FolderRemoval removal = FolderRemoval.create(connectionPool, id);

                        ServerDatabaseInfo parentInfo = serverDatabase.findServiceIncludingHidden(parentId);
                        // If the parent is unknown or not a ServerDatabaseService, nothing is
                        // added; the folder stays uncached and is considered again on the next
                        // pass.
                        if(parentInfo instanceof ServerDatabaseService){
                            synchronized(running) {
                                if (!running.get()) {
                                    return;
                                }
                                ((ServerDatabaseService)parentInfo).addChildFolder(removal);
                            }
                        }
                    }
                }
            }

            // Each vanished folder is detached from the service returned by its
            // getGeneiousService.
            for (int id : unseen) {
                ServerDatabaseInfo info = serverDatabase.findServiceIncludingHidden(id);
                if(info != null) {
                    GeneiousService service = info.getGeneiousService();
                    if(service instanceof ServerDatabaseService) {
                        synchronized(running) {
                            if(!running.get()) return;
                            ((ServerDatabaseService)service).removeChildService(info);
                        }
                    }
                }
            }
        } catch(SQLException e) {
            // An SQL failure releases the connection and clears connected, so the loop reconnects
            // and the thread in start() skips its own release.
            log.warning("Lost connection to database: " + databaseName + ", will retry soon, printing stack trace.");
            log.warning(StringUtilities.formatStackTrace(e));
            serverDatabase.getConnection().release(connection);
            connected.set(false);
            return;
        }
    }

    private void renameFolder(int folderId, String name) {
        // Folder id 1 is never renamed, and ids without a service are ignored.
        if (folderId != 1) {
            ServerDatabaseInfo info=serverDatabase.findServiceIncludingHidden(folderId);
            if(info!=null)
            {
                info.setFolderName(name);
            }
        }
    }

    /**
     * Removes the cached state of the folder tree rooted at the given folder.
     */
    void removeFolderTree(ServerDatabaseInfo el) {
        // Remove from children first
        List<GeneiousService> childServices = el.getSubServices();
        for(GeneiousService childService : childServices) {
            if(childService instanceof ServerDatabaseInfo) {
                removeFolderTree((ServerDatabaseInfo)childService);
            }
        }
        // The display priority is the cache key; the recursion above clears children depth-first
        // before the folder itself.
        int i=el.getDisplayPriority();
        synchronized(folderCaches) {

            folderCaches.remove(i);
        }
    }

    /**
     * Reconciles the cached documents of a folder with the database.
     */
    private void syncDocuments(int folderId) throws SQLException {
        // Only folders backed by a ServerDatabaseService are reconciled; for others this returns
        // without touching the cache.
        ServerDatabaseInfo el = serverDatabase.findServiceIncludingHidden(folderId);

        if(!(el instanceof ServerDatabaseService)) return;

        ServerDatabaseService service = (ServerDatabaseService)el;
        List<AnnotatedPluginDocument> changedDocs = new ArrayList<AnnotatedPluginDocument>();

        // Reached only from syncFolders for a folder that has a cache.
        FolderCache cache = getFolderCache(folderId);

        // Replace entries of already-collected docs with placeholders
        cache.removeCollectedDocuments();

        // This set doesn't need to be synchronized
        Set<URN> reconciledKnownDocuments = new HashSet<URN>();

        // Run query for each document in the folder.
        documentQuery.setParameter(1, folderId);
        // Each row is one document in the folder. Its URN is either cached with an entry, known
        // only as a placeholder, or not known at all.
        ResultSet rs = documentQuery.executeQuery();

        try {
            while(rs.next()) {
                URN urn;
                try {
                    // A malformed URN is rethrown unchecked; it is not an SQLException, so
                    // syncFolders does not catch it.
                    urn = new URN(rs.getString("urn"));
                } catch (MalformedURNException e) {
                    throw new IllegalStateException(e);
                }
                // Computed before a placeholder is added below; a null placeholder entry still
                // counts as contained.
                boolean docUncached = !cache.containsDocument(urn);

                CachedDocument cachedDocEntry = cache.getDocumentEntry(urn);

                // A null entry is a placeholder, so only real entries are compared.
                if (cachedDocEntry != null) {
                    // Holds the database's current modified value for this row.
                    Timestamp oldTimestamp= rs.getTimestamp("modified");
                    // There is already an entry and it has changed
                    if(!cachedDocEntry.getTimestamp().equals(oldTimestamp))
                    {
                        AnnotatedPluginDocument cachedDoc= cachedDocEntry.getDocument();
                        // If the soft reference has been cleared, nothing is reloaded and the
                        // stored timestamp is left as it was.
                        if(cachedDoc!=null)
                        {
                            // Reload the document
                            List<URN> urnList=new ArrayList<URN>();
                            urnList.add(urn);
                            // Reloads the row and passes its xml to documentChanged. An empty
                            // result leaves the document unchanged, but the timestamp is still
                            // updated.
                            List<DocumentRecord2> documentRecords= DatabaseFolder.loadDocumentRows(connectionPool,urnList);
                            if(documentRecords.size()!=0)
                            {
                                DocumentRecord2 documentRecord= documentRecords.get(0);
                                cachedDoc.documentChanged(documentRecord.xml);
                            }
                            cachedDocEntry.setTimestamp(oldTimestamp);
                        }
                    }
                }

                // Unknown documents get a placeholder and the service is asked to find the URN; on
                // later passes the placeholder makes docUncached false, so the URN is not
                // requested again.
                if (docUncached) {
                    // Add placeholder
                    cache.addDocumentPlaceholder(urn);

                    synchronized(running) {
                        if(!running.get()) return;
                        service.findDocument(urn);
                    }
                }

                // Every returned URN is recorded, so any cached URN not in this set is gone from
                // the folder.
                reconciledKnownDocuments.add(urn);
            }
        } finally {
            rs.close();
        }

        // Scan for documents that no longer exist
        int temporarilyIgnoredDocuments = 0;
        // getDocumentUrns returns the live key set, and every FolderCache method synchronizes on
        // the cache, so holding its monitor keeps the keys from changing during the loop. For
        // example, if the cache holds A, B and C and the query returned A and C, B is reported
        // removed if its document is still in memory; otherwise it only adds one to
        // temporarilyIgnoredDocuments.
        synchronized(cache) {
            for (URN documentId : cache.getDocumentUrns()) {
                if (!reconciledKnownDocuments.contains(documentId)) {
                    // Try to get it
                    AnnotatedPluginDocument cachedDocument = cache.getDocument(documentId);

                    if(cachedDocument != null) {
                        changedDocs.add(cachedDocument);
                    } else {
                        // Don't add any null documents, and instead increment this counter to notify the GUI.
                        temporarilyIgnoredDocuments++;
                    }
                }
            }
        }

        synchronized(running) {
            // Notifications are sent only while running, under its monitor, after the cache lock
            // has been released.
            if(!running.get()) return;
            // Notify of the removed documents
            for (AnnotatedPluginDocument doc : changedDocs) {
                service.onDocumentRemoved(doc);
            }

            service.onDocumentCountChanged(temporarilyIgnoredDocuments);
        }
    }

    /**
     * Reconciles the cached special element timestamps of a folder with the database.
     */
    private void syncSpecialElements(int folderId) throws SQLException {
        // As with documents, folders not backed by a ServerDatabaseService are skipped.
        ServerDatabaseInfo el = serverDatabase.findServiceIncludingHidden(folderId);

        if(el instanceof ServerDatabaseService) {
            ServerDatabaseService service = (ServerDatabaseService)el;

            FolderCache cache = getFolderCache(folderId);

            // This is a copy, so the puts and removals below do not disturb the comparison.
            Map<String, Timestamp> elementTimestamps = cache.getElementTimestamps();

            elementQuery.setParameter(1, folderId);
            ResultSet rs = elementQuery.executeQuery();

            try {
                // Names returned by the query are removed from this set, so what remains are
                // elements deleted from the database.
                Set<String> elementsKnownIds = new HashSet<String>(elementTimestamps.keySet());

                boolean changed = false;
                while(rs.next()) {
                    String id = rs.getString("name");
                    Timestamp timestamp = rs.getTimestamp("modified");

                    Timestamp oldTimestamp = elementTimestamps.get(id);
                    // A new name and a changed timestamp both count as a change.
                    if (oldTimestamp == null || !timestamp.equals(oldTimestamp)) {
                        changed = true;
                        cache.putElementTimestamp(id, timestamp);
                    }

                    elementsKnownIds.remove(id);
                }

                cache.removeElementTimestamps(elementsKnownIds);

                // The service is notified once per folder. For example, with known {a:t1, b:t2}
                // and rows a:t1 and c:t3, c counts as a change and b is removed, giving one
                // notification.
                if (changed || !elementsKnownIds.isEmpty()) {
                    service.notifyHiddenElementsChanged();
                }
            } finally {
                rs.close();
            }
        }
    }

    /**
     * Records a change made locally, so the next sync finds a matching timestamp and does not
     * reload the document; unknown folders and placeholders are ignored.
     */
    void updateDocumentTimestamp(int serviceId, URN urn, Timestamp newModified) {
        FolderCache cache = getFolderCache(serviceId);
        if(cache != null) {
            synchronized(cache) {
                CachedDocument doc = cache.getDocumentEntry(urn);
                if(doc != null) {
                    // Update it before it gets checked again
                    doc.setTimestamp(newModified);
                }
            }
        }
    }

    /**
     * Records a locally written element time so the next sync does not report it; a name not yet
     * known is added, and unknown folders are ignored.
     */
    void updateSpecialElement(int folderId, String name, Timestamp newModified) {
        FolderCache cache = getFolderCache(folderId);
        if(cache != null) {
            cache.putElementTimestamp(name, newModified);
        }
    }

    public void addFolder(int folderId, Timestamp modified, String name, boolean visible) {
        synchronized(folderCaches) {
            // Replaces any existing cache for the id, dropping its documents and element
            // timestamps.
            folderCaches.put(folderId, new FolderCache(name, modified, visible));
        }
    }

    public void putDocument(int folderId, AnnotatedPluginDocument document, Timestamp timestamp) {
        // Requires that the folder was already added with addFolder.
        getFolderCache(folderId).putDocument(document, timestamp);
    }

    public AnnotatedPluginDocument getDocument(int folderId, URN urn) {
        // Requires an existing cache for folderId, as putDocument does.
        FolderCache cache = getFolderCache(folderId);
        synchronized(cache) {
            return cache.getDocument(urn);
        }
    }

    public void removeDocument(URN urn) {
        synchronized(folderCaches) {
            // Removes the URN from every folder's cache, since the caller does not name the folder
            // that held it.
            for(FolderCache cache : folderCaches.values()) {
                cache.removeDocument(urn);
            }
        }
    }

    public void setServerDatabase(ServerDatabaseService serverDatabase) {
        this.serverDatabase = serverDatabase;
    }

    /**
     * Per-folder state, with every method synchronized on the instance; a null value in documents
     * is a placeholder for a URN that is known but not held in memory.
     */
    private static class FolderCache {
        String folderName;
        /**
         * The folder timestamp at which documents and elements were last fully synced.
         */
        Timestamp modified;
        final boolean visible;
        private final Map<URN, CachedDocument> documents;
        private final Map<String, Timestamp> elementTimestamps;

        public FolderCache(String folderName, Timestamp modified, boolean visible) {
            this.folderName = folderName;
            this.modified = modified;
            this.visible = visible;
            this.documents = new HashMap<URN, CachedDocument>();
            this.elementTimestamps = new HashMap<String, Timestamp>();
        }

        /**
         * Turns entries whose soft reference was cleared into placeholders, so the URN stays known
         * and is not treated as new.
         */
        synchronized void removeCollectedDocuments() {
            List<URN> queuedUrns = new ArrayList<URN>();
            for(Map.Entry<URN, CachedDocument> entry : documents.entrySet()) {
                CachedDocument doc = entry.getValue();
                if(doc != null && doc.documentRef.get() == null) {
                    queuedUrns.add(entry.getKey());
                }
            }

            for(URN urn : queuedUrns) {
                // Replace the collected entry with a placeholder
                documents.put(urn, null);
            }

        }

        synchronized Set<URN> getDocumentUrns() {
            // Returns the live key set view, so callers iterating it must hold this cache's
            // monitor, as syncDocuments does.
            return documents.keySet();
        }

        synchronized CachedDocument getDocumentEntry(URN urn) {
            return documents.get(urn);
        }

        synchronized AnnotatedPluginDocument getDocument(URN urn) {
            CachedDocument doc = getDocumentEntry(urn);
            return doc == null ? null : doc.getDocument();
        }

        synchronized void putDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            documents.put(document.getURN(), new CachedDocument(document, timestamp));
        }

        synchronized void removeDocument(URN urn) {
            documents.remove(urn);
        }

        synchronized boolean containsDocument(URN urn) {
            // True for placeholders too, unlike getDocument, which returns null for them.
            return documents.containsKey(urn);
        }

        synchronized void addDocumentPlaceholder(URN urn) {
            // An existing entry, live or placeholder, is left unchanged.
            if (!documents.containsKey(urn)) {
                documents.put(urn, null);
            }
        }

        synchronized Map<String, Timestamp> getElementTimestamps() {
            // Returns a copy, so callers can compare it while the cache changes.
            return new HashMap<String,Timestamp>(elementTimestamps);
        }

        synchronized void putElementTimestamp(String name, Timestamp timestamp) {
            elementTimestamps.put(name, timestamp);
        }

        synchronized void removeElementTimestamps(Collection<String> names) {
            for(String name : names) {
                elementTimestamps.remove(name);
            }
        }
    }

    /**
     * Holds the document softly, so the garbage collector may reclaim it under memory pressure,
     * together with the modified timestamp at which it was last synced.
     */
    private static class CachedDocument {
        final SoftReference<AnnotatedPluginDocument> documentRef;
        Timestamp timestamp;

        CachedDocument(AnnotatedPluginDocument doc, Timestamp timestamp) {
            documentRef = new SoftReference<AnnotatedPluginDocument>(doc);
            this.timestamp = timestamp;
        }

        Timestamp getTimestamp() {
            return timestamp;
        }

        void setTimestamp(Timestamp timestamp) {
            this.timestamp = timestamp;
        }

        AnnotatedPluginDocument getDocument() {
            // Returns null once the reference has been cleared.
            return documentRef.get();
        }
    }
}
