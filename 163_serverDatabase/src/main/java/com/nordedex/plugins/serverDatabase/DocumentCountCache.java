/*
 * Keeps per-folder total and remaining document counts and fills missing ones on a background
 * thread. getCount returns the cached value, which may be null, and queues a missing folder in
 * pendingRequests. The retrieving flag lets only one counter thread run at a time; that thread
 * drains every request queued so far. It then queries the database through the shared pool, stores
 * totals, derives remaining counts as total minus read, and refreshes the service tree labels.
 * invalidate and invalidateRemaining store null so that the next getCount recounts.
 */
package com.nordedex.plugins.serverDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches the total and remaining document counts for folders.  Missing counts are retrieved on a background thread,
 * which collects all folder ids requested in the meantime.
 */
class DocumentCountCache {
    private ServerDatabaseService service;
    /**
     * True while a counter thread runs; getAndSet in requestCounts lets only one caller start a
     * thread.
     */
    private final AtomicBoolean retrieving = new AtomicBoolean(false);
    /**
     * Folder id to whether its remaining count is wanted; a later request for the same folder
     * overwrites the flag.
     */
    private final Map<Integer, Boolean> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    private final ConnectionPool connection;
    /**
     * A key mapped to null is handled the same as a missing key: both mean the count must be
     * recalculated.
     */
    private final Map<Integer, Integer> documentCounts, remainingCounts;

    DocumentCountCache(ConnectionPool connection) {
        documentCounts = new HashMap<Integer, Integer>();
        remainingCounts = new HashMap<Integer, Integer>();
        this.connection = connection;
    }

    void setService(ServerDatabaseService service) {
        this.service = service;
    }
    
    /**
     * The result may be null while a count is being calculated. Even with waitToCalculate true it
     * can be null if a thread was already running, because requestCounts then returns without
     * joining. Example: getCount(5, true, false) first queues folder 5 and returns null; once the
     * thread stores a total of 10 and 3 read documents, the next call returns 7.
     */
    Integer getCount(int folderId, boolean remaining, boolean waitToCalculate) {
        if((!remaining && documentCounts.get(folderId) == null) || (remaining && remainingCounts.get(folderId) == null)) {
            requestCounts(folderId, remaining, waitToCalculate);
        }
        return remaining ? remainingCounts.get(folderId) : documentCounts.get(folderId);
    }

    /**
     * Stores null rather than removing the key; getCount treats both the same way.
     */
    synchronized void invalidate(int folderId) {
        documentCounts.put(folderId, null);
        remainingCounts.put(folderId, null);
    }

    synchronized void invalidateRemaining(int folderId) {
        remainingCounts.put(folderId, null);
    }

    private void requestCounts(int folderId, boolean remaining, boolean waitSync) {
        pendingRequests.put(folderId, remaining);
        // If a thread is already running, only the queue entry is left. That thread picks it up if
        // it has not yet copied the queue; otherwise the next thread started does.
        if(retrieving.getAndSet(true)) {
            return;
        }
        Thread counter = new Thread("Retrieving document count") {
            @Override
            public void run() {
                Map<Integer, Boolean> currentPending;
                // Copy and clear happen under the map's own lock, so a request put by another
                // caller cannot fall between the copy and the clear.
                synchronized(pendingRequests) {
                    currentPending = new HashMap<Integer, Boolean>(pendingRequests);
                    pendingRequests.clear();
                }
                // Totals are fetched only for folders not already cached, whether or not a
                // remaining count was asked for.
                Set<Integer> notCached = new HashSet<Integer>();
                for(Integer folderId : currentPending.keySet()) {
                    if(documentCounts.get(folderId) == null) {
                        notCached.add(folderId);
                    }
                }

                List<Integer> remainingIds = new ArrayList<Integer>();
                for(Map.Entry<Integer, Boolean> entry : currentPending.entrySet()) {
                    if(entry.getValue()) {
                        remainingIds.add(entry.getKey());
                    }
                }
                final Map<Integer, Integer> newCounts;
                final Map<Integer, Integer> newRemainingCounts;
                try {
                    newCounts = DatabaseFolder.countDocumentsInFolders(connection, notCached);
                    newRemainingCounts = DatabaseFolder.countReadDocumentsInFolders(connection, remainingIds);
                    // Both maps are updated under the cache's monitor, the same lock that
                    // invalidate and invalidateRemaining hold.
                    synchronized(DocumentCountCache.this) {
                        documentCounts.putAll(newCounts);
                        // A folder can have a computed read count but no cached total. It gets a
                        // second total query, because its remaining count is derived by
                        // subtracting from the total.
                        Set<Integer> notCachedRemainingCounts = new HashSet<Integer>();
                        for(int folderId : newRemainingCounts.keySet()) {
                            if(documentCounts.get(folderId) == null) {
                                notCachedRemainingCounts.add(folderId);
                            }
                        }
                        documentCounts.putAll(DatabaseFolder.countDocumentsInFolders(connection, notCachedRemainingCounts));
                        for(Map.Entry<Integer, Integer> entry : newRemainingCounts.entrySet()) {
                            Integer folderId = entry.getKey();
                            // Example: a total of 12 with 4 read documents stores a remaining
                            // count of 8.
                            remainingCounts.put(folderId, documentCounts.get(folderId) - entry.getValue());
                        }
                        // Every folder in this batch, including those that only needed a total,
                        // has its tree label refreshed through the service.
                        for(int folderId : currentPending.keySet()) {
                            ServerDatabaseInfo database = service.findService( folderId);
                            if(database instanceof ServerDatabaseService) {
                                ((ServerDatabaseService)database).refreshTreeLabel();
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Cleared after the work or after a caught SQLException, so a later request can
                // start a new thread.
                retrieving.set(false);
            }
        };

        counter.start();
        // Waiting applies only to the thread this call started; an interrupt ends the wait early,
        // and the count may still be missing.
        if(waitSync) {
            try {
                counter.join();
            } catch (InterruptedException e) {
                //do nothing
            }
        }
    }
}
