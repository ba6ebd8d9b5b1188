/*
 * Collects the documents a sequence search returns into results folders under a root results
 * folder. When the query selection has one sequence, the root folder itself is used; otherwise
 * each query gets its own sub-folder. For each query, setPropertyFields or setFolderViewDocument
 * must be called before any document is added, because that call creates the folder and installs a
 * placeholder folder view. _add then copies each hit into the current folder, records history and
 * remaps document references, and the real folder view is written later by saveFolderView. The
 * state can be written to XML and rebuilt, so resume() can clear the partial results of an
 * interrupted session and ask the source service to continue the search, finishing in a(boolean).
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DefaultFolderViewDocument;
import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.common.i;
import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryPrivateInterface;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.utilities.T;
import com.nordedex.utilities.ae;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Serializes through toXML and the three-argument Element constructor; fromXML and the
 * one-argument Element constructor always throw.
 */
public class SequenceSearchRetrieveCallback extends RetrieveCallback implements i, XMLSerializable {

    /**
     * When the query selection has a single sequence, results go straight into this folder.
     * Listeners on it and on its parent cancel the search if it is removed.
     */
    protected final WritableDatabaseService rootResultsService;  // will contain all folders of results if there is more than one
    /**
     * Set as the source service of every added document, and asked to continue the search in
     * resume().
     */
    private final DatabaseService sourceService; // The service used to fetch the results

    /**
     * cancel() sets canceled and shutdown() sets hasShutdown. Either flag makes _isCanceled true
     * and makes later adds and folder changes do nothing.
     */
    protected AtomicBoolean canceled = new AtomicBoolean(false), hasShutdown = new AtomicBoolean(false);

    /**
     * Fired at most once, on the first call to cancel().
     */
    private final SimpleListenerManager searchCancelledListeners = new SimpleListenerManager();

    /**
     * Real folder view for the current query, kept pending while the folder shows a placeholder.
     * Every read and write happens inside a folderViewLock block, and saveFolderView sets it back
     * to null once it is stored.
     */
    private AnnotatedPluginDocument folderViewDocument;
    private final Object folderViewLock = new Object();

    /**
     * May be null. Every use checks it first, and without it setSearchResumptionIdentifier refuses
     * resumption.
     */
    private final b resumptionManager;
    /**
     * Stays null until setSearchResumptionIdentifier accepts one or the XML holds one. resume()
     * passes it to sourceService.resumeSearch.
     */
    private String searchResumptionIdentifier = null;

    /**
     * Either built by createId or read back from XML. It becomes the id of the remote job.
     */
    private final String id;
    private final Date dateCreated;
    /**
     * Created lazily by getRemoteJob and reused after that.
     */
    private GeneiousRemoteService.RemoteJob remoteJob;


    // Child Data
    final List<String> queryNames;

    /**
     * URNs of the copies added while the current folder is the one held in initialState. resume()
     * deletes these documents so the continued search does not duplicate them.
     */
    final List<URN> downloadedDocumentUrns;
    /**
     * Filled by a(List). a(boolean) removes every listed document from the root folder, whether or
     * not the search succeeded.
     */
    final List<URN> documentsToDeleteUrns;
    /**
     * Sub-folders created since the last resumption point. resume() removes them from the root,
     * and setSearchResumptionIdentifier clears the list.
     */
    final List<WritableDatabaseService> foldersCreated;
    /**
     * Indexed by currentQueryIndex. The XML constructor leaves it unset when no queryUrns element
     * is stored.
     */
    SequenceSelectionWithDocuments querySelection;

    private o progressState = o.a(); // result and the folder being searched to
    /**
     * Snapshot of progressState taken at construction, at each accepted
     * setSearchResumptionIdentifier, or on load. toXML writes this snapshot, not the live state,
     * so a resumed search restarts from the last resumption point.
     */
    private o initialState;

    /**
     * Reports the search status and is attached to the search results folder in the tree.
     */
    private StatusProvider statusProvider;

    /**
     * Sets up a new search. The status provider cancels the search when its button is pressed, and
     * listeners are registered before any folder exists. If loading the remapped references fails,
     * the error is printed and the field stays null, which turns off reference remapping in _add.
     */
    public SequenceSearchRetrieveCallback(WritableDatabaseService rootResultsService, List<String> queryNames, SequenceSelectionWithDocuments querySelection,
                                             DatabaseService sourceService, b resumptionManager) throws DocumentOperationException {
        this.dateCreated = new Date();
        this.id = createId();
        this.rootResultsService = rootResultsService;
        this.sourceService = sourceService;
        this.resumptionManager = resumptionManager;

        this.queryNames = queryNames;
        downloadedDocumentUrns = new ArrayList<URN>();
        foldersCreated = new ArrayList<WritableDatabaseService>();
        documentsToDeleteUrns = new ArrayList<URN>(); // documents removed from the root results folder when the search completes
        statusProvider = new StatusProvider.Helper() {
            @Override
            public void statusButtonPressed() {
                cancel();
            }
        };
        // Status code 1 is used for every in-progress message. a(boolean) uses 0 when finished and
        // 3 when failed.
        statusProvider.fireStatusChanged(1, "Searching...");

        // The status provider is attached only outside tests, and only when the root folder is
        // registered as a service.
        if (!TestGeneious.isRunningTest() && ServiceUtilities.getService(rootResultsService.getUniqueID()) != null) {
            a.a(rootResultsService.getUniqueID(), statusProvider);
            a.a(rootResultsService.getUniqueID());
        }

        addServiceListeners();

        this.querySelection = querySelection;
        this.initialState = progressState;

        try {
            // A failure here only disables reference remapping; the search itself still runs.
            remappedReferences = RemappedReferences.a(rootResultsService);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the current time in milliseconds and the calling thread id with an underscore; for
     * example, 123456 on thread 7 gives "123456_7".
     */
    private String createId() {
        return "" + SystemUtilities.currentTimeMillis() + "_" + Thread.currentThread().getId();
    }

    /**
     * Of all the callbacks, only childServiceRemoved acts. Because the listener is also registered
     * on the root's parent, removing the root folder from its parent is seen here and cancels the
     * search. Removing a service for which progressState.a(service) is true also cancels it.
     */
    private final GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
        public void nameChanged() {
        }

        public void iconsChanged() {
        }

        public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        }

        public void childServiceAdded(GeneiousService service) {
        }

        public void childServiceRemoved(GeneiousService service) {
            if (progressState.a(service) || service == rootResultsService) {
                cancel();
            }
        }

        public void setMessage(String statusMessage) {
        }

        public void serviceTreeLabelChanged() {
        }
    };
    /**
     * Map from original referenced URNs to the URNs of their copies, stored on the root folder.
     * When it is null, no references are rewritten.
     */
    private RemappedReferences remappedReferences;

    /**
     * Returns null until the first folder has been set, which makes _add throw.
     */
    protected WritableDatabaseService currentResultsService() {
        return progressState.a_5();
    }

    /**
     * Listening on the parent as well is what reports the removal of the root folder itself.
     */
    private void addServiceListeners() {
        rootResultsService.addGeneiousServiceListener(serviceListener);
        if (rootResultsService.getParentService() != null) {
            rootResultsService.getParentService().addGeneiousServiceListener(serviceListener);
        }
    }

    /**
     * Mirrors addServiceListeners; a(boolean) calls it once the search has finished.
     */
    private void removeServiceListeners() {
        rootResultsService.removeGeneiousServiceListener(serviceListener);
        if (rootResultsService.getParentService() != null) {
            rootResultsService.getParentService().removeGeneiousServiceListener(serviceListener);
        }
    }

    protected void nextState() {
        progressState = progressState.b();
    }

    /**
     * Completion handler, which does nothing after shutdown. On success the pending view is saved
     * first, and a save failure throws CallbackException before any cleanup runs. Queued deletions
     * then run whatever the outcome, followed by the status report, the resumption manager
     * callback and the removal of listeners. When no results were found, the root folder is also
     * removed from its parent.
     */
    public void a(boolean success) {
        if (hasShutdown.get()) return;
        if (success) {
            try {
                saveFolderView();
            } catch (DatabaseServiceException e) {
                throw new CallbackException("Failed to save results folder", e);
            }
        }

        // A failed removal is ignored, so the remaining documents are still removed.
        for (URN urnToDelete : documentsToDeleteUrns) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urnToDelete);
            if (document != null) {
                try {
                    rootResultsService.removeDocument(document, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                }
            }
        }

        // Worked out once; it decides both the status text and whether the root folder is deleted
        // further down.
        boolean empty = allQueriesEmpty();
        if (statusProvider != null) {
            if (empty) {
                statusProvider.fireStatusChanged(0, "");
            } else if (success) {
                // For example, three queries give the sub-folder message. A canceled search still
                // reports "Search canceled" even when success is true.
                String msg = queryNames.size() > 1 && shouldSaveInSubFolders() ? "Search Complete, Results saved in sub-folders (see Sources on left)" : "Search complete";
                statusProvider.fireStatusChanged(0, isCanceled() ? "Search canceled" : msg);
            } else {
                statusProvider.fireStatusChanged(3, "Search failed");
            }
        }
        if (resumptionManager != null) {
            resumptionManager.a(this, success);
        }
        removeServiceListeners();

        if (empty) {
            // The dialog appears only for a successful, uncanceled search outside tests. The empty
            // root folder is removed even when the search was canceled or failed.
            if (!canceled.get() && success) {
                String message = "<html><b>No results found</b> for the search \"" + getName() + "\".</html>";
                if (!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(message, "No results found", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
            try {
                // The root can only be removed, by its folder name, when its parent is writable.
                if (rootResultsService.getParentService() != null && (rootResultsService.getParentService() instanceof WritableDatabaseService)) {
                    ((WritableDatabaseService) rootResultsService.getParentService()).removeChildFolder(rootResultsService.getFolderName());
                }
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true here; it only affects the wording of the completion message.
     */
    protected boolean shouldSaveInSubFolders() {
        return true;
    }

    /**
     * When the query-name count is not one, the result is true only if every child of the root is
     * a writable database holding no documents. Any child that is not writable gives false, and a
     * root with no children gives true. For example, child counts of 0 and 3 give false. With
     * exactly one query name, the answer comes from progressState.a_4().
     */
    protected boolean allQueriesEmpty() {
        if (queryNames.size() != 1) {
            boolean allEmptyDatabases = true;
            for (GeneiousService service : rootResultsService.getChildServices()) {
                if (!(service instanceof WritableDatabaseService)) return false;
                allEmptyDatabases = allEmptyDatabases && ((WritableDatabaseService) service).getDocumentCount(true) == 0;
            }
            return allEmptyDatabases;
        }
        return progressState.a_4();
    }

    /**
     * Wraps the plain document and hands it to the synchronized overload below.
     */
    protected synchronized void _add(PluginDocument document, Map<String, Object> properties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), properties);
    }

    /**
     * Adds an individual result to the current results folder.
     */
    protected synchronized void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> properties) {

        // Precondition: a folder must already have been set for the current query.
        if (currentResultsService() == null) {
            throw new IllegalStateException("setPropertyFields or setFolderViewDocument" +
                    " must be called before adding documents");
        }

        // Once the search is canceled or shut down, later hits are dropped silently.
        if (canceled.get() || hasShutdown.get()) {
            return;
        }
        //don't add any more documents to the folder if it's coming from a detached parentService
        if (currentResultsService().getParentService() != null || currentResultsService().getClass().getName().contains("Test")) {
            // This branch runs only while the current folder still has a parent, or when its class
            // name contains Test. A detached folder cancels the search instead (see the else
            // branch).
            addHistoryEntry(annotatedDocument);
            try {
                if (remappedReferences != null) {
                    // Rewrites references using mappings learned from earlier copies, so a hit
                    // that refers to an earlier original now points at that original's copy.
                    annotatedDocument.changeReferencedDocumentURNs(remappedReferences.a_3());
                }
                AnnotatedPluginDocument copy = currentResultsService().addDocumentCopyWithProperties(annotatedDocument, ProgressListener.EMPTY, properties);
                // Compares references before and after the copy to find which URNs the copy
                // replaced.
                Map<URN, URN> referencesMapping = mapReferences(annotatedDocument.getReferencedDocuments(), copy.getReferencedDocuments());
                // remap the references so any documents derived from this are correctly labeled
                if (remappedReferences != null) {
                    // Only new keys are added, and existing mappings are never overwritten. The
                    // store is written back to the root only if something changed. For example, if
                    // copying replaces reference A with A', then A→A' is saved, and the next hit
                    // that refers to A is rewritten to A' before it is copied.
                    boolean requiresWrite = false;
                    for (Map.Entry<URN, URN> urnToRemapped : referencesMapping.entrySet()) {
                        if (!remappedReferences.a_3().containsKey(urnToRemapped.getKey())) {
                            remappedReferences.a(urnToRemapped.getKey(), urnToRemapped.getValue());
                            requiresWrite = true;
                        }
                    }
                    if (requiresWrite) {
                        RemappedReferences.a(rootResultsService, remappedReferences);
                    }
                }

                // Records only copies made into the folder held in initialState; these are the
                // partial results that resume() deletes.
                if (currentResultsService() == initialState.a_5()) {
                    downloadedDocumentUrns.add(copy.getURN());
                }
            } catch (DatabaseServiceException e) {
                // Failures while the folder is shutting down are swallowed. A folder that is still
                // attached rethrows the failure as CallbackException, and a detached folder
                // cancels the search.
                if (currentResultsService().hasShutdownOrStartedShuttingDown()) {
                    return;
                }
                if (currentResultsService().getParentService() != null) {
                    throw new CallbackException("Failed to save search result document", e);
                } else {
                    cancel();
                }
            }
        } else {
            cancel();
        }
    }

    /**
     * Lost URNs are those found only in the original, and gained URNs are those found only in the
     * copy. With exactly one of each they are paired directly; for example, lost {X} and gained
     * {Y} give {X→Y}. Otherwise both sides are resolved to documents and matched first by unique
     * name and then by class. Class matches go in second, so they replace name matches for the
     * same lost URN. With nothing lost or gained, the result is empty.
     */
    private Map<URN, URN> mapReferences(Set<URN> originalReferences, Set<URN> copyReferences) {
        Set<URN> oldTmp = new HashSet<URN>(originalReferences);
        oldTmp.removeAll(copyReferences);
        Set<URN> newTmp = new HashSet<URN>(copyReferences);
        newTmp.removeAll(originalReferences);
        if (oldTmp.size() == 1 && newTmp.size() == 1) {
            // Handle simple case quickly
            return Collections.singletonMap(oldTmp.iterator().next(), newTmp.iterator().next());
        }
        List<AnnotatedPluginDocument> referencesLost = documentsForUrns(oldTmp), newReferences = documentsForUrns(newTmp);
        Map<URN, URN> mappings = new HashMap<URN, URN>();
        mappings.putAll(mapByName(referencesLost, newReferences));
        mappings.putAll(mapByDocumentClass(referencesLost, newReferences));
        return mappings;
    }

    /**
     * Resolves each URN through getDocumentByURN, in the set's iteration order.
     */
    private List<AnnotatedPluginDocument> documentsForUrns(Set<URN> urns) {
        List<AnnotatedPluginDocument> documentsForUrns = new NullIgnoringList();
        for (URN urn : urns) {
            documentsForUrns.add(DocumentUtilities.getDocumentByURN(urn));
        }
        return documentsForUrns;
    }

    /**
     * Maps a class only when exactly one lost and exactly one gained document have it. For
     * example, two lost documents and one gained document of the same class produce no mapping.
     */
    private Map<URN, URN> mapByDocumentClass(List<AnnotatedPluginDocument> referencesLost, List<AnnotatedPluginDocument> newReferences) {
        Set<Class<? extends PluginDocument>> classes = new HashSet<Class<? extends PluginDocument>>();
        for (AnnotatedPluginDocument lost : referencesLost) {
            classes.add(lost.getDocumentClass());
        }
        Map<URN, URN> mapping = new HashMap<URN, URN>();
        for (Class<? extends PluginDocument> documentClass : classes) {
            List<URN> lost = urnsOfClass(referencesLost, documentClass);
            List<URN> gained = urnsOfClass(newReferences, documentClass);
            if (lost.size() == 1 && gained.size() == 1) {
                mapping.put(lost.get(0), gained.get(0));
            }
        }
        return mapping;
    }

    /**
     * A name shared by two or more lost documents maps to null, so ambiguous names are never
     * matched. If several gained documents share a unique lost name, the last one seen wins,
     * because put replaces the earlier entry.
     */
    private Map<URN, URN> mapByName(List<AnnotatedPluginDocument> referencesLost, List<AnnotatedPluginDocument> newReferences) {
        Map<URN, URN> mappings = new HashMap<URN, URN>();
        Map<String, URN> oldReferenceNames = new HashMap<String, URN>();
        for (AnnotatedPluginDocument lost : referencesLost) {
            if (!oldReferenceNames.containsKey(lost.getName())) {
                oldReferenceNames.put(lost.getName(), lost.getURN());
            } else {
                oldReferenceNames.put(lost.getName(), null);
            }
        }
        for (AnnotatedPluginDocument gained : newReferences) {
            URN lostUrn = oldReferenceNames.get(gained.getName());
            if (lostUrn != null) {
                mappings.put(lostUrn, gained.getURN());
            }
        }
        return mappings;
    }

    /**
     * Compares classes with equals, so subclasses of documentClass do not count.
     */
    private List<URN> urnsOfClass(List<AnnotatedPluginDocument> referencesLost, Class<? extends PluginDocument> documentClass) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : referencesLost) {
            if (documentClass.equals(document.getDocumentClass())) {
                urns.add(document.getURN());
            }
        }
        return urns;
    }

    /**
     * The source service is always set. A history entry is added only after setOperation (or the
     * XML) has supplied both the operation id and the search options. An IOException is printed,
     * and the document is still added.
     */
    protected void addHistoryEntry(AnnotatedPluginDocument annotatedDocument) {
        annotatedDocument.setSourceService(sourceService);

        if (operationUniqueId != null && searchOptions != null) {
            try {
                DocumentHistory history = annotatedDocument.getDocumentHistory();
                DocumentHistoryEntryPrivateInterface entry = (DocumentHistoryEntryPrivateInterface)history.createDocumentHistoryEntry();

                entry.addField("com.nordedex.operationUniqueId", "", operationUniqueId);
                entry.addField("description", "Hit from", PluginUtilities.getDocumentOperation(operationUniqueId).getActionOptions().getToolbarName());
                entry.setOptionsValues(searchOptions);
                int i = currentQueryIndex() - 1;
                entry.setReferencedAnnotatedDocuments("Query", Collections.singletonList(querySelection.getContainingDocument(i)));

                history.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace(); // Nothing we can do
            }
        }
    }

    /**
     * Builds the folder view document for the current query from its name, its sequence, a
     * sub-selection holding only that index, and the given fields. It then hands the document to
     * setFolderViewDocument, and throws if the index is not below the sequence count.
     */
    public synchronized void setPropertyFields(List<DocumentField> interestingFields, DocumentField sortField) {
        if (hasShutdown.get() || isCanceled()) return;
        String folderName = this.queryNames.get(currentQueryIndex());
        SequenceDocument sequenceDoc = null;
        SequenceSelectionWithDocuments sequenceSelection = null;
        if (querySequenceCount() <= currentQueryIndex()) {
            throw new IllegalStateException("whoa, resultIndex can't be greater than or equal to the number of queries - we'll start referencing a query that doesn't exist!");
        }
        sequenceDoc = (SequenceDocument) querySelection.getSequences().get(currentQueryIndex());
        sequenceSelection = querySelection.subSelection(new int[]{currentQueryIndex()});
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(folderName, sequenceDoc, sequenceSelection, interestingFields, sortField));
        setFolderViewDocument(doc);
    }

    private int querySequenceCount() {
        return querySelection.getSequences().size();
    }

    public int currentQueryIndex() {
        return progressState.a_3();
    }

    /**
     * Precondition: it may be called only once per query, while the index is below the number of
     * query names. The previous pending view is flushed first. A single-sequence selection then
     * puts a placeholder on the root, while otherwise a new sub-folder is created with the
     * placeholder. Outside tests, a false result from the readiness check with 5000 throws
     * CallbackException.
     */
    public synchronized void setFolderViewDocument(AnnotatedPluginDocument document) {
        if (hasShutdown.get() || isCanceled()) return;
        if (currentQueryIndex() >= queryNames.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query." +
                    " query count=" + queryNames.size());
        }
        fireStatus();
        String folderName = queryNames.get(currentQueryIndex());
        String documentfolderName = document.getName();
        // A non-empty document name replaces the query name; for example, query "seq1" with a
        // document named "Hits" gives "Hits" before T.a is applied.
        if (documentfolderName != null && documentfolderName.length() > 0) folderName = documentfolderName;
        folderName = T.a(folderName, rootResultsService);
        WritableDatabaseService newResultsService = null;
        try {
            saveFolderView();
            // The choice depends on how many sequences the selection has, not on how many query
            // names there are.
            if (querySequenceCount() == 1) {
                // use root search results folder to show summary
                rootResultsService.setFolderViewDocument(createDummyFolderViewDocument(document), ProgressListener.EMPTY);
                newResultsService = rootResultsService;
                // Tells resume() to clear the root view instead of rebuilding a placeholder.
                hasSetFolderViewDocumentOnRoot = true;
            } else {
                newResultsService = rootResultsService.createFolderViewFolder(folderName, createDummyFolderViewDocument(document));
                foldersCreated.add(newResultsService);
            }
            // The real view stays pending while the folder shows a placeholder that carries only
            // the property fields and the sort field.
            synchronized (folderViewLock) {
                folderViewDocument = document;
            }
        } catch (DatabaseServiceException e) {
            throw new CallbackException("failed to create results folder", e);
        }
        // The state is rebuilt with the new folder before the readiness check reads
        // currentResultsService().
        progressState = progressState.a(newResultsService);
        if (!TestGeneious.isRunningTest()) {
            String serviceId = currentResultsService().getUniqueID();
            boolean serviceReady = a.a(serviceId, 5000);
            if (!serviceReady) {
                throw new CallbackException("failed to create results folder",
                        new IllegalStateException("folder didn't initialize"));
            }

            // Single-query searches attach the status provider to the results folder itself.
            // resume() and multi-query searches attach it to the root instead.
            if (queryNames.size() == 1) {
                a.a(serviceId, statusProvider);
                if (currentQueryIndex() == 0) {
                    a.a(serviceId);
                }
            }
        }
    }

    /**
     * Copies notes only when the source has some. The target's notes are opened with
     * getDocumentNotes(true) and saved once, after every note is set.
     */
    private static void copyNotes(AnnotatedPluginDocument from, AnnotatedPluginDocument to) {
        List<DocumentNote> existingNotes = from.getDocumentNotes(false).getAllNotes();
        if (!existingNotes.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes notes = to.getDocumentNotes(true);
            for (DocumentNote note : existingNotes) {
                notes.setNote(note);
            }
            notes.saveNotes();
        }
    }

    @Override
    public String toString() {
        return "SequenceSearchRetrieveCallback{" +
                "rootSearchResultsService=" + rootResultsService.getUniqueID() +
                ", sourceService=" + sourceService.getUniqueID() +
                ", canceled=" + canceled +
                ", hasShutdown=" + hasShutdown +
                ", folderViewFolder=" + currentResultsService().getUniqueID() +
                ", resultNames=" + queryNames.size() +
                ", resultIndex=" + currentQueryIndex() +
                '}';
    }

    /**
     * Saves the pending folder view document to the current results folder, if it lies under the search results.
     *
     * @throws DatabaseServiceException throws a DatabaseServiceException if there is an error.
     */
    private void saveFolderView() throws DatabaseServiceException {
        // The message is set even when there turns out to be nothing to save.
        setMessage("Initializing summary views");
        synchronized (folderViewLock) {
            // Needs both a current folder and a pending view; otherwise nothing happens. A folder
            // that is not beneath a service with id "SearchResults" is skipped, and its pending
            // view is kept.
            if (progressState.a_5() != null && folderViewDocument != null) {
                boolean sortInSearch = isInSearchResults(currentResultsService());
                if (!sortInSearch) {
                    return;
                }
                FolderViewDocument viewDocument = (FolderViewDocument) folderViewDocument.getDocumentOrThrow(DatabaseServiceException.class);
                FolderView storedFolderView = viewDocument.getFolderView();
                AnnotatedPluginDocument serviceView = currentResultsService().getFolderViewDocument();
                if (serviceView == null) {
                    throw new NullPointerException("dummyFolderViewDocument is null: " + this.toString());
                }
                // Carries the notes on the displayed placeholder over to the real view before it
                // replaces the placeholder.
                copyNotes(serviceView, this.folderViewDocument);
                // Copy across the document indexing
                FolderView serviceViewView = ((FolderViewDocument) serviceView.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
                // Merges the per-document properties that the folder's current view recorded
                // during the search into the stored view, so they are not lost.
                Map documentProperties = new HashMap();
                for (URN urn : serviceViewView.getDocumentUrns()) {
                    documentProperties.put(urn, serviceViewView.getPropertiesForDocument(urn));
                }
                storedFolderView.addDocumentProperties(documentProperties);
                folderViewDocument.saveDocument();
                currentResultsService().setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
                // Cleared so that a second call saves nothing.
                folderViewDocument = null;
            }
        }
    }

    /**
     * Walks up the ancestors only; the service itself is not checked.
     */
    private static boolean isInSearchResults(WritableDatabaseService service) {
        GeneiousService parent = service.getParentService();
        while (parent != null) {
            if ("SearchResults".equals(parent.getUniqueID())) {
                return true;
            }
            parent = parent.getParentService();
        }
        return false;
    }

    /**
     * The placeholder keeps only the property fields and the default sort field of the given view,
     * and is named "dummy".
     */
    private static AnnotatedPluginDocument createDummyFolderViewDocument(AnnotatedPluginDocument document) throws DatabaseServiceException {
        FolderViewDocument newViewDocument = (FolderViewDocument) document.getDocumentOrThrow(DatabaseServiceException.class);
        FolderView folderView = newViewDocument.getFolderView();
        AnnotatedPluginDocument dummy = DocumentUtilities.createAnnotatedPluginDocument(new DefaultFolderViewDocument(folderView.getPropertyFields(), folderView.getDefaultSortingField()));
        dummy.setName("dummy");
        return dummy;
    }

    protected boolean _isCanceled() {
        return canceled.get() || hasShutdown.get();
    }

    /**
     * Only the message is used; the timing and count arguments are ignored.
     */
    protected void _setStatus(String message, long startedAt,
                              boolean isEstimate, long millisecondsRemaining, long documentCount, long estimatedDocumentCount) {
        statusProvider.fireStatusChanged(1, message);
    }

    /**
     * Warnings are suppressed once the search is canceled.
     */
    public void issueWarning(String message, String title) {
        if (isCanceled()) {
            return;
        }
        Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * After shutdown it returns true, and the assert fails only when assertions are enabled.
     * Resumption is accepted only with a resumption manager and when SequenceSearchOperation.a on
     * the query documents returns an empty result. Accepting makes the current state the new
     * resumption point: the folder list, downloaded URNs and root-view flag are reset, and the
     * manager is told. Returning false means the search cannot be resumed.
     */
    public synchronized boolean setSearchResumptionIdentifier(String identifier) {
        if (hasShutdown.get()) {
            assert false : "setSearchResumptionIdentifier called after sequence search plugin shutdown";
            return true;
        }
        if (resumptionManager != null && SequenceSearchOperation.a(querySelection.getDocuments()).isEmpty()) {
            initialState = progressState;
            hasSetFolderViewDocumentOnRoot = false;
            foldersCreated.clear();
            this.searchResumptionIdentifier = identifier;
            downloadedDocumentUrns.clear();
            resumptionManager.a(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The status text comes from progressState and is always reported with code 1.
     */
    private void fireStatus() {
        String msg = progressState.a_6();
        statusProvider.fireStatusChanged(1, msg);
    }

    /**
     * Each progress hook updates progressState first and then refires the status.
     */
    protected void _setProgress(double fractionComplete) {
        progressState.a(fractionComplete);
        fireStatus();
    }

    protected void _setIndeterminateProgress() {
        progressState.a_7();
        fireStatus();
    }

    protected void _setMessage(String message) {
        progressState.a(message);
        fireStatus();
    }

    public void removeSearchCancelledListener(SimpleListener listener) {
        searchCancelledListeners.remove(listener);
    }

    public void addSearchCancelledListener(SimpleListener listener) {
        searchCancelledListeners.add(listener);
    }

    /**
     * hasShutdown is set before saving, so any adds, folder changes or completion calls after it
     * do nothing. Save failures are printed, not thrown.
     */
    void shutdown() {
        hasShutdown.set(true);
        try {
            saveFolderView();
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * getAndSet makes repeated or concurrent calls harmless, so the listeners fire only once.
     */
    void cancel() {
        if (canceled.getAndSet(true)) {
            return;
        }
        searchCancelledListeners.fire();
    }


    // XMLSerializable code


    private static final String ID_KEY = "id";
    /**
     * Child element names written by toXML and read by the Element constructor; the two must stay
     * in step for saved searches to load.
     */
    private static final String DATE_CREATED_KEY = "dateCreated";
    private static final String SOURCE_SERVICE_ID_KEY = "sourceServiceId";
    private static final String ROOT_RESULTS_SERVICE_ID_KEY = "rootResultsServiceId";
    private static final String RESULT_NAMES_KEY = "resultNames";
    private static final String DOWNLOADED_DOCUMENTS_KEY = "downloadedDocuments";
    private static final String SEARCH_RESUMPTION_IDENTIFIER_KEY = "searchResumptionIdentifier";
    private static final String DOCUMENTS_TO_DELETE_KEY = "documentsToDeleteWhenComplete";
    private static final String FOLDERS_CREATED_KEY = "foldersCreatedSinceLastResume";
    private static final String HAS_SET_FOLDER_VIEW_KEY = "hasSetFolderViewDocumentOnRootSinceLastResume";
    private static final String QUERY_URNS_KEY = "queryUrns";
    private static final String QUERY_SELECTION_KEY = "querySelection";
    private static final String SEARCH_OPTIONS_VALUES_KEY = "searchOptionsValues";
    private static final String OPERATION_UNIQUE_ID_KEY = "sequenceSearchOperationUniqueId";
    /**
     * Set by setOperation or from the XML. addHistoryEntry needs both this and operationUniqueId.
     */
    private SequenceSearchOptions searchOptions;
    private String operationUniqueId;
    /**
     * True once a placeholder has been put on the root since the last resumption point. It is
     * persisted so resume() knows how to restore the root view.
     */
    private boolean hasSetFolderViewDocumentOnRoot = false;

    /**
     * Always throws, because deserialization needs a resumption manager and a service lookup.
     */
    public SequenceSearchRetrieveCallback(Element xml) throws XMLSerializationException, DocumentOperationException {
        throw new UnsupportedOperationException("SequenceSearchRetrieveCallback should be deserialized using " +
                "SequenceSearchRetrieveCallback(Element, SequenceSearchResumptionManager,                                          ServiceGetter)");
    }

    /**
     * Rebuilds a saved search. A missing or empty id gets a fresh one, and a missing or
     * non-numeric date falls back to now. The source and root services must resolve, or
     * XMLSerializationException is thrown. The resultNames, folder, downloaded and to-delete
     * elements must all be present.
     */
    public SequenceSearchRetrieveCallback(Element element, b resumptionManager, c serviceGetter) throws XMLSerializationException, DocumentOperationException {
        String idFromXML = element.getChildText(ID_KEY);
        if (idFromXML == null || idFromXML.length() == 0) {
            idFromXML = createId();
        }
        this.id = idFromXML;
        String dateCreatedStr = element.getChildText(DATE_CREATED_KEY);
        if (dateCreatedStr == null || dateCreatedStr.length() == 0) {
            dateCreated = new Date();
        } else {
            Date date;
            try {
                date = new Date(Long.parseLong(dateCreatedStr));
            } catch (NumberFormatException e) {
                date = new Date();
            }
            dateCreated = date;
        }
        this.resumptionManager = resumptionManager;
        String resumptionIdentifierXML = SEARCH_RESUMPTION_IDENTIFIER_KEY;
        if (element.getChild(resumptionIdentifierXML) != null) {
            this.searchResumptionIdentifier = element.getChildText(resumptionIdentifierXML);
        }
        // The live state and the snapshot both start from the stored snapshot, which is what toXML
        // writes.
        progressState = o.a(element, serviceGetter);
        initialState = progressState;
        if (element.getChild(HAS_SET_FOLDER_VIEW_KEY) != null) {
            hasSetFolderViewDocumentOnRoot = Boolean.valueOf(element.getChildText(HAS_SET_FOLDER_VIEW_KEY));
        }
        String sourceServiceId = element.getChildText(SOURCE_SERVICE_ID_KEY);
        this.sourceService = (DatabaseService) serviceGetter.a(sourceServiceId);
        if (sourceService == null) {
            throw new XMLSerializationException("The sequence database " + sourceServiceId + " could not be found");
        }
        String rootId = element.getChildText(ROOT_RESULTS_SERVICE_ID_KEY);
        this.rootResultsService = (WritableDatabaseService) serviceGetter.a(rootId);
        if (rootResultsService == null) {
            throw new XMLSerializationException("The results folder " + rootId + " could not be found");
        }
        try {
            remappedReferences = RemappedReferences.a(rootResultsService);
        } catch (DatabaseServiceException e) {
            // ignore
        }

        List<String> queryNames = new ArrayList<String>();
        // Only element children are read; other content is skipped.
        for (Object child : element.getChild(RESULT_NAMES_KEY).getChildren()) {
            if (child instanceof Element) {
                queryNames.add(((Element) child).getText());
            }
        }
        this.queryNames = queryNames;

        // Get folder lists
        List<WritableDatabaseService> createdFolders = new ArrayList<WritableDatabaseService>();
        // Folders that cannot be found, or that are not writable, are dropped silently.
        for (Object child : element.getChild(FOLDERS_CREATED_KEY).getChildren()) {
            if (child instanceof Element) {
                final String service = ((Element) child).getText();
                final GeneiousService folderService = (GeneiousService) serviceGetter.a(service);
                if (folderService != null && folderService instanceof WritableDatabaseService) {
                    createdFolders.add((WritableDatabaseService) folderService);
                }
            }
        }
        this.foldersCreated = createdFolders;
        // URNs
        List<URN> downloadedUrns = new ArrayList<URN>();
        for (Object child : element.getChild(DOWNLOADED_DOCUMENTS_KEY).getChildren()) {
            if (child instanceof Element) {
                try {
                    downloadedUrns.add(URN.fromXML((Element) child));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse downloaded document URN", e);
                }
            }
        }
        this.downloadedDocumentUrns = downloadedUrns;
        List<URN> documentsToDeleteUrns = new ArrayList<URN>();
        for (Object child : element.getChild(DOCUMENTS_TO_DELETE_KEY).getChildren()) {
            if (child instanceof Element) {
                try {
                    documentsToDeleteUrns.add(URN.fromXML((Element) child));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse document to delete URN", e);
                }
            }
        }
        this.documentsToDeleteUrns = documentsToDeleteUrns;

        // query selection from XML
        List<AnnotatedPluginDocument> queryDocuments = new ArrayList<AnnotatedPluginDocument>();
        try {
            Element queryUrnsElement = element.getChild(QUERY_URNS_KEY);
            if (queryUrnsElement != null) {
                for (Object child : queryUrnsElement.getChildren()) {
                    // A query document that cannot be found fails the whole load. A malformed URN
                    // is only printed, leaving the selection unset.
                    URN queryUrnReference = URN.fromXML((Element) child);
                    AnnotatedPluginDocument queryDocument = DocumentUtilities.getDocumentByURN(queryUrnReference);
                    if (queryDocument != null) {
                        queryDocuments.add(queryDocument);
                    } else {
                        throw new XMLSerializationException("A query document (URN " + queryUrnReference.toString() + ") was not able to be found.");
                    }
                }
                Element querySelectionElement = element.getChild(QUERY_SELECTION_KEY);
                // Without a stored selection, the whole query documents are used.
                SequenceSelection selection = (querySelectionElement == null) ? null : (SequenceSelection) XMLSerializer.classFromXML(querySelectionElement);
                if (selection == null) {
                    this.querySelection = new SequenceSelectionWithDocuments(queryDocuments);
                } else {
                    this.querySelection = new SequenceSelectionWithDocuments(queryDocuments, selection,
                            SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                }
            }
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        this.operationUniqueId = element.getChildText(OPERATION_UNIQUE_ID_KEY);
        Element searchOptionsElement = element.getChild(SEARCH_OPTIONS_VALUES_KEY);
        if (searchOptionsElement != null) {
            try {
                // The options are rebuilt against the query documents with an empty selection, and
                // the stored values are applied. On failure they are set to null, which turns off
                // history entries.
                this.searchOptions = new SequenceSearchOptions(queryDocuments, new SequenceSelection(new ArrayList<>()), null);
                searchOptions.valuesFromXML(searchOptionsElement);
            } catch (DocumentOperationException e) {
                e.printStackTrace();
                this.searchOptions = null;
            }
        }
        // Listeners and the status provider are set up as in the first constructor, but with a
        // resuming message and only the first a.a call.
        addServiceListeners();

        statusProvider = new StatusProvider.Helper() {
            @Override
            public void statusButtonPressed() {
                cancel();
            }
        };

        statusProvider.fireStatusChanged(1, "Resuming Search...");

        if (!TestGeneious.isRunningTest() && ServiceUtilities.getService(rootResultsService.getUniqueID()) != null) {
            a.a(rootResultsService.getUniqueID(), statusProvider);
        }
    }

    /**
     * Writes the date as epoch milliseconds in text, for example "123456". The snapshot state is
     * written rather than the live one, and the resumption id, operation id and options only when
     * present. querySelection must not be null here.
     */
    public Element toXML() {
        Element element = new Element("SequenceSearchRetrieveCallback");

        ae.a(element, ID_KEY, this.id);
        ae.a(element, DATE_CREATED_KEY, "" + this.dateCreated.getTime());
        ae.a(element, ROOT_RESULTS_SERVICE_ID_KEY, rootResultsService.getUniqueID());
        ae.a(element, SOURCE_SERVICE_ID_KEY, sourceService.getUniqueID());
        ae.a(element, HAS_SET_FOLDER_VIEW_KEY, "" + hasSetFolderViewDocumentOnRoot);
        initialState.a(element);

        if (searchResumptionIdentifier != null) {
            String resumptionIdentifierXML = SEARCH_RESUMPTION_IDENTIFIER_KEY;
            ae.a(element, resumptionIdentifierXML, searchResumptionIdentifier);
        }

        // Save names
        Element resultNamesElement = new Element(RESULT_NAMES_KEY);
        for (String queryName : queryNames) {
            ae.a(resultNamesElement, "name", queryName);
        }
        element.addContent(resultNamesElement);
        // Save created folder list
        Element createdFoldersElement = new Element(FOLDERS_CREATED_KEY);
        for (WritableDatabaseService service : foldersCreated) {
            ae.a(createdFoldersElement, "folder", service.getUniqueID());
        }
        element.addContent(createdFoldersElement);
        Element downloadedElement = new Element(DOWNLOADED_DOCUMENTS_KEY);
        for (URN urn : downloadedDocumentUrns) {
            downloadedElement.addContent(urn.toXML("urn"));
        }
        element.addContent(downloadedElement);
        Element deletedElement = new Element(DOCUMENTS_TO_DELETE_KEY);
        for (URN urn : documentsToDeleteUrns) {
            deletedElement.addContent(urn.toXML("urn"));
        }
        element.addContent(deletedElement);

        // query selection to XML
        Element queryUrns = new Element(QUERY_URNS_KEY);
        element.addContent(queryUrns);
        element.addContent(XMLSerializer.classToXML(QUERY_SELECTION_KEY, querySelection.getSequenceSelection()));
        for (AnnotatedPluginDocument queryDocument : querySelection.getDocuments())
        {
            queryUrns.addContent(queryDocument.getURN().toXML("query"));
        }
        if (operationUniqueId != null) {
            ae.a(element, OPERATION_UNIQUE_ID_KEY, operationUniqueId);
        }
        if (searchOptions != null) {
            element.addContent(searchOptions.valuesToXML(SEARCH_OPTIONS_VALUES_KEY));
        }
        return element;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use SequenceSearchRetreiveCallback(org.jdom.Element) instead");
    }

    /**
     * Cleans up information from the previous search session and resumes the search from saved state.
     */
    public void resume() {
        if (currentResultsService() != null) {
            if (queryNames.size() == 1 && !currentResultsService().getClass().getName().contains("Test")) {
                a.a(currentResultsService().getUniqueID(), statusProvider);
            }

            // Each removal failure is printed, and the loop goes on to the next URN.
            for (URN urn : downloadedDocumentUrns) {
                try {
                    AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
                    if (document != null) {
                        currentResultsService().removeDocument(document, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }

            try {
                synchronized (folderViewLock) {
                    folderViewDocument = currentResultsService().getFolderViewDocument();

                    if (folderViewDocument != null) {
                        // If the placeholder was on the root, that view is simply cleared.
                        // Otherwise the stored view is duplicated into the pending view, and a
                        // placeholder carrying its notes is shown until saveFolderView stores the
                        // duplicate.
                        if (hasSetFolderViewDocumentOnRoot) {
                            currentResultsService().setFolderViewDocument(null, ProgressListener.EMPTY);// clean out any in-progress summary view
                        } else {
                            try {
                                folderViewDocument = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(folderViewDocument, false);
                            } catch (DocumentOperationException e) {
                                throw new DatabaseServiceException(e, "", false);
                            }
                            AnnotatedPluginDocument dummy = createDummyFolderViewDocument(folderViewDocument);
                            copyNotes(folderViewDocument, dummy);
                            currentResultsService().setFolderViewDocument(dummy, ProgressListener.EMPTY);
                        }
                    }
                }
            } catch (DatabaseServiceException e) {
            }
        }

        // remove the folders created since the last resume
        for (WritableDatabaseService service : foldersCreated) {
            try {
                // Each folder is removed from the root by name. A failure is printed, and the rest
                // are still removed.
                rootResultsService.removeChildFolder(service.getFolderName());
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
            }
        }
        foldersCreated.clear();

        // Multi-query searches report their status on the root folder.
        if (queryNames.size() > 1) {
            a.a(rootResultsService.getUniqueID(), statusProvider);
        }
        boolean success = true;
        try {
            sourceService.resumeSearch(searchResumptionIdentifier, this);
        } catch (DatabaseServiceException e) {
            // A canceled retrieval fails quietly, while any other error also shows a dialog;
            // either way the completion handler runs with failure.
            if (!(e instanceof DocumentRetrievalCanceledException)) {
                e.printStackTrace();
                Dialogs.showMessageDialog(e.getMessage(), "Search Failed", null, Dialogs.DialogIcon.INFORMATION);
            }
            success = false;
        }
        a(success);
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the root folder name for several queries and the first query name otherwise; an
     * empty list of names throws IndexOutOfBoundsException.
     */
    public String getName() {
        if (queryNames.size() > 1) {
            return rootResultsService.getFolderName();
        }
        return queryNames.get(0);
    }

    /**
     * Queues the documents for removal from the root folder when the search completes.
     */
    public void a(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            documentsToDeleteUrns.add(document.getURN());
        }
    }

    /**
     * Both values are needed before history entries are written for added hits.
     */
    public void setOperation(SequenceSearchOptions searchOptions, String operationUniqueId) {
        this.searchOptions = searchOptions;
        this.operationUniqueId = operationUniqueId;
    }

    private final Object remoteJobLock = new Object();

    /**
     * The job is created once under the lock and keeps the service passed on that first call;
     * later calls return the same job.
     */
    public GeneiousRemoteService.RemoteJob getRemoteJob(SequenceSearchShutdownHookService service) {
        synchronized (remoteJobLock) {
            if (remoteJob == null) {
                remoteJob = new GeneiousRemoteService.RemoteJob(getId(), "Search: " + getName(), GeneiousRemoteService.JobStatus.RUNNINNG, dateCreated, service);
            }
        }
        return remoteJob;
    }

    /**
     * The message gains the cause's message; for example, "failed to create results folder" with
     * cause "folder didn't initialize" becomes "failed to create results folder. folder didn't
     * initialize".
     */
    static final class CallbackException extends RuntimeException {
        public CallbackException(String message, Throwable cause) {
            super(message + ". " + cause.getMessage(), cause);
        }
    }
}
