package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to retrieve unread (and total) document counts for folders in the database.
 * <p/>
 * Only one retrieval thread runs at a time. The queries are run in a background thread.
 * <p/>
 */
class DocumentCountCache {
    /**
     * The connection supplies every count query; the account roles supply the user ID passed with
     * unread queries.
     */
    DocumentCountCache(RemoteDatabaseApi connection, AccountRoles accountRoles) {
        this.countSource = connection;
        this.settings = accountRoles;
    }

    private ServerDatabaseService service;
    private AccountRoles settings;

    /**
     * True from the moment a caller starts a retrieval thread until that thread finishes, so at
     * most one retriever runs at a time.
     */
    private final AtomicBoolean retrieving = new AtomicBoolean(false);

    /**
     * Map of folder ID to whether or not unread (as opposed to total) counts are required.
     */
    private final Map<Integer, Boolean> pendingRequests = Collections.synchronizedMap(new HashMap<Integer, Boolean>());

    private final RemoteDatabaseApi countSource;

    private final Map<Integer, Integer> totalCounts = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> unreadCounts = new HashMap<Integer, Integer>();

    /**
     * This must be set before any retrieval completes, because the retriever looks up each
     * requested folder through it.
     */
    void setService(ServerDatabaseService service) {
        this.service = service;
    }

    /**
     * Get the document count of the given folder
     *
     * @param folderId      The ID of the folder
     * @param getUnreadCount False if the total count is required, true if the unread count is required
     * @param waitForResult true to block until the retrieval has finished
     * @return the cached count, or null if it is not available
     */
    Integer getCount(int folderId, boolean getUnreadCount, boolean waitForResult) {
        // A missing entry and one cleared by invalidate or resetUnread both read as null, and
        // either starts a fetch.
        if((!getUnreadCount && totalCounts.get(folderId) == null) || (getUnreadCount && unreadCounts.get(folderId) == null)) {
            fetchCounts(folderId, getUnreadCount, waitForResult);
        }

        // This is still null if the fetch was not waited for, or if another retrieval was already
        // running.
        return getUnreadCount ? unreadCounts.get(folderId) : totalCounts.get(folderId);
    }

    synchronized void invalidate(int folderId) {
        totalCounts.put(folderId, null);
        unreadCounts.put(folderId, null);       
    }

    synchronized void resetUnread(int folderId) {
        unreadCounts.put(folderId, null);
    }

    private void fetchCounts(int folderId, final boolean getUnreadCounts, boolean waitForResult) {
        // The request is queued before the running check. If a thread is already running, it stays
        // queued for the next retrieval and this call returns without waiting, even when
        // waitForResult is true.
        pendingRequests.put(folderId, getUnreadCounts);

        if(retrieving.getAndSet(true)) {
            //a retrieval is already running
            return;
        }
        Thread retriever = new Thread("Retrieving document count") {

            @Override
            public void run() {
                Map<Integer, Boolean> request;
                // The snapshot and clear happen under the synchronized map's own lock, so a
                // request added by another caller is not lost between the copy and the clear.
                synchronized (pendingRequests) {
                    request = new HashMap<Integer, Boolean>(pendingRequests);
                    pendingRequests.clear();
                }

                // Totals are queried only for requested folders that have no cached total.
                Set<Integer> allFolderIds = new HashSet<Integer>();
                for (Integer id : request.keySet()) {
                    if(totalCounts.get(id) == null) {
                        allFolderIds.add(id);
                    }
                }

                // Only folders whose request asked for unread counts are queried here.
                Collection<Integer> ids = new ArrayList<Integer>();
                for (Map.Entry<Integer, Boolean> folderId : request.entrySet()) {
                    if(folderId.getValue()) {
                        ids.add(folderId.getKey());
                    }
                }

                try {
                    Map<Integer, Integer> result = countSource.getFolderIds(allFolderIds);
                    Map<Integer, Integer> parentIds = countSource.getParentIds(ids, settings.getUserId());

                    // This takes the same lock as invalidate and resetUnread, so a clear cannot
                    // interleave with these updates.
                    synchronized (DocumentCountCache.this) {
                        totalCounts.putAll(result);

                        // The unread calculation below needs a total for every returned ID, so
                        // totals still missing are fetched first.
                        Set<Integer> uncountedIds = new HashSet<Integer>();
                        for (Integer id : parentIds.keySet()) {
                            if(totalCounts.get(id) == null) {
                                uncountedIds.add(id);
                            }
                        }
                        totalCounts.putAll(countSource.getFolderIds(uncountedIds));
        
                        for (Map.Entry<Integer, Integer> value : parentIds.entrySet()) {
                            Integer id = value.getKey();
                            // For example, a cached total of 10 and a returned value of 3 give an
                            // unread count of 7.
                            unreadCounts.put(id, totalCounts.get(id) - value.getValue());
                        }
                        for (Integer num : request.keySet()) {
                            ServerFolder serverFolder = service.getFolder(num);
                            if(serverFolder instanceof ServerDatabaseService) {
                                ((ServerDatabaseService)serverFolder).countsUpdated();
                            }
                        }
                    }
                    
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }

                // This is reached after success and after a DatabaseServiceException, letting the
                // next fetch start a thread.
                retrieving.set(false);
            }
        };

        retriever.start();

        if(waitForResult) {
            try {
                // If the wait is interrupted, this returns early and the count may still be null.
                retriever.join();
            } catch (InterruptedException e) {
                //ignore
            }
        }

    }
}
