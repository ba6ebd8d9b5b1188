/*
 * Keeps an in-memory local view of one cloud workspace in step with remote events. That view has a
 * tree of folder services indexed by folder ID, per-folder document counts, name aliases, a store
 * of document records, and a reference-counted set of cached documents whose updates can be held
 * back. Handlers such as createFolder, syncFolderHierarchy, moveFolder, processDocumentSave and
 * applyDocumentUpdate change this state right away and pass listener notifications and document
 * mutations to a DeferredTaskQueue as named tasks. Placing a document goes through resolveFolderId
 * and updateDocumentDatabase, which adjust child counts and set the document's database. Most
 * public methods assert that the caller holds the lock from getStateLock().
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.DocumentStore;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.database.ServiceKey;
import com.nordedex.plugins.cloud.primitives.CloudItem;
import com.nordedex.plugins.cloud.primitives.CloudLocalDocumentState;
import com.nordedex.plugins.cloud.primitives.DocumentElements;
import com.nordedex.plugins.cloud.primitives.DocumentLocation;
import com.nordedex.plugins.cloud.primitives.LocalDocumentRecord;
import com.nordedex.plugins.cloud.signposts.ProfilingContext;
import com.nordedex.plugins.cloud.workspace.events.FolderAttributesUpdate;
import com.nordedex.plugins.cloud.workspace.events.FolderDeleteEvent;
import com.nordedex.plugins.cloud.workspace.events.FolderHierarchyUpdate;
import com.nordedex.plugins.cloud.workspace.events.FolderMoveEvent;
import com.nordedex.plugins.cloud.workspace.events.HiddenFolderEvent;
import com.nordedex.plugins.cloud.workspace.model.DocumentMoveRequest;
import com.nordedex.plugins.cloud.workspace.model.DocumentSaveRequest;
import com.nordedex.plugins.cloud.workspace.model.FolderChildEntry;
import com.nordedex.plugins.cloud.workspace.model.FolderKey;
import com.nordedex.plugins.cloud.workspace.model.NewFolderRequest;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The maps here are plain HashMaps with no synchronization of their own, so their consistency
 * depends on callers holding the lock from getStateLock(). checkLockHeld verifies this only when
 * assertions are enabled. A folder with no entry in childCounts has an unknown document count, not
 * a count of zero, and countDocuments returns null for it.
 */
public final class WorkspaceLocalDataManager {

    /**
     * Map of WSService ID to CloudWorkspaceServices which currently exist in this workspace.
     *
     * Accessed by any thread, but only while holding the state lock.
     */
    private final Map<UUID, CloudWorkspaceService> servicesById = new HashMap<>();
    /**
     * The root CloudWorkspaceService of this workspace
     */
    private final CloudWorkspaceService rootService;
    /**
     * Mirror of all cloud documents as they exist locally.
     */
    private final DocumentStore documentStore;
    /**
     * A manager of hidden folders.
     */
    private final HiddenFolderManager hiddenFolderManager;
    /**
     * It is read or modified ONLY if the state lock is held, doesn't matter on which thread.
     */
    private final Map<String, CloudItem> namedAliases = new HashMap<>();
    /**
     * This is the folder which contains all the referenced-only docs. Documents in it are placed in the root
     * folder, like documents in hidden folders.
     */
    private final UUID referencedOnlyDocsDir;
    /**
     * For determining how many documents there are in a folder.
     */
    private final Map<UUID, Integer> childCounts = new HashMap<>();
    /**
     * Holds data about cloud documents that are held in the database but we don't intend to show to the user.
     *
     * It is read or modified ONLY if the state lock is held, doesn't matter on which thread.
     */
    private final Map<URN, CachedDocument> cachedDocuments = new HashMap<>();
    /**
     * Signpost session used to log database changes of documents
     */
    private final ProfilingContext signpostSession;
    /**
     * While this is <code>true</code>, requests to cache or un-cache documents are ignored.
     */
    private volatile boolean cachingDisabled = true;

    WorkspaceLocalDataManager(CloudWorkspaceService rootService, HiddenFolderManager hiddenFolderManager,
                              UUID referencedOnlyDocsDir, ProfilingContext signpostSession) {
        this.rootService = rootService;
        this.hiddenFolderManager = hiddenFolderManager;
        this.referencedOnlyDocsDir = referencedOnlyDocsDir;
        this.signpostSession = signpostSession;

        // registerService asserts the state lock, so the root is registered inside a synchronized
        // block. The root is then in servicesById before any lookup, which findLocalService(null)
        // depends on.
        synchronized (getStateLock()) {
            registerService(rootService);
        }
        this.documentStore = new DocumentStore(signpostSession);
    }

    /**
     * Find a folder in the current cloud workspace provided it has been instantiated locally.
     *
     * @param folderId The ID of the remote folder. A null meaning root.
     * @return The CloudWorkspaceService if instantiated, or empty.
     */
    public Optional<CloudWorkspaceService> findLocalService(@Nullable UUID folderId) {
        checkLockHeld();
        // A null ID is redirected to the root folder's own ID. The recursion happens only once,
        // because getRootFolderId is never null for a registered root.
        if (folderId == null) {
            return findLocalService(getRootFolderId());
        }
        return Optional.ofNullable(servicesById.get(folderId));
    }

    public Optional<CloudWorkspaceService> findServiceOrHidden(@Nullable UUID folderId) {
        checkLockHeld();
        // Registered folders win. The hidden folder manager is asked only when servicesById has no
        // entry, so a hidden folder is found only through that manager.
        return findLocalService(folderId).or(() -> Optional.ofNullable(hiddenFolderManager.findService(folderId)));
    }

    public void setChildCount(UUID folderId, Integer count) {
        // Passing null clears the count. A non-null count is stored only if none exists yet, so
        // replacing a known count takes a null call first. For example, with a stored 5,
        // setChildCount(id, 7) leaves 5.
        if (count == null) {
            childCounts.remove(folderId);
        } else {
            childCounts.putIfAbsent(folderId, count);
        }
    }

    public Integer countDocuments(UUID folderId, boolean recursive) {
        // Returns null when the starting folder is unknown, or when any visited folder has no
        // recorded count. A partial sum is never returned.
        final var bottomFolder = findServiceOrHidden(folderId);
        if (bottomFolder.isEmpty()) {
            return null;
        }
        // The list works as a stack, taking from the end. With recursive set, each popped folder's
        // children are pushed before its count is read, so the whole subtree is visited. For
        // example, a folder with count 3 and one child with count 2 gives 5, but gives null if the
        // child has no count.
        final var queue = new ArrayList<>(List.of(bottomFolder.get()));
        var total = 0;
        while (!queue.isEmpty()) {
            final var currentFolder = queue.remove(queue.size() - 1);
            if (recursive) {
                queue.addAll(currentFolder.getChildWorkspaces());
            }
            final var count = childCounts.get(currentFolder.getCloudFolderId());
            if (count == null) {
                return null;
            }
            total += count;
        }
        return total;
    }

    public CloudLocalDocumentState getDocumentStateById(UUID documentId) {
        checkLockHeld();
        return documentStore.getStateById(documentId);
    }

    public CloudLocalDocumentState getDocumentStateByUrn(URN urn) {
        checkLockHeld();
        return documentStore.getStateByUrn(urn);
    }

    /**
     * Must be called while holding the state lock
     *
     * @param folderId  The folder ID to list documents in
     * @param recursive true to include subfolders
     * @return a list of documents. Must synchronize on the state lock before doing anything with the documents!
     */
    public Collection<LocalDocumentRecord> listDocumentsInFolder(UUID folderId, boolean recursive) {
        checkLockHeld();
        // The documents of each visited folder are found by scanning every record in the store, so
        // the cost grows with the number of folders times the number of records.
        final var buffer = new ArrayList<LocalDocumentRecord>();
        final var q = new Stack<CloudWorkspaceService>();
        final var allDocuments = documentStore.getAllRecords();
        final var startService = findServiceOrHidden(folderId);
        if (startService.isEmpty()) {
            return List.of();
        }
        q.push(startService.get());
        while (!q.isEmpty()) {
            final var current = q.pop();
            // The root folder contributes no documents here. Documents whose database was set to
            // the root, which includes those resolved from hidden folders, are never listed,
            // although the root's children are still visited when recursive.
            if (!getRootService().equals(current)) {
                for (final LocalDocumentRecord cacheRecord : allDocuments) {
                    // Matching is by identity of the document's database object, so only records
                    // pointing at this exact service instance count.
                    if (cacheRecord.document.getDatabase() != current) {
                        continue;
                    }
                    // Records placed by explicit parent are skipped. They are also left out of the
                    // child counts by updateDocumentDatabase.
                    if (cacheRecord.location.explicitParent) {
                        continue;
                    }

                    buffer.add(cacheRecord);
                }
            }
            if (recursive) {
                q.addAll(current.getChildWorkspaces());
            }
        }
        return buffer;
    }

    /**
     * While you hold this lock, the state of the cache will not change. Though the content of a document may
     * change.
     */
    private static final Object stateLock = new Object();

    public Object getStateLock() {
        // The lock object is static, so every instance of this class shares one lock.
        return stateLock;
    }

    void registerService(CloudWorkspaceService service) {
        checkLockHeld();
        // Any service already stored under the same folder ID is replaced without a check.
        final var workspaceId = service.getCloudFolderId();
        servicesById.put(workspaceId, service);
    }

    /**
     * Remove the folder and all children.
     * <p>
     * While this can be called internally when using this class, best to use the create/delete events to make it
     * clear when a folder is being removed.
     *
     * @param folderId The remote folder to remove
     */
    private void removeFolder(UUID folderId) {
        // The walk runs depth-first through a stack and clears every descendant from servicesById,
        // the hidden folder manager and childCounts. Documents whose database points at these
        // services are not touched here.
        final var queue = new Stack<CloudWorkspaceService>();
        final var start = findServiceOrHidden(folderId);
        if (start.isEmpty()) {
            return;
        }
        queue.push(start.get());
        var idx = 0;
        while (!queue.isEmpty()) {
            final var current = queue.pop();
            final var parent = current.getParentWorkspace().orElse(null);
            // Only remove actual top level workspace
            if (idx == 0 && parent != null) {
                parent.removeChildService(current);
            }
            final var currentId = current.getCloudFolderId();
            servicesById.remove(currentId);
            hiddenFolderManager.remove(currentId);
            childCounts.remove(currentId);
            queue.addAll(current.getChildWorkspaces());
            idx += 1;
        }
    }

    /**
     * Update the workspace folder (and its subfolders if requested) using the update provided.
     *
     * @param service The actual service
     * @param update  Updates to perform
     */
    private void applyFolderUpdate(
            CloudWorkspaceService service,
            FolderAttributesUpdate update,
            DeferredTaskQueue queue
    ) {
        // push adds at the front while addAll and removeLast work at the back, so the order of
        // visits is not strictly by level. Every folder reached is still visited once, and without
        // includeChildren only the given folder is.
        final var currentLevel = new ArrayDeque<CloudWorkspaceService>();
        currentLevel.push(service);
        while (true) {
            if (currentLevel.isEmpty()) {
                break;
            }
            final var current = currentLevel.removeLast();
            if (update.includeChildren) {
                currentLevel.addAll(current.getChildWorkspaces());
            }

            // The flags are recorded per folder while the lock is held and captured by the
            // deferred task. The events fired later reflect the changes made now. A permissions
            // change sets no flag, so it fires no event.
            class Changes {
                boolean iconsChanged = false;
                boolean labelChanged = false;
                boolean browsableChanged = false;
            }
            final var changes = new Changes();

            // Each null field in the update means leave this attribute unchanged. Name and colour
            // both mark the tree label as changed.
            if (update.name != null) {
                current.setFolderName(update.name);
                changes.labelChanged = true;
            }
            if (update.color != null) {
                current.setFolderColor(update.color);
                changes.labelChanged = true;
            }
            if (update.permissions != null) {
                current.setPermissions(update.permissions);
            }
            if (update.shared != null) {
                current.setShared(update.shared);
                changes.iconsChanged = true;
            }
            if (update.view != null) {
                // The boolean returned by setFolderViewUuid is ORed in, so only that result
                // decides whether the browsable-contents event fires.
                changes.browsableChanged |= current.setFolderViewUuid(update.view.uuid);
            }
            // One refresh task is queued for each visited folder even when no flag is set. In that
            // case the task does nothing.
            queue.enqueue("refreshFolder for " + current.describe(), () -> {
                if (changes.browsableChanged) {
                    current.fireBrowsableContentsChanged();
                }
                if (changes.iconsChanged) {
                    current.fireIconsChanged();
                }
                if (changes.labelChanged) {
                    current.fireServiceTreeLabelChanged();
                }
            });
        }
    }

    public UUID getRootFolderId() {
        // The root's ID also stands in for null and for hidden or referenced-only parents in
        // resolveFolderId.
        return rootService.getCloudFolderId();
    }

    /**
     * Find the item in the cloud workspace.
     * <p>
     * This will only work for items that have had <code>putAlias</code> called for them earlier.
     *
     * @param name The alias name
     * @return The reference if found
     */
    public Optional<CloudItem> findAliasByName(String name) {
        checkLockHeld();
        // Aliases exist only for items previously passed to putAlias, and the lookup is by exact
        // name.
        return Optional.ofNullable(namedAliases.get(name));
    }

    public void putAlias(CloudItem item) {
        checkLockHeld();
        // Aliases are keyed by item name, and re-putting a name overwrites the entry. The
        // assertion requires a replaced alias to refer to the same folder key, so one name must
        // not move between folders.
        final var removed = namedAliases.put(item.name, item);
        assert removed == null || removed.folderKey.equals(item.folderKey);
    }

    public void removeAlias(String name) {
        checkLockHeld();
        namedAliases.remove(name);
    }

    // Folders
    public CloudWorkspaceService createFolder(NewFolderRequest request, DeferredTaskQueue queue) {
        checkLockHeld();
        // If a service with this folder ID is already registered, it is returned unchanged, so
        // repeated create events for the same folder are harmless. Hidden folders are not checked
        // here.
        final var existingWorkspace = findLocalService(request.key.folderId);
        if (existingWorkspace.isPresent()) {
            Logs.info("Found existing folder: " + request.key.folderId);
            return existingWorkspace.get();
        }
        Logs.info("Creating new cloud workspace service for folder: " + request.key.folderId);
        // The new service is built before the parent is checked. If the parent is missing, it is
        // discarded without being registered.
        final var workspaceService = CloudWorkspaceService.createFromParts(
                request.key.folderId,
                rootService.getWorkspace(),
                request.key.details.name,
                request.key.details.permissions,
                request.key.details.view.uuid,
                request.key.details.color,
                request.key.details.shared
        );
        // findLocalService maps a null parent ID to the root, so a request without a parent
        // creates the folder under the root.
        final var parentDatabase = findLocalService(request.key.parentId);
        if (parentDatabase.isPresent()) {
            final var parent = parentDatabase.get();
            // A brand-new folder starts with a known count of 0, so countDocuments can sum it
            // right away. The put overwrites any earlier count for the ID.
            childCounts.put(workspaceService.getCloudFolderId(), 0);
            parent.addChildService(workspaceService);
            registerService(workspaceService);
            // Waiting for the new service's initialization is queued rather than done here, so it
            // happens outside the code holding the state lock.
            queue.enqueue("new folder init", workspaceService::waitForInitialization);
            Logs.info("Cloud: Created new folder " +
                    workspaceService.describe() +
                    " under parentId=" +
                    request.key.parentId);
        } else {
            final var message = "Cloud: Could not create new folder '" + request.name + "'" +
                    " because local workspace does not have an instance of its parent service (id=" + request.key
                    .parentId + ")";
            Logs.warning(message);
            // A missing parent is reported as an exception. Callers must have created ancestors
            // before descendants.
            throw new IllegalStateException(
                    "Workspace does not have an instance of the parent folder to create folder for!" +
                            " newFolderId=" + request.key.folderId +
                            ", parentFolderId=" + request.key.parentId
            );
        }
        return workspaceService;
    }

    public void deleteFolder(FolderDeleteEvent event) {
        checkLockHeld();
        // The root cannot be deleted, because removeFolder would otherwise drop the service that
        // every null parent resolves to.
        if (event.folderId.equals(this.getRootFolderId())) {
            throw new IllegalArgumentException("Cannot remove root folder");
        }
        removeFolder(event.folderId);
        Logs.info("Cloud: Deleted folder id: " + event.folderId);
    }

    // Document operations

    /**
     * Removes the local representation of the document because it has been deleted on the remote end or the user
     * wishes to perform the delete operation.
     *
     * @param localDocument The local document, or null to use the one stored for the given ID.
     * @param documentId    Never null, the internal identifier for the document that we use for persistence.
     * @param permanent     True to detach the document from any database and drop it from the document store.
     */
    public void processDocumentDeletion(
            @Nullable AnnotatedPluginDocument localDocument,
            UUID documentId,
            boolean permanent,
            DeferredTaskQueue queue
    ) {
        Preconditions.checkNotNull(documentId);
        checkLockHeld();

        // Only a FOUND record continues. A missing or already deleted record logs a warning and
        // returns, so duplicate delete events have no effect.
        final var cachedDocument = getDocumentStateById(documentId);
        AnnotatedPluginDocument document = null;
        switch (cachedDocument.tag) {
            case FOUND:
                document = cachedDocument.getDocument();
                break;
            case NOT_FOUND:
                Logs.warning("Cloud: Cannot process document deletion because it was not found locally." +
                        " docId=" + documentId);
                return;
            case DELETED:
                Logs.warning("Cloud: Cannot process document deletion because it was already deleted." +
                        " docId=" + documentId);
                return;
            default:
                break;
        }

        // A null argument takes the stored document. When a document is given, it must be the same
        // object as the stored one, which is checked only by assertion.
        if (localDocument == null) {
            localDocument = document;
        } else {
            assert document == localDocument : "Given document is not the same document as we have stored";
        }

        // The document's database must be a CloudWorkspaceService. Otherwise the deletion is
        // dropped, and this is flagged only when assertions are on.
        final var sourceFolder = getCloudService(localDocument);
        if (sourceFolder == null) {
            assert false : "Document " + documentId +
                    " was not part of a CloudWorkspaceService, was in " +
                    localDocument.getDatabase();
            return;
        }

        final var doc = localDocument;
        final var description = doc.getName() + " (id=" + documentId + ")" + ", permanent=" + permanent;
        if (CloudFeatures.isDebugEnabled()) {
            Logs.info("Cloud: Processing document deletion for '" + description + "'");
        }
        // The source folder's count is decremented now, under the lock, even though the document
        // is detached later in the queued task. A folder with no known count gets an entry of -1
        // from merge.
        childCounts.merge(sourceFolder.getCloudFolderId(), -1, Integer::sum);
        queue.enqueue("processDeleteDocument.finalizer", () -> {
            sourceFolder.onDocumentUpdated(doc, true);
            // A non-permanent deletion moves the document to the source folder's database root
            // instead of clearing its database. Only a permanent deletion drops the record from
            // the store.
            final var newDb = permanent ? null : sourceFolder.getDatabaseRoot();
            doc.setDatabase(newDb);
            logDatabaseChange(
                    doc,
                    sourceFolder,
                    newDb,
                    "doRemoveDocument.setDatabase"
            );
            if (permanent) {
                documentStore.removeRecord(doc);
            }
            if (CloudFeatures.isDebugEnabled()) {
                if (sourceFolder.isHidden()) {
                    Logs.info("Cloud: Removed a local document from hidden folder. '" +
                            description +
                            "'");
                } else if (sourceFolder == rootService) {
                    Logs.info(
                            "Cloud: Removed a hidden local document from root folder. '" +
                                    description +
                                    "'");
                }
            }
        });
    }

    public void processDocumentSave(
            AnnotatedPluginDocument localDocument,
            DocumentSaveRequest request,
            DeferredTaskQueue queue
    ) {
        checkLockHeld();
        final DocumentElements elements;
        final boolean metadataOnly;
        // Without an element provider the save is treated as metadata-only: the stored location is
        // updated and the elements already stored are reused. checkNotNull throws if the store has
        // none for this document.
        if (request.elementProvider == null) {
            documentStore.setLocation(localDocument, request.location);
            elements = documentStore.getElements(localDocument);
            Preconditions.checkNotNull(elements);
            metadataOnly = true;
        } else {
            // With an element provider, the store replaces the record's location and elements, and
            // the returned record's elements are what the queued task applies.
            elements = documentStore.updateRecord(
                    localDocument,
                    request.location,
                    request.elementProvider
            ).elements;
            metadataOnly = false;
        }

        queue.enqueue("processSaveDocument", () -> {
            // The request is applied to the document in a queued task while holding the root
            // service's lock, a separate lock from the state lock held here.
            synchronized (rootService.getLock()) {
                request.apply(localDocument, elements);
            }
        });

        if (CloudFeatures.isDebugEnabled()) {
            // In debug mode the saved record must be found again by the request's document ID, and
            // the assertion checks this.
            final var resultingRecord = getDocumentStateById(
                    request.location.documentId);
            assert resultingRecord.tag == CloudLocalDocumentState.Tag.FOUND : resultingRecord.tag;
            Logs.info("Cloud: Saved document " + resultingRecord.getRecord().getDisplayName() +
                    " (metadataOnly=" + metadataOnly + ")");
        }
    }


    /**
     * @return true if the document ended up in a different database than before.
     */
    public boolean moveDocument(DocumentMoveRequest request, DeferredTaskQueue queue) {
        checkLockHeld();
        final var location = request.location;
        final var oldState = getDocumentStateById(location.documentId);
        // Only a FOUND record is moved. NOT_FOUND and DELETED both log a warning and report no
        // change.
        if (oldState.tag != CloudLocalDocumentState.Tag.FOUND) {
            Logs.warning("Cloud: Cannot move a document because the source document does not exist in local data " +
                    "manager (document '" + location.documentId + "' not found)");
            return false;
        }
        final var oldRecord = oldState.getRecord();
        // The old database is captured before the store is updated, so it can be compared by
        // identity with the service that updateDocumentDatabase returns.
        final var oldDatabase = oldRecord.getDocument().getDatabase();
        documentStore.moveRecord(oldRecord, request);
        // Returns true when the returned service is a different object from the old database. This
        // is also true when updateDocumentDatabase returns null because the new parent is unknown
        // locally.
        return (oldDatabase != updateDocumentDatabase(
                oldRecord.document,
                Map.of(),
                resolveFolderId(location),
                true,
                location.explicitParent,
                queue
        ));
    }

    /**
     * If the document currently lives in the given folder, its location is reset and it is moved to the root
     * folder.
     *
     * @param documentId  The document to relocate
     * @param newFolderId The folder the document must currently be in
     */
    public void relocateDocument(UUID documentId, UUID newFolderId, DeferredTaskQueue queue) {
        Preconditions.checkNotNull(documentId);
        Preconditions.checkNotNull(newFolderId);
        Preconditions.checkNotNull(queue);
        // Unlike most methods here, this one reads the store without asserting the state lock.
        final var state = documentStore.getStateById(documentId);
        if (state.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        final var document = state.getDocument();
        final var oldDatabase = getCloudService(document);
        // Nothing changes unless the document currently lives in the given folder, so a document
        // that has already moved elsewhere is left alone.
        if (oldDatabase != null && oldDatabase.getCloudFolderId().equals(newFolderId)) {
            final var recordLocation = state.getRecord().location;
            // The new location keeps the revision and explicit-parent flag but drops the parent
            // ID. A null parent resolves to the root.
            final var newLocation = new DocumentLocation(null, documentId, recordLocation.revision,
                    recordLocation.explicitParent);
            documentStore.setLocation(document, newLocation);
            var update = 0;
            // Passing false for explicitParent means the child counts of the old folder and of the
            // root are adjusted even if the stored location was explicit. No folder-view update is
            // fired.
            updateDocumentDatabase(document, Map.of(), null, false, false, queue);
        }
    }

    /**
     * @param update The attributes to apply and the ID of the folder to apply them to
     */
    public void applyFolderUpdate(
            FolderAttributesUpdate update,
            DeferredTaskQueue queue
    ) {
        checkLockHeld();
        // Only registered folders are updated. An update for a hidden folder or an unknown ID is
        // logged and ignored.
        final var current = findLocalService(update.folderId);
        if (current.isPresent()) {
            final var db = current.get();
            applyFolderUpdate(
                    db,
                    update,
                    queue
            );
            if (CloudFeatures.isDebugEnabled()) {
                Logs.info("Cloud: Updated folder attributes: " + update);
            }
        } else {
            Logs.warning("Cloud: Cannot update folder attributes (cannot find folderId=" + update.folderId + " to " +
                    "update)");
        }
    }

    /**
     * Navigate through the folder tree replacing the parent folder with the new version
     *
     * @param event The move operation
     */
    public void moveFolder(FolderMoveEvent event) {
        checkLockHeld();
        // Both the folder and its new parent must be registered. Otherwise the move only logs a
        // warning and changes nothing.
        final var sourceDb = findLocalService(event.folderId);
        final var destDb = findLocalService(event.newParentId);
        if (!sourceDb.isEmpty() && !destDb.isEmpty()) {
            final var source = sourceDb.get();
            final var sourceParent = source.getParentWorkspace().orElse(null);
            final var destination = destDb.get();
            // A folder with no parent, such as the root, is not detached, and the copy below still
            // goes ahead after the warning is logged.
            if (sourceParent != null) {
                sourceParent.removeChildService(source);
            } else {
                Logs.warning("Cloud: A move folder event was aborted because old source parent could not be found " +
                        "locally");
            }
            // The moved subtree is rebuilt as copies under the destination rather than re-parented
            // in place.
            copyFolderTree(destination, source);
            if (CloudFeatures.isDebugEnabled()) {
                Logs.info("Cloud: Moved folder: " +
                        source.describe() +
                        ", source: " +
                        (sourceParent == null ? null : sourceParent.describe()) +
                        ", destination: " +
                        destination.describe());
            }
        } else {
            Logs.warning("Cloud: A move folder event was aborted (" +
                    "hasSource=" +
                    sourceDb.isPresent() +
                    ", hasDest=" +
                    destDb.isPresent() +
                    ")");
        }
    }

    private void copyFolderTree(
            CloudWorkspaceService destination,
            CloudWorkspaceService source
    ) {
        // Pairs of (new parent, folder to copy under it)
        final var queue = new Stack<Pair<CloudWorkspaceService, CloudWorkspaceService>>();
        // Each stack entry pairs the already-copied new parent with the original folder to copy
        // under it. For example, moving A with child B under D copies A to A' under D, then pushes
        // (A', B), which yields B' under A'.
        queue.push(new Pair<>(destination, source));
        final var remapping = new HashMap<CloudWorkspaceService, CloudWorkspaceService>();
        while (!queue.isEmpty()) {
            final var occurrence = queue.pop();
            final CloudWorkspaceService newParent = occurrence.getItemA();
            final CloudWorkspaceService currentWorkspace = occurrence.getItemB();

            final var copy = CloudWorkspaceService.copyOf(currentWorkspace);
            // The map from original instance to copy is used afterwards to repoint documents.
            // Every folder in the moved subtree gets an entry.
            remapping.put(currentWorkspace, copy);
            newParent.addChildService(copy);
            // The copy is registered under its own folder ID, which replaces whatever servicesById
            // held for that ID.
            servicesById.put(copy.getCloudFolderId(), copy);

            for (final var child : currentWorkspace.getChildWorkspaces()) {
                // Each child is detached from the original folder as it is queued, so the original
                // subtree is emptied while its children are copied under the new copy.
                currentWorkspace.removeChildService(child);
                queue.push(new Pair<>(copy, child));
            }
        }
        // Remap documents
        for (LocalDocumentRecord cacheRecord : documentStore.getAllRecords()) {
            final var reassigned = remapping.get(cacheRecord.document.getDatabase());
            if (reassigned != null) {
                cacheRecord.document.setDatabase(reassigned);
            }
        }
    }


    public void syncFolderHierarchy(FolderHierarchyUpdate update, DeferredTaskQueue queue) {
        checkLockHeld();
        // The update maps each parent folder ID to its full list of children. Folders absent from
        // every list are removed at the end.
        final var newChildrenByParent = update.childrenByParent;
        // Every known folder except the root starts as a removal candidate and is struck off once
        // it appears as a child anywhere in the update.
        final var removalCandidates = new HashSet<UUID>(servicesById.keySet());
        removalCandidates.remove(getRootFolderId());
        final var pending = new Stack<CloudWorkspaceService>();
        pending.push(getRootService());
        while (!pending.isEmpty()) {
            final var dbTarget = pending.pop();
            // The root and each folder pushed below are expected to have an entry here, because a
            // folder is pushed only when the map contains its ID.
            final Collection<FolderChildEntry> newChildren = newChildrenByParent.get(dbTarget.getCloudFolderId());
            final var existingChildren = dbTarget.getChildWorkspaces();
            for (final var child : newChildren) {
                final var newChildId = child.folderId;
                removalCandidates.remove(newChildId);
                final var existingChild = existingChildren.stream()
                        .filter((cws) -> {
                            return cws.getCloudFolderId().equals(newChildId);
                        })
                        .findAny();

                final CloudWorkspaceService newService;
                // A child already under this same parent is kept and its attributes are updated in
                // place through its details.
                if (existingChild.isPresent()) {
                    newService = existingChild.get();
                    applyFolderUpdate(newService, child.details, queue);
                } else {
                    // A child known elsewhere in the tree, for example after a remote move, is
                    // removed along with its subtree and created fresh under this parent. Its
                    // descendants are then rebuilt from the update as it is walked further.
                    final var removed = findLocalService(newChildId);
                    removed.ifPresent((r) -> {
                        removeFolder(newChildId);
                    });
                    newService = CloudWorkspaceService.createFromParts(
                            newChildId,
                            getRootService().getWorkspace(),
                            child.details.name,
                            child.details.permissions,
                            child.details.view.uuid,
                            child.details.color,
                            child.details.shared
                    );
                    registerService(newService);
                    dbTarget.addChildService(newService);
                }
                // If we have children in the list, we have children in the json tree
                if (newChildrenByParent.containsKey(newChildId)) {
                    pending.push(newService);
                }
            }
        }
        // Remove removed services
        for (final var remove : removalCandidates) {
            // Each leftover folder is detached from its parent and then removed with its subtree.
            // A candidate already removed with an ancestor is no longer registered, so its detach
            // step does nothing.
            findLocalService(remove).ifPresent(
                    (l) -> l.getParentWorkspace().ifPresent(p -> p.removeChildService(l))
            );
            removeFolder(remove);
        }
        if (CloudFeatures.isDebugEnabled()) {
            Logs.info("Cloud: Folder poll updated hierarchy");
        }
    }

    // Document operations

    /**
     * Overwrites the local parent ID for a document without any remote operation.
     *
     * @param localDocument The local version.
     * @param folderId      The ID for the destination folder.
     */
    public void assignDocumentFolder(
            AnnotatedPluginDocument localDocument,
            UUID folderId
    ) {
        checkLockHeld();
        // Only the store's record changes. The document's database, the child counts and the
        // listeners are not touched.
        documentStore.setFolder(localDocument, folderId);
    }

    /**
     * Create a new document on the specified location.
     *
     * @param request   The request to save
     * @param resources Resources passed on to the folder listeners
     */
    public LocalDocumentRecord uploadNewDocument(
            DocumentSaveRequest request,
            Map<String, Object> resources,
            DeferredTaskQueue queue
    ) throws RequestExecutionException {
        Preconditions.checkNotNull(request);
        checkLockHeld();
        // The resolved parent can differ from the requested one. Hidden, referenced-only and null
        // parents all map to the root unless the location is explicit.
        final var actualParentId = resolveFolderId(request.location);
        Logs.info("Completed upload of " + request.location.documentId + " to " + request.location.parentId +
                " prime parent id " + actualParentId);
        // The upload fails with a RequestExecutionException if the resolved parent is unknown both
        // as a registered folder and as a hidden folder. This check happens before any record is
        // created.
        if (findServiceOrHidden(actualParentId).isEmpty()) {
            throw new RequestExecutionException("No local parent folder for document " + request.location.documentId,
                    false);
        }
        final var cachedDocument = documentStore.getStateById(request.location.documentId);
        assert cachedDocument.tag == CloudLocalDocumentState.Tag.NOT_FOUND :
                "Must not be called when the document has already been created, got " + cachedDocument.tag;
        assert request.elementProvider != null : "New documents must have an Element Provider";
        // The record is created first, and then the document's contents are applied in a queued
        // task under the root service's lock.
        final var localRecord = documentStore.createRecord(
                request.location,
                request.elementProvider
        );
        queue.enqueue("registeredDocumentUploaded", () -> {
            synchronized (rootService.getLock()) {
                request.apply(localRecord.document, localRecord.elements);
            }
        });
        // Placement fires a document-list update for the new folder (fireDocumentListUpdate is
        // true) and, unless the location is explicit, increments that folder's count.
        updateDocumentDatabase(
                localRecord.document,
                resources,
                actualParentId,
                true,
                request.location.explicitParent,
                queue
        );
        return localRecord;
    }

    /**
     * Construct a document. Assumed not to exist in the document store.
     *
     * @param request The request (needs the definite ID and an elem provider)
     */
    private Optional<AnnotatedPluginDocument> createDocumentInFolder(
            DocumentSaveRequest request,
            boolean fireDocumentListUpdate,
            DeferredTaskQueue queue
    ) throws RemoteObjectCorrupted {
        checkLockHeld();
        final var docId = request.location.documentId;
        final var docRecord = documentStore.getStateById(docId);
        assert docRecord.tag == CloudLocalDocumentState.Tag.NOT_FOUND :
                "Must not be called when the document has already been created got: " + docRecord.tag;
        assert request.elementProvider != null : "New documents must have an Element Provider";

        // The document is added to the store before its folder is resolved, so it stays in the
        // store even when this method returns empty because its parent is unknown locally.
        final AnnotatedPluginDocument raw = documentStore.createDocument(request);

        final var parentId = resolveFolderId(request.location);
        final var updatedDatabase = updateDocumentDatabase(
                raw,
                Map.of(),
                parentId,
                fireDocumentListUpdate,
                request.location.explicitParent,
                queue
        );

        if (updatedDatabase == null) {
            return Optional.empty();
        }
        return Optional.of(raw);
    }


    public void applyPrefetchedDocument(CachedDocument cachedDocument, DeferredTaskQueue queue) {
        checkLockHeld();
        // A cached document with no pending update should not have been offered for prefetch. This
        // is logged and, with assertions enabled, also fails.
        if (cachedDocument.pendingUpdate == null) {
            Logs.warning("Cloud: A document was prefetched with no DTO! (" +
                    cachedDocument.document.getName() +
                    ", urn=" +
                    cachedDocument.document.getURN() +
                    ", cachedCount=" +
                    cachedDocument.cacheCount +
                    ")");
            assert false : "You should not have prefetched a cached document with no DTO";
            return;
        }

        final var raw = cachedDocument.document;
        final var localRecordState = documentStore.getStateByUrn(raw.getURN());
        // A document that is no longer FOUND in the store is skipped silently, and its pending
        // update stays in place.
        if (localRecordState.tag != CloudLocalDocumentState.Tag.FOUND) {
            return;
        }
        final var localRecord = localRecordState.getRecord();
        final var localRevision = localRecord.location.revision;
        final var cachedRevision = cachedDocument.pendingUpdate.location.revision;
        // Only a strictly newer pending revision is applied. For example, local revision 5 with
        // pending 7 applies it, while local 7 with pending 7 is ignored and the pending update is
        // kept.
        if (localRevision >= cachedRevision) {
            Logs.fine("Cloud: Ignored a prefetch update event (" +
                    "localRevision=" +
                    localRevision +
                    ", cachedRevision=" +
                    cachedRevision +
                    ")");
            return;
        }


        // Passing PREFETCHED bypasses the hold-back check in applyDocumentUpdate, which would
        // otherwise store this update as pending again.
        applyDocumentUpdate(
                localRecord,
                cachedDocument.pendingUpdate,
                ElementProviderState.PREFETCHED,
                true,
                queue
        );
        // The pending update is cleared only after it has been applied, so findPrefetchedDocument
        // will not return this entry again.
        cachedDocument.pendingUpdate = null;
    }


    /**
     * Apply an update to a cloud document.
     *
     * @param localRecord Local version of the record
     * @param update      The update
     */
    public LocalDocumentRecord applyDocumentUpdate(
            LocalDocumentRecord localRecord,
            DocumentSaveRequest update,
            ElementProviderState elementProviderState,
            boolean fireDocumentListUpdate,
            DeferredTaskQueue queue
    ) {
        checkLockHeld();
        Preconditions.checkNotNull(localRecord, "Must pass in an existing document");
        final var urn = new URN(localRecord.document.getURN());
        // Unless the call comes from a prefetch, an update that carries element data for a
        // currently cached document is held back. The document is left unchanged and the record
        // passed in is returned.
        if (elementProviderState != ElementProviderState.PREFETCHED) {
            final var cachedDocument = this.cachedDocuments.get(urn);
            final var prefetched = update.elementProvider != null;
            if (cachedDocument != null && prefetched) {
                // Only a newer revision replaces the held update. For example, with pending
                // revision 3, revision 4 replaces it while revision 2 is dropped. In both cases
                // nothing is applied now.
                if (cachedDocument.pendingUpdate == null || update.location.revision > cachedDocument.pendingUpdate
                        .location.revision) {
                    Logs.fine("Cloud: URN " + urn + ": Preventing update to cached document until the element provider" +
                            " is loaded");
                    cachedDocument.pendingUpdate = update;
                }
                return localRecord;
            }
        } else {
            Logs.fine("Cloud: URN " + urn + ": Applying update to cached document");
        }

        final var document = localRecord.getDocument();
        final var localRecordState = documentStore.getStateById(update.location.documentId);
        assert localRecordState.tag != CloudLocalDocumentState.Tag.DELETED;
        assert localRecordState.tag != CloudLocalDocumentState.Tag.NOT_FOUND;
        assert localRecordState.getDocument() == document : "Cloud document doesn't match local copy";
        assert update.elementProvider != null : "Document updates must have an Element Provider";
        // The store record is replaced first, and the placement below uses the update's location
        // to move the document if its folder changed.
        final var newRecord = documentStore.updateRecord(
                document,
                update.location,
                update.elementProvider
        );
        updateDocumentDatabase(
                document,
                Map.of(),
                resolveFolderId(update.location),
                fireDocumentListUpdate,
                update.location.explicitParent,
                queue
        );

        // Change notification and content application are queued together under the root service's
        // lock, with documentChanged called before apply.
        queue.enqueue("processUpdateDocument", () -> {
            synchronized (rootService.getLock()) {
                document.documentChanged(update.change);
                update.apply(document, newRecord.elements);
            }
        });
        return newRecord;
    }


    /**
     * Removes the document from its existing parent and adds it to the new ID. If the new parent is not known
     * locally, null is returned.
     *
     * @param document               Subject of the operation
     * @param resources              Resource map passed on to the folder listeners
     * @param newParentId            The new location for the doc, null meaning root
     * @param fireDocumentListUpdate True if we should notify the workspace that the document has been added to the
     *                               parent.
     * @param explicitParent         True if the document is only referenced by the parent, in which case child
     *                               counts are not changed and listeners are not notified of the addition.
     */
    @Nullable
    private CloudWorkspaceService updateDocumentDatabase(
            AnnotatedPluginDocument document,
            Map<String, Object> resources,
            UUID newParentId,
            boolean fireDocumentListUpdate,
            boolean explicitParent,
            DeferredTaskQueue queue
    ) {
        // A null parent means the root. The comparison uses folder IDs, while the early return
        // below also requires the document's database to be the new service object itself.
        final var realParentId = Objects.requireNonNullElse(newParentId, getRootFolderId());
        final var oldService = getCloudService(document);
        final var oldParentId = oldService == null ? null : oldService.getCloudFolderId();
        final var isMove = !Objects.equals(oldParentId, realParentId);
        final var newService = servicesById.get(realParentId);
        final var name = document.getName() + " (" +
                "urn=" + document.getURN() + ")";
        // A document whose database was set to the root for a hidden folder still reaches here
        // with a move, because the hidden folder's ID differs from the root's ID.
        if (!isMove && document.getDatabase() == newService) {
            if (CloudFeatures.isDebugEnabled()) {
                Logs.info("Cloud: Skipped updating database for document " +
                        name +
                        " because it has not changed." +
                        " Currently: " +
                        (document.getDatabase() == null ? "null" : document.getDatabase().getFullPath()));
            }
            return newService;
        }
        // Remove from existing parent so we don't duplicate
        if (oldService != null) {
            // We aren't explicitly adding it, so we remove a child count
            if (!explicitParent) {
                childCounts.merge(oldParentId, -1, Integer::sum);
            }
            // The old folder is told about the document in a queued task, and this happens even if
            // the new parent turns out to be unknown below.
            queue.enqueue(
                    "updateDatabaseForDocument.removeDocumentFromOldFolder for " + oldService.describe(), () -> {
                        oldService.onDocumentUpdated(document, fireDocumentListUpdate);
                    });
        }

        final Optional<CloudWorkspaceService> maybeNewParent = findServiceOrHidden(realParentId);
        // With an unknown new parent, the old folder's count has already been reduced and its
        // notification queued. The document's database is left as it was, and null is returned.
        if (maybeNewParent.isEmpty()) {
            final var msg = "Cloud: Skipped updating database for document " +
                    name +
                    " because new parent folder is not known locally";
            Logs.warning(msg);
            return null;
        }
        final var workspaceService = maybeNewParent.get();
        // For example, moving a non-explicit document from folder X with count 4 to folder Y with
        // count 1 leaves X at 3 and Y at 2.
        if (!explicitParent) {
            childCounts.merge(realParentId, 1, Integer::sum);
        }
        // Documents in a hidden folder get the root service as their database, but the hidden
        // service is what this method returns and what later notifications target.
        document.setDatabase(workspaceService.isHidden() ? rootService : workspaceService);
        logDatabaseChange(
                document,
                oldService,
                workspaceService,
                "doAddDocument.setDatabase"
        );
        // The folder-view update needs both a non-explicit placement and the caller's request.
        // Property-change callbacks do not depend on fireDocumentListUpdate but are skipped for
        // hidden folders.
        if (!explicitParent && fireDocumentListUpdate) {
            queue.enqueue("updateDatabaseForDocument.addDocumentToNewFolder" +
                    ".mutateFolderView for " + workspaceService.describe(), () -> {
                workspaceService.updateDocumentPropertiesInFolderView(document, resources);
            });
        }
        if (!explicitParent && !workspaceService.isHidden()) {
            queue.enqueue("updateDatabaseForDocument.addDocumentToNewFolder.notifyRetrieveCallbacks for " + workspaceService.describe(), () -> {
                workspaceService.onDocumentPropertiesChanged(document, resources);
            });
        }
        if (CloudFeatures.isDebugEnabled()) {
            Logs.info("Cloud: Updated database for document " +
                    name +
                    " - oldFolderId=" +
                    oldParentId +
                    ", newFolderId=" +
                    realParentId +
                    ")");
        }
        return workspaceService;
    }

    /**
     * Force the document to be presented. If the document does not exist, it will be created.
     *
     * @param location The location of the document.
     * @return The local form of the document, or empty if it could not be placed in a folder.
     */
    public Optional<AnnotatedPluginDocument> loadDocument(
            DocumentSaveRequest location,
            DeferredTaskQueue queue
    ) throws RemoteObjectCorrupted {
        // Missing documents are created, and no document-list update is fired.
        return loadDocument(location, queue, true, false);
    }

    /**
     * Refresh the definite version of the doc known to Geneious. Documents not known locally are not created.
     *
     * @param location The location to refresh
     */
    public void refreshDocument(
            DocumentSaveRequest location,
            DeferredTaskQueue queue
    ) throws RemoteObjectCorrupted {
        // With creation off, a document not in the store is neither created nor returned, and only
        // newer revisions of known documents are applied.
        loadDocument(location, queue, false, false);
    }

    /**
     * Updates the local document if the given revision is newer, or creates it if it is missing and creation
     * is requested.
     */
    private Optional<AnnotatedPluginDocument> loadDocument(
            DocumentSaveRequest location,
            DeferredTaskQueue queue,
            boolean fireDocumentAddedForCreation,
            boolean fireDocumentListUpdate
    ) throws RemoteObjectCorrupted {
        final var docId = location.location.documentId;
        final var docRecord = documentStore.getStateById(docId);
        final LocalDocumentRecord doc;
        // DELETED and NOT_FOUND are treated alike, so a deleted document can be re-created when
        // creation is requested.
        if (docRecord.tag == CloudLocalDocumentState.Tag.FOUND) {
            doc = docRecord.getRecord();
        } else {
            doc = null;
        }
        final AnnotatedPluginDocument document;
        if (doc != null) {
            assert doc != null;
            assert location != null;
            // Only a strictly newer incoming revision is applied. For example, local 3 and
            // incoming 4 apply the update, while incoming 3 returns the existing document
            // unchanged.
            if (doc.location.revision < location.location.revision) {
                // The update may be held back for a cached document, in which case the existing
                // document is returned unchanged.
                document = applyDocumentUpdate(
                        doc,
                        location,
                        ElementProviderState.NOT_PREFETCHED,
                        fireDocumentListUpdate,
                        queue
                ).document;
            } else {
                document = doc.document;
            }

        } else if (fireDocumentAddedForCreation) {
            assert location != null;
            // Empty is returned when the document's folder is not known locally, even though the
            // document has been added to the store.
            document = createDocumentInFolder(
                    location,
                    fireDocumentListUpdate,
                    queue
            ).orElse(null);
        } else {
            document = null;
        }
        return Optional.ofNullable(document);
    }

    public void cacheDocuments(List<AnnotatedPluginDocument> urns) {
        checkLockHeld();
        // While caching is disabled, which is the starting state and the state after reset, calls
        // return at once without counting.
        if (cachingDisabled) {
            return;
        }
        for (final var doc : urns) {
            // Entries are reference counted by URN. Caching the same document twice gives a count
            // of 2, and it takes two uncache calls to release it.
            final var cacheEntry = cachedDocuments.computeIfAbsent(new URN(doc.getURN()), (urn) -> {
                return new CachedDocument(doc);
            });
            cacheEntry.cacheCount += 1;
        }
    }

    public void uncacheDocuments(List<AnnotatedPluginDocument> urns, DeferredTaskQueue queue) {
        checkLockHeld();
        if (cachingDisabled) {
            return;
        }
        for (final var doc : urns) {
            // The URN returned by the document is used directly as the map key here, while
            // cacheDocuments wraps it in a new URN.
            final URN urn = doc.getURN();
            final var cacheEntry = this.cachedDocuments.get(urn);
            // Un-caching a document that was never cached is logged, checked by assertion, and
            // otherwise skipped.
            if (cacheEntry == null) {
                Logs.warning("Cloud: Attempted to un-cache a document that was not cached previously!");
                assert false;
                continue;
            }
            cacheEntry.cacheCount -= 1;
            // When the last reference is released, the entry is removed before its held update is
            // applied. applyDocumentUpdate then no longer finds it cached and applies the update
            // instead of holding it again.
            if (cacheEntry.cacheCount <= 0) {
                assert cacheEntry.cacheCount == 0 : "Got an unusually low cache count of " + cacheEntry.cacheCount;
                this.cachedDocuments.remove(urn);
                if (cacheEntry.pendingUpdate != null) {
                    final var actual = this.documentStore.getStateByUrn(urn);
                    // The held update is discarded if the document is no longer FOUND in the
                    // store.
                    if (actual.tag == CloudLocalDocumentState.Tag.FOUND) {
                        applyDocumentUpdate(
                                actual.getRecord(),
                                cacheEntry.pendingUpdate,
                                ElementProviderState.NOT_PREFETCHED,
                                true,
                                queue
                        );
                    }
                }
            }
        }
    }

    /**
     * Must be called while holding stateLock.
     */
    public Optional<CachedDocument> findPrefetchedDocument() {
        checkLockHeld();
        // Returns the first entry with a held update in HashMap iteration order, so which one is
        // returned when several qualify is not defined.
        for (final var entry : this.cachedDocuments.entrySet()) {
            if (entry.getValue().pendingUpdate != null) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    public CloudWorkspaceService getRootService() {
        return rootService;
    }

    public void removeHiddenFolder(HiddenFolderEvent event) {
        checkLockHeld();
        // Only the hidden folder manager is told. servicesById and childCounts are not touched.
        hiddenFolderManager.discard(event.folderId);
    }

    /**
     * As this logic has a lot of disparate parts with overlapping and conflicting references to documents, its
     * useful to keep a trace of all database changes. We are using signposts to identify which chunks of code
     * are responsible for these changes.
     */
    private void logDatabaseChange(
            AnnotatedPluginDocument doc,
            DatabaseService oldDatabase,
            DatabaseService newDatabase,
            String point
    ) {
        // A null database is recorded as the text "null", so events for detaching or first
        // attaching a document still log both sides.
        final String oldPath = oldDatabase != null ? oldDatabase.getFullPath() : "null";
        final String newPath = newDatabase != null ? newDatabase.getFullPath() : "null";
        // The point label names the code path, so each database change in the activity log can be
        // traced back to the code that made it.
        final var ev = signpostSession.activityLog.startEvent(
                point,
                "setDatabase"
        );
        ev.addField("Old database", oldPath);
        ev.addField("New database", newPath);
        ev.addField("Document Name", doc.getName());
        ev.addField("Document URN", doc.getURN().toString());
    }

    /**
     * Clears all local state and turns document caching off.
     */
    public void reset() {
        // Takes the lock itself, unlike most methods that only assert it. Clearing servicesById
        // also drops the root service, so until it is registered again, lookups by root ID find
        // nothing.
        synchronized (this.getStateLock()) {
            this.cachingDisabled = true;
            this.documentStore.clear();
            this.servicesById.clear();
            this.hiddenFolderManager.reset();
            this.cachedDocuments.clear();
        }
    }

    private enum ElementProviderState {
        PREFETCHED, NOT_PREFETCHED
    }

    private UUID resolveFolderId(DocumentLocation location) {
        // Explicit placements keep their exact parent ID, even when it is null, hidden or
        // referenced-only.
        if (location.explicitParent) {
            return location.parentId;
        }
        // Hidden folders are checked before the null test. Hidden, null and referenced-only
        // parents all resolve to the root folder's ID.
        if (this.hiddenFolderManager.folderIds().contains(location.parentId)) {
            return getRootFolderId();
        }
        if (location.parentId == null) {
            return getRootFolderId();
        }
        if (location.parentId.equals(this.referencedOnlyDocsDir)) {
            return getRootFolderId();
        }
        return location.parentId;
    }

    /**
     * Must be called while holding this.getStateLock().
     */
    @Nullable
    public CloudWorkspaceService findServiceForKey(ServiceKey key) {
        checkLockHeld();
        // Only hidden folders are searched, and null is returned when none matches.
        return hiddenFolderManager.findService(key);
    }

    public CloudWorkspaceService findServiceForFolderKey(FolderKey key) {
        checkLockHeld();
        // Like findServiceForKey, this looks only among hidden folders.
        return hiddenFolderManager.findService(key);
    }

    public boolean hasHiddenFolders() {
        checkLockHeld();
        return hiddenFolderManager.hasFolders();
    }

    @Nullable
    private static CloudWorkspaceService getCloudService(AnnotatedPluginDocument document) {
        // A document with a null database, or with a database of another type, yields null,
        // because instanceof is false for null.
        final var database = document.getDatabase();
        if (!(database instanceof CloudWorkspaceService)) {
            return null;
        }
        return (CloudWorkspaceService) database;
    }

    private void checkLockHeld() {
        // This is an assertion, so it has effect only when the JVM runs with assertions enabled.
        // Otherwise nothing is checked.
        assert Thread.holdsLock(this.getStateLock()) : "Must be called while holding the state lock";
    }

    public static class CachedDocument {
        /**
         * pendingUpdate holds the newest held-back update, or null. cacheCount counts outstanding
         * cacheDocuments calls for this document, and the entry is removed when it falls to zero.
         */
        public final AnnotatedPluginDocument document;
        @Nullable
        public DocumentSaveRequest pendingUpdate;
        private int cacheCount;

        /**
         * Entries start at count 0 and are created only by cacheDocuments, which raises the count
         * to 1 right away.
         */
        private CachedDocument(AnnotatedPluginDocument document) {
            this.document = document;
            this.pendingUpdate = null;
            this.cacheCount = 0;
        }
    }
}
