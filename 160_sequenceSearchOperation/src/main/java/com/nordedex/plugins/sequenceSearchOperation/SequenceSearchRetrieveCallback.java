/*
 * Files the documents returned by a sequence database search into results folders under a root
 * writable service, one folder per query name, and reports progress through a status provider
 * whose button cancels the search. For each query the caller first calls setPropertyFields or
 * setFolderViewDocument, which creates a sub-folder holding a placeholder folder view and advances
 * resultIndex. Documents added after that are copied into the current folder with a history entry.
 * The real folder view replaces the placeholder, keeping its notes and per-document properties,
 * when the next folder is created, at shutdown, or when the search succeeds.
 * setSearchResumptionIdentifier takes a snapshot and registers with the resumption manager so
 * toXML can persist it, and the XML constructor plus resumeSearch roll back whatever was added
 * after that snapshot before continuing. searchFinished reports the outcome, unregisters, deletes
 * queued query documents and removes empty result folders.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.documents.DefaultFolderViewDocument;
import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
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
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * This class handles the task of processing the results of a search, and
 * placing the retrieved documents in the appropriate places.
 */
class SequenceSearchRetrieveCallback extends RetrieveCallback implements XMLSerializable{

    /**
     * Of all the callbacks, only childServiceRemoved does anything; the others are left empty. It
     * is registered on the root and on the root's parent, so removing the current folder is seen
     * through the root, and removing the root itself is seen through its parent.
     */
    private final GeneiousServiceListener serviceListener = new GeneiousServiceListener() {
        public void statusChanged(GeneiousService.ServiceStatus newStatus) {
        }
        public void nameChanged() {}
        public void serviceTreeLabelChanged() {}
        public void iconsChanged() {
        }

        public void childServiceAdded(GeneiousService childService) {
        }

        public void setMessage(String message) {
        }

        public void childServiceRemoved(GeneiousService childService) {
            // Identity comparison: the removed child must be the exact folder object held here, so
            // removing an unrelated sibling folder does not cancel the search.
            if(childService == folderViewFolder || childService == rootSearchResultsService) {
                cancelSearch();
            }
        }
    };


    /**
     * Both constructors call this, and searchFinished calls removeServiceListener to undo it. The
     * parent registration is what lets childServiceRemoved see the root being deleted.
     */
    private void addServiceListener() {
        rootSearchResultsService.addGeneiousServiceListener(serviceListener);

        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().addGeneiousServiceListener(serviceListener);
        }
    }

    /**
     * The parent is looked up again here rather than remembered, so the listener is removed from
     * whatever parent the root has at this moment.
     */
    private void removeServiceListener() {
        rootSearchResultsService.removeGeneiousServiceListener(serviceListener);

        if(rootSearchResultsService.getParentService() != null) {
            rootSearchResultsService.getParentService().removeGeneiousServiceListener(serviceListener);
        }
    }


    /**
     * Returns at once after shutdown, because shutdown has already installed the pending folder
     * view. On success the real view is installed first; if that fails, a CallbackException is
     * thrown before the status, unregistering and clean-up steps below are reached.
     */
    void searchFinished(boolean succeeded) {
        if(hasShutdown.get()) {
            return;
        }
        try {
            if(succeeded) {
                setRealFolderViewDocument();
            }
        } catch (DatabaseServiceException e) {
            throw new CallbackException("Failed to save results folder", e);
        }
        // With one query name, the search counts as empty only when a folder exists and holds no
        // documents, so a search that never created a folder counts as non-empty. With several
        // names, every child of the root must be a writable service with zero documents. For
        // example, children holding 0 and 3 documents give false, a non-writable child gives
        // false, and a root with no children leaves empty as true.
        boolean empty = true;
        if(resultNames.size() == 1) {
            empty = folderViewFolder != null && folderViewFolder.getDocumentCount(true) == 0;
        } else {
            for (GeneiousService service : rootSearchResultsService.getChildServices()) {
                if(!(service instanceof WritableDatabaseService)) {
                    empty = false;
                    break;
                }
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
                empty = empty && writableDatabaseService.getDocumentCount(true) == 0;
            }
        }

        if(statusProvider != null) {
            if(empty) {
                // An empty result clears the status text instead of reporting completion or
                // failure.
                statusProvider.fireStatusChanged(0, "");
            }
            else if(succeeded) {
                String searchCompleteMessage = resultNames.size() > 1 ? "Search Complete, Results saved in sub-folders (see Sources on left)" : "Search complete";
                // A search that was cancelled but still returned normally is reported as canceled
                // rather than complete.
                statusProvider.fireStatusChanged(0, !isCanceled() ? searchCompleteMessage : "Search canceled");
            }
            else {
                statusProvider.fireStatusChanged(3, "Search failed");
            }
        }

        // Drops this callback from the manager it joined in setSearchResumptionIdentifier;
        // searchesManager may be null when the caller passed none.
        if (searchesManager != null) {
            searchesManager.unregister(this);
        }

        // Deletes the documents queued by setDocumentToDeleteWhenSearchComplete from the root
        // service. URNs that no longer resolve are skipped, and removal failures are ignored so
        // the remaining clean-up still runs.
        for (URN urn : documentsToDeleteWhenComplete) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document != null) {
                try {
                    rootSearchResultsService.removeDocument(document, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    //failing to remove the document is ignored
                }
            }
        }

        // The listener is removed before the empty folders are deleted below, so deleting them
        // cannot reach childServiceRemoved and fire the cancel listeners.
        removeServiceListener();
        if(empty) {
            // The dialog appears only for a search that succeeded without being cancelled; getName
            // has its "Search: " prefix stripped for display.
            if(!canceled.get() && succeeded) {
                Dialogs.showMessageDialog("<html><b>No results found</b> for the search \""+getName().replace("Search: ","")+"\".</html>", "No results found", null, Dialogs.DialogIcon.INFORMATION);
            }
            try {
                if(folderViewFolder != null) {
                    // Removes the empty results folder. For a multi-query search the root folder
                    // itself is also removed from its parent, but only when that parent is
                    // writable.
                    rootSearchResultsService.removeChildFolder(folderViewFolder.getFolderName());
                }
                if(resultNames.size() > 1 && rootSearchResultsService.getParentService() instanceof WritableDatabaseService) {
                    ((WritableDatabaseService)rootSearchResultsService.getParentService()).removeChildFolder(rootSearchResultsService.getFolderName());
                }
            } catch (DatabaseServiceException e) {
                //means we've already removed the folder, no need to do anything.
            }
        }
    }

    /**
     * Wraps the plain document and delegates to the annotated overload; both are synchronized on
     * this object, and the lock is re-entrant, so the nested call does not block.
     */
    protected synchronized void _add(PluginDocument document, Map<String, Object> searchUrlProperties) {
        _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchUrlProperties);
    }

    /**
     * Folder under which one results sub-folder per query is created; it also receives the
     * deletions queued for completion.
     */
    private final WritableDatabaseService rootSearchResultsService;
    /**
     * Database the search runs against. It is set as the source of each added hit, and
     * resumeSearch hands the search back to it.
     */
    private final DatabaseService sourceService;

    /**
     * canceled is set once by cancelSearch, and hasShutdown once by shutdown. Both are atomic
     * because they are read outside the synchronized methods, for example in _isCanceled and
     * cancelSearch.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    private AtomicBoolean hasShutdown = new AtomicBoolean(false);
    private final SimpleListenerManager cancelListeners = new SimpleListenerManager();


    /**
     * Folder receiving the current query's hits. It is null until the first setFolderViewDocument
     * call unless the XML constructor restored it.
     */
    private WritableDatabaseService folderViewFolder;
    /**
     * Real folder view held back while the folder shows a placeholder. It is non-null only between
     * folder creation (or resumeSearch) and the next setRealFolderViewDocument call.
     */
    private AnnotatedPluginDocument pendingFolderViewDocument;
    private String searchResumptionIdentifier = null;

    /**
     * One name per query. A size above one switches on multi-folder mode, where status is shown on
     * the root instead of on the single results folder.
     */
    final List<String> resultNames;
    /**
     * Number of folders created so far. setFolderViewDocument reads the next name at this index
     * and then increments it, so while hits arrive, resultIndex - 1 is the current query; after
     * the first folder it is 1 and hits refer to queryDocs[0].
     */
    int resultIndex = 0;
    /**
     * URNs of copies added to the current folder since the last resume point; resumeSearch deletes
     * these before continuing.
     */
    final List<URN> documentsDownloadedSinceLastResumePoint;
    /**
     * Folders created since the last resume point; resumeSearch deletes them as whole folders.
     */
    final List<WritableDatabaseService> foldersCreatedSinceLastResumePoint;
    /**
     * URNs removed from the root service by searchFinished.
     */
    final List<URN> documentsToDeleteWhenComplete;

    List<AnnotatedPluginDocument> queryDocs;

    private double progress = 0;
    private String message = "Searching...";
    private boolean indeterminant = true;

    /**
     * Snapshot taken in setSearchResumptionIdentifier. toXML writes these values rather than the
     * live ones, so a restored search starts from the last point the source service can resume
     * from.
     */
    private String messageAtLastResumePoint = "Searching";
    private boolean indeterminantAtLastResumePoint = true;
    private double progressAtLastResumePoint = 0;
    private int resultIndexAtLastResumePoint = 0;
    private WritableDatabaseService folderViewFolderAtLastResumePoint;
    /**
     * May be null; when it is, setSearchResumptionIdentifier returns false and searchFinished
     * skips unregistering.
     */
    private final SequenceSearchResumptionManager searchesManager;

    private StatusProvider statusProvider;

    /**
     * Element names shared by toXML and the XML constructor; renaming any of them stops previously
     * saved state from being read.
     */
    private static final String TAG_INDETERMINANT = "indeterminant";
    private static final String TAG_PROGRESS = "progress";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_RESULT_INDEX = "resultIndex";
    private static final String TAG_CURRENT_RESULTS_SERVICE_ID = "currentResultsServiceId";
    private static final String TAG_SOURCE_SERVICE_ID = "sourceServiceId";
    private static final String TAG_ROOT_RESULTS_SERVICE_ID = "rootResultsServiceId";
    private static final String TAG_RESULT_NAMES = "resultNames";
    private static final String TAG_DOWNLOADED_DOCUMENTS = "downloadedDocuments";
    private static final String TAG_SEARCH_RESUMPTION_IDENTIFIER = "searchResumptionIdentifier";
    private static final String TAG_DOCUMENTS_TO_DELETE = "documentsToDeleteWhenComplete";
    private static final String TAG_FOLDERS_CREATED_SINCE_LAST_RESUME = "foldersCreatedSinceLastResume";
    private static final String TAG_QUERY_URNS = "queryUrns";
    private static final String TAG_SEARCH_OPTIONS_VALUES = "searchOptionsValues";
    private static final String TAG_SEQUENCE_SEARCH_OPERATION_UNIQUE_ID = "sequenceSearchOperationUniqueId";

    /**
     * _add writes a history entry only when both of these are non-null, as set by setSearchOptions
     * or restored from XML.
     */
    private SequenceSearchOptions searchOptions;
    private String sequenceSearchOperationUniqueId;


    /**
     * Copies the name and query lists, so later changes to the caller's lists do not affect the
     * search. Status appears on the root here only for multi-query searches whose root is
     * registered as a service; single-query searches attach status to their folder in
     * setFolderViewDocument.
     */
    public SequenceSearchRetrieveCallback(WritableDatabaseService rootSearchResultsService, List<String> resultNames, List<AnnotatedPluginDocument> queryDocs, DatabaseService service, SequenceSearchResumptionManager searchesManager) {
        this.rootSearchResultsService = rootSearchResultsService;
        this.sourceService = service;
        this.searchesManager = searchesManager;
        this.resultNames = new ArrayList<String>(resultNames);
        this.documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        this.foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        this.documentsToDeleteWhenComplete = new ArrayList<URN>();
        this.statusProvider = new StatusProvider.Helper() {
            public void statusButtonPressed() {
                cancelSearch();
            }
        };

        statusProvider.fireStatusChanged(1, "Searching...");
        if(resultNames.size() > 1 && ServiceUtilities.getService(rootSearchResultsService.getUniqueID()) != null) {
            CommonUtilities.setServiceStatusProvider(rootSearchResultsService.getUniqueID(), statusProvider);
            CommonUtilities.setSelectedService(rootSearchResultsService.getUniqueID());
        }

        addServiceListener();
        
        //copy over the query documents
        this.queryDocs = new ArrayList<AnnotatedPluginDocument>();
        this.queryDocs.addAll(queryDocs);
    }

    /**
     * The null check comes before the cancel check, so adding a document before any folder exists
     * is an error even for a cancelled search. After a cancel or shutdown, documents are silently
     * dropped.
     */
    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> searchUrlProperties) {
        if(folderViewFolder == null) {
            throw new IllegalStateException("setPropertyFields or setFolderViewDocument must be called before adding documents");
        }

        if(canceled.get() || hasShutdown.get()) {
            return;
        }
        // A folder with no parent has been detached, so the search is cancelled instead of saving
        // into it. Folders whose class name contains "Test" skip this check.
        if(folderViewFolder.getParentService() == null && !folderViewFolder.getClass().getName().contains("Test")) {
            //the results folder is no longer attached to a parent service
            cancelSearch();
            return;
        }

        document.setSourceService(sourceService);
        // The history entry records the operation id, a description naming the operation's toolbar
        // action, the search options, and the query that produced the hit.
        if(sequenceSearchOperationUniqueId != null && searchOptions != null) {
            try {
                // add a history for the hit
                DocumentHistory history = document.getDocumentHistory();
                DocumentHistoryEntryPrivateInterface entry = (DocumentHistoryEntryPrivateInterface)history.createDocumentHistoryEntry();
                entry.addField("com.nordedex.operationUniqueId", "", sequenceSearchOperationUniqueId);
                String actionName = PluginUtilities.getDocumentOperation(sequenceSearchOperationUniqueId).getActionOptions().getToolbarName();
                entry.addField("description", "Hit from", actionName);

                entry.setOptionsValues(searchOptions);

                // resultIndex was already incremented when the folder was created, so the current
                // query is one lower; during the third folder, resultIndex is 3 and the hit
                // references queryDocs[2]. An index outside queryDocs leaves the query reference
                // off.
                int queryIndex = resultIndex - 1;
                if(0 <= queryIndex && queryIndex < queryDocs.size()) {
                    entry.setReferencedAnnotatedDocuments("Query", Collections.singletonList(queryDocs.get(queryIndex)));
                }
                history.addHistoryEntry(entry, true);
            } catch (IOException e) {
                // A history failure is printed, and the hit is still added below.
                e.printStackTrace();
            }
        }
        
        try {
            // The URN tracked is that of the copy placed in the folder, not the incoming document.
            // Copies are tracked only while the folder is the one current at the last resume
            // point, because folders created after it are deleted whole on resume.
            AnnotatedPluginDocument addedDoc = folderViewFolder.addDocumentCopyWithProperties(document, ProgressListener.EMPTY, searchUrlProperties);

            if(folderViewFolder == folderViewFolderAtLastResumePoint) {
                documentsDownloadedSinceLastResumePoint.add(addedDoc.getURN());
            }
        } catch (DatabaseServiceException e) {
            // A save failure while the folder is still attached is an error; if the folder has
            // been detached meanwhile, the search is cancelled instead.
            if(folderViewFolder.getParentService() != null) {
                throw new CallbackException("Failed to save search result document", e);
            }
            else {
                cancelSearch();
            }
        }
    }

    /**
     * Builds the folder view from the supplied fields, named after the current query name. The
     * hint is the query document at the same index, looked up again by URN, or null when there are
     * fewer query documents than names. It must run before setFolderViewDocument increments
     * resultIndex.
     */
    public synchronized void setPropertyFields(List<DocumentField> propertyFields, final DocumentField sortingField) {
        if(hasShutdown.get() || isCanceled()) {
            return;
        }
        AnnotatedPluginDocument defaultFilterGeneratorHint = null;
        if (queryDocs.size() > resultIndex) {
            defaultFilterGeneratorHint = DocumentUtilities.getDocumentByURN(queryDocs.get(resultIndex).getURN());
        }


        String resultName = resultNames.get(resultIndex);

        setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(resultName, defaultFilterGeneratorHint, propertyFields, sortingField)));
    }


    /**
     * Callable at most once per query: with two names, a third call throws. A non-empty name on
     * the folder view document overrides the query name, and the result is passed through
     * FileUtils.getLegalSubFolderName against the root before the folder is created.
     */
    public synchronized void setFolderViewDocument(final AnnotatedPluginDocument folderViewDocument) {
        if(hasShutdown.get() || isCanceled()) {
            return;
        }
        if(resultIndex >= resultNames.size()) {
            throw new IllegalStateException("setFolderView and setPropertyFields can only be called once for each query. query count=" + resultNames.size());
        }
        updateStatus();

        String resultsFolderName = resultNames.get(resultIndex);
        String folderViewDocumentName = folderViewDocument.getName();
        if(folderViewDocumentName != null && folderViewDocumentName.length() > 0) {
            resultsFolderName = folderViewDocumentName;
        }
        String legalSubFolderName = FileUtils.getLegalSubFolderName(resultsFolderName, rootSearchResultsService);
        try {
            // Installs the previous folder's pending real view before folderViewFolder and
            // pendingFolderViewDocument are overwritten; without this, that folder would keep its
            // placeholder.
            setRealFolderViewDocument();

            // The folder is created with a placeholder carrying the real view's fields and default
            // sorting, while the real document waits in pendingFolderViewDocument.
            folderViewFolder = rootSearchResultsService.createFolderViewFolder(legalSubFolderName, createDummyFolderViewDocument(folderViewDocument));

            foldersCreatedSinceLastResumePoint.add(folderViewFolder);

            this.pendingFolderViewDocument = folderViewDocument;
        } catch (DatabaseServiceException e) {
            throw new CallbackException("failed to create results folder", e);
        }
        // Outside tests, the new folder must report as initialized within the limit of 5000 passed
        // here. A single-query search shows status on its folder, and only the first folder is
        // selected.
        if(!TestGeneious.isRunningTest()) {
            if(!CommonUtilities.isServiceInitialized(folderViewFolder.getUniqueID(), 5000)) {
                throw new CallbackException("failed to create results folder", new IllegalStateException("folder didn't initialize"));
            }   
            if(resultNames.size() == 1) {
                CommonUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
                if(resultIndex == 0) {
                    CommonUtilities.setSelectedService(folderViewFolder.getUniqueID());
                }
            }
        }
        // Reached only when no exception was thrown, so a failed folder creation leaves
        // resultIndex unchanged.
        resultIndex++;
    }

    /**
     * Copies all notes from one document to the other and saves them once. When the source has no
     * notes, the target's notes are not opened or saved.
     */
    private static void copyNotes(AnnotatedPluginDocument fromDoc, AnnotatedPluginDocument toDoc) {
        List<DocumentNote> realNotes = fromDoc.getDocumentNotes(false).getAllNotes();
        if(!realNotes.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes dNotes = toDoc.getDocumentNotes(true);
            for (DocumentNote note : realNotes) {
                dNotes.setNote(note);
            }
            dNotes.saveNotes();
        }
    }

    /**
     * Does nothing unless a folder exists, a real view is pending and the folder is still
     * attached. It copies the placeholder's notes and its property map for each URN into the real
     * view, saves it, and installs it. Clearing the pending document makes a second call a no-op.
     */
    private void setRealFolderViewDocument() throws DatabaseServiceException {
        setMessage("Initializing summary views");
        if(folderViewFolder != null && pendingFolderViewDocument != null && folderViewFolder.getParentService() != null) {
            FolderView realView = ((FolderViewDocument)pendingFolderViewDocument.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
            AnnotatedPluginDocument dummyDoc = folderViewFolder.getFolderViewDocument();
            //copy the notes from the dummy view to the real view
            copyNotes(dummyDoc, pendingFolderViewDocument);
            //copy the document properties from the dummy view to the real view
            FolderView dummyDocFolderView = ((FolderViewDocument)dummyDoc.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
            Map<URN,Map<DocumentField,Object>> properties = new HashMap<URN, Map<DocumentField,Object>>();
            for (URN doc : dummyDocFolderView.getDocumentUrns()) {
                properties.put(doc, dummyDocFolderView.getPropertiesForDocument(doc));
            }
            realView.addDocumentProperties(properties);
            pendingFolderViewDocument.saveDocument();
            folderViewFolder.setFolderViewDocument(pendingFolderViewDocument, ProgressListener.EMPTY);            
            pendingFolderViewDocument = null;
        }
    }
    /**
     * The placeholder shares only the real view's property fields and default sorting field, and
     * is named "dummy"; notes and per-document properties are added to it later.
     */
    private static AnnotatedPluginDocument createDummyFolderViewDocument(AnnotatedPluginDocument realDoc) throws DatabaseServiceException {
        FolderView realView = ((FolderViewDocument)realDoc.getDocumentOrThrow(DatabaseServiceException.class)).getFolderView();
        AnnotatedPluginDocument dummy = DocumentUtilities.createAnnotatedPluginDocument(new DefaultFolderViewDocument(realView.getPropertyFields(), realView.getDefaultSortingField()));
        dummy.setName("dummy");
        return dummy;
    }

    /**
     * Reports the cancel flag only; a shutdown alone does not make the search look cancelled.
     */
    protected boolean _isCanceled() {
        return canceled.get();
    }

    /**
     * Only the text is forwarded; the numeric arguments are not used here.
     */
    protected void _setStatus(String txt, long currentProgress,
                              boolean indeterminantProgress, long totalItems, long starttime,
                              long deltatime) {
        statusProvider.fireStatusChanged(1, txt);
    }

    /**
     * Warnings are suppressed once the search has been cancelled.
     */
    public void issueWarning(String title, String message) {
        if(isCanceled()) {
            return;
        }
        Dialogs.showMessageDialog(title, message, null, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * After shutdown this asserts and still returns true; without a manager it returns false and
     * records nothing. Otherwise it snapshots status, index and folder, clears both since-resume
     * lists so they start from this point, stores the identifier, and registers with the manager.
     */
    public synchronized boolean setSearchResumptionIdentifier(String identifier) {
        if(hasShutdown.get()) {
            assert false : "setSearchResumptionIdentifier called after sequence search plugin shutdown";
            return true;
        }

        if (searchesManager == null) {
            return false;
        }

        messageAtLastResumePoint = message;
        indeterminantAtLastResumePoint = indeterminant;
        progressAtLastResumePoint = progress;

        resultIndexAtLastResumePoint = resultIndex;
        folderViewFolderAtLastResumePoint = folderViewFolder;
        foldersCreatedSinceLastResumePoint.clear();
        searchResumptionIdentifier = identifier;
        documentsDownloadedSinceLastResumePoint.clear();

        searchesManager.register(this);
        return true;
    }

    /**
     * In determinate mode the stored progress is treated as a fraction: 0.25 becomes 25 before
     * Utils.roundDouble and is prefixed to the message as a percentage.
     */
    private void updateStatus() {
        String message;
        if(indeterminant) {
            message = this.message;
        }
        else {
            message = Utils.roundDouble(progress * 100, 1)+"% complete, " + this.message;
        }
        statusProvider.fireStatusChanged(1, message);
    }
    

    /**
     * Synchronized with setSearchResumptionIdentifier, so a snapshot never mixes old and new
     * progress values.
     */
    protected synchronized void _setProgress(double progress) {
        this.indeterminant = false;
        this.progress = progress;
        updateStatus();
    }

    protected synchronized void _setIndeterminateProgress() {
        this.indeterminant = true;
        updateStatus();
    }

    protected synchronized void _setMessage(String message) {
        this.message = message;
        updateStatus();
    }

    /**
     * Listeners registered here are fired by cancelSearch.
     */
    public void removeSearchCancelledListener(SimpleListener cl) {
        cancelListeners.remove(cl);
    }

    /**
     * Listeners are fired at most once, when the search is first cancelled.
     */
    public void addSearchCancelledListener(SimpleListener cl) {
        cancelListeners.add(cl);
    }

    /**
     * The flag is set first, so later adds, folder creations and searchFinished become no-ops. The
     * pending real view is then installed, and failures are only printed.
     */
    synchronized void shutdown() {
        hasShutdown.set(true);
        try {
            setRealFolderViewDocument();
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * getAndSet ensures the listeners fire at most once, even if the status button and the service
     * listener both cancel.
     */
    void cancelSearch() {
        if(canceled.getAndSet(true)) {
            return;
        }
        cancelListeners.fire();
    }


    /**
     * Deserializing needs the manager and a service lookup, so this form is refused.
     */
    public SequenceSearchRetrieveCallback(Element elem) throws XMLSerializationException {
        throw new UnsupportedOperationException("SequenceSearchRetrieveCallback should be deserialized using SequenceSearchRetrieveCallback(Element, SequenceSearchResumptionManager,                                          ServiceGetter)");
    }
    
    /**
     * Snapshot values are loaded into both the live and the snapshot fields, so toXML called
     * before the next resume point writes the same state back. A missing source service, root
     * service or recorded current folder throws; created folders that cannot be found are dropped.
     */
    public SequenceSearchRetrieveCallback(Element elem, SequenceSearchResumptionManager searchesManager, final ServiceGetter serviceGetter) throws XMLSerializationException {
        this.searchesManager = searchesManager;

        indeterminant = Boolean.parseBoolean(elem.getChildText(TAG_INDETERMINANT));
        indeterminantAtLastResumePoint = indeterminant;

        progress = Double.parseDouble(elem.getChildText(TAG_PROGRESS));
        progressAtLastResumePoint = progress;

        message = elem.getChildText(TAG_MESSAGE);
        messageAtLastResumePoint = message;

        resultIndex = Integer.parseInt(elem.getChildText(TAG_RESULT_INDEX));
        resultIndexAtLastResumePoint = resultIndex;
        // The identifier is optional; when absent, searchResumptionIdentifier stays null and is
        // passed to the source as null by resumeSearch.
        if(elem.getChild(TAG_SEARCH_RESUMPTION_IDENTIFIER) != null) {
            searchResumptionIdentifier = elem.getChildText(TAG_SEARCH_RESUMPTION_IDENTIFIER);    
        }
        if(elem.getChild(TAG_CURRENT_RESULTS_SERVICE_ID) != null) {
            String currentServiceId = elem.getChildText(TAG_CURRENT_RESULTS_SERVICE_ID);
            folderViewFolder = (WritableDatabaseService) serviceGetter.getService(currentServiceId);
            if(folderViewFolder == null) {
                throw new XMLSerializationException("The results folder "+currentServiceId+" could not be found");
            }
            folderViewFolderAtLastResumePoint = folderViewFolder;
        }
        String sourceServiceId = elem.getChildText(TAG_SOURCE_SERVICE_ID);
        sourceService = (DatabaseService)serviceGetter.getService(sourceServiceId);
        if(sourceService == null) {
            throw new XMLSerializationException("The sequence database "+sourceServiceId+" could not be found");
        }
        String rootServiceId = elem.getChildText(TAG_ROOT_RESULTS_SERVICE_ID);
        rootSearchResultsService = (WritableDatabaseService) serviceGetter.getService(rootServiceId);
        if(rootSearchResultsService == null) {
            throw new XMLSerializationException("The results folder "+rootServiceId+" could not be found");
        }
        resultNames = new ArrayList<String>();
        Element namesElement = elem.getChild(TAG_RESULT_NAMES);
        // Only element children are taken as names, in stored order, which keeps resultIndex
        // pointing at the same query.
        for (Object obj : namesElement.getChildren()) {
            if(obj instanceof Element) {
                resultNames.add(((Element)obj).getText());
            }
        }
        foldersCreatedSinceLastResumePoint = new ArrayList<WritableDatabaseService>();
        Element foldersCreatedSinceResumeElement = elem.getChild(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME);
        for (Object obj : foldersCreatedSinceResumeElement.getChildren()) {
            if(obj instanceof Element) {
                String id = ((Element)obj).getText();
                GeneiousService service = serviceGetter.getService(id);
                if(service != null && service instanceof WritableDatabaseService) {
                    foldersCreatedSinceLastResumePoint.add((WritableDatabaseService) service);
                }
            }
        }

        this.documentsDownloadedSinceLastResumePoint = new ArrayList<URN>();
        Element docsElement = elem.getChild(TAG_DOWNLOADED_DOCUMENTS);
        for (Object obj : docsElement.getChildren()) {
            if(obj instanceof Element) {
                try {
                    documentsDownloadedSinceLastResumePoint.add(URN.fromXML((Element)obj));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse downloaded document URN", e);
                }
            }
        }

        this.documentsToDeleteWhenComplete = new ArrayList<URN>();
        Element toDeleteElement = elem.getChild(TAG_DOCUMENTS_TO_DELETE);
        for (Object obj : toDeleteElement.getChildren()) {
            if(obj instanceof Element) {
                try {
                    documentsToDeleteWhenComplete.add(URN.fromXML((Element)obj));
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Failed to parse document to delete URN", e);
                }
            }
        }

        queryDocs = new ArrayList<AnnotatedPluginDocument>();
        // The try block surrounds the whole loop, so a malformed query URN stops reading the
        // remaining queries but keeps the ones already read.
        try {
            Element qElem = elem.getChild(TAG_QUERY_URNS);
            if (qElem != null) {
                List childrenQUrns = qElem.getChildren();
                for (Object qUrnObj : childrenQUrns) {
                    Element qUrnElem = (Element)qUrnObj;
                    URN qUrn = URN.fromXML(qUrnElem);
                    queryDocs.add(DocumentUtilities.getDocumentByURN(qUrn));
                }
            }
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        
        sequenceSearchOperationUniqueId = elem.getChildText(TAG_SEQUENCE_SEARCH_OPERATION_UNIQUE_ID);
        Element optionsValuesElement = elem.getChild(TAG_SEARCH_OPTIONS_VALUES);
        if(optionsValuesElement != null) {
            try {
                // The options are rebuilt against the restored queries with an empty selection and
                // then filled from XML. On failure they are left null, so _add skips writing
                // history.
                searchOptions = new SequenceSearchOptions(queryDocs, new SequenceSelection(new ArrayList<>()), null);
                searchOptions.valuesFromXML(optionsValuesElement);
            } catch (DocumentOperationException e) {
                e.printStackTrace();
                searchOptions = null;
            }
        }

        // The listener and status provider are set up only after all services have been resolved;
        // any earlier throw leaves nothing registered.
        addServiceListener();
        statusProvider = new StatusProvider.Helper(){
            public void statusButtonPressed() {
                cancelSearch();
            }
        };
        statusProvider.fireStatusChanged(1, "Resuming Search...");
        updateStatus();
    }

    /**
     * Writes the snapshot fields rather than the live ones, together with the names, since-resume
     * lists, pending deletions and query URNs. The current folder, identifier, operation id and
     * options are written only when non-null, and the constructor treats each of them as optional.
     */
    public Element toXML() {
        Element root = new Element("SequenceSearchRetrieveCallback");
        Utils.addTextElement(root, TAG_ROOT_RESULTS_SERVICE_ID, rootSearchResultsService.getUniqueID());
        Utils.addTextElement(root, TAG_SOURCE_SERVICE_ID, sourceService.getUniqueID());
        if(folderViewFolderAtLastResumePoint != null) {
            Utils.addTextElement(root, TAG_CURRENT_RESULTS_SERVICE_ID, folderViewFolderAtLastResumePoint.getUniqueID());    
        }
        Utils.addTextElement(root, TAG_RESULT_INDEX, ""+resultIndexAtLastResumePoint);
        Utils.addTextElement(root, TAG_MESSAGE, messageAtLastResumePoint);
        Utils.addTextElement(root, TAG_PROGRESS, ""+progressAtLastResumePoint);
        Utils.addTextElement(root, TAG_INDETERMINANT, ""+ indeterminantAtLastResumePoint);
        if(searchResumptionIdentifier != null) {
            Utils.addTextElement(root, TAG_SEARCH_RESUMPTION_IDENTIFIER, searchResumptionIdentifier);
        }
        Element resultNamesElement = new Element(TAG_RESULT_NAMES);
        for (String name : resultNames) {
            Utils.addTextElement(resultNamesElement, "name", name);
        }
        root.addContent(resultNamesElement);

        Element foldersCreatedSinceResumeElement = new Element(TAG_FOLDERS_CREATED_SINCE_LAST_RESUME);
        for (WritableDatabaseService service : foldersCreatedSinceLastResumePoint) {
            Utils.addTextElement(foldersCreatedSinceResumeElement, "folder", service.getUniqueID());
        }
        root.addContent(foldersCreatedSinceResumeElement);

        Element downloadedDocsElement = new Element(TAG_DOWNLOADED_DOCUMENTS);
        for (URN urn : documentsDownloadedSinceLastResumePoint) {
            downloadedDocsElement.addContent(urn.toXML("urn"));
        }
        root.addContent(downloadedDocsElement);

        Element toDeleteElement = new Element(TAG_DOCUMENTS_TO_DELETE);
        for (URN urn : documentsToDeleteWhenComplete) {
            toDeleteElement.addContent(urn.toXML("urn"));
        }
        root.addContent(toDeleteElement);

        Element qUrnsElem = new Element(TAG_QUERY_URNS);
        root.addContent(qUrnsElem);
        for (AnnotatedPluginDocument document : queryDocs) {
            Element nextQUrn = document.getURN().toXML("query");
            qUrnsElem.addContent(nextQUrn);
        }
        
        if(sequenceSearchOperationUniqueId != null) {
            Utils.addTextElement(root, TAG_SEQUENCE_SEARCH_OPERATION_UNIQUE_ID, sequenceSearchOperationUniqueId);
        }

        if(searchOptions != null) {
            root.addContent(searchOptions.valuesToXML(TAG_SEARCH_OPTIONS_VALUES));
        }
        
        return root;
    }
    
    /**
     * Deserializing needs the constructor that takes the manager and service lookup, so this
     * method is refused.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use SequenceSearchRetreiveCallback(org.jdom.Element) instead");
    }

    /**
     * Rolls the current folder back to the last resume point. It removes the copies downloaded
     * since then, puts a placeholder view with the same notes into the folder while a duplicate of
     * the real view waits as pending, and deletes folders created since then. It then hands the
     * search to the source service and finishes it once that call returns.
     */
    public void resumeSearch() {
        if(folderViewFolder != null) {
            // Multi-query searches attach status to the root further down, so the folder receives
            // it only for a single query, and not for test folders.
            if(resultNames.size() == 1 && !folderViewFolder.getClass().getName().contains("Test")) {
                CommonUtilities.setServiceStatusProvider(folderViewFolder.getUniqueID(), statusProvider);
            }
            //remove any downloads that came in after the last resume point
            for (URN urn : documentsDownloadedSinceLastResumePoint) {
                try {
                    AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                    if(doc != null) {
                        folderViewFolder.removeDocument(doc, ProgressListener.EMPTY);
                    }
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            //keep a copy of the real folder view as the pending document and
            //put a dummy folder view (with the same notes) into the folder
            try {
                pendingFolderViewDocument = folderViewFolder.getFolderViewDocument();
                if(pendingFolderViewDocument != null) {
                    // Duplicated so the pending copy stays separate from the document being
                    // replaced in the folder.
                    pendingFolderViewDocument = DocumentUtilities.duplicateDocument(pendingFolderViewDocument, false);
                    AnnotatedPluginDocument dummy = createDummyFolderViewDocument(pendingFolderViewDocument);
                    copyNotes(pendingFolderViewDocument, dummy);
                    folderViewFolder.setFolderViewDocument(dummy, ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                //ignore
            }
            //remove folders created after the last resumption point
            for (WritableDatabaseService service : foldersCreatedSinceLastResumePoint) {
                try {
                    rootSearchResultsService.removeChildFolder(service.getFolderName());
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
            foldersCreatedSinceLastResumePoint.clear();
        }
        if(resultNames.size() > 1) {
            CommonUtilities.setServiceStatusProvider(rootSearchResultsService.getUniqueID(), statusProvider);
        }
        boolean succeeded = true;
        try {
            // A cancellation exception is not shown as a dialog, but it still counts as a failure
            // for searchFinished.
            sourceService.resumeSearch(searchResumptionIdentifier, this);
        } catch (DatabaseServiceException e) {
            if(!(e instanceof DocumentRetrievalCanceledException)) {
                e.printStackTrace();
                Dialogs.showMessageDialog(e.getMessage(), "Search Failed", null, Dialogs.DialogIcon.INFORMATION);
            }
            succeeded = false;
        }
        searchFinished(succeeded);
    }

    /**
     * Uses the root's name for multi-query searches and the sole query name otherwise; an empty
     * name list makes this throw.
     */
    public String getName() {
        return resultNames.size() > 1 ? rootSearchResultsService.getName() : resultNames.get(0);
    }

    /**
     * Only URNs are stored, so the documents are looked up again when searchFinished deletes them.
     */
    public void setDocumentToDeleteWhenSearchComplete(List<AnnotatedPluginDocument> queryDocuments) {
        for (AnnotatedPluginDocument queryDocument : queryDocuments) {
            documentsToDeleteWhenComplete.add(queryDocument.getURN());
        }
    }

    /**
     * _add writes history only when both values are set.
     */
    public void setSearchOptions(SequenceSearchOptions options, String operationUniqueId) {
        this.searchOptions = options;
        this.sequenceSearchOperationUniqueId = operationUniqueId;
    }

    /**
     * The message joins both texts, for example "failed to create results folder. " followed by
     * the cause's message; the cause must be non-null.
     */
    final static class CallbackException extends RuntimeException {
        public CallbackException(String message, Throwable cause) {
            super(message + ". " + cause.getMessage(), cause);
        }
    }
}
