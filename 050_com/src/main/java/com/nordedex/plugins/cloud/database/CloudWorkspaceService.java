/*
 * Represents one folder of a cloud workspace as a writable database service. Every instance wraps
 * a CloudWorkspace and turns folder and document operations into request objects handed to that
 * workspace's execute method. The root instance starts the workspace and loads the folder
 * hierarchy during initialize. Child folders are attached through an EarlyServiceAdder, and
 * waitForInitialization blocks until that attachment is done. A per-folder deleted flag is set on
 * removal or shutdown and read by wrapped progress listeners, so deleting a folder cancels its
 * running requests and silences their errors. Retrieval filters results through an intermediate
 * callback and registers it with a DocumentUpdater for later change notifications; folder view
 * documents, hidden folders and lazily built note type and workflow services are handled
 * alongside.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.FolderView;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.NucleusCloudService;
import com.nordedex.plugins.cloud.profiling.ProfilingContext;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;
import com.nordedex.plugins.cloud.primitives.BackgroundTask;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.primitives.LocalDocumentRecord;
import com.nordedex.plugins.cloud.primitives.OrganisationDetails;
import com.nordedex.plugins.cloud.primitives.SharingPermissions;
import com.nordedex.plugins.cloud.ui.DelayDialog;
import com.nordedex.plugins.cloud.ui.sharing.SharingDialog;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;
import com.nordedex.plugins.cloud.workspace.EarlyServiceAdder;
import com.nordedex.plugins.cloud.workspace.folders.FolderResult;
import com.nordedex.plugins.cloud.workspace.folders.LookupResult;
import com.nordedex.plugins.cloud.workspace.requests.AddDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.BrowseQueryRequest;
import com.nordedex.plugins.cloud.workspace.requests.BrowseRequest;
import com.nordedex.plugins.cloud.workspace.requests.CachePluginDocumentRequest;
import com.nordedex.plugins.cloud.workspace.requests.CountDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.CreateFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.DeleteFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.FolderViewFilterRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetAdditionalXmlRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetDocumentUrnsRequest;
import com.nordedex.plugins.cloud.workspace.requests.GetOrCreateFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.InitializeHierarchyRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListHiddenFoldersRequest;
import com.nordedex.plugins.cloud.workspace.requests.MoveDocumentRequest;
import com.nordedex.plugins.cloud.workspace.requests.MoveFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.OrganisationDetailsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RemoveDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.RenameFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.RetrieveRequest;
import com.nordedex.plugins.cloud.workspace.requests.SaveAdditionalXmlRequest;
import com.nordedex.plugins.cloud.workspace.requests.SaveDocumentsRequest;
import com.nordedex.plugins.cloud.workspace.requests.SearchRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetColorRequest;
import com.nordedex.plugins.cloud.workspace.requests.SetFolderViewRequest;
import com.nordedex.plugins.cloud.workspace.requests.UncacheRequest;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;
import com.nordedex.plugins.cloud.workspace.search.SearchCapabilities;
import com.nordedex.plugins.cloud.workspace.search.SearchQueryHelper;
import com.nordedex.plugins.cloud.workspace.tasks.CancellableTask;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Instances come only from the static factories at the end of the class, because the constructor
 * is private. createHiddenFolder builds on createFromParts, and copyOf makes a fresh instance that
 * keeps the same folder id and workspace.
 */
public final class CloudWorkspaceService extends WritableDatabaseService {



    // Hidden folder that stores documents added only as references
    public static final String REFERENCED_ONLY_DOCUMENTS_FOLDER = "referencedOnlyDocuments";

    // Used by NoteTypeCloudService to store annotation definition documents in associated workspace
    private static final String ANNOTATION_DEFINITIONS_FOLDER = "annotationDefinitions";

    // Used by WorkflowsCloudService to store workflow documents in associated workspace
    private static final String WORKFLOW_STORAGE_FOLDER = "workflowStorage";
    /**
     * Key that _getHiddenFolder routes to a WorkflowsCloudService, alongside
     * WORKFLOW_STORAGE_FOLDER, without sending any folder request.
     */
    private static final String SHARED_WORKFLOW_STORAGE_FOLDER = "workflowStorage_shared";

    /**
     * Shared by every folder service of one workspace tree. All server work in this class goes
     * through its execute, schedule or executeInBackground methods.
     */
    private final CloudWorkspace workspace;


    /**
     * Built lazily and only on the root instance. Non-root folders ask the root for it, so each
     * workspace tree holds at most one.
     */
    private volatile NoteTypeCloudService noteTypeService;
    private volatile WorkflowsCloudService workflowsService;

    /**
     * Follows the same lazy, root-only scheme as workflowsService. It is the instance returned
     * when getWorkflowsService is called with true.
     */
    private volatile WorkflowsCloudService sharedWorkflowsService;

    private final ProfilingContext profilingContext;
    private final DocumentUpdater documentUpdater;
    /**
     * Cache for getSearchFields. It stays null until the first call builds it, and it is volatile
     * so that other threads see the finished array.
     */
    private volatile QueryField[] searchFields = null;

    private Object searchFieldsLock = new Object();

    /**
     * Registered as a service listener in the constructor. addChildService and removeChildService
     * go through it, and its hasPendingServices result tells waitForInitialization whether
     * children are still being attached.
     */
    private final EarlyServiceAdder serviceAdder;

    /**
     * Set through markDeleted by folder removal and _shutdown, and cleared again by
     * markTreeUndeleted. isDeleted and both progress wrappers read it, so running requests for
     * this folder stop once it is set.
     */
    private final AtomicBoolean deleted = new AtomicBoolean(false);
    /**
     * Becomes true when initialize finishes, even if startup failed. waitForInitialization polls
     * it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * URN of this folder's folder view document, or null for an ordinary folder. It is changed by
     * setFolderViewUuid, and _retrieve compares it against a snapshot so that results are dropped
     * once the view changes.
     */
    @Nullable private URN folderViewDocumentUrn;

    /**
     * Name-to-element map behind the hidden element methods, guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, Element> hiddenElements = new HashMap<>();
    /**
     * Serialises applyToFolderView, so that two edits to the folder view and their saves do not
     * interleave.
     */
    private final Object folderViewLock = new Object();

    /**
     * Static cache of the URN assigner. Once getAssignerForCreatingUrn fills it, every instance
     * returns the same value.
     */
    private static volatile String assigner = null;

    /**
     * Create a CloudWorkspaceService that represents a folder with the given parameters.
     *
     * @param folderViewDocumentUrn  Folder View Document URN.  Nullable.
     */
    private CloudWorkspaceService(UUID folderUuid, CloudWorkspace workspace, FolderName folderName, SharingPermissions permissions,
                                  @Nullable URN folderViewDocumentUrn) {
        // Checked first, because the next lines read the profiling context from the workspace.
        Preconditions.checkNotNull(workspace);
        this.cloudFolderId = folderUuid;
        this.workspace = workspace;
        this.profilingContext = workspace.getProfilingContext();
        this.folderName = folderName;
        this.permissions = permissions;
        this.folderViewDocumentUrn = folderViewDocumentUrn;
        // The adder receives the listener returned by getGeneiousServiceListener. It is then
        // registered as a listener itself, so it sees this folder's service events.
        this.serviceAdder = new EarlyServiceAdder(this, getGeneiousServiceListener());
        addGeneiousServiceListener(serviceAdder);
        // Each folder gets its own DocumentUpdater, which holds the callbacks of searches and
        // browses started on this folder.
        this.documentUpdater = new DocumentUpdater();
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);

        // Only checked when assertions are enabled. Without them, a second call runs the body
        // again.
        assert !initialized.get() : "Service already initialised: " + describe();

        try {
            // Child folders skip this block. Only the root starts the workspace and loads the
            // hierarchy, and only when the workspace reports itself available.
            if (isRoot() && workspace.isAvailable()) {
                startWorkspace(workspace);
            }
        } finally {
            // Set in finally, so a failing startup still lets waitForInitialization stop polling
            // this flag.
            initialized.set(true);
        }
    }

    /**
     * Starts the workspace and loads its folders. On a RequestExecutionException it logs the
     * trace, shuts this service down, stops the workspace and shows a dialog. A
     * BackendServerDownException shows its own message; any other failure shows a generic support
     * hint.
     */
    private void startWorkspace(CloudWorkspace cloudWorkspace) {
        try {
            cloudWorkspace.ensureStarted(ProgressListener.EMPTY);
            initializeFolderHierarchy(cloudWorkspace, ProgressListener.EMPTY);
        } catch (RequestExecutionException e) {
            Logs.severe(StringUtilities.formatStackTrace(e));

            shutdown();
            cloudWorkspace.stop();

            String message = e instanceof BackendServerDownException
                    ? e.getMessage()
                    : "If this issue persists please contact support" ;

            Dialogs.showMessageDialog(message, "Failed to start " + CloudPlugin.getCloudName());
        }
    }

    /**
     * Always builds the request for the workspace's root service, whichever service triggers it.
     * The listener is passed through for progress only.
     */
    private static void initializeFolderHierarchy(CloudWorkspace cloudWorkspace, ProgressListener listener) throws RequestExecutionException {
        if(CloudFeatures.isDebugLogging()) Logs.info("Cloud: Initializing workspace folder hierarchy...");
        cloudWorkspace.execute(new InitializeHierarchyRequest(cloudWorkspace.getRootService(), listener));
    }

    /**
     * Waits for this service and any child services to be ready
     */
    public void waitForInitialization() {
        // Polls with a growing sleep of 0 ms, then 1, 2, 3 and so on. After the sleeps 0 through
        // k, the total is k(k+1)/2 ms. The total first passes 5000 after the 100 ms sleep (5050
        // ms), and from then on every further pass logs a line. Once this service is ready, the
        // same wait is repeated for each child folder in turn.
        int millisDelta = 0;
        int totalWaitMillis = 0;
        while (true) {
            if (!initialized.get() || serviceAdder.hasPendingServices()) {
                ThreadUtilities.sleep(millisDelta);
                totalWaitMillis += millisDelta;
                millisDelta += 1;
            } else {
                break;
            }
            if (totalWaitMillis > 5000) {
                Logs.info("Cloud: Waited " + totalWaitMillis + " so far for " + describe() + " to initialize...");
            }
             // Leaves the loop once shutdown has begun, even if initialization or child attachment
             // is still pending.
             if (hasShutdownOrStartedShuttingDown()) {
                break;
            }
        }
        // The child list is read only after the loop, so children that were pending in the adder
        // are attached before they are waited on.
        for (CloudWorkspaceService cloudWorkspaceService : getChildWorkspaces()) {
            cloudWorkspaceService.waitForInitialization();
        }
    }

    @Override
    public String getNameForSorting() {
        // The leading spaces make the root sort before folders whose names begin with a letter or
        // digit under plain string order, because a space has a lower character code.
        if (isRoot()) {
            return "  2-Workspace";
        }
        return getName();
    }

    @Override
    public boolean implementsEfficientBatchMethods() {
        // Reporting true lets callers hand over whole batches. Adding, removing and saving each
        // send a single request per batch.
        return true;
    }

    @Override
    public QueryField[] getSearchFields() {
        // Double-checked locking: the volatile read skips the lock once the array is built. The
        // second check inside the lock stops two threads from both building it.
        if (searchFields == null) {
            synchronized (searchFieldsLock) {
                if (searchFields == null) {
                    List<DocumentField> allFields = DocumentField.ALL_STANDARD_FIELDS;
                    SearchCapabilities searchCapabilities = workspace.getCapabilities().getSearchCapabilities();

                    List<QueryField> result = new ArrayList<>();

                    for (DocumentField field : allFields) {
                        // A standard field is offered only when the workspace's search
                        // capabilities accept its value type and list at least one condition for
                        // it. A type with zero conditions is skipped, because a query field needs
                        // a condition to pick.
                        if (searchCapabilities.supportsValueType(field.getValueType())) {

                            Condition[] conditions = searchCapabilities
                                    .getConditions(field.getValueType()).toArray(Condition[]::new);

                            if (conditions.length == 0) {
                                continue;
                            }

                            QueryField queryField = new QueryField(field, conditions);
                            result.add(queryField);
                        }
                    }

                    // The finished array is published in one write, so readers never see a
                    // half-filled result.
                    searchFields = result.toArray(new QueryField[0]);
                }
            }
        }
        return searchFields;
    }

    @Override
    protected URN createUrnForThisDatabase() {
        // The database URN comes from the workspace's URN mapper, the same mapper that converts
        // document URNs to and from cloud ids below.
        return workspace.getUrnMapper().createDatabaseUrn();
    }

    private Optional<UUID> findCloudIdForUrn(URN urn) {
        // Returns empty when the mapper cannot derive a cloud id from the URN. Callers either skip
        // such URNs or throw.
        return workspace.getUrnMapper().toCloudId(urn);
    }

    /**
     * Resolves a document's cloud id, or throws IllegalArgumentException naming the document and
     * its URN. In either case this happens before any request is built for that document.
     */
    private UUID getCloudIdForDocument(AnnotatedPluginDocument document) {
        Optional<UUID> maybeCloudId = findCloudIdForUrn(document.getURN());

        if (maybeCloudId.isEmpty()) {
            URN urn = document.getURN();
            String message = "Cannot resolve Cloud document ID from URN for '" + document.getName() +
                    "' (urn=" + urn + "), not saving additional per-document XML";
            throw new IllegalArgumentException(message);
        }

        return maybeCloudId.get();
    }

    @Override
    protected void addDocumentsImplementation(
            List<DocumentToAdd> documents,
            ProgressListener progressListener
    ) throws DatabaseServiceException {
        // Builds one AddDocumentsRequest for the whole batch. Each document is paired with its
        // destination folder and its cloud id, plus an empty property map. Documents without a
        // destination go to the hidden referenced-only folder. The progress listener is wrapped so
        // the batch cancels if this folder or any destination is deleted.
        ArrayList<AddDocumentsRequest.Entry> entries = new ArrayList<>();

        // Resolved once before the loop, even when every document names its own destination.
        final CloudWorkspaceService defaultDestination = asCloudWorkspaceService(getReferencedOnlyFolder());

        List<CloudWorkspaceService> allDestinations = new ArrayList<>();

        for (DocumentToAdd documentToAdd : documents) {
            CloudWorkspaceService destination;
            if (documentToAdd.getDestination() == null) {
                destination = defaultDestination;
            } else {
                // A destination that is not a CloudWorkspaceService makes asCloudWorkspaceService
                // throw IllegalStateException before any request is sent.
                destination = asCloudWorkspaceService(documentToAdd.getDestination());
            }
            AnnotatedPluginDocument addedDocument = documentToAdd.getDocument();
            // An unmappable URN also throws here, before the request is built, so a failing batch
            // sends nothing.
            UUID cloudId = getCloudIdForDocument(addedDocument);
            entries.add(new AddDocumentsRequest.Entry(destination, cloudId, addedDocument, Map.of()));
            // The list holds one entry per document and may repeat a folder. The wrapper below
            // only checks each entry for deletion.
            allDestinations.add(destination);
        }

        ProgressListener wrappedProgressListener = wrapProgressListenerForServices(progressListener, allDestinations);

        AddDocumentsRequest request = new AddDocumentsRequest(entries, wrappedProgressListener);
        workspace.execute(request);
    }

    CloudWorkspaceService getReferencedOnlyFolder() throws DatabaseServiceException {
        // The false flag asks for a folder that is not per-user. The cast relies on the assert's
        // expectation that this hidden folder is a CloudWorkspaceService.
        WritableDatabaseService hiddenFolder = getHiddenFolder(REFERENCED_ONLY_DOCUMENTS_FOLDER, false);
        assert hiddenFolder instanceof CloudWorkspaceService;
        return (CloudWorkspaceService) hiddenFolder;
    }

    /**
     * Used by requestChildFolders. A hidden folder accepts no sub-folders, which matches the
     * reason getReasonCantMoveTo gives for hidden move targets.
     */
    private static void checkNotHidden(String operationFriendlyName, CloudWorkspaceService service) throws DatabaseServiceException {
        if (service.isHidden()) {
            throw new DatabaseServiceException(operationFriendlyName + " is not supported for hidden folders", false);
        }
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener)
            throws DatabaseServiceException {
         // A plain copy stores no extra properties and passes null, so no URN is forced on the
         // copy.
         return _addDocumentCopyWithProperties(annotatedDocument, progressListener, Map.of(), null);
    }

    @Override
    protected AnnotatedPluginDocument _addDocumentCopyWithProperties(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Map<String, Object> propertiesToStore, URN urnToUseForAddedDocument) throws DatabaseServiceException {
        AtomicReference<URN> pluginDocumentUrn = new AtomicReference<>();
        // Makes the copy that will be stored in this folder. It reads the source's plugin XML
        // through the method reference and passes urnToUseForAddedDocument along.
        AnnotatedPluginDocument result = duplicateDocumentAndDealWithReferencedDocuments(
                annotatedDocument,
                annotatedDocument::getPluginDocumentXml,
                pluginDocumentUrn,
                urnToUseForAddedDocument
        );

        // The copy's URN must map to a cloud id. If it does not, IllegalArgumentException is
        // thrown before anything is sent.
        UUID cloudId = getCloudIdForDocument(result);

        ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);
        // Five subtasks with weights 0.1, 0.05, 0.1, 0.05 and 0.7, summing to 1.0. They are: read
        // the hidden XML, write it to the copy, read the user XML, write it, and upload. So the
        // four XML steps together fill 30% of the bar.
        CompositeProgressListener progress = new CompositeProgressListener(wrappedProgressListener, 0.1, 0.05, 0.1, 0.05, 0.7);

        try {
            progress.beginSubtask();
            // Hidden XML (true) and user XML (false) are copied in two separate passes, so both
            // kinds travel with the copy.
            Map<String, ElementProvider> originalHiddenAdditionalXml = annotatedDocument.getAdditionalXml(true, progress);
            progress.beginSubtask();
            result.setAdditionalXml(originalHiddenAdditionalXml, true, progress);

            progress.beginSubtask();
            Map<String, ElementProvider> originalUserAdditionalXml = annotatedDocument.getAdditionalXml(false, progress);
            progress.beginSubtask();
            result.setAdditionalXml(originalUserAdditionalXml, false, progress);

        } catch (IOException e) {
            // The IOException itself is not attached; only this message reaches the caller.
            throw new DatabaseServiceException("Failed to retrieve additional XML from source document", false);
        }
        // Starts the last subtask, worth 70%. The request itself reports through
        // wrappedProgressListener.
        progress.beginSubtask();

        // Stores the copy in this folder with the given properties. The copy is returned once
        // execute completes.
        AddDocumentsRequest request = new AddDocumentsRequest(this, cloudId, result, propertiesToStore, wrappedProgressListener);
        workspace.execute(request);

        return result;
    }

    protected AnnotatedPluginDocument _addReferencedOnlyDocumentCopy(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // Delegates to the hidden referenced-only folder's public addDocumentCopy, so the copy
        // lands there rather than in this folder.
        return getReferencedOnlyFolder().addDocumentCopy(annotatedDocument, progressListener);
    }

    @Override
    protected void _removeDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // A single removal reuses the batch path, so both forms send exactly one request.
        _removeDocuments(List.of(annotatedDocument), progressListener);
    }

    @Override
    protected void _removeDocuments(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener) throws DatabaseServiceException {
        ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);
        // Only the documents are passed in the request; their folders are not.
        RemoveDocumentsRequest request = new RemoveDocumentsRequest(annotatedDocuments, wrappedProgressListener);
        workspace.execute(request);
    }

    @Override
    protected boolean _moveDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DatabaseServiceException {
        // The assert runs only with assertions enabled. The request uses just the document URN and
        // this folder's id, so the source folder plays no further part.
        DatabaseService sourceDatabase = doc.getDatabase();

        assert (sourceDatabase instanceof CloudWorkspaceService);

        MoveDocumentRequest request = new MoveDocumentRequest(doc.getURN(), cloudFolderId);
        // This folder is the destination. The workspace's Boolean result is returned as the
        // success flag.
        Boolean requestResult = workspace.execute(request);

        return requestResult;
    }

    @Override
    public boolean saveDocument(AnnotatedPluginDocument docToSave,
                                boolean onlyAnnotatedDocumentHasChanged,
                                ProgressListener progress) throws DatabaseServiceException {
        // A single save goes through saveDocumentsAnywhereWithinDatabase with a one-element list,
        // so the document may sit in any folder of this database.
        return saveDocumentsAnywhereWithinDatabase(List.of(docToSave), onlyAnnotatedDocumentHasChanged, progress);
    }

    @Override
    protected boolean _saveDocumentsAnywhereWithinDatabase(List<AnnotatedPluginDocument> documentsToSave,
                                                           boolean onlyAnnotatedDocumentHasChanged,
                                                           ProgressListener progressListener) throws DatabaseServiceException {
        // Wrapping makes the save cancel if this folder is deleted while it runs.
        ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);
        SaveDocumentsRequest request = new SaveDocumentsRequest(documentsToSave, onlyAnnotatedDocumentHasChanged, wrappedProgressListener);
        try {
            return workspace.execute(request);
        } catch (RequestCancelledException e) {
            if (wrappedProgressListener.isCanceled()) {
                return false;
            }
            assert false : "RequestCancelledException was thrown, but the progress listener is not cancelled";
            throw e;
        }
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        // The tree label is just the folder name, whatever the two flags say.
        return getFolderName();
    }

    @Override
    public WritableDatabaseService createFolderViewFolder(String folderName, AnnotatedPluginDocument folderViewDocument) throws DatabaseServiceException {
        // Asking for a single name yields exactly one result, which is either a new folder or the
        // existing folder of that name.
        List<FolderResult> addedFolders = requestChildFolders(List.of(folderName), ProgressListener.EMPTY);
        assert addedFolders.size() == 1 : "Only requested a single folder to be created";
        FolderResult addedFolder = addedFolders.get(0);
        // An existing folder is refused rather than given this view document, so a plain folder is
        // never turned into a view through a name clash.
        if (addedFolder.alreadyExisted) {
            throw new DatabaseServiceException("Unable to create a folder view folder with the same name as another", false);
        }

        final CloudWorkspaceService service = addedFolder.service;
        // The view is set by a separate request after the folder is created, with no progress
        // reporting.
        service.setFolderViewDocument(folderViewDocument, ProgressListener.EMPTY);
        return service;
    }

    @Override
    public void setFolderViewDocument(@Nullable AnnotatedPluginDocument folderViewDocument, ProgressListener parentProgress) throws DatabaseServiceException {
        // A null document clears the view. Otherwise a copy of the document is stored, a blank
        // name becomes "Results", and the copy's cloud id goes into the request together with the
        // current folder view document. Progress is split 95% and 5% between two stages of the
        // request.
        ProgressListener metaProgress = wrapProgressListener(parentProgress);
        CompositeProgressListener progress = new CompositeProgressListener(metaProgress, 0.95, 0.05);

        AnnotatedPluginDocument newFolderViewDocument = null;
        UUID cloudId = null;

        if (folderViewDocument != null) {
            newFolderViewDocument = duplicateDocumentAndDealWithReferencedDocuments(folderViewDocument, folderViewDocument::getPluginDocumentXml,
                    new AtomicReference<>(), null);
            if (newFolderViewDocument.getName().isBlank()) {
                newFolderViewDocument.setName("Results");
            }
            cloudId = getCloudIdForDocument(newFolderViewDocument);
        }

        SetFolderViewRequest request =
                new SetFolderViewRequest(this, cloudId, newFolderViewDocument, getFolderViewDocument(), progress);

        workspace.execute(request);
    }

    @Override
    protected AnnotatedPluginDocument _getFolderViewDocument() throws DatabaseServiceException {
        // Read once into a local, so a concurrent setFolderViewUuid cannot null the field between
        // the check and the request.
        URN fvUrn = folderViewDocumentUrn;
        if (fvUrn == null) {
            return null;
        }
        RetrieveRequest request = new RetrieveRequest(ProgressListener.EMPTY, new URN[]{fvUrn});
        List<LocalDocumentRecord> folderViewDocs = workspace.execute(request);

        // A view URN whose document the workspace no longer returns is treated as having no view.
        if (folderViewDocs.isEmpty()) {
            return null;
        }

        LocalDocumentRecord response = folderViewDocs.get(0);

        return response.getDocument();
    }

    @Override
    public void setFolderViewDocuments(Map<WritableDatabaseService, AnnotatedPluginDocument> folderViewDocument, ProgressListener progressListener) throws DatabaseServiceException {
        // Pure delegation to the base class, with no cloud-specific handling for the batch.
        super.setFolderViewDocuments(folderViewDocument, progressListener);
    }

    /**
     * Returns the existing child of that name or a newly created one, because requestChildFolders
     * reports both cases. If the request fails while this folder is deleted, a clearer message
     * replaces the original exception.
     */
    public CloudWorkspaceService getOrCreateChildFolder(String childFolderName) throws DatabaseServiceException {
        try {
            List<FolderResult> childFolders =
                    requestChildFolders(List.of(childFolderName), ProgressListener.EMPTY);
            assert childFolders.size() == 1;
            final CloudWorkspaceService newFolder = childFolders.get(0).service;
            assert newFolder != null;
            return newFolder;
        } catch (DatabaseServiceException e) {
            if (isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            throw e;
        }
    }

    @Override
    public List<WritableDatabaseService> createChildFolders(List<String> folderNames, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // Maps each FolderResult to its service in the order the request returns them,
            // dropping the alreadyExisted flag.
            return requestChildFolders(folderNames, progressListener).stream().map(evt -> evt.service).collect(Collectors.toList());
        } catch (DatabaseServiceException e) {
            if (isDeleted()) {
                throw new DatabaseServiceException("Folder can not be created in deleted or moved folders.", false);
            }
            throw e;
        }
    }

    /**
     * Refuses hidden folders, then blocks in waitForInitialization before sending one
     * CreateFolderRequest for all the names.
     */
    private List<FolderResult> requestChildFolders(List<String> childFolderNames, ProgressListener progressListener) throws DatabaseServiceException {
        checkNotHidden("Child folder", this);
        waitForInitialization();

        ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);

        CreateFolderRequest request = new CreateFolderRequest(this, childFolderNames, wrappedProgressListener);

        return workspace.execute(request);
    }


    @Override
    public void moveTo(final WritableDatabaseService newParent) throws DatabaseServiceException {
        // Unsupported targets are ignored silently instead of raising an error. canMoveTo already
        // rejects anything outside this workspace.
        if (!canMoveTo(newParent)) {
            return;
        }
        if (newParent instanceof CloudWorkspaceService) {
            moveInto(asCloudWorkspaceService(newParent));
        } else {
            moveOutsideWorkspace(newParent);
        }
    }

    @Override
    public boolean canMoveTo(WritableDatabaseService newParent) {
        // Accepts only cloud folders of the same workspace, compared by root folder id, and then
        // defers to getReasonCantMoveTo. A null reason means the move is allowed.
        if (!(newParent instanceof CloudWorkspaceService)) return false;
        final CloudWorkspaceService newParentCws = (CloudWorkspaceService) newParent;
        if (!getWorkspace().getRootFolderId().equals(newParentCws.getWorkspace().getRootFolderId())) {
            //Plugin can't drag outside of a cloud workspace.
            return false;
        }
        return getReasonCantMoveTo(newParent) == null;
    }

    @Override
    protected String getReasonCantMoveTo(WritableDatabaseService newParent) {
        // Reasons from the base class win; only after them is a hidden target rejected.
        String reasonCantMoveTo = super.getReasonCantMoveTo(newParent);
        if (reasonCantMoveTo != null) {
            return reasonCantMoveTo;
        } else if (newParent.isHidden()) {
            return "Hidden folders do not support sub-folders";
        }
        else return null;
    }

    private void moveInto(CloudWorkspaceService newParent) throws DatabaseServiceException {
        // Checked again here through root unique ids, which embed the same root folder id that
        // canMoveTo compares.
        checkSameWorkspace(newParent);
        MoveFolderRequest request = new MoveFolderRequest(this, newParent);
        workspace.execute(request);
    }

    private void checkSameWorkspace(CloudWorkspaceService newParent) throws DatabaseServiceException {
        // getRootUniqueId is "CloudWorkspace " followed by the root folder id, so equal ids give
        // equal strings.
        final boolean sameWorkspace = newParent.getRootUniqueId().equals(getRootUniqueId());
        if (!sameWorkspace) {
            throw new DatabaseServiceException("Moving folder(s) into another cloud workspace is not supported", false);
        }
    }

    private void moveOutsideWorkspace(WritableDatabaseService newParent) throws DatabaseServiceException {
        throw new DatabaseServiceException("Moving folders outside of cloud workspace is not yet implemented", false);
    }

    @Override
    public List<URN> getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(Collection<URN> urns,
                                                                               ProgressListener progressListener) throws DatabaseServiceException {

        // keep only URNs that map to a cloud document ID
        List<URN> validUrns = new ArrayList<>();
        // Filtering first lets unmappable URNs drop out quietly instead of reaching the request.
        // An input with none left returns an empty list without contacting the workspace.
        for (URN urn : urns) {
            Optional<UUID> cloudId = findCloudIdForUrn(urn);
            if (cloudId.isPresent()) {
                validUrns.add(urn);
            }
        }

        if (validUrns.isEmpty()) {
            return List.of();
        }

        ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);

        GetDocumentUrnsRequest request = new GetDocumentUrnsRequest(wrappedProgressListener, validUrns);

        // Returns whatever subset of the valid URNs the request reports.
        List<URN> results = workspace.execute(request);

        return results;
    }

    @Override
    public boolean containsDocumentAnywhereWithinDatabase(URN urn) throws DatabaseServiceException {
        // True only when exactly one URN comes back. An unmappable URN is filtered out and
        // therefore yields false.
        return getDocumentURNsOfDocumentsContainedAnywhereWithinDatabase(List.of(urn), ProgressListener.EMPTY).size() == 1;
    }

    @Override
    public boolean containsDocumentInThisFolder(URN urn) throws DatabaseServiceException {
        // The root refuses the question outright. Every other folder answers by looking up the
        // document's stored location.
        if (this == workspace.getRootService()) {
            throw new DatabaseServiceException("Not supported", false);
        }

        RetrieveRequest request = new RetrieveRequest(ProgressListener.EMPTY, new URN[]{urn});

        List<LocalDocumentRecord> results = workspace.execute(request);

        if (results.isEmpty()) {
            return false;
        }

        assert results.size() == 1 : "Requested 1 document but got " + results.size() + " results back";

        LocalDocumentRecord document = results.get(0);

        // Compares the stored folder id with this folder's own id, so a document in a sub-folder
        // does not count.
        return Objects.equals(document.location.folderId, cloudFolderId);
    }

    /**
     * @return The folder that the document is stored in
     */
    @Override
    public WritableDatabaseService getDocumentLocation(URN urn) throws DatabaseServiceException {
        // The listener is wrapped only so the lookup cancels if this folder is deleted. Null is
        // returned in several cases: the document is unknown, its folder is not writable, that
        // folder's parent is not a cloud folder (as for documents directly in the root), or that
        // parent is hidden. The asserts mark two of these cases as unexpected.
        ProgressListener progress = ProgressListener.EMPTY;
        progress = wrapProgressListener(progress);

        RetrieveRequest request = new RetrieveRequest(progress, new URN[]{urn});

        List<LocalDocumentRecord> results = workspace.execute(request);
        if (results.isEmpty()) {
            return null;
        }
        assert results.size() == 1;

        LocalDocumentRecord document = results.get(0);

        AnnotatedPluginDocument annotatedDocument = document.getDocument();

        DatabaseService parent = annotatedDocument.getDatabase();

        if (parent == null) {
            assert false : "Document in store had no parent";
            return null;
        }

        if (!(parent instanceof WritableDatabaseService)) {
            assert false : "Document in store was not parented to a Writable Database Service";
            return null;
        }

        GeneiousService grandparent = parent.getParentService();

        if (!(grandparent instanceof CloudWorkspaceService)) {
            return null;
        }
        if (((CloudWorkspaceService) grandparent).isHidden()) {
            return null;
        }
        return (WritableDatabaseService) parent;
    }

    public String getFolderName() {
        return getName();
    }

    @Override
    protected String getRootUniqueId() {
        // A fixed prefix plus the root folder id, so every folder in one tree returns the same
        // value. checkSameWorkspace relies on this, and so does the browse task name in _retrieve.
        return "CloudWorkspace " + workspace.getRootFolderId().toString();
    }

    @Override
    protected boolean _canRemoveChildFolder(String serviceName) {
        // A missing child (null fails instanceof) or a non-cloud child cannot be removed. Cloud
        // children also need edit permission.
        WritableDatabaseService childService = getChildService(serviceName);
        if(childService instanceof CloudWorkspaceService) {
            return asCloudWorkspaceService(childService).getPermissions().canEdit();
        }
        return false;
    }

    @Override
    public boolean isReadOnly() {
        // The root is always read-only for documents, as is any folder without edit permission or
        // in a read-only workspace.
        return isRoot() || !permissions.canEdit() || workspace.isReadOnly();
    }

    @Override
    public boolean canModifySubFolders() {
        // Unlike isReadOnly, the root always allows sub-folder changes.
        return isRoot() || getPermissions().canEdit();
    }

    @Override
    public void removeChildFolder(String childFolderName) throws DatabaseServiceException {
        removeChildFolder(childFolderName, ProgressListener.EMPTY);
    }

    @Override
    public void removeChildFolder(String childFolderName, ProgressListener progressListener) throws DatabaseServiceException {
        // An unknown name is a silent no-op.
        final Optional<CloudWorkspaceService> maybeChildFolder = getChildWorkspace(childFolderName);

        if (maybeChildFolder.isPresent()) {
            final CloudWorkspaceService childFolder = maybeChildFolder.get();

            // Permission is checked on the child, not on this folder.
            childFolder.checkModifiable();

            // The subtree is marked deleted before the request, so anything running against it
            // cancels through the wrapped listeners and _retrieve returns early. A failure reverts
            // the marks.
            childFolder.markTreeDeleted();

            DeleteFolderRequest request = new DeleteFolderRequest(childFolder, progressListener);
            try {
                workspace.execute(request);
            } catch (RequestExecutionException e) {
                // If this folder itself is now deleted, for example because an ancestor was
                // removed at the same time, the error is swallowed and the marks stay.
                if (isDeleted()) {
                    // Deleted the folder or one of its ancestors
                } else {
                    childFolder.markTreeUndeleted();
                    throw e;
                }
            }
        }
    }

    @Override
    public void renameFolder(String newFolderName) throws DatabaseServiceException {
        // Uses the same permission check and the same swallow-when-deleted rule as
        // removeChildFolder.
        checkModifiable();

        RenameFolderRequest request = new RenameFolderRequest(this, new FolderName(newFolderName));

        try {
            workspace.execute(request);
        } catch (RequestExecutionException e) {
            if (isDeleted()) {
                // Deleted the folder or one of its ancestors
            } else {
                throw e;
            }
        }
    }

    protected Icons _getIcons() {
        // Icons are chosen in this order: explicit icons from setIcons, then the root's cloud
        // icons, then a folder view icon, then a padlock or a plain folder. So a read-only folder
        // view shows the folder view icon, not the padlock.
        if (icons != null) {
            return icons;
        }
        if (isRoot()) {
            return NucleusCloudService.ICONS;
        }

        Icons base = StandardIcons.folder.getIcons();

        if (!getPermissions().canEdit() || workspace.isReadOnly()) {
            base = StandardIcons.folderPadlock.getIcons();
        }

        if (folderViewDocumentUrn != null) {
            return StandardIcons.folderSearch.getIcons();
        }

        return base;
    }

    protected String _getHelp() {
        // The root gets the long HTML help text, while sub-folders get a one-line message.
        if (isRoot()) {
            return "A folder in " + CloudPlugin.getCloudName() + " stores your documents securely on a server hosted " +
                    "by " + Geneious.getName() + ".<br><br>" + "For more information on " +
                    CloudPlugin.getCloudName() +
                    ", please refer to the <a href=\"https://help.example/hc/en-us/articles/10809028854548\">online " +
                    "help</a>.";
        }
        return "Documents stored in this folder are uploaded to " + CloudPlugin.getCloudName();
    }

    protected void _retrieve(URN[] urns,
                             RetrieveCallback callback) throws DatabaseServiceException {
        // The callback itself is the listener being wrapped, so cancelling it or deleting this
        // folder stops the request. Records are passed on only after execute returns, each with
        // empty search properties.
        ProgressListener progressListener = wrapProgressListener(callback);
        List<LocalDocumentRecord> documents = workspace.execute(new RetrieveRequest(progressListener, urns));
        for (LocalDocumentRecord doc : documents) {
            callback.add(doc.document, Map.of());
        }
    }

    protected void _retrieve(final Query query,
                             final RetrieveCallback originalCallback,
                             final URN[] excludedUrns) throws DatabaseServiceException {

        // A deleted folder returns nothing and sends no request.
        if(isDeleted()) {
            return;
        }

        // Sits between the request and the caller's callback. It forwards only documents that
        // match this folder and remembers their URNs, so removals are forwarded only for documents
        // the caller has actually seen.
        RetrieveCallback intermediateCallback = new RetrieveCallback(originalCallback) {


            // Built once from the array; any document whose URN is listed there is never
            // forwarded.
            private final Set<URN> urnsToNotRetrieve = Sets.newHashSet(excludedUrns);

            private final Set<URN> retrievedUrns = new HashSet<>();

            // Snapshot of the view URN taken when the retrieve starts, stored as a copy.
            private final URN folderViewUrn = folderViewDocumentUrn == null ? null : new URN(folderViewDocumentUrn);

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Only annotated documents are expected here; a bare PluginDocument throws
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
            }

            private boolean matchesFolder(AnnotatedPluginDocument document) {
                // Becomes false once setFolderViewUuid has changed this folder's view URN since
                // the snapshot, so results from the old view are dropped. For example, if the
                // snapshot is null and a view is set later, every further document is rejected.
                final boolean matchesFolderView = Objects.equals(folderViewUrn, folderViewDocumentUrn);
                // Browses keep only documents whose database is this very folder. Searches skip
                // this test, which lets documents from sub-folders through.
                final boolean inCurrentFolder = !query.isBrowse() || Objects.equals(CloudWorkspaceService.this, document.getDatabase());
                final boolean excluded = urnsToNotRetrieve.contains(document.getURN());
                return inCurrentFolder && !excluded && matchesFolderView;
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if (matchesFolder(document)) {
                    // The URN is recorded before forwarding, so a later remove for that document
                    // is passed through.
                    retrievedUrns.add(new URN(document.getURN()));
                    originalCallback.add(document, searchResultProperties);
                }
            }

            @Override
            public void remove(AnnotatedPluginDocument document) {
                // Removals of documents that were never forwarded stop here.
                if (!retrievedUrns.contains(document.getURN())) return;
                super.remove(document);
            }
        };

        RetrieveCallback callback = intermediateCallback;

        // Searches get an extra wrapper from SearchQueryHelper; browses use the filtering callback
        // directly.
        if (!query.isBrowse()) {
            callback = SearchQueryHelper.wrapCallback(query, callback);
        }

        FolderView folderView = null;

        // When this folder has a view URN, this call sends a retrieve request.
        AnnotatedPluginDocument folderViewDocument = _getFolderViewDocument();
        if (folderViewDocument != null) {
            PluginDocument pd = folderViewDocument.getDocumentOrNull();
            // Only a loaded FolderViewDocument yields a view. Other document types, or a document
            // that is not loaded, leave folderView null and fall into the ordinary branch.
            if (pd instanceof FolderViewDocument) {
                folderView = ((FolderViewDocument)pd).getFolderView();
            }
        }

        Map<URN, Map<String, Object>> fvSearchResultProps = new HashMap<>();

        // With a view, the callback is given the view document, and the per-document properties
        // stored in the view are gathered by URN, skipping documents that have none.
        if (folderView != null) {
            originalCallback.setFolderViewDocument(folderViewDocument);
            for (URN documentUrn : folderView.getDocumentUrns()) {
                Map<String, Object> properties = folderView.getPropertiesForDocument(documentUrn);
                if (properties != null) {
                    fvSearchResultProps.put(documentUrn, properties);
                }
            }
        } else {
            // Only an explicit Boolean.FALSE switches sub-folders off. A missing option (null) or
            // TRUE keeps them, so a null option gives includeSubfolders true. Property fields for
            // sub-folders are requested only for searches.
            boolean includeSubfolders = !Objects.equals(Boolean.FALSE, query.getExtendedOptionValue("includeSubfolders"));

            originalCallback.setPropertyFields(
                    SearchPropertyFields.getPropertyFields(
                        this, query,
                        !query.isBrowse() && includeSubfolders && !query.isBrowse()
                    ),
                    SearchPropertyFields.getSortField(query)
            );
        }

        // Reports cancelled when the hook handed to documentUpdater sets the flag, or when this
        // folder is deleted.
        var callbackCancellable = new Cancelable() {
            boolean canceled;

            @Override
            public boolean isCanceled() {
                return canceled || isDeleted();
            }
        };

        try {
            final String name;
            if (query.isBrowse()) {
                // A browse task is named with this folder's unique id with the root's id removed;
                // a search task quotes the query.
                name = "Browse " + getUniqueID().replaceFirst(getRootUniqueId(), "");
            } else {
                name = "Search for: '" + query + "'";
            }

            CancellableTask task = new CancellableTask(callbackCancellable, name);


            final boolean shouldRunAsTask;

            // Basic searches register an unnamed callback; browses and advanced searches register
            // under the task name. The returned flag decides whether a follow-up task is prepared,
            // and the lambda sets the cancel flag that the task reads.
            if(!query.isBrowse() && !SearchQueryHelper.isAdvancedSearch(query)) {
                shouldRunAsTask = documentUpdater.addCallback(callback, () -> callbackCancellable.canceled = true);
            } else {
                shouldRunAsTask = documentUpdater.addNamedCallback(callback, name, () -> callbackCancellable.canceled = true);
            }


            // A single filter request is built for the main request and, for basic searches, the
            // follow-up. It carries the view URN as it is at this moment.
            FolderViewFilterRequest fvFilterRequest = new FolderViewFilterRequest(
                    callback, query.isBrowse() ? "Browse Query" : "Filter for query: '" + query + "'",
                    folderViewDocumentUrn
            );


            final WorkspaceRequest mainRequest;

            if (query.isBrowse()) {

                // Browses run a BrowseQueryRequest that reports through a wrapped callback.
                // Follow-ups use a plain BrowseRequest built with the listener that the task
                // supplies.
                mainRequest = new BrowseQueryRequest(this, wrapProgressListener(callback), fvFilterRequest);

                if (shouldRunAsTask) {
                    task.requestFactory = progressListener -> new BrowseRequest(this, progressListener);
                }
            } else {
                // Searches run against this folder's id. The follow-up for an advanced search
                // passes null for the filter request, while a basic search keeps it.
                mainRequest = new SearchRequest(query, getCloudFolderId(), fvFilterRequest);
                if (shouldRunAsTask) {
                    task.requestFactory = (progressListener) -> {

                        FolderViewFilterRequest actualRequest =
                                (!SearchQueryHelper.isAdvancedSearch(query)) ? fvFilterRequest : null;

                        return new SearchRequest(query, getCloudFolderId(), actualRequest);
                    };
                }
            }

            // Runs synchronously. markLoaded is called afterwards only when a follow-up task is
            // due.
            workspace.execute(mainRequest);
            if (shouldRunAsTask) {
                documentUpdater.markLoaded(callback);
            }

            // requestFactory is set only when shouldRunAsTask is true, so scheduling happens
            // exactly when the updater asked for it.
            if (task.requestFactory != null) {
                workspace.schedule(task);
            }
            // Progress is marked complete only after the main request succeeds.
            originalCallback.setProgress(1.0d);
        } catch (RequestExecutionException e) {
            // An unsupported search ends with a dialog and a warning instead of an exception, so
            // the caller sees no results. Errors after deletion are dropped silently, and anything
            // else propagates.
            if (e.getCause() instanceof UnsupportedSearchException) {
                UnsupportedSearchException unsupportedSearchException = (UnsupportedSearchException) e.getCause();
                showUnsupportedSearchDialog(unsupportedSearchException);
                Logs.warning("Unsupported search detected: " + e.getMessage());
                e.printStackTrace();
            } else if (isDeleted()) {
                // Deleted the folder or one of its ancestors
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds an explanation specific to the exception type, and unknown types fall to a general
     * message. The dialog text is HTML, with the title in bold.
     */
    private void showUnsupportedSearchDialog(UnsupportedSearchException e) {
        String title = CloudPlugin.getCloudName() + " does not support this search query";
        String msg = "";

        switch (e.getType()) {
            case BASIC_SEARCH_TYPE:
                msg = CloudPlugin.getCloudName() + " does not currently support matching by '" + e.getFieldName()
                    + "'. Only matching by 'Name' is supported in this version. To search on other document fields, please" +
                    " use 'More Options'.";
                break;
            case FIELD_TYPE:
                msg = CloudPlugin.getCloudName() + " does not currently support searching on the '"
                    + e.getFieldName() + "' field. Please revise your search." ;
                break;
            case OPERATOR_TYPE:
                msg = CloudPlugin.getCloudName() + " currently does not support searching with the '"
                        + e.getConditionType() + "' condition on the field  '" + e.getFieldName() +
                        "'. Please use a different condition for this field.";
                break;
            default:
                msg = "The search query you provided is unsupported in this version. Please revise your search.";
                break;
        }

        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"OK"}, "Search", null, Dialogs.DialogIcon.INFORMATION),
                "<b>" + title + "</b><br/>" + "<br/>" + msg + "<br/><br/>" +
                "We're working to improve the search capabilities in Geneious Cloud. Please use " + PrivateApiUtilities.SUPPORT_BUTTON + " to let us know about the search functionalities most useful to you!");
    }

    @Override
    public void cachePluginDocumentXmlAndAdditionalXmlLocally(List<AnnotatedPluginDocument> docs, ProgressListener progressListener) throws DatabaseServiceException {
        // Wrapped so caching stops if this folder is deleted.
        final ProgressListener wrappedProgressListener = wrapProgressListener(progressListener);
        workspace.execute(new CachePluginDocumentRequest(wrappedProgressListener, docs));
    }

    @Override
    public void uncachePluginDocumentXmlAndAdditionalXmlLocally(List<AnnotatedPluginDocument> docs) {
        final CloudWorkspace ws = getWorkspace();

        // Without a workspace, uncaching does nothing.
        if(ws == null) {
            return;
        }
        // Runs with no progress reporting and no cancellation.
        final UncacheRequest request = new UncacheRequest(ProgressListener.EMPTY, docs);
        try {
            ws.execute(request);
        } catch (RequestExecutionException e) {
            // This is not possible for uncaching requests
            assert false : e;
        }
    }

    /**
     * Returns null when there is no workspace. A request failure becomes a RuntimeException, after
     * the assert states that this count should not touch the network.
     */
    private Integer countDocuments(boolean offerToCalculate) {
        if(workspace == null) return null;
        try {
            final CountDocumentsRequest request = new CountDocumentsRequest(
                    getCloudFolderId(), offerToCalculate
            );

            return workspace.execute(request);

        } catch (RequestExecutionException e) {
            assert false : "No network traffic allowed from this call";
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getDocumentCount(boolean includeSubfolders) {
        // includeSubfolders is passed as the request's offerToCalculate argument, and a null count
        // becomes 0.
        return Objects.requireNonNullElse(countDocuments(includeSubfolders), 0);
    }

    private NoteTypeCloudService getNoteTypeService() {
        // Non-root folders delegate to the root, so note types are held by one service per
        // workspace tree. Double-checked locking on the root, with a volatile field, creates it at
        // most once even with concurrent callers.
        if(!isRoot()) {
            return getWorkspace().getRootService().getNoteTypeService();
        }
        if(noteTypeService == null) {
            synchronized (this) {
                if(noteTypeService == null) {
                    noteTypeService = new NoteTypeCloudService(workspace);
                }
            }
        }
        return noteTypeService;
    }

    /**
     * Uses the same root delegation and locking. The flag picks one of two lazily built services,
     * each constructed with that flag.
     */
    private WorkflowsCloudService getWorkflowsService(boolean shared) {
        if(!isRoot()) {
            return getWorkspace().getRootService().getWorkflowsService(shared);
        }

        if(shared) {
            if (sharedWorkflowsService == null) {
                synchronized (this) {
                    if (sharedWorkflowsService == null) {
                        sharedWorkflowsService = new WorkflowsCloudService(workspace, true);
                    }
                }
            }
            return sharedWorkflowsService;
        }

        if(workflowsService == null) {
            synchronized (this) {
                if(workflowsService == null) {
                    workflowsService = new WorkflowsCloudService(workspace, false);
                }
            }
        }
        return workflowsService;
    }

    @Override
    protected WritableDatabaseService _getHiddenFolder(String key, boolean perUser) throws DatabaseServiceException {
        // Three keys are answered by lazily built services without any request.
        // WORKFLOW_STORAGE_FOLDER calls getWorkflowsService(true), and
        // SHARED_WORKFLOW_STORAGE_FOLDER calls it with false.
        if(key.equals(ANNOTATION_DEFINITIONS_FOLDER)) {
            return getNoteTypeService();
        } else if (key.equals(WORKFLOW_STORAGE_FOLDER)) {
            return getWorkflowsService(true);
        } else if (key.equals(SHARED_WORKFLOW_STORAGE_FOLDER)) {
            return getWorkflowsService(false);
        }

        // Every other key needs a started workspace before the lookup.
        workspace.ensureStarted(ProgressListener.EMPTY);

        final ServiceKey serviceKey = new ServiceKey(key, perUser);
        final GetOrCreateFolderRequest getOrCreateHiddenFolderRequest = new GetOrCreateFolderRequest(serviceKey, ProgressListener.EMPTY);

        final LookupResult result = workspace.execute(getOrCreateHiddenFolderRequest);

        if(result.folder != null) {
            return result.folder;
        }

        // On a miss, the hidden folder list is refreshed and the lookup is retried exactly once. A
        // second miss throws, naming the key.
        ListHiddenFoldersRequest listHiddenFoldersRequest = new ListHiddenFoldersRequest(true, ProgressListener.EMPTY);
        workspace.execute(listHiddenFoldersRequest);
        // Try one more time
        GetOrCreateFolderRequest secondAttempt = new GetOrCreateFolderRequest(serviceKey, ProgressListener.EMPTY);
        LookupResult secondAttemptResult = workspace.execute(secondAttempt);
        if(secondAttemptResult.folder != null) {
            return secondAttemptResult.folder;
        }
        throw new DatabaseServiceException("Cannot get or create hidden folder " + serviceKey, false);
    }

    /**
     * Sets base-class fields by reflection: parentService becomes the workspace root, the
     * WritableDatabaseService field named l is set to true, and the field named m is set to
     * perUser. The parent link is set directly, without addChildService. A missing field fails
     * creation with a RuntimeException that wraps the reflection error.
     */
    private void configureHiddenFolder(boolean perUser) {
        try {
            Field serviceParentField = GeneiousService.class.getDeclaredField("parentService");
            serviceParentField.setAccessible(true);
            serviceParentField.set(this, workspace.getRootService());

            Field hiddenField = WritableDatabaseService.class.getDeclaredField("l");
            hiddenField.setAccessible(true);
            hiddenField.set(this, true);

            Field perUserField = WritableDatabaseService.class.getDeclaredField("m");
            perUserField.setAccessible(true);
            perUserField.set(this, perUser);

        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getHiddenFolderNames() throws DatabaseServiceException {
        ProgressListener wrappedProgressListener = wrapProgressListener(ProgressListener.EMPTY);
        ListHiddenFoldersRequest request = new ListHiddenFoldersRequest(true, wrappedProgressListener);
        // Maps each listed folder to the string value of its name. The request uses the same true
        // flag that _getHiddenFolder passes when refreshing.
        return workspace.execute(request).folders.stream().map(folderResult -> folderResult.info.getName().getValue()).toArray(String[]::new);
    }


    public String addHiddenElement(Element element, ProgressListener parentProgress) throws DatabaseServiceException {
        // The key is a random UUID, so each call adds a new entry, and the key is returned for
        // later lookups.
        String newKey = UUID.randomUUID().toString();
        addHiddenElement(newKey, element, parentProgress);
        return newKey;
    }

    private void checkHiddenElementsSupported() throws DatabaseServiceException {
        // Only a folder named annotationDefinitions supports hidden elements; any other folder
        // throws.
        if(!getFolderName().equals(ANNOTATION_DEFINITIONS_FOLDER)) {
            throw new DatabaseServiceException("This feature is not yet supported. " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, false);
        }
    }

    public void addHiddenElement(String name, Element element, ProgressListener parentProgress) throws DatabaseServiceException {
        checkHiddenElementsSupported();

        // Overwrites any element already stored under the same name. Entries live only in this
        // instance's map, and no workspace request is made.
        synchronized (hiddenElements) {
            hiddenElements.put(name, element);
        }
    }

    public Element getHiddenElement(String key, ProgressListener parentProgress) throws DatabaseServiceException {
        checkHiddenElementsSupported();
        synchronized (hiddenElements) {
            // A missing key throws instead of returning null.
            if(!hiddenElements.containsKey(key)) {
                throw new DatabaseServiceException("Hidden element cannot be found: " + key, false);
            }
            return hiddenElements.get(key);
        }
    }

    public String[] getHiddenElementNames() throws DatabaseServiceException {
        // Unlike the other hidden element methods, this one does no support check, so any folder
        // returns an empty array when nothing is stored.
        if (hiddenElements.isEmpty()) {
            return new String[0];
        }

        synchronized (hiddenElements) {
            return hiddenElements.keySet().toArray(String[]::new);
        }
    }

    public void updateHiddenElement(String name, Element element, ProgressListener parentProgress) throws DatabaseServiceException {
        checkHiddenElementsSupported();

        synchronized (hiddenElements) {
            // Only existing names are replaced; an unknown name is ignored without error.
            if (hiddenElements.containsKey(name)) {
                hiddenElements.put(name, element);
            }
        }
    }

    public void removeHiddenElement(String name) throws DatabaseServiceException {
        checkHiddenElementsSupported();

        synchronized (hiddenElements) {
            // Removing an unknown name does nothing.
            hiddenElements.remove(name);
        }
    }

    public void saveAdditionalPerDocumentXml(AnnotatedPluginDocument document,
                                             boolean perUser,
                                             Map<String, ElementProvider> elementProvidersByKey,
                                             ProgressListener parentProgress) throws DatabaseServiceException {
        ProgressListener wrappedProgressListener = wrapProgressListener(parentProgress);
        // Wrapped so the save cancels if this folder is deleted. perUser is passed straight to the
        // request.
        SaveAdditionalXmlRequest request = new SaveAdditionalXmlRequest(document, elementProvidersByKey, perUser, wrappedProgressListener);

        workspace.execute(request);
    }

    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document,
                                                                    boolean perUser,
                                                                    ProgressListener parentProgress) throws DatabaseServiceException {
        ProgressListener wrappedProgressListener = wrapProgressListener(parentProgress);
        // Passes null for the key list, where the overload below passes an explicit list of keys.
        GetAdditionalXmlRequest request = new GetAdditionalXmlRequest(document.getURN(), null, perUser, wrappedProgressListener);

        return workspace.execute(request);
    }

    public Map<String, ElementProvider> getAdditionalPerDocumentXml(AnnotatedPluginDocument document,
                                                                      List<String> keysToRetrieve,
                                                                      boolean perUser,
                                                                      ProgressListener parentProgress) throws DatabaseServiceException {
        ProgressListener wrappedProgressListener = wrapProgressListener(parentProgress);
        GetAdditionalXmlRequest request = new GetAdditionalXmlRequest(document.getURN(), keysToRetrieve, perUser, wrappedProgressListener);

        return workspace.execute(request);
    }

    public List<String> getAdditionalPerDocumentXmlKeys(boolean shouldReturnPerUserKeys, ProgressListener progressListener) throws DatabaseServiceException {
        // Always throws for this service, whatever the arguments.
        throw new DatabaseServiceException("Not supported", false);
    }

    @Override
    public String getName() {
        // FolderName.toString is the text used by the tree label, getFolderName and, for the root,
        // the text shown before sorting takes over.
        return folderName.toString();
    }

    /**
     * This setter and the next three only store their value. Listeners are notified through the
     * fire methods further down.
     */
    public void setFolderName(FolderName folderName) {
        this.folderName = folderName;
    }

    public void setFolderColor(FolderColor folderColor) {
        this.folderColor = folderColor;
    }

    public void setPermissions(SharingPermissions permissions) {
        this.permissions = permissions;
    }

    public void setIcons(Icons icons) {
        this.icons = icons;
    }

    @Override
    public String getDescription() {
        if (isRoot()) {
            return "Manage documents in " + CloudPlugin.getCloudName();
        }
        return folderName + " folder for storing documents in " + CloudPlugin.getCloudName();
    }

    @Override
    public List<GeneiousAction> _getActionsEnabledWhenServiceSelected() {
        // The root has no actions. A sharing action appears only on folders whose parent is the
        // root, shown as a popup item followed by a divider.
        WritableDatabaseService root = getDatabaseRoot();
        if (isRoot()) {
            assert this == root;
            return List.of();
        }

        ArrayList<GeneiousAction> actions = new ArrayList<>();

        Optional<CloudWorkspaceService> parentWorkspace = getParentWorkspace();
        boolean showShareOption = parentWorkspace.orElse(null) == root;

        if(showShareOption) {
            GeneiousAction sharingAction = new GeneiousAction("Manage Sharing...") {
                @Override
                public void actionPerformed(ActionEvent e) {

                    // Fetches organisation details in the background. DelayDialog below shows
                    // "Loading" while the task runs, and the success and failure handlers report
                    // the outcome.
                    BackgroundTask<OrganisationDetails> getOrganisationDetailsTask =
                            workspace.executeInBackground(new OrganisationDetailsRequest(ProgressListener.EMPTY));

                    getOrganisationDetailsTask.onSuccess(organisationDetails -> {
                        // Without a group license, an explanation is shown instead of the sharing
                        // dialog.
                        if (!organisationDetails.hasGroupLicense) {
                            String message = "<b>Sharing is currently only available if you have a group license.</b><p>" +
                                    "If you would like to create folders that are shared with your colleagues, consider " +
                                    "upgrading your organisation to a group license. Alternatively, exporting in Geneious " +
                                    "format is recommended for sharing with other Geneious users.";

                            String title = "Sharing is only available to group license holders";

                            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
                        } else {
                            String folderName = CloudWorkspaceService.this.getName();
                            SharingDialog sharingDialog = new SharingDialog(workspace, CloudWorkspaceService.this, folderName);
                            Dialogs.showDialog(sharingDialog.getDialogOptions(), sharingDialog.getContent());
                        }
                    });

                    getOrganisationDetailsTask.onFailure(err -> {
                        String errMessage = "Something went wrong loading sharing options: " + err.getMessage();
                        String title = "Failed to show sharing dialog";
                        Dialogs.showMessageDialog(errMessage, title);
                    });

                    DelayDialog.executeTask(null, getOrganisationDetailsTask, "Loading", true);
                }
            };

            sharingAction.setSearchable(false);
            // Enabled by share permission, which is checked separately from edit permission.
            sharingAction.setEnabled(getPermissions().canShare());

            // The adjacent popup order values keep the action and its divider together.
            actions.add(sharingAction.setInPopupMenu(true, 0.4491));
            actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.4492));
        }

        return actions;
    }

    @Override
    public boolean canBeRenamed() {
        // Requires the same three conditions as canEditDocuments, so both are false on the root.
        return !isRoot() && !workspace.isReadOnly() && getPermissions().canEdit();
    }

    @Override
    public boolean canEditDocuments() {
        return !isRoot() && !workspace.isReadOnly() && getPermissions().canEdit();
    }

    public boolean isBrowsable() {
        // Browsing needs view permission, and the root is never browsable.
        return !isRoot() && getPermissions().canView();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public UUID getCloudFolderId() {
        // Throws NullPointerException for an instance created with a null id, so isRoot and
        // describe fail at once.
        return Objects.requireNonNull(cloudFolderId);
    }

    public void addChildService(CloudWorkspaceService child) {
        // Attachment goes through the adder, whose pending children keep waitForInitialization
        // waiting.
        serviceAdder.addChildService(child);
    }

    public void removeChildService(CloudWorkspaceService child) {
        // The child's subtree is marked deleted first, cancelling its pending work, and only then
        // detached.
        child.markTreeDeleted();
        serviceAdder.removeChildService(child);
    }

    public void markTreeDeleted() {
        // Iterative walk over this folder and all its descendants. push and pop work at the head
        // while addAll appends at the tail, so the order is mixed, but each service in the tree is
        // reached once. Every service reached must be a CloudWorkspaceService, or
        // asCloudWorkspaceService throws.
        ArrayDeque<GeneiousService> pending = new ArrayDeque<>();
        pending.push(this);
        while (!pending.isEmpty()) {
            CloudWorkspaceService cws = asCloudWorkspaceService(pending.pop());
            cws.markDeleted();
            pending.addAll(cws.getChildServices());
        }
    }

    /**
     * The reverse of markTreeDeleted, used by removeChildFolder to undo the marks when deletion
     * fails.
     */
    public void markTreeUndeleted() {
        ArrayDeque<GeneiousService> pending = new ArrayDeque<>();
        pending.push(this);
        while (!pending.isEmpty()) {
            CloudWorkspaceService cws = asCloudWorkspaceService(pending.pop());
            cws.markUndeleted();
            pending.addAll(cws.getChildServices());
        }
    }

    private void markDeleted() {
        deleted.set(true);
    }

    private void markUndeleted() {
        deleted.set(false);
    }

    public void onDocumentUpdated(AnnotatedPluginDocument annotatedDocument, boolean documentVisibilityChanged) {
        // The updater hears every change. A visibility change also removes the document's
        // properties from the folder view and saves the view.
        documentUpdater.documentUpdated(annotatedDocument);
        if(documentVisibilityChanged) {
            removeFromFolderView(annotatedDocument);
        }
    }

    private void removeFromFolderView(AnnotatedPluginDocument annotatedDocument) {
        try {
            // Returns true unconditionally, so the view is saved even when the URN had no
            // properties. Failures are only logged.
            applyToFolderView(fv -> {
                fv.removeDocumentProperties(annotatedDocument.getURN());
                return true;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    public void onDocumentPropertiesChanged(AnnotatedPluginDocument annotatedDocument,
                                                  Map<String, Object> changedProperties) {
        // The change goes to this folder's updater and then up through each ancestor, so searches
        // open on a parent, which may cover sub-folders, hear it too.
        documentUpdater.documentPropertiesChanged(annotatedDocument, changedProperties);
        getParentWorkspace().ifPresent(parent -> parent.notifyDocumentPropertiesChanged(annotatedDocument, changedProperties));
    }

    public void updateDocumentPropertiesInFolderView(AnnotatedPluginDocument annotatedDocument,
                                                            Map<String, Object> changedProperties) {
        try {
            applyToFolderView(fv -> {
                // Properties are added only for documents the view does not yet list. Existing
                // entries are left alone, and returning false means no save.
                if (!fv.getDocumentUrns().contains(annotatedDocument.getURN())) {
                    fv.addDocumentProperties(annotatedDocument.getURN(), changedProperties);
                    return true;
                }
                return false;
            });
        } catch (DatabaseServiceException e) {
            Logs.warning("Failed to update folder view document");
        }
    }

    /**
     * Does nothing when there is no view document, when it is not a FolderViewDocument, or when it
     * is not loaded. Otherwise it applies the function under folderViewLock and saves only when
     * the function returns true.
     */
    private void applyToFolderView(Function<FolderView, Boolean> folderViewFn) throws DatabaseServiceException {
        AnnotatedPluginDocument folderViewAnnotatedDocument = getFolderViewDocument();

        if(folderViewAnnotatedDocument == null) {
            return;
        }

        if(!FolderViewDocument.class.isAssignableFrom(folderViewAnnotatedDocument.getDocumentClass())) {
            return;
        }

        FolderViewDocument actualFolderViewDocument = (FolderViewDocument) folderViewAnnotatedDocument.getDocumentOrNull();

        if(actualFolderViewDocument == null) {
            return;
        }

        synchronized (folderViewLock) {
            if (folderViewFn.apply(actualFolderViewDocument.getFolderView())) {
                folderViewAnnotatedDocument.saveDocument();
            }

            Logs.fine("Possibly mutated folder view document: " + actualFolderViewDocument);
        }
    }

    private void notifyDocumentPropertiesChanged(AnnotatedPluginDocument annotatedDocument,
                                                 Map<String, Object> changedProperties) {
        documentUpdater.documentPropertiesChanged(annotatedDocument, changedProperties);
        // The recursion stops at the first ancestor whose parent is not a cloud folder.
        getParentWorkspace().ifPresent(parent -> parent.notifyDocumentPropertiesChanged(annotatedDocument, changedProperties));
    }

    @Override
    public boolean isDeleted() {
        // Counts as deleted when marked, when no longer attached to a database root, or when the
        // base class says so.
        return deleted.get() || getDatabaseRoot() == null || super.isDeleted();
    }

    @Override
    public Object getLock() {
        // Every folder of one tree hands out the root's lock, so locking any folder excludes the
        // whole tree.
        if (this != getDatabaseRoot()) {
            return getDatabaseRoot().getLock();
        }
        return this;
    }

    private void checkModifiable() throws DatabaseServiceException {
        // Only this folder's own permission is checked; ancestors are not consulted.
        if (!getPermissions().canEdit()) {
            throw new DatabaseServiceException("You do not have permissions to modify this folder", false);
        }
    }

    public SharingPermissions getPermissions() {
        return permissions;
    }

    public List<CloudWorkspaceService> getChildWorkspaces() {
        List<CloudWorkspaceService> result = new ArrayList<>();
        List<? extends GeneiousService> childServices = getChildServices();
        // Children of other service types are skipped.
        for (GeneiousService child : childServices) {
            if (child instanceof CloudWorkspaceService) {
                result.add((CloudWorkspaceService) child);
            }
        }
        return result;
    }

    public Optional<CloudWorkspaceService> getChildWorkspace(String name) {

        WritableDatabaseService childService = getChildService(name);
        // A child of another service type makes asCloudWorkspaceService throw
        // IllegalStateException.
        if (childService == null) return Optional.empty();

        return Optional.of(asCloudWorkspaceService(childService));
    }

    public Optional<CloudWorkspaceService> getParentWorkspace() {
        GeneiousService parent = getParentService();

        if (parent instanceof CloudWorkspaceService) {
            return Optional.of((CloudWorkspaceService)parent);
        }
        return Optional.empty();
    }



    @Override
    public boolean canShutdown() {
        return super.canShutdown();
    }

    @Override
    protected void _shutdown() {
        // Marked before the base shutdown, so wrapped listeners report cancelled from this point
        // on.
        markDeleted();
        super._shutdown();
    }

    private ProgressListener wrapProgressListener(ProgressListener progressListener) {
        // Reports cancelled when this folder is deleted or the wrapped listener is cancelled. The
        // debug log fires on every cancelled check, not just once.
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            public boolean isCanceled() {
                boolean cancelled = isDeleted() || progressListener.isCanceled();
                if(CloudFeatures.isDebugLogging() && cancelled) {
                    Logs.info("Cloud: Cancelled action. CWS.isDeleted()="+ isDeleted() +", progress.isCancelled()=" + progressListener.isCanceled());
                }
                return cancelled;
            }
        };
    }

    private ProgressListener wrapProgressListenerForServices(ProgressListener progressListener,
                                                             List<CloudWorkspaceService> services) {
        return new ProgressListener.Wrapper(progressListener) {
            @Override
            public boolean isCanceled() {
                // Also cancels if any listed destination has been deleted. For example, when
                // adding to two folders, deleting either one stops the whole batch.
                boolean cancelled = isDeleted() || progressListener.isCanceled() || services.stream().anyMatch(CloudWorkspaceService::isDeleted);
                if(CloudFeatures.isDebugLogging() && cancelled) {
                    Logs.info("Cloud: Cancelled action. CWS.isDeleted()="+ isDeleted() +", progress.isCanceled()=" + progressListener.isCanceled());
                }
                return cancelled;
            }
        };
    }


    @Override
    public boolean isDocumentUnreadStatusEnabled() {
        return false;
    }

    @Override
    public void setColor(Color color) {
        // Errors, including a missing permission, are caught and shown unless shutdown has begun,
        // and they are never rethrown. nameChanged fires in every case, so the tree refreshes
        // after both success and failure.
        Exception caught = null;
        try {

            checkModifiable();

            SetColorRequest colorRequest = new SetColorRequest(this, color);
            try {
                workspace.execute(colorRequest);
            } catch (RequestExecutionException e) {
                if (isDeleted()) {
                    // Deleted the folder or one of its ancestors
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            caught = e;
        }
        if(caught != null && !hasShutdownOrStartedShuttingDown()) {
            caught.printStackTrace();
            Dialogs.showMessageDialog("Failed to save color: " + caught.getMessage());
        }
        getGeneiousServiceListener().nameChanged();
    }

    @Override
    public Color getColor(final boolean tryToGetFromServer) {
        // An unset colour is inherited. The parent is asked, which in turn asks its own parent, so
        // the nearest ancestor with a colour wins, or null if none has one.
        Color ownColour = folderColor == null ? null : folderColor.toColor();
        if(ownColour == null && getParentService() instanceof WritableDatabaseService) {
            return ((WritableDatabaseService) getParentService()).getColor(false);
        }

        return ownColour;
    }

    private CloudWorkspaceService asCloudWorkspaceService(GeneiousService newParent) {
        // The message reports the actual class. Used wherever a service must be a cloud folder.
        if (!(newParent instanceof CloudWorkspaceService)) {
            throw new IllegalStateException("Unexpected child service type: " + newParent.getClass());
        }
        return (CloudWorkspaceService) newParent;
    }

    public String describe() {
        return String.format("CloudWorkspaceService[name=\"%s\", uniqueId=\"%s\", cloudFolderId=\"%s\"]",
                getName(), getUniqueID(), getCloudFolderId());
    }

    public CloudWorkspace getWorkspace() {
        return workspace;
    }

    public boolean isRoot() {
        // A folder is the root exactly when its id equals the workspace's root folder id.
        return getCloudFolderId().equals(workspace.getRootFolderId());
    }

    public boolean setFolderViewUuid(@Nullable UUID folderViewId) {
        // Converts the id to a URN through the mapper, with null clearing the view, and returns
        // whether the URN differs from before. For example, clearing an already empty view returns
        // false.
        URN oldFolderViewUrn = folderViewDocumentUrn;
        if (folderViewId == null) {
            folderViewDocumentUrn = null;
        } else {
            folderViewDocumentUrn = workspace.getUrnMapper().toUrn(folderViewId);
        }
        return !Objects.equals(folderViewDocumentUrn, oldFolderViewUrn);
    }

    protected String getAssignerForCreatingUrn() {
        // The static field is filled once by whichever instance asks first, using double-checked
        // locking. The lock is held on that instance, not on the class.
        if(assigner == null) {
            synchronized (this) {
                if (assigner == null) {
                    assigner = workspace.getUrnMapper().createDatabaseUrn().assigner;
                }
            }
        }
        return assigner;
    }

    @Nullable
    public UUID getFolderViewUuid() {
        URN fvUrn = folderViewDocumentUrn;
        if(fvUrn == null) {
            return null;
        }

        // The reverse of setFolderViewUuid. A URN that the mapper cannot read back throws
        // IllegalStateException.
        Optional<UUID> id = findCloudIdForUrn(fvUrn);

        if(id.isEmpty()) {
            throw new IllegalStateException(
                "A folder view URN is present on this folder but cannot extract cloud ID from it: " +
                            folderViewDocumentUrn
            );
        }

        return id.get();
    }

    public void fireBrowsableContentsChanged() {
        // Tells each registered database listener that the browsable contents changed.
        getDatabaseServiceListeners().forEach(DatabaseServiceListener::browsableContentsChanged);
    }

    public void fireIconsChanged() {
        getGeneiousServiceListener().iconsChanged();
    }

    public void fireServiceTreeLabelChanged() {
        getGeneiousServiceListener().serviceTreeLabelChanged();
    }

    private FolderName folderName;

    private SharingPermissions permissions;
    private Icons icons;
    private final UUID cloudFolderId;

    private FolderColor folderColor;

    /**
     * Set by createFromParts, by copyOf and through setShared.
     */
    private boolean shared;

    public void setShared(boolean newValue) {
        this.shared = newValue;
    }

    public boolean isShared() {
        return this.shared;
    }

    private static final boolean DEBUG = false;


    public static CloudWorkspaceService createWorkspaceRoot(CloudWorkspace workspace, UUID workspaceRootFolderId) {
        // The root is always named "Workspace", starts with no folder view, and gets fixed
        // permission flags.
        CloudWorkspaceService cloudWorkspaceService = new CloudWorkspaceService(workspaceRootFolderId, workspace, new FolderName("Workspace"), new SharingPermissions(true, true, true, false), /* folderViewDocumentUrn */ null);
        return cloudWorkspaceService;
    }

    public static CloudWorkspaceService createFromParts(UUID folderId, CloudWorkspace workspace, FolderName name, SharingPermissions permissions,
                                                        @Nullable UUID folderViewId,
                                                        FolderColor folderColor, boolean isShared) {

        // The view id is applied after construction through setFolderViewUuid, which turns it into
        // a URN.
        CloudWorkspaceService result = new CloudWorkspaceService(folderId, workspace, name, permissions, /* folderViewDocument */ null);
        result.folderColor = folderColor;
        result.shared = isShared;

        result.setFolderViewUuid(folderViewId);

        return result;
    }

    public static CloudWorkspaceService copyOf(CloudWorkspaceService toCopy) {
        // Copies the id, workspace, name, permissions, view URN, colour and shared flag. Icons,
        // the deleted mark, children and the lazy services are not copied, and the new instance
        // gets its own adder and updater.
        CloudWorkspaceService result = new CloudWorkspaceService(toCopy.cloudFolderId, toCopy.workspace, toCopy.folderName, toCopy.permissions, toCopy.folderViewDocumentUrn);
        result.folderColor = toCopy.folderColor;
        result.shared = toCopy.shared;

        return result;
    }

    /**
     * Create a representation for a hidden folder.
     *
     * @param hiddenFolderId The UUID used to identify the hidden folder within the DB
     * @param workspace The workspace in which the folder is created
     * @param folderName The folders name
     * @param permissions The permissions that the folder has
     */
    public static CloudWorkspaceService createHiddenFolder(UUID hiddenFolderId,
                                                           CloudWorkspace workspace,
                                                           FolderName folderName,
                                                           SharingPermissions permissions,
                                                           boolean perUser) {
        // Hidden folders start with no folder view, no colour and are not shared.
        // configureHiddenFolder then sets their parent to the root.
        CloudWorkspaceService folder = createFromParts(hiddenFolderId, workspace, folderName, permissions, null, null, /* isShared */false);
        folder.configureHiddenFolder(perUser);
        return folder;
    }

    @Override
    public WritableDatabaseService createChildFolder(String childFolderName) throws DatabaseServiceException {
        // Works as get-or-create: an existing child of that name is returned instead of an error.
        return getOrCreateChildFolder(childFolderName);
    }
}
