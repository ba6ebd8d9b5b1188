/*
 * Keeps a local picture of a server database in step with the server by polling it from a
 * background thread. start launches a thread that initializes the service, seeds each registered
 * folder's stored timestamps from the folder list, then calls checkForUpdates every three seconds
 * until stop clears the running flag and interrupts it. Per-folder state lives in FolderState
 * objects keyed by folder id: the folder timestamp, editability, soft-referenced documents by URN
 * and named stored timestamps. registerFolder adds these objects and removeServiceCache drops
 * them. Calls that add or move folders or request and add documents first take the running lock
 * and recheck the flag, so once stop has cleared it none of them start.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.lang.ref.SoftReference;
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

public final class DatabaseMonitor {

    private final Logger logger = Logger.getLogger(ServerDatabasePlugin.class.getName());
    private ServerDatabaseService serverDatabaseService;
    /**
     * Every read and write of this map holds the map's own lock, because the monitor thread and
     * outside callers use it at the same time.
     */
    private final Map<Integer, FolderState> caches;
    /**
     * Also serves as the lock that orders stop against guarded service changes: both the write in
     * stop and each check before a guarded call run inside synchronized(running).
     */
    private final AtomicBoolean running;
    private final String serverName;
    private final AccountRoles accessSource;
    private final RemoteDatabaseApi api;

    public DatabaseMonitor(final RemoteDatabaseApi api, final String serverName, AccountRoles accessSource) {
        caches = new HashMap<Integer, FolderState>();
        running = new AtomicBoolean(false);
        this.serverName = serverName;
        this.accessSource = accessSource;
        this.api = api;
    }

    /**
     * Holds the thread made by the latest start. stop interrupts it so a pending sleep ends early
     * and the loop re-tests the flag.
     */
    Thread monitorThread = null;

    public void start() {
        synchronized (running) {
            running.set(true);
        }
        monitorThread = new Thread("Monitor server database(" + serverName + ") for updates") {
            public void run() {

                // Runs on the monitor thread, so start returns before initialization is done, and
                // the service must already have been set through setServerDatabaseService.
                serverDatabaseService.initialize();

                // Only folders already registered receive stored timestamps here.
                restoreCaches();

                while (running.get()) {
                    try {
                        long start = Logs.start();

                        checkForUpdates();

                        Logs.duration(start, 1000, "checking server DB with " + serverName);
                        // An interrupt during sleep is swallowed and the loop simply re-tests
                        // running, which is how stop ends it.
                        sleep(3000);
                    } catch (InterruptedException ignore) {
                        // ignore
                    }
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Copies each folder-list entry's name and modification time into the stored timestamps of the
     * folder with that id, skipping ids with no registered state. A service error stops the copy
     * silently.
     */
    private void restoreCaches() {
        try {
            for (SpecialElementInfo folderInfo : api.getFolderList()) {
                final FolderState cache = getCache(folderInfo.folderId);
                if(cache != null) {
                    cache.putStoredTimestamp(folderInfo.name, folderInfo.modified);
                }
            }
        } catch (DatabaseServiceException e) {
            // ignore error
        }
    }

    /**
     * Returns null for an unregistered id. putDocument and getDocument use the result without a
     * check, so their folder must be registered first.
     */
    private FolderState getCache(int folderId) {
        final FolderState cache;
        synchronized (caches) {
            cache = caches.get(folderId);
        }
        return cache;
    }

    public void stop() {
        synchronized (running) {
            running.set(false);
        }
        if (monitorThread != null)
            monitorThread.interrupt();
    }

    /**
     * Compares the server's change list for the current user with the cached folders in three
     * passes: each listed folder is handled, new visible folders are attached, and cached folders
     * the list no longer names are refreshed. synchronized keeps overlapping calls from
     * interleaving. A service error aborts the pass with a stack trace, and the next poll starts
     * again from the top.
     */
    private synchronized void checkForUpdates() {
        try {
            accessSource.reload();
            final Set<Integer> cachedFolderIds;
            synchronized(caches) {
                // A copy of the cached ids. Each folder found in the change list is removed from
                // it, so what is left afterwards are cached folders the server no longer reports
                // to this user.
                cachedFolderIds = new HashSet<Integer>(caches.keySet());
            }

            final List<FolderRecord> folders = api.getChangeList(accessSource.getUserId());
            // Maps each new folder id to the parent id it should be attached under in the second
            // pass.
            final Map<Integer, Integer> newFolders = new HashMap<Integer, Integer>();
            for (FolderRecord folder : folders) {
                final FolderState cache = getCache(folder.id);
                if (cache == null) {
                    // Unknown hidden folders are added at once. Unknown visible ones wait so they
                    // can be placed under their parent later.
                    if (folder.hidden) {
                        synchronized (running) {
                            if (!running.get())
                                return;

                            serverDatabaseService.addFolder(folder.id, folder.name, folder.modified);
                        }
                    } else
                        newFolders.put(folder.id, folder.parentFolderId);

                } else {
                    cachedFolderIds.remove((Integer) folder.id);

                    ServerFolder geneiousFolder = serverDatabaseService.findFolder(folder.id);
                    // A folder with state but no local node is skipped, and it is also already out
                    // of the leftover set.
                    if (geneiousFolder == null)
                        continue;

                    // Renames, level changes, moves and content syncs happen only when the
                    // server's modification time differs from the cached one.
                    if (!folder.modified.equals(cache.folderTimestamp)) {
                        if (!folder.name.equals(geneiousFolder.getFolderName())) {
                            updateFolderName(folder.id, folder.name);
                        }

                        // Folder id 1 never takes its level from the server's group id.
                        if (!(folder.groupId == geneiousFolder.getLevel() || folder.id == 1)) {
                            geneiousFolder.setLevel(folder.groupId);
                        }
                        boolean updated = false;
                        final GeneiousService service = geneiousFolder.getServiceRef();
                        // A differing parent id means the folder moved on the server. The move is
                        // applied only when both the folder and its new parent are
                        // ServerDatabaseService nodes.
                        if (service instanceof ServerFolder && folder.parentFolderId != ((ServerFolder)service).getFolderId()) {
                            final ServerFolder parent = serverDatabaseService.findFolder(folder.parentFolderId);
                            if (geneiousFolder instanceof ServerDatabaseService && parent instanceof ServerDatabaseService) {
                                synchronized (running) {
                                    if (!running.get()) {
                                        return;
                                    }
                                    ((ServerDatabaseService) geneiousFolder).moveFolderUnder(((ServerDatabaseService) parent));
                                    updated = true;
                                }
                            }
                        }

                        // After a move the cached timestamp is not updated, so the document and
                        // stored-timestamp sync waits for a later poll that still sees the
                        // difference.
                        if (!updated) {
                            syncDocuments(folder.id);
                            refreshFolderContents(folder.id);
                            cache.folderTimestamp = folder.modified;
                        }
                    }

                    // A node whose type no longer fits the user's role is refreshed through its
                    // parent. The folder is then queued with that parent's id, so it is re-added
                    // in the second pass if the refresh removed it.
                    if (!folder.hidden && isServiceMismatched(geneiousFolder, folder.groupId)) {
                        final GeneiousService service = geneiousFolder.getServiceRef();
                        if (service instanceof ServerDatabaseService) {
                            final ServerDatabaseService serverDatabaseService = (ServerDatabaseService) service;
                            serverDatabaseService.refreshFolder(geneiousFolder);
                            newFolders.put(folder.id, serverDatabaseService.getFolderId());
                        }
                    }

                    // Editability is tracked apart from the timestamp, and the folder is only
                    // notified when it flips.
                    boolean newAvailability = accessSource.canEdit(folder.groupId);
                    if (newAvailability != cache.available) {
                        cache.available = newAvailability;
                        if (geneiousFolder instanceof ServerDatabaseService) {
                            ((ServerDatabaseService) geneiousFolder).notifyAvailabilityChanged();
                        }
                    }
                }
            }

            if (!running.get())
                return;

            for (Map.Entry<Integer, Integer> newFolder : newFolders.entrySet()) {
                final int newFolderId = newFolder.getKey();
                final int parentId = newFolder.getValue();
                // A folder whose parent is also new in this pass is left for a later poll. The
                // findFolder check keeps an existing node from being added twice.
                if (!newFolders.containsKey(parentId) && serverDatabaseService.findFolder(newFolderId) == null) {
                    final FolderNode folder = api.getFolderDetails(newFolderId);
                    final ServerFolder parent = serverDatabaseService.findFolder(parentId);
                    if (parent instanceof ServerDatabaseService) {
                        synchronized (running) {
                            if (!running.get()) {
                                return;
                            }
                            ((ServerDatabaseService) parent).addChildFolder(folder);
                        }
                    }
                }
            }

            // These are cached folders missing from the change list. Each is refreshed through its
            // parent service.
            for (int id : cachedFolderIds) {
                ServerFolder folder = serverDatabaseService.findFolder(id);
                if (folder == null)
                    continue;
                final GeneiousService serviceRef = folder.getServiceRef();
                if (serviceRef instanceof ServerDatabaseService) {
                    synchronized (running) {
                        if (!running.get()) {
                            return;
                        }
                        ((ServerDatabaseService)serviceRef).refreshFolder(folder);
                    }
                }
            }
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a no-access node belongs to a user who holds the folder's role, or a full node
     * belongs to one who lacks it. && binds tighter than ||, so each instanceof test pairs with
     * its own role test.
     */
    private boolean isServiceMismatched(ServerFolder geneiousFolder, int folderGroupId) throws DatabaseServiceException {
        return geneiousFolder instanceof NoAccessServerDatabaseService && accessSource.hasRole(folderGroupId) ||
                        geneiousFolder instanceof ServerDatabaseService && !accessSource.hasRole(folderGroupId);
    }

    private void updateFolderName(int folderId, String name) {
        // Folder id 1 is never renamed from the server.
        if (folderId != 1) {
            final ServerFolder folder = serverDatabaseService.findFolder(folderId);
            if (folder != null) {
                folder.setFolderName(name);
            }
        }
    }

    /**
     * Drops state depth first: every ServerFolder below this folder goes before the folder itself.
     */
    void removeServiceCache(ServerFolder folder) {
        for (final GeneiousService service : folder.getChildServices2()) {
            if (service instanceof ServerFolder) {
                removeServiceCache((ServerFolder) service);
            }
        }
        final int id = folder.getFolderId();
        synchronized (caches) {
            caches.remove(id);
        }
    }

    /**
     * Reconciles a folder's cached documents with the server's records. Changed documents still in
     * memory get their new element, unseen URNs are marked pending and requested, and cached
     * documents the server no longer lists are passed to addDocument. Cached URNs that are gone
     * from the server and have no document in memory set the unfetched count.
     */
    private void syncDocuments(final int folderId) throws DatabaseServiceException {
        final ServerFolder geneiousFolder = serverDatabaseService.findFolder(folderId);
        if (!(geneiousFolder instanceof ServerDatabaseService))
            return;

        final ServerDatabaseService service = (ServerDatabaseService) geneiousFolder;

        final FolderState cache = getCache(folderId);
        // Entries whose document was collected become null placeholders. They still count as
        // stored, so they are not requested again, but they count as unfetched if they leave the
        // server list.
        cache.pruneCollected();

        final Set<URN> urns = new HashSet<URN>();

        final List<AnnotatedDocumentInfo> documentRecords = api.getDocumentRecords(folderId);
        for (final AnnotatedDocumentInfo info : documentRecords) {
            final URN urn;
            try {
                // A malformed URN from the server escapes as an unchecked exception rather than a
                // DatabaseServiceException.
                urn = new URN(info.urn);
            } catch (MalformedURNException e) {
                throw new IllegalStateException(e);
            }
            final boolean hasStored = cache.hasEntry(urn);
            final CachedDocument entry = cache.getEntry(urn);
            if (entry != null) {
                final Timestamp timestamp = info.modified;
                // Only documents still in memory are refreshed. If the reference was cleared, the
                // old timestamp stays and the mismatch is seen again on the next poll.
                if (!entry.getTimestamp().equals(timestamp)) {
                    final AnnotatedPluginDocument document = entry.getDocument();
                    if (document != null) {
                        final List<URN> urnList = new ArrayList<URN>();
                        urnList.add(urn);
                        final List<ElementRecord> elementRecords = api.getDocumentInfos(urnList, accessSource.getUserId());
                        if (elementRecords.size() != 0)
                            document.documentChanged(elementRecords.get(0).element);
                        entry.setTimestamp(timestamp);
                    }
                }
            }
            // hasStored was read before the pending mark, so each URN is requested once. Later
            // polls find its null placeholder.
            if (!hasStored) {
                cache.addPending(urn);
                synchronized (running) {
                    if (!running.get())
                        return;
                    service.requestDocument(urn);
                }
            }
            urns.add(urn);
        }

        final List<AnnotatedPluginDocument> toRemove = new ArrayList<AnnotatedPluginDocument>();
        int unfetchedCount = 0;
        // getDocumentUrns returns the live key set, so the whole loop holds the folder state's
        // lock to keep its synchronized methods from changing the set meanwhile.
        synchronized (cache) {
            for (URN urn : cache.getDocumentUrns()) {
                if (!urns.contains(urn)) {
                    final AnnotatedPluginDocument document = cache.getDocumentOrNull(urn);
                    if (document != null) {
                        toRemove.add(document);
                    } else {
                        ++unfetchedCount;
                    }
                }
            }
        }
        synchronized (running) {
            if (!running.get())
                return;
            for (final AnnotatedPluginDocument document : toRemove) {
                service.addDocument(document);
            }
            service.setUnfetchedCount(unfetchedCount);
        }
    }

    /**
     * Diffs the server's named timestamps for the folder against the stored ones and reloads the
     * folder if anything differs. For example, stored {a:t1, b:t2} against server {a:t1, c:t3}
     * stores c, removes b and reloads.
     */
    private void refreshFolderContents(int folderId) throws DatabaseServiceException {
        final ServerFolder geneiousFolder = serverDatabaseService.findFolder(folderId);
        if (geneiousFolder instanceof ServerDatabaseService) {
            final FolderState cache = getCache(folderId);
            // Works on a copy so the stored map can change during the loop.
            final Map<String, Timestamp> timestamps = cache.copyStoredTimestamps();

            boolean updated = false;
            final List<SpecialElementInfo> records = api.getFolderTimestamps(folderId);
            final Set<String> toRemove = new HashSet<String>(timestamps.keySet());
            for (SpecialElementInfo record : records) {
                final String name = record.name;
                final Timestamp timestamp = record.modified;
                final Timestamp old = timestamps.get(name);
                if (old == null || !timestamp.equals(old)) {
                    updated = true;
                    cache.putStoredTimestamp(name, timestamp);
                }
                toRemove.remove(name);
            }

            cache.removeStoredTimestamps(toRemove);
            if (updated || !toRemove.isEmpty()) {
                ((ServerDatabaseService) geneiousFolder).reloadFolder();
            }
        }
    }

    void updateDocumentTimestamp(int folderId, URN urn, Timestamp timestamp) {
        final FolderState cache = getCache(folderId);
        if (cache != null) {
            synchronized (cache) {
                final CachedDocument entry = cache.getEntry(urn);
                if (entry != null)
                    entry.setTimestamp(timestamp);
            }
        }
    }

    public void setFolderTimestamp(int folderId, Timestamp timestamp) {
        final FolderState cache = getCache(folderId);
        if (cache != null) {
            synchronized (cache) {
                cache.folderTimestamp = timestamp;
            }
        }
    }

    void setStoredTimestamp(int folderId, String name, Timestamp timestamp) {
        final FolderState cache = getCache(folderId);
        if (cache != null) {
            cache.putStoredTimestamp(name, timestamp);
        }
    }

    /**
     * Replaces any earlier state for the id, discarding its cached documents and stored
     * timestamps.
     */
    public void registerFolder(int id, Timestamp timestamp, String folderName, boolean readOnly, boolean available) {
        synchronized (caches) {
            caches.put(id, new FolderState(folderName, timestamp, readOnly, available));
        }
    }

    /**
     * Replaces any pending null placeholder for the document's URN with a soft-referenced entry.
     */
    public void putDocument(final int folderId, AnnotatedPluginDocument document, Timestamp timestamp) {
        getCache(folderId).putEntry(document, timestamp);
    }

    /**
     * Returns null when the URN was never fetched, is still pending, or its document has been
     * collected.
     */
    public AnnotatedPluginDocument getDocument(int folderId, URN urn) {
        final FolderState cache = getCache(folderId);
        synchronized (cache) {
            return cache.getDocumentOrNull(urn);
        }
    }

    /**
     * The caller gives no folder, so the URN is removed from every folder.
     */
    public void removeDocument(URN urn) {
        synchronized (caches) {
            for (FolderState cache : caches.values()) {
                cache.removeEntry(urn);
            }
        }
    }

    public void setServerDatabaseService(final ServerDatabaseService serverDatabaseService) {
        this.serverDatabaseService = serverDatabaseService;
    }

    /**
     * Per-folder cache. documents maps a URN to an entry, or to null when it was requested but not
     * yet delivered or its document was collected, and hasEntry is true in both cases.
     */
    private static class FolderState {
        String name;
        Timestamp folderTimestamp;
        final boolean readOnly;
        boolean available;
        private final Map<URN, CachedDocument> documents;
        private final Map<String, Timestamp> storedTimestamps;

        public FolderState(String folderName, Timestamp timestamp, boolean readOnly, boolean available) {
            this.name = folderName;
            this.folderTimestamp = timestamp;
            this.readOnly = readOnly;
            this.available = available;

            documents = new HashMap<URN, CachedDocument>();
            storedTimestamps = new HashMap<String, Timestamp>();
        }

        /**
         * Nulls the entry instead of removing it, so the URN still counts as known.
         */
        synchronized void pruneCollected() {
            final List<URN> toPrune = new ArrayList<URN>();
            for (Map.Entry<URN, CachedDocument> entry : documents.entrySet()) {
                CachedDocument cache = entry.getValue();
                if (cache != null && cache.documentRef.get() == null) {
                    toPrune.add(entry.getKey());
                }
            }
            for (URN urn : toPrune) {
                documents.put(urn, null);
            }
        }

        /**
         * Returns the live key set, so iterate it only while holding this object's lock.
         */
        synchronized Set<URN> getDocumentUrns() {
            return documents.keySet();
        }

        synchronized CachedDocument getEntry(URN urn) {
            return documents.get(urn);
        }

        synchronized AnnotatedPluginDocument getDocumentOrNull(URN urn) {
            final CachedDocument cache = getEntry(urn);
            return cache == null ? null : cache.getDocument();
        }

        synchronized void putEntry(AnnotatedPluginDocument document, Timestamp timestamp) {
            documents.put(document.getURN(), new CachedDocument(document, timestamp));
        }

        synchronized void removeEntry(URN urn) {
            documents.remove(urn);
        }

        synchronized boolean hasEntry(URN urn) {
            return documents.containsKey(urn);
        }

        /**
         * Leaves an existing entry, including one with a live document, untouched.
         */
        synchronized void addPending(URN urn) {
            if (!documents.containsKey(urn)) {
                documents.put(urn, null);
            }
        }

        synchronized Map<String, Timestamp> copyStoredTimestamps() {
            return new HashMap<String, Timestamp>(storedTimestamps);
        }

        synchronized void putStoredTimestamp(String name, Timestamp timestamp) {
            storedTimestamps.put(name, timestamp);
        }

        synchronized void removeStoredTimestamps(Collection<String> toRemove) {
            for (String name : toRemove) {
                storedTimestamps.remove(name);
            }
        }
    }

    /**
     * The soft reference lets memory pressure drop the document while the entry keeps its
     * timestamp.
     */
    private static class CachedDocument {
        final SoftReference<AnnotatedPluginDocument> documentRef;
        Timestamp timestamp;

        CachedDocument(AnnotatedPluginDocument document, Timestamp timestamp) {
            this.documentRef = new SoftReference<AnnotatedPluginDocument>(document);
            this.timestamp = timestamp;
        }

        Timestamp getTimestamp() {
            return timestamp;
        }

        void setTimestamp(Timestamp timestamp) {
            this.timestamp = timestamp;
        }

        AnnotatedPluginDocument getDocument() {
            return documentRef.get();
        }
    }
}
