/*
 * Keeps, for each document type, a shared in-memory list of every matching document found across
 * all writable database roots, and tells listeners when that list changes. The first request for a
 * type builds its cache. The cache's constructor starts a background thread that waits for each
 * root to become available, runs one type query against it, and keeps the retrieve callback
 * attached so later additions and removals still reach the list. Roots added later are searched on
 * their own threads, and the entries of removed roots are dropped. Listener events are held back
 * until a populate pass completes, then throttled to one burst per ten seconds, with a single
 * delayed thread covering changes that arrive sooner.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class DocumentSearchCache<T extends PluginDocument> {
    
    /**
     * Update listeners are held weakly, so a caller must keep its own reference or the listener
     * may stop firing; completion listeners are held strongly. Both sets fire together in
     * fireUpdates.
     */
    private volatile SimpleListenerManager updatedListeners = new WeakSimpleListenerManager();
    private volatile SimpleListenerManager completeListeners = new SimpleListenerManager();

    private final Query query;
    /**
     * Copy-on-write, so the search threads, database callbacks and readers of getDocuments can
     * iterate and modify the list concurrently without locking. Each entry also keeps its loaded
     * document in memory.
     */
    private final CopyOnWriteArrayList<AnnotatedPluginDocumentAndDocument> documents = new CopyOnWriteArrayList<AnnotatedPluginDocumentAndDocument>();
    /**
     * Becomes true once a populate pass finishes. Until then the callback adds documents silently
     * and no listener events are sent.
     */
    private volatile boolean searchedEntireDatabase = false;

    /**
     * Guarded by its own monitor. Entries are only ever added, so a cache and its search thread
     * last for the rest of the process.
     */
    private static final Map<DocumentType<? extends PluginDocument>, DocumentSearchCache<? extends PluginDocument>> cacheByType
            = new HashMap<DocumentType<? extends PluginDocument>, DocumentSearchCache<? extends PluginDocument>>();

    private final DocumentType<T> documentType;

    @SuppressWarnings("unchecked")
    public static <T extends PluginDocument> DocumentSearchCache<T> getDocumentSearchCacheFor(DocumentType<T> documentType) {
        synchronized (cacheByType) {
            // The unchecked cast holds because each value is stored under the same DocumentType it
            // was built with.
            DocumentSearchCache<T> cache = (DocumentSearchCache<T>) cacheByType.get(documentType);
            if(cache == null) {
                cache = new DocumentSearchCache<T>(documentType);
                cacheByType.put(documentType, cache);
            }
            return cache;
        }
    }

    private DocumentSearchCache(DocumentType<T> documentType) {
        this.documentType = documentType;

        Map<String, Object> searchOptions = Collections.singletonMap("includeSubfolders", (Object)Boolean.TRUE);
        // Matches documents whose type field equals the type's human-readable name, including
        // those in subfolders of each root.
        query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new String[]{documentType.humanReadableName}, searchOptions);
        // With the isPerformanceTesting system property set to "true", no search thread starts, so
        // the cache stays empty and never reports completion.
        if("true".equals(System.getProperty("isPerformanceTesting"))) {
            return;
        }
        new SearchThread().start();
    }

    /**
     * Adds a listener which will be notified when new documents have been added.
     * Changes to the return value of {@link #hasSearchedEntireDatabase()} do not trigger {@link #addDocumentsUpdatedListener}.
     *
     * If database searching is complete, an event will be immediately fired for the new listener.
     * @param listener A listener to be notified when new documents have been added to the cache
     */
    public void addDocumentsUpdatedListener(SimpleListener listener) {
        addListener(listener, true);
    }

    /**
     * A listener added after the search completed gets one immediate call on the adding thread.
     * This lets it read the current documents without waiting for the next change.
     */
    private void addListener(SimpleListener listener, boolean updated) {
        (updated ? updatedListeners : completeListeners).add(listener);
        if(searchedEntireDatabase) {
            listener.objectChanged();
        }
    }


    /**
     * Shared by every service this cache searches, so at most one load-failure dialog appears per
     * cache however many documents fail.
     */
    private AtomicBoolean failureReported = new AtomicBoolean();
    private RetrieveCallback createRetrieveCallback(final WritableDatabaseService service) {
        return new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument _document, Map<String, Object> searchResultProperties) {
                assert false : "Clients of this code rely on getting APDs";
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties) {
                // Aliases are accepted whatever their own class, since the document they point to
                // is what gets checked later.
                if(documentType.classOfDocument.isAssignableFrom(annotatedDocument.getDocumentClass()) || AliasDocument.isAlias(annotatedDocument)) {
                    if(AliasDocument.isAlias(annotatedDocument)) {
                        AnnotatedPluginDocument aliased = AliasDocument.followAlias(annotatedDocument);
                        if(aliased.getURN().equals(annotatedDocument.getURN())) {
                            // skip aliases that resolve to themselves
                            return;
                        }
                    }
                    try {
                        // Building the pair loads the document, and an alias's target,
                        // immediately. If that throws, nothing is added and the failure is
                        // reported through the single-dialog path.
                        AnnotatedPluginDocumentAndDocument apdAndDoc = new AnnotatedPluginDocumentAndDocument(annotatedDocument, service);
                        documents.add(apdAndDoc);
                    } catch (DocumentOperationException e) {
                        reportLoadFailure(service, annotatedDocument);
                    }

                    // During the first populate pass no events fire from here. onSearchComplete
                    // then sends one event covering everything found, and only later changes go
                    // through the throttle.
                    if(searchedEntireDatabase) {
                        fireUpdatesOrSchedule();
                    }
                } else if(documentType != DocumentType.SEQUENCE_TYPE && !isFromFutureVersion(annotatedDocument.getDocumentClass())) {
                    // Sequence caches and documents stored by a newer program version are skipped
                    // silently. Any other class mismatch fails only when assertions are enabled
                    // and is otherwise ignored.
                    assert false : "Document is class " + annotatedDocument.getDocumentClass() + " but expected " + documentType.classOfDocument;
                }
            }

            @Override
            public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
                // Returning true keeps this callback registered after retrieve returns, which is
                // how later additions and removals in the database reach the cache.
                return true;
            }

            @Override
            public void remove(AnnotatedPluginDocument document) {
                // Removes only the first pair whose annotated document equals the given one.
                // Removing while iterating is allowed because the copy-on-write iterator reads a
                // snapshot.
                for (AnnotatedPluginDocumentAndDocument pair : documents) {
                    if(document.equals(pair.getAnnotatedPluginDocument())) {
                        documents.remove(pair);
                        break;
                    }
                }
                if(searchedEntireDatabase) {
                    fireUpdatesOrSchedule();
                }
            }

            @Override
            protected String getResultsDescription() {
                return "search cache for " + documentType.humanReadableName + " (" + impactDescription() + ")";
            }
        };
    }

    private static boolean isFromFutureVersion(Class<? extends PluginDocument> c) {
        // The class is identified by its fully qualified name, so no reference to that class is
        // needed here.
        return "com.nordedex.core.documents.DocumentFromFutureVersion".equals(c.getName());
    }


    private void reportLoadFailure(final WritableDatabaseService service, final AnnotatedPluginDocument document) {
        // show only 1st failure
        if(!service.hasShutdownOrStartedShuttingDown() && !failureReported.getAndSet(true)) {
            Dialogs.showMessageDialog(failureMessage(document), documentType.humanReadableName + " Document Failed To Be Cached");
        }
    }

    private String failureMessage(AnnotatedPluginDocument document) {
        String result = "The " + documentType.humanReadableName + " cache failed to load a document: " + document.getName() + ". ";
        result += impactDescription();
        result += ".  Further failures related to this document cache will not be reported.";
        return result;
    }

    /**
     * Appended to failure dialogs, load warnings and the callback's results description. Only two
     * document classes get a named example.
     */
    private String impactDescription() {
        String result = "This may affect operations that use this cache";
        Class<? extends PluginDocument> documentClass = documentType.classOfDocument;
        if(documentClass.getSimpleName().equals("EnzymeSetDocument")) {
            result += " such as the restriction site finder";
        } else if(documentClass == OligoSequenceDocument.class) {
            result += " such as primer testing and trimming";
        }
        return result;
    }

    public DocumentType<T> getDocumentType() {
        return documentType;
    }

    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    public List<AnnotatedPluginDocument> getDocuments(boolean followAliases) {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocumentAndDocument pair : documents) {
            if(documentType.classOfDocument.isAssignableFrom(pair.annotatedDocument.getDocumentClass()) || AliasDocument.isAlias(pair.annotatedDocument)) {
                AnnotatedPluginDocument doc = pair.getAnnotatedPluginDocument();
                if(followAliases) {
                    doc = AliasDocument.followAlias(doc);
                    if(AliasDocument.isAlias(doc)) {
                        continue;
                    }
                }
                results.add(doc);
            }
        }
        return results;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        // Removes duplicates while keeping first-seen order. For example, a stored document and an
        // alias pointing at it both resolve to the same target and give one entry.
        Set<AnnotatedPluginDocument> set = new LinkedHashSet<AnnotatedPluginDocument>(getDocuments(true));
        return new ArrayList<AnnotatedPluginDocument>(set);
    }

    public boolean hasSearchedEntireDatabase() {
        return searchedEntireDatabase;
    }

    private void onSearchComplete() {
        searchedEntireDatabase = true;
        fireUpdatesOrSchedule();
    }

    /**
     * Time of the most recent fire. Its monitor also serializes the fire-or-schedule decision.
     */
    private final AtomicLong lastFireTime = new AtomicLong();

    private void fireUpdatesOrSchedule() {
        final boolean fire;
        synchronized (lastFireTime) {
            // Example: the last fire was at t=0. A change at t=4s schedules the delayed thread,
            // which checks once a second and fires at about t=10–11s. A change at t=12s fires at
            // once.
            fire = System.currentTimeMillis() > lastFireTime.get() + 10000;
            if(!fire) {
                scheduleFire();
            }
        }
        // Fires outside the lock, so listener code doesn't run while holding lastFireTime's
        // monitor.
        if(fire) {
            fireUpdates();
        }
    }

    private final AtomicBoolean fireScheduled = new AtomicBoolean(false);

    private void scheduleFire() {
        // At most one delayed thread exists at a time. Further changes during its wait are covered
        // by its single fire, and fireUpdates clears the flag for the next round.
        if(!fireScheduled.getAndSet(true)) {
            new Thread() {
                public void run() {
                    while (System.currentTimeMillis() < lastFireTime.get() + 10000) {
                        ThreadUtilities.sleep(1000);
                    }
                    fireUpdates();
                }
            }.start();
        }
    }

    private void fireUpdates() {
        // The flag is cleared before firing, so a change arriving during the fire schedules a new
        // thread. The time is updated first, which pushes that new fire ten seconds out.
        fireScheduled.set(false);
        lastFireTime.set(System.currentTimeMillis());
        updatedListeners.fire();
        completeListeners.fire();
    }

    /**
     * Pairs a stored annotated document with its loaded document, kept current by a document
     * listener.
     */
    private class AnnotatedPluginDocumentAndDocument {
        private final AnnotatedPluginDocument annotatedDocument;
        private PluginDocument pluginDocument;
        private final AnnotatedPluginDocumentAndDocument alias;
        private final DocumentListener listener;
        AnnotatedPluginDocumentAndDocument(AnnotatedPluginDocument documentToAdd, final WritableDatabaseService database)
                throws DocumentOperationException
        {
            // Reloads the cached document whenever the annotated document changes. A reload
            // failure goes through the single-dialog report.
            listener = new DocumentListener(){
                public void documentChanged(AnnotatedPluginDocument annotatedDocument, boolean urnChanged) {
                    try {
                        pluginDocument = annotatedDocument.getDocument();
                    } catch (DocumentOperationException e) {
                        reportLoadFailure(database, annotatedDocument);
                    }
                }
            };
            // Registered weakly, so the listener stays alive only as long as this pair holds it in
            // its field.
            documentToAdd.addWeakReferenceDocumentListener(listener);
            annotatedDocument = documentToAdd;
            pluginDocument = documentToAdd.getDocument();
            if(AliasDocument.isAlias(documentToAdd)) {
                AnnotatedPluginDocument aliased = AliasDocument.followAlias(documentToAdd);
                // Building the target's pair also loads the target's document, so a failure there
                // throws out of this constructor and the alias is not added. A chain of aliases
                // recurses once per link.
                alias = new AnnotatedPluginDocumentAndDocument(aliased, database);
            } else {
                alias = null;
            }
        }

        public AnnotatedPluginDocument getAnnotatedPluginDocument() {
            return annotatedDocument;
        }

        /**
         * Equality and hash include the current document, which the listener can replace. Two
         * pairs may therefore compare differently before and after a change.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AnnotatedPluginDocumentAndDocument that = (AnnotatedPluginDocumentAndDocument) o;

            if (annotatedDocument != null ? !annotatedDocument.equals(that.annotatedDocument) : that.annotatedDocument != null) return false;
            //noinspection RedundantIfStatement
            if (pluginDocument != null ? !pluginDocument.equals(that.pluginDocument) : that.pluginDocument != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = annotatedDocument != null ? annotatedDocument.hashCode() : 0;
            result = 31 * result + (pluginDocument != null ? pluginDocument.hashCode() : 0);
            return result;
        }
    }

    private class SearchThread extends Thread {
        private final List<WritableDatabaseService> services;
        SearchThread() {
            super("Populate document search cache for " + documentType);
            // The root listener is registered before the roots are read, so a root added in
            // between still triggers serviceAdded.
            PluginUtilities.addWritableDatabaseServiceRootListener(createServicesListener());

            services = PluginUtilities.getWritableDatabaseServiceRoots();
        }

        private PluginUtilities.WritableDatabaseServicesListener createServicesListener() {
            return new PluginUtilities.WritableDatabaseServicesListener() {
                public void serviceAdded(final WritableDatabaseService service) {
                    //Search the new database service in its own thread
                    Thread newThread = new Thread("New database populate document search cache for " + documentType) {
                        public void run() {
                            populateServices(Collections.singletonList(service));
                        }
                    };
                    newThread.setPriority(Thread.NORM_PRIORITY);
                    newThread.start();
                }

                public void serviceRemoved(WritableDatabaseService service) {
                    // An entry is dropped if its database's root is the removed service, or if it
                    // reports no database at all.
                    for (AnnotatedPluginDocumentAndDocument apd : documents) {
                        WritableDatabaseService database = (WritableDatabaseService) apd.annotatedDocument.getDatabase();
                        if(database != null && database.getDatabaseRoot() != service) {
                            continue;
                        }
                        documents.remove(apd);
                    }
                    // Listeners are notified on the Swing event thread.
                    SwingUtilities.invokeLater(() -> fireUpdatesOrSchedule());
                    // run holds this monitor for the whole first populate pass, so removing a root
                    // waits until that pass ends.
                    synchronized(services) {
                        services.remove(service);
                    }
                }
            };
        }

        public void run() {
            // Holding the lock keeps serviceRemoved from changing the list while it is being
            // iterated.
            synchronized(services) {
                populateServices(services);
            }
        }

        private void populateServices(List<WritableDatabaseService> services) {
            for (WritableDatabaseService entry : services) {
                populateService(entry);
            }
            // Runs even if every service was skipped or failed, so completion is still reported.
            onSearchComplete();
        }

        private void populateService(WritableDatabaseService service) {
            // Polls every 100 ms until the root reports AVAILABLE, with no timeout.
            while (service.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                ThreadUtilities.sleep(100);
            }
            service.waitForSearchIndexingToComplete(true);
            // A root that began shutting down while this thread waited is skipped, and its
            // documents are left out.
            if(service.hasShutdownOrStartedShuttingDown()) {
                return;
            }
            try {
                // The callback stays attached after this returns, so later changes in the root
                // keep updating the list.
                service.retrieve(query, createRetrieveCallback(service), new URN[0]);
            } catch (DatabaseServiceException e) {
                // Errors from a root that is shutting down are ignored. Any other error shows a
                // warning that the user can turn off.
                if (!service.hasShutdownOrStartedShuttingDown()) {
                    showLoadError(e);
                }
            }
        }

        private void showLoadError(Exception e) {
            // The "showUnableToRetrieveWarning" key records the user's choice to suppress this
            // warning on later failures.
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(
                        new String[]{"OK"},
                        "Warning",
                        null,
                        Dialogs.DialogIcon.WARNING
                    ),
                    "Error loading documents for " + documentType.humanReadableName + ": "+e.getMessage() + ". " + impactDescription(),
                    "showUnableToRetrieveWarning",
                    "Don't show this message again"
            );
        }


    }
}
