/*
 * Writes a local document's metadata, summary and data blobs to a remote data management server
 * through DataManagementApi. Each write first gathers everything into a DocumentUpdate: metadata
 * via addUpdatedMetadata, summary and blobs via a DocumentStorage, and optional support blobs
 * (sequence-viewer JSON, assembly-report HTML). sendUpdates then runs four steps in order: strong
 * relationships, concurrent part uploads, schema group checks, and one final updateDocument
 * request against a given revision. Each server call is wrapped in RetryExecutor with the shared
 * retryOptions, and part uploads run on threadExecutor.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.ExporterFactory;
import com.nordedex.geneious.nucleus.publicapi.ImportStatus;
import com.nordedex.geneious.nucleus.publicapi.MetadataProcessingException;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.nucleus.publicapi.metadata.SchemaFieldIdentifier;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentPart;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.NewRelationships;
import com.nordedex.nucleus.rest.model.RelationshipPair;
import com.nordedex.nucleus.rest.model.SchemaGroup;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only final configuration, so one instance can serve many writes; all per-write state
 * travels in the DocumentUpdate passed between the methods.
 */
class DocumentWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentWriter.class);

    private final RetryOptions retryOptions;
    private final ExecutorService threadExecutor;
    /**
     * Copied unchanged into every DocumentUpdates request built by sendUpdates.
     */
    private final boolean isSystemUpdate;
    /**
     * When false, sendUpdates skips the relationship step entirely and sends no createRelationship
     * call.
     */
    private final boolean shouldCreateNucleusStrongRelationships;
    /**
     * Fetched once from the factory in the constructor; used both to decide whether an assembly
     * report applies and to produce it.
     */
    private final DocumentFileExporter assemblyReportDocumentHtmlExporter;
    private final DocumentFileExporter jsonSequenceViewerExporter;

    /**
     * Maps a test on the document to the generator run when the test passes. It is an instance
     * field because the method references bind to this, and ImmutableMap keeps insertion order, so
     * the sequence-viewer blob is generated before the assembly report.
     */
    private final Map<Function<AnnotatedPluginDocument, Boolean>, SupportDocumentGenerator> DOCUMENT_SUPPORT_BLOBS = ImmutableMap.of(
            document -> !DocumentStorage.hasNoSvJson(document), this::addSequenceViewerBlobIfValid,
            this::hasAssemblyReport, this::addAssemblyReportHtmlBlob);

    /**
     * The exporters are resolved here, so later writes never go back to the factory.
     */
    public DocumentWriter(RetryOptions retryOptions,
                          ExecutorService threadExecutor,
                          ExporterFactory exporterFactory,
                          boolean isSystemUpdate,
                          boolean shouldCreateNucleusStrongRelationships) {
        this.retryOptions = retryOptions;
        this.threadExecutor = threadExecutor;
        this.isSystemUpdate = isSystemUpdate;
        this.shouldCreateNucleusStrongRelationships = shouldCreateNucleusStrongRelationships;
        this.assemblyReportDocumentHtmlExporter = exporterFactory.getAssemblyReportDocumentHtmlExporter();
        this.jsonSequenceViewerExporter = exporterFactory.getJsonSequenceViewerExporter();
    }

    public DocumentWriter() {
        // Defaults: standard retry options, the common ForkJoinPool for part uploads, class-path
        // exporters, ordinary (non-system) updates, and strong relationships enabled.
        this(RetryOptions.getDefaults(), ForkJoinPool.commonPool(), new ClassPathExporterFactory(), false, true);
    }

    /**
     * Updates only metadata and the summary. Every existing part is kept, and the request is sent
     * against the revision held in documentInfo. Progress is split 0.1 for writing the summary and
     * 0.9 for sending. The returned document carries the server's new details and the summary
     * element, and its third argument always yields null.
     */
    public UnassembledDocument<? extends ElementProvider> writeDocumentMetadata(DocumentInfo documentInfo, AnnotatedPluginDocument document, UUID orgId, boolean setToComplete, DataManagementApi dataApi, NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, ProgressListener parentProgress) throws IOException, DocumentOperationException {
        DocumentUpdate update = new DocumentUpdate(documentInfo.getDocumentParts());
        addUpdatedMetadata(update, document, setToComplete);
        DocumentStorage storage = StorageManager.getForWritingSummaryOnly(documentInfo);
        // This check runs after metadata is gathered but before any server call, so a document
        // with no summary writer fails without touching the server.
        if(storage == null) {
            throw new DocumentOperationException("No writer can update document: " + documentInfo.getDocumentID());
        }
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, 0.1, 0.9);
        Element summaryElement = storage.writeDocumentSummary(update, document, documentInfo, orgId, progress);
        progress.beginNextSubtask();
        DocumentDetails result = sendUpdates(update, documentInfo.getDocumentID(), document, documentInfo.getRevision(), dataApi, schemaGroupCache, progress);
        return new UnassembledDocument<>(DocumentInfo.fromDocumentDetails(result), summaryElement, unused -> null);
    }

    /**
     * Full rewrite. Progress weights 1, 1 and 5 give the storage write 1/7, the support blobs 1/7
     * and sending 5/7 of the bar.
     */
    public UnassembledDocument<? extends ElementProvider> writeDocument(DocumentInfo documentInfo, AnnotatedPluginDocument document, UUID orgId, boolean setToComplete, boolean compressBlobs, long revisionToUpdate, DataManagementApi dataApi, NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, ProgressListener parentProgress, DocumentStorage storageStrategy) throws DocumentOperationException, IOException {
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, 1, 1, 5);
        // remove any blobs that are Nucleus owned so we can write them from scratch
        ArrayList<DocumentPart> blobsToKeep = new ArrayList<>(documentInfo.getDocumentParts());
        for (String deleteablePrefix : NucleusGeneiousDataModelConnector.NGDMC_OWNED_BLOB_NAME_PREFIXES) {
            blobsToKeep.removeIf(blobToKeep -> blobToKeep.getName().startsWith(deleteablePrefix));
        }
        DocumentUpdate update = new DocumentUpdate(blobsToKeep);
        addUpdatedMetadata(update, document, setToComplete);
        progress.beginSubtask();
        // The storage adds its blobs and summary to the update and returns a builder. The builder
        // is completed only after the server replies, because it needs the returned document
        // details.
        UnassembledDocument.Builder docSummaryDataBuilder = storageStrategy.writeDocument(update, document, documentInfo, orgId, compressBlobs, progress);
        progress.beginSubtask();
        attachSupportDocuments(update, document, progress);
        progress.beginSubtask();
        // Uses the caller's revisionToUpdate, not the revision recorded in documentInfo.
        DocumentDetails details = sendUpdates(update, documentInfo.getDocumentID(), document, revisionToUpdate, dataApi, schemaGroupCache, progress);
        return docSummaryDataBuilder.build(DocumentInfo.fromDocumentDetails(details));
    }

    public UnassembledDocument<? extends ElementProvider> writeDocument(DocumentInfo documentInfo, AnnotatedPluginDocument document, UUID orgId, boolean setToComplete, boolean compressBlobs, long revisionToUpdate, DataManagementApi dataApi, NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, ProgressListener parentProgress) throws DocumentOperationException, IOException {
        // Chooses a storage strategy from the document itself and fails before any work if none
        // fits.
        DocumentStorage storage = StorageManager.getForWriting(document);
        if(storage == null) {
            throw new DocumentOperationException("Unable to find writer for document " + documentInfo.getDocumentID());
        }
        return writeDocument(documentInfo, document, orgId, setToComplete, compressBlobs, revisionToUpdate, dataApi, schemaGroupCache, parentProgress, storage);
    }

    /**
     * @param update The DocumentUpdate object used to do the update
     * @param id The ID of the document being updated
     * @param dataManagementApi The Data Management Api for making calls to the server
     * @param parentProgress The progress listener used to update progress and check for cancellation
     * @return The IDs of the document parts the document should have after the update
     */
    private List<UUID> updateDocumentPartsConcurrentlyWithRetries(final DocumentUpdate update, final UUID id,
            final DataManagementApi dataManagementApi, final ProgressListener parentProgress) throws DocumentOperationException {
        // Results are collected as tasks finish, on the shared threadExecutor.
        final CompletionService<DocumentPart> executor = new ExecutorCompletionService<>(threadExecutor);

            // we need to upload blobs first, then construct the list of parts to send to the server
            List<Callable<DocumentPart>> documentPartUploadTasks = new ArrayList<>();
            final Map<String, File> newPartNamesAndValues = update.getNewPartNamesAndValues();
            // One child progress listener per file, so each upload reports its own share of
            // parentProgress.
            Map<File, ProgressListener> progressListeners = Progress.mapToProgressListeners(parentProgress, newPartNamesAndValues.values());
            for (final String partName : newPartNamesAndValues.keySet()) {
                final File partFile = newPartNamesAndValues.get(partName);
                final ProgressListener partProgress = progressListeners.get(partFile);
                // Each upload retries on its own. A fresh FileInputStream is opened on every
                // attempt, so a retry resends the file from its first byte.
                Callable<DocumentPart> task = () -> {
                    return RetryExecutor.withRetries(retryOptions, partProgress, (progress) -> {
                        try (InputStream taskFile = new ProgressInputStream(progress, new FileInputStream(partFile), partFile.length())) {
                            return NucleusGeneiousDataModelConnector.handleDocumentAccessException(id, () -> dataManagementApi.createDocumentPart(id, partName, taskFile).getData());
                        }
                    });
                };
                documentPartUploadTasks.add(task);
            }

        Collection<DocumentPart> newlyUploadedParts;
        try {
            // Blocks until all uploads finish. The finally block logs the blob sizes even when an
            // upload fails and the exception propagates.
            newlyUploadedParts = ConcurrentExecutor.executeTasksInParallel(documentPartUploadTasks, executor);
        } finally {
            logSizes(update);
        }
        // Merges parts by name, with new uploads applied last. For example, kept "A"→id1 plus a
        // new upload "A"→id2 yields only id2. The order of the returned IDs follows the HashMap,
        // not upload order.
        final Map<String, UUID> partsToKeep = new HashMap<>();
        for (DocumentPart documentPart: update.getDocumentPartsToKeep()) {
            partsToKeep.put(documentPart.getName(), documentPart.getId());
        }
        for (DocumentPart newlyUploadedPart: newlyUploadedParts) {
            partsToKeep.put(newlyUploadedPart.getName(), newlyUploadedPart.getId());
        }
        return List.copyOf(partsToKeep.values());
    }

    /**
     * Progress weights 0.1, 10, 0.1 and 0.1 give part uploads about 97% of the bar (10 of 10.3).
     * The steps must run in this order because the final request needs both the uploaded part IDs
     * and the set of fields to ignore.
     */
    public DocumentDetails sendUpdates(DocumentUpdate update,
            final UUID id,
            AnnotatedPluginDocument document,
            final long revisionToUpdate,
            DataManagementApi dataApi,
            NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache,
            final ProgressListener parentProgress) throws DocumentOperationException, IOException {
        // update strong relationships
        CompositeProgressListener progress = new CompositeProgressListener(parentProgress, 0.1, 10, 0.1, 0.1);
        progress.beginSubtask();
        if(shouldCreateNucleusStrongRelationships) {
            // The whole relationship call is retried as one unit. The lambda returns null only
            // because withRetries expects a value.
            RetryExecutor.withRetries(retryOptions, progress, (retryProgress) -> {
                updateRelationships(update, dataApi, retryProgress);
                return null;
            });
        }

        // update document parts
        progress.beginSubtask();
        List<UUID> documentPartIDs = updateDocumentPartsConcurrentlyWithRetries(update, id, dataApi, progress);

        // update metadata
        progress.beginSubtask();
        // Returns field keys whose group has neither a note type nor a schema group; these are
        // left out of the fields sent below. Keys of null fields are still sent for removal
        // unfiltered.
        Set<String> fieldsToIgnore = ensureSchemaGroupsExist(schemaGroupCache, update.getAllFieldKeys());

        // update document
        progress.beginSubtask();
        DocumentUpdates documentUpdates = new DocumentUpdates()
                .name(document.getName())
                .documentParts(documentPartIDs)
                .documentType(DocumentUpdates.DocumentTypeEnum.fromValue(NucleusGeneiousDataModelConnector.getNucleusDocumentType(document).toString()))
                .metadata(update.getAdditionalMetadata())
                .fields(Maps.filterKeys(update.getNotNullFields(), key -> !fieldsToIgnore.contains(key)))
                .fieldKeysToRemove(update.getNullFieldKeys())
                .isSystemUpdate(isSystemUpdate);
        // When the update carries no summary XML, the request is flagged with removeXmlData(true)
        // instead of leaving the XML field unset.
        final String newSummaryXml = update.getApdXmlToUpdate();
        if (newSummaryXml != null) {
            documentUpdates.setXmlData(newSummaryXml);
        } else {
            documentUpdates.removeXmlData(true);
        }

        // The update applies to revisionToUpdate. The response data becomes the details that
        // callers turn into a DocumentInfo.
        return RetryExecutor.withRetries(retryOptions, progress, (progressListener) ->
            NucleusGeneiousDataModelConnector.handleDocumentAccessException(id, () -> dataApi.updateDocument(id, revisionToUpdate, documentUpdates).getData())
        );
    }

    public void attachSupportDocuments(DocumentUpdate update, AnnotatedPluginDocument document, ProgressListener progress) throws IOException, DocumentOperationException {
        // Keeps only the generators whose test passes for this document, in map order.
        List<SupportDocumentGenerator> supportGenerators = DOCUMENT_SUPPORT_BLOBS.entrySet().stream()
                .filter(entry -> entry.getKey().apply(document))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        // Progress is split evenly among the chosen generators, for example halves when both
        // apply.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, supportGenerators.size());
        for (SupportDocumentGenerator generator : supportGenerators) {
            compositeProgressListener.beginSubtask();
            generator.addSupportDocument(update, document, compositeProgressListener);
        }
    }

    /**
     * With no strong relationships there is no server call. Otherwise a single request creates all
     * of them as STRONG_REFERENCE.
     */
    private static void updateRelationships(DocumentUpdate update, final DataManagementApi dataApi, final ProgressListener progress) throws DocumentOperationException {
        final List<RelationshipPair> relationships = update.getStrongRelationships();
        if (relationships.isEmpty()) {
            return;
        }
        progress.setIndeterminateProgress();

        try {
            NewRelationships newRelationships = new NewRelationships();
            newRelationships.setRelationshipType(NewRelationships.RelationshipTypeEnum.STRONG_REFERENCE);
            newRelationships.relationships(relationships);

            dataApi.createRelationship(newRelationships);
        } catch (ApiException e) {
            // A 403 response is turned into a DocumentOperationException naming the missing URN
            // case. Every other ApiException is rethrown unchanged.
            if(e.getCode() == Response.Status.FORBIDDEN.getStatusCode()) {
                throw new DocumentOperationException("Document references URN that does not exist on cloud");
            }
            throw e;
        }
    }


    /**
     * Adds the SEQUENCE_VIEW blob only when the export produced a file. A null result means the
     * document has no sequence-viewer form, and the write goes on without the blob.
     */
    public void addSequenceViewerBlobIfValid(DocumentUpdate update, AnnotatedPluginDocument document,
                                             ProgressListener progress) throws IOException, DocumentOperationException {
        File maybeSequenceViewFile = maybeGetExportedSequenceView(document, progress);
        if (maybeSequenceViewFile != null) {
            update.addBlob("SEQUENCE_VIEW", maybeSequenceViewFile);
        }
    }

    public void addAssemblyReportHtmlBlob(DocumentUpdate update, AnnotatedPluginDocument document,
                                          ProgressListener progressListener) throws IOException {
        File maybeReportHtml = getExportedAssemblyReport(document, progressListener);
        // Adds TEXT_VIEW unconditionally; this generator is only picked when hasAssemblyReport
        // passes.
        update.addBlob("TEXT_VIEW", maybeReportHtml);
    }

    @Nullable
    private File maybeGetExportedSequenceView(AnnotatedPluginDocument document,
                                              ProgressListener progress) throws IOException, DocumentOperationException {
        File temp = FileUtilities.createTempFile("sequenceview", ".json", true);
        AnnotatedPluginDocument[] toExport = {document};
        try {
            Options options = jsonSequenceViewerExporter.getOptions(toExport);
            // Caps the export at 1000 sequences. If the exporter rejects the option, the write
            // fails instead of exporting without the cap.
            if (!options.setValue("com_nordedex_plugins_jsonimportexport_JsonSequenceAndAnnotationsExporter.maxNumSequencesToExportOption",
                    1000)) {
                throw new DocumentOperationException("Could not set max sequence list size for sequence viewer");
            }

            jsonSequenceViewerExporter.export(temp, new AnnotatedPluginDocument[]{document}, progress, options);
            return temp;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("do not currently have a Sequence Viewer representation")) {
                return null;
            } else {
                throw e;
            }
        }
    }

    private File getExportedAssemblyReport(AnnotatedPluginDocument document,
                                           ProgressListener progress) throws IOException {
        // Exports with the exporter's default options into a fresh temporary HTML file.
        File tempOutput = FileUtilities.createTempFile("assemblyReport", ".html", true);
        Options options = assemblyReportDocumentHtmlExporter.getOptions();
        assemblyReportDocumentHtmlExporter.export(tempOutput, new AnnotatedPluginDocument[]{document}, progress, options);
        return tempOutput;
    }

    private Set<String> ensureSchemaGroupsExist(NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, Set<String> knownFields) throws MetadataProcessingException {
        // Loads every schema group from the cache, converts the groups to note types and registers
        // them locally. This lets the getNoteType lookups below find groups that exist only on the
        // server.
        List<SchemaGroup> allSchemaGroups = schemaGroupCache.getOrCalculate();

        Map<String, DocumentNoteType> noteTypes = NucleusMetadataSchemaManager.convertToNoteTypes(allSchemaGroups);
        NucleusMetadataSchemaManager.updateAllNoteTypes(noteTypes.values());

        final Map<String, SchemaGroup> allSchemaGroupsMap =
                allSchemaGroups.stream().collect(Collectors.toMap(SchemaGroup::getIdentifier, Function.identity()));
        Predicate<String> schemaGroupExists = schemaGroupId -> allSchemaGroupsMap.containsKey(schemaGroupId);

        HashSet<DocumentNoteType> noteTypesToCreateOrUpdate = new HashSet<>();
        HashSet<String> fieldsToIgnore = new HashSet<>();
        for (String identifier : knownFields) {
            // Each field key is parsed to its group name. A locally known note type is queued for
            // create-or-update. A key is ignored only when there is no note type and no schema
            // group is keyed by the full field identifier.
            SchemaFieldIdentifier schemaFieldIdentifier = SchemaFieldIdentifier.fromString(identifier);
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(schemaFieldIdentifier.getGroupName());
            if (noteType != null) {
                noteTypesToCreateOrUpdate.add(noteType);
            }
            if (noteType == null && !schemaGroupExists.test(identifier)) {
                // No note type and no schema group for this field, so ignore it
                fieldsToIgnore.add(identifier);
            }
        }
        // Called even when the set is empty.
        schemaGroupCache.createOrUpdateSchemaGroups(noteTypesToCreateOrUpdate);
        return fieldsToIgnore;
    }

    private static void addUpdatedMetadata(DocumentUpdate update, AnnotatedPluginDocument document, boolean setToComplete) throws ApiException {
        // Starts from the exported field values, adds the document class name and then drops the
        // ignored keys. Because the removal comes after the put, a documentClass key in the ignore
        // list would also be removed.
        Map<String, String> metadata = toFields(document);
        metadata.put("documentClass", document.getDocumentClass().getName());
        DocumentFieldUpdating.METADATA_KEYS_TO_IGNORE.forEach(metadata::remove);
        // noSvJson is always written, as "true" or "false". The reason is added only in the true
        // case and removed otherwise.
        if (DocumentStorage.hasNoSvJson(document)) {
            metadata.put("noSvJson", "true");
            metadata.put("noSvJsonReason", "Exceeds maximum number of sequences");
        } else {
            metadata.put("noSvJson", "false");
            metadata.remove("noSvJsonReason");
        }
        // importStatus is written only when setToComplete is true; otherwise it is simply absent
        // from this metadata map.
        if (setToComplete) {
            metadata.put("importStatus", ImportStatus.Complete.getMetadataValue());
        }
        update.addAdditionalMetadata(metadata);
    }

    private static final ISO8601DateFormat DATE_FORMAT = new ISO8601DateFormat();

    /**
     * Dates become ISO-8601 strings. The five listed classes are final, so isAssignableFrom
     * matches only those exact types, and they pass through unchanged. Anything else, such as a
     * Float 1.5f, becomes its toString "1.5". Null stays null so the caller can skip it.
     */
    private static Object normaliseFieldValue(Object value) {
        if (value == null) return null;
        if(value instanceof Date) {
            return DATE_FORMAT.format((Date)value);
        }
        boolean res = Stream.of(Boolean.class, Double.class, Long.class, Integer.class, String.class).anyMatch(t -> t.isAssignableFrom(value.getClass()));
        if (res) {
            return value;
        } else {
            return value.toString();
        }
    }

    /**
     * Exports the displayable fields plus the description and the two sequence-count fields,
     * skipping null values. If a standard field is already displayable, LinkedHashMap keeps its
     * first position and the value is simply put again. documentType is put last and overwrites
     * any field with that code.
     */
    public static LinkedHashMap<String, String> toFields(AnnotatedPluginDocument document) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        List<DocumentField> fieldsToExport = new ArrayList<>(document.getDisplayableFields());
        fieldsToExport.add(DocumentField.DESCRIPTION_FIELD);
        fieldsToExport.add(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        fieldsToExport.add(DocumentField.PROTEIN_SEQUENCE_COUNT);

        for (DocumentField field : fieldsToExport) {
            String code = field.getCode();
            Object value = normaliseFieldValue(document.getFieldValue(code));
            if (value != null) {
                map.put(code, value.toString());
            }
        }
        map.put("documentType", document.getDocumentType().humanReadableName);
        return map;
    }

    /**
     * Logs each new part's file length in bytes.
     */
    private static void logSizes(final DocumentUpdate update) {
        for (final Map.Entry<String, File> blobNameAndValue : update.getNewPartNamesAndValues().entrySet()) {
            LOGGER.info(blobNameAndValue.getKey() + " size: " + blobNameAndValue.getValue().length());
        }
    }

    /** Check if we can generate an assembly report for this document. */
    private boolean hasAssemblyReport(AnnotatedPluginDocument document) {
        // True when any selection signature accepts a one-element list holding this document.
        return Arrays.stream(assemblyReportDocumentHtmlExporter.getSelectionSignatures())
                .anyMatch(signature -> signature.matches(List.of(document)));
    }

    /**
     * Matches the shape of both add-blob methods, so they can sit as values in
     * DOCUMENT_SUPPORT_BLOBS.
     */
    @FunctionalInterface
    private interface SupportDocumentGenerator {
        void addSupportDocument(DocumentUpdate update,
                                AnnotatedPluginDocument document,
                                ProgressListener progressListener) throws IOException, DocumentOperationException;
    }
}
