package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.nucleus.AnnotatedPluginDocumentCreation;
import com.nordedex.geneious.nucleus.ClassPathExporterFactory;
import com.nordedex.geneious.nucleus.ConcurrentExecutor;
import com.nordedex.geneious.nucleus.DocumentReader;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.ReferenceTreeUploadResults;
import com.nordedex.geneious.nucleus.UnassembledDocument;
import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.nucleus.publicapi.metadata.caching.CacheStrategy;
import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.AuthApi;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.BulkDocumentGetError;
import com.nordedex.nucleus.rest.model.BulkDocumentGetRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetResponse;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.NewRelationships;
import com.nordedex.nucleus.rest.model.RelationshipPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * An API for uploading/updating/downloading in-memory geneious documents from nucleus.
 */
public class NucleusGeneiousInMemoryDocumentConnector {
    /**
     * Maximum number of documents per bulk get request. Longer lists are split into slices of this
     * size.
     */
    private static final int NUCLEUS_BULK_DOCUMENT_GET_MAX_SIZE = 100;
    /**
     * Shared by all instances and handed to the base connector. The SynchronousQueue holds no
     * tasks, so once all five threads are busy, CallerRunsPolicy runs a new task on the submitting
     * thread instead of rejecting it.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(5, 5, 10, TimeUnit.MINUTES, new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());

    private final DataManagementApi dataManagementApi;
    private final AuthApi authApi;
    private final NucleusGeneiousDataModelConnector baseConnector;
    private final NucleusMetadataSchemaManager schemaManager;

    static {
        // Core threads also expire after ten idle minutes, so this static pool does not keep
        // threads alive once work stops.
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public NucleusGeneiousInMemoryDocumentConnector(NucleusClient nucleusClient) {
        this.authApi = nucleusClient.authApi();
        this.dataManagementApi = nucleusClient.dataManagementApi();
        // The organization ID is passed as a supplier, not a value. The auth API is only called
        // when the cache strategy invokes it.
        CacheStrategy.Default<UUID> cacheStrategy = new CacheStrategy.Default<>(() -> authApi.currentUser().getData().getUser().getOrganizationID());
        schemaManager = new NucleusMetadataSchemaManager(dataManagementApi, cacheStrategy);

        this.baseConnector = new NucleusGeneiousDataModelConnector(nucleusClient, EXECUTOR, new ClassPathExporterFactory());
    }

    public UploadResult uploadDocument(UUID folderID,
                                       AnnotatedPluginDocument unpreparedDocument,
                                       UploadConfiguration config) throws DocumentOperationException {

        // Uses a fresh schema cache for each call. Only the root result is returned; results for
        // uploaded references are dropped.
        return uploadDocumentIncludingMissingReferences(folderID, unpreparedDocument, config, false, schemaManager.createCache()).getRootResult();
    }

    public UpdateResult updateDocument(AnnotatedPluginDocument document,
                                       Long revisionToUpdate,
                                       UpdateConfiguration config) throws IOException, DocumentOperationException {

        // One cache is shared by the reference upload and by the update itself.
        NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache = schemaManager.createCache();
        // Ensure that all referenced documents are already in Nucleus
        if (!config.isUpdateMetadataOnly()) {
            // A reference whose URN yields no Nucleus ID is taken to exist only in memory. Such
            // references are uploaded before the update. Metadata-only updates skip this step.
            boolean newReferenceDocumentsDetected = document.getStronglyReferencedDocuments().stream()
                    .anyMatch(urn -> NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn).isEmpty());
            if (newReferenceDocumentsDetected) {
                // References are uploaded with a default configuration, not with the update's
                // configuration.
                uploadMissingReferences(document, schemaGroupCache, new UploadConfiguration());
            }
        }

        UnassembledDocument<?>  updatedReader = baseConnector.updateDocument(document, revisionToUpdate, schemaGroupCache, config);
        // Copies the server's view of the updated document back onto the caller's in-memory
        // document.
        AnnotatedPluginDocumentCreation.updateDocumentAttributes(updatedReader.documentInfo, document);
        return new UpdateResult(updatedReader.documentInfo);
    }

    public DownloadResult downloadDocument(UUID id, DownloadConfiguration config) throws DocumentOperationException {
        DocumentDetails documentDetails = NucleusGeneiousDataModelConnector.handleDocumentAccessException(id, () ->
                dataManagementApi.getDocument(id, config.getRevision(), Boolean.TRUE, Boolean.TRUE).getData());
        AnnotatedPluginDocument result = DocumentReader.constructDocument(dataManagementApi, schemaManager, DocumentInfo.fromDocumentDetails(documentDetails), config);
        // A null document from the reader is reported as a failure to read this ID.
        if (result == null) {
            throw new DocumentOperationException("Unable to read document " + id);
        }

        return new DownloadResult(result, DocumentInfo.fromDocumentDetails(documentDetails));
    }

    /**
     * Finds all references in {@code documentAlreadyInNucleus} and uploads them to nucleus, if they are not already present.
     * @param documentAlreadyInNucleus The document to find references for
     * @param schemaGroupCache A cache for referenced documents
     * @param uploadConfig Any configuration switches
     * @return A list of {@link UploadResult}s, one for each reference document that was uploaded to nucleus
     */
    public List<UploadResult> uploadMissingReferences(AnnotatedPluginDocument documentAlreadyInNucleus,
                                                      NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache,
                                                      UploadConfiguration uploadConfig) throws DocumentOperationException {

        // A null folder is passed because, in update mode, the root is never uploaded; only its
        // references go to the temp folder. The root result is therefore null and only reference
        // results are returned.
        return uploadDocumentIncludingMissingReferences(null,
                                                        documentAlreadyInNucleus,
                                                        uploadConfig,
                                                        true,
                                                        schemaGroupCache).getReferenceResults();
    }

    /**
     * Uploads a Geneious document (and any of its strongly referenced documents) into nucleus.  Notes:
     * - In order to be uploaded to Nucleus, all strongly referenced documents must also be uploaded to Nucleus.
     *  - If this method is used to upload any referenced documents, they will all be put in the Temp Folder for the current user.
     * - If any strongly referenced documents are already in Nucleus, they are left untouched.
     *
     * @param unpreparedDocument The in-memory document to upload
     */
    public ReferenceTreeUploadResults uploadDocumentIncludingMissingReferences(
        UUID folderID,
        AnnotatedPluginDocument unpreparedDocument,
        UploadConfiguration inputConfig) throws DocumentOperationException {

        return uploadDocumentIncludingMissingReferences(folderID, unpreparedDocument, inputConfig, false, schemaManager.createCache());
    }

    private ReferenceTreeUploadResults uploadDocumentIncludingMissingReferences(
            UUID folderID,
            AnnotatedPluginDocument unpreparedDocument,
            UploadConfiguration inputConfig,
            boolean isDocumentUpdate,
            NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache) throws DocumentOperationException {

        // Fetched once per call. Every referenced document in the tree goes to this one temp
        // folder.
        CurrentUserInfo currentUser = authApi.currentUser().getData();
        UUID tempFolderID = currentUser.getTempFolderID();

        // The caller may fix the root document's ID; otherwise a random one is used.
        UUID rootDocumentId = inputConfig.getDesiredUuid() == null ? UUID.randomUUID() : inputConfig.getDesiredUuid();

        TreeDuplicationResult duplicatedDocumentReferenceTree =
                duplicateDocumentAndReferenceTree(unpreparedDocument, rootDocumentId, isDocumentUpdate);

        // Synchronized because upload tasks add to it from pool threads.
        Collection<UUID> docsToCleanupOnFailure = Collections.synchronizedCollection(new ArrayList<>());
        List<Callable<UploadResult>> tasksToExecute = new ArrayList<>();
        for (DocumentAndUUID upload: duplicatedDocumentReferenceTree.documentsToUpload) {
            Callable<UploadResult> uploadResultCallable = () -> {
                // Each task copies the input configuration, so per-document changes do not leak
                // between tasks or back to the caller.
                UploadConfiguration config = new UploadConfiguration(inputConfig);
                config.setDesiredUuid(upload.cloudID);
                // Strong relationships are created afterwards in a single request, so per-document
                // creation is turned off.
                config.setShouldCreateNucleusStrongRelationships(false);
                final UnassembledDocument<? extends ElementProvider> summary;

                UUID targetFolder;
                // Only the root document goes to folderID. Every other document in the tree goes
                // to the current user's temp folder.
                if (upload.cloudID == rootDocumentId) {
                    targetFolder = folderID;
                } else {
                    // Referenced documents go to the temp folder as non-system documents
                    targetFolder = tempFolderID;
                    config.setSystemDocument(false);
                }

                summary = baseConnector.uploadDocument(
                    targetFolder,
                    upload.documentToUpload,
                    schemaGroupCache,
                    config);

                // Recorded only after the upload returns, so cleanup only targets documents that
                // were actually created.
                docsToCleanupOnFailure.add(upload.cloudID);
                AnnotatedPluginDocumentCreation.updateDocumentAttributes(summary.documentInfo, upload.documentToUpload);
                UrnUtilities.fixupReferenceDocumentAssigners(upload.documentToUpload);
                return new UploadResult(upload.documentToUpload, summary.documentInfo);
            };
            tasksToExecute.add(uploadResultCallable);
        }
        try {
            // If this throws, the catch below deletes every document recorded as uploaded so far.
            Collection<UploadResult> results = ConcurrentExecutor.executeTasksInParallel(tasksToExecute, new ExecutorCompletionService<>(EXECUTOR));
            // Relationships are created only after the uploads, in one request. The request is
            // skipped when the set is empty.
            if (inputConfig.getShouldCreateNucleusStrongRelationships()
                && duplicatedDocumentReferenceTree.relationshipsToCreate.size() > 0) {
                NewRelationships newRel = new NewRelationships();
                newRel.setRelationshipType(NewRelationships.RelationshipTypeEnum.STRONG_REFERENCE);
                newRel.setRelationships(new ArrayList<>(duplicatedDocumentReferenceTree.relationshipsToCreate));
                dataManagementApi.createRelationship(newRel);
            }

            // Splits the results into the root and its references by document ID. In update mode
            // the root is not in the upload set, so the root list is empty.
            Map<Boolean, List<UploadResult>> partitionedResult = results.stream()
                .collect(Collectors.partitioningBy(doc ->
                    Objects.equals(doc.getDocumentId(), rootDocumentId)));
            List<UploadResult> headList = partitionedResult.get(true);
            if (headList.isEmpty()) {
                return new ReferenceTreeUploadResults(null, partitionedResult.get(false));
            } else {
                // The root is added to the upload set exactly once, so at most one result can
                // match.
                assert headList.size() == 1 : "Partitioning of upload results expected no more than one element to match predicate (found "
                        + headList.size() + ")";
                return new ReferenceTreeUploadResults(headList.get(0), partitionedResult.get(false));
            }
        } catch (Exception ex) {
            // Remove documents already uploaded, ignoring failures, then rethrow
            docsToCleanupOnFailure.forEach(docID -> {
                // Delete failures are ignored so that the original exception is the one rethrown.
                try {
                    dataManagementApi.deleteDocument(docID, true);
                } catch (ApiException ignored) {}
            });
            throw ex;
        }
    }

    /**
     * Makes an in-memory document suitable for uploading to Nucleus.
     * Creates a duplicate in-memory document.
     * Assigns a new URN and Document ID to the in-memory document
     */
    AnnotatedPluginDocument prepareInMemoryDocumentForUpload(UUID id, AnnotatedPluginDocument unpreparedDocument)
            throws DocumentOperationException {
        // The copy receives a URN built from id, while the caller's document keeps its own URN.
        AnnotatedPluginDocument preparedDocument = DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(unpreparedDocument, false);

        URN urn = UrnUtilities.makeFromUuid(id);
        CoreDocumentUtilities.setURN(preparedDocument, urn);
        return preparedDocument;
    }

    private Collection<BulkDocumentGetResponse> requestBulkDocumentsFromNucleus(List<DocumentRevisionAndID> docs) throws DocumentOperationException {
        // For example, 250 documents give ceil(2.5) = 3 requests covering [0,100), [100,200) and
        // [200,250). An empty list gives no requests.
        long numberOfBulkRequestsNeeded = Math.round(Math.ceil(docs.size() / (double) NUCLEUS_BULK_DOCUMENT_GET_MAX_SIZE));
        List<Callable<Void>> requests = new ArrayList<>();
        // Synchronized because tasks add results from pool threads. The order of responses does
        // not follow the order of the slices.
        Collection<BulkDocumentGetResponse> allResults = Collections.synchronizedCollection(new ArrayList<>());
        for (int i = 0; i < numberOfBulkRequestsNeeded; i++) {
            int start = i * NUCLEUS_BULK_DOCUMENT_GET_MAX_SIZE;
            int end = Math.min(start + NUCLEUS_BULK_DOCUMENT_GET_MAX_SIZE, docs.size());
            // subList is a view of docs, so docs must not be structurally changed while the tasks
            // run.
            List<DocumentRevisionAndID> slice = docs.subList(start, end);

            Callable<Void> task = () -> {
                BulkDocumentGetResponse result = dataManagementApi.getDocumentBulk(
                    new BulkDocumentGetRequest().documents(slice)).getData();
                allResults.add(result);
                return null;
            };

            requests.add(task);
        }

        ConcurrentExecutor.executeTasksInParallel(requests, new ExecutorCompletionService<>(EXECUTOR));
        return allResults;
    }

    /**
     * Takes in an AnnotatedPluginDocument and creates a duplicate document.
     * If referenced in-memory documents are found, it duplicates them too and assigns them new ids
     *
     * Example:
     * Input: [Doc 1] -> [Doc 2] -> [Doc 3]
     *        (Doc4 is referenced by Doc1 but the UUID is not found in Nucleus)
     * Outputs:
     * Duplicated Document: [Duplicated Doc1] -> [Duplicated Doc2] -> [Duplicated Doc3]
     *                      [Duplicated Doc1] -> [Duplicated Doc4]
     * Upload List: Duplicated [Doc1, Doc2, Doc3, Doc4]
     * Relationships To Create: ([Duplicated Doc1 -> Duplicated Doc2],  [Duplicated Doc2 -> Duplicated Doc3],
     *                           [Duplicated Doc1 -> Duplicated Doc4]
     *
     * @param inputDocument
     *            The {@link AnnotatedPluginDocument} to duplicate
     * @param inputDocumentUploadID
     *            The {@link UUID} to assign to the input document
     *            Not required when isDocumentUpdate is true
     * @param isDocumentUpdate
     *            Indicates whether the action is an update
     *            As we don't need to upload the entire document tree for updates, however we still need the Doc UUIDs
     * @return TreeDuplicationResult
     *            Containing the set of documents to upload (as their duplicates) and the relationships that need to be created between them
     * @throws DocumentOperationException if a referenced document cannot be found
     */
    private TreeDuplicationResult duplicateDocumentAndReferenceTree (
            AnnotatedPluginDocument inputDocument,
            @Nullable UUID inputDocumentUploadID,
            boolean isDocumentUpdate) throws DocumentOperationException {
        // Breadth-first walk over strong references. Each queued document has its references
        // probed, and any that are missing are duplicated and queued in turn.
        Set<DocumentAndUUID> documentsToUpload = new HashSet<>();
        Set<RelationshipPair> strongRelationshipsToCreate = new HashSet<>();
        Queue<DocumentAndUUID> documentProcessingQueue = new LinkedList<>();

        // An upload needs an ID for the root. An update takes the root ID from the document's URN
        // instead.
        if (!isDocumentUpdate && inputDocumentUploadID == null) {
            throw new IllegalArgumentException("Attempted to duplicateDocumentAndReferenceTree for a document upload, however no upload UUID was specified.");
        }

        if (isDocumentUpdate) {
            // We are processing an Updated AnnotatedPluginDocument
            Optional<UUID> inputDocumentUUID = NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(inputDocument.getURN());
            if (inputDocumentUUID.isEmpty()) {
                throw new IllegalArgumentException("Cannot duplicateDocumentAndReferenceTree for document "
                        + inputDocument.getURN()
                        + " - Document URN does not contain a valid Nucleus UUID"
                );
            }
            // When processing a document update there are no documents to upload, just queue the input
            // for processing, we don't need to add it to the upload list or even duplicate it.
            // However we still need to know it's ID so we can process any referenced docs
            documentProcessingQueue.add(new DocumentAndUUID(inputDocument, inputDocumentUUID.get()));
        } else {
            // We are processing an upload (and potentially it's referenced docs)
            AnnotatedPluginDocument duplicatedDocument = prepareInMemoryDocumentForUpload(inputDocumentUploadID, inputDocument);
            DocumentAndUUID initialDocument = new DocumentAndUUID(duplicatedDocument, inputDocumentUploadID);
            documentsToUpload.add(initialDocument);
            documentProcessingQueue.add(initialDocument);
        }

        while (documentProcessingQueue.peek() != null) {
            DocumentAndUUID head = documentProcessingQueue.remove();

            AnnotatedPluginDocument document = head.documentToUpload;
            UUID documentID = head.cloudID;

            // References whose URN yields no Nucleus ID map to null.
            Map<URN, UUID> mappingOfUrnToMaybeUUID = new HashMap<>();
            for (URN refDocUrn : document.getStronglyReferencedDocuments()) {
                mappingOfUrnToMaybeUUID.put(refDocUrn, NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(refDocUrn).orElse(null));
            }
            Set<UUID> errorDocumentUUIDs = new HashSet<>();

            // Only references that carry an ID are probed. No revision is set on the probe.
            List<DocumentRevisionAndID> documentsToProbeNucleus = new ArrayList<>();
            for (UUID uuid : mappingOfUrnToMaybeUUID.values()) {
                if (uuid != null) {
                    DocumentRevisionAndID documentRevisionAndID = new DocumentRevisionAndID()
                            .documentID(uuid);
                    documentsToProbeNucleus.add(documentRevisionAndID);
                }
            }

            if (!documentsToProbeNucleus.isEmpty()) {
                Collection<BulkDocumentGetResponse> allResults = requestBulkDocumentsFromNucleus(documentsToProbeNucleus);
                for (BulkDocumentGetResponse result : allResults) {
                    // Documents returned by the probe already exist, so they only get a
                    // relationship and are not uploaded.
                    result.getDocuments().forEach(doc -> {
                        RelationshipPair rel1 = new RelationshipPair();
                        rel1.setFromDocumentID(documentID);
                        rel1.setToDocumentID(doc.getDocumentID());
                        strongRelationshipsToCreate.add(rel1);
                    });
                    // IDs the probe could not return are treated like in-memory references below.
                    for (BulkDocumentGetError bulkDocumentGetError : result.getErrors()) {
                        UUID id = bulkDocumentGetError.getDocumentID();
                        errorDocumentUUIDs.add(id);
                    }
                }
            }

            Map<URN, URN> apdReferencesChangeMap = new HashMap<>();
            for (Map.Entry<URN, UUID> entry : mappingOfUrnToMaybeUUID.entrySet()) {
                // A reference with no ID, or one whose lookup failed, must be found in memory by
                // its URN; otherwise the whole operation fails.
                if (entry.getValue() == null || errorDocumentUUIDs.contains(entry.getValue())) {
                    AnnotatedPluginDocument inMemoryDoc = DocumentUtilities.getDocumentByURN(entry.getKey());
                    if (inMemoryDoc == null) {
                        throw new DocumentOperationException("Reference document with URN "
                                + entry.getKey()
                                + " cannot be found, but document "
                                + document.getURN()
                                + " claims it's one of it's references");
                    }
                    // The referenced document is only in memory - upload a duplicate of it under a new ID
                    UUID newUUID = UUID.randomUUID();
                    AnnotatedPluginDocument duplicatedDoc = prepareInMemoryDocumentForUpload(newUUID, inMemoryDoc);
                    // Maps the original URN to the duplicate's URN, so the referencing document
                    // can be pointed at the copy.
                    apdReferencesChangeMap.put(entry.getKey(), duplicatedDoc.getURN());
                    RelationshipPair rel = new RelationshipPair();
                    rel.setFromDocumentID(documentID);
                    rel.setToDocumentID(newUUID);
                    strongRelationshipsToCreate.add(rel);
                    DocumentAndUUID newDoc = new DocumentAndUUID(duplicatedDoc, newUUID);
                    documentsToUpload.add(newDoc);
                    // Queued so that the duplicate's own references are processed too.
                    documentProcessingQueue.add(newDoc);
                }
            }
            // Rewrites references on the document being processed. For uploads this is a
            // duplicate; for the update root it is the caller's document.
            document.changeReferencedDocumentURNs(apdReferencesChangeMap);
        }

        return new TreeDuplicationResult(documentsToUpload, strongRelationshipsToCreate);
    }

    /**
     * equals is not overridden, so set membership is by object identity.
     */
    private static class DocumentAndUUID {
        private final AnnotatedPluginDocument documentToUpload;
        private final UUID cloudID;

        DocumentAndUUID(AnnotatedPluginDocument doc, UUID id) {
            documentToUpload = doc;
            cloudID = id;
        }
    }

    private static class TreeDuplicationResult{
        private final Set<DocumentAndUUID> documentsToUpload;
        private final Set<RelationshipPair> relationshipsToCreate;

        private TreeDuplicationResult(Set<DocumentAndUUID> documentsToUpload, Set<RelationshipPair> relationshipsToCreate) {
            this.documentsToUpload = documentsToUpload;
            this.relationshipsToCreate = relationshipsToCreate;
        }
    }
}
