/*
 * Copies annotated documents to and from a remote entity store that is reached through an
 * authenticated API manager. An upload first creates an entity with status InProgress and records
 * its strong references. It then serializes the document into temp files, sends them as named
 * blobs (retrying transient failures), merges the document's fields into the entity metadata, and
 * may mark it Complete. A failed upload deletes the new entity. A download reads the entity info
 * and then either rebuilds the document from its APD_ELEMENT_BLOB_NAME blob or imports a plain
 * binary blob. In both cases the inner plugin document is fetched on demand by a
 * ConnectorElementProvider, and the construction-time flag isForDatabaseServiceUse decides whether
 * callers get that provider-backed document or a duplicate.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.jsonimportexport.transfer.JsonFields;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.client.error.ConnectionException;
import com.nordedex.nucleus.rest.client.error.InternalServerErrorException;
import com.nordedex.nucleus.rest.client.util.AuthenticatedApiManager;
import com.nordedex.nucleus.rest.model.BlobInfo;
import com.nordedex.nucleus.rest.model.BlobRef;
import com.nordedex.nucleus.rest.model.EntityInfo;
import com.nordedex.nucleus.rest.model.EntityUpdateRequest;
import com.nordedex.nucleus.rest.model.FolderDetailsContainer;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.NewEntity;
import com.nordedex.nucleus.rest.model.NewRelationships;
import com.nordedex.nucleus.rest.model.RelationshipPair;
import com.nordedex.plugins.jsonimportexport.ConversionUtilities;
import com.nordedex.plugins.jsonimportexport.JsonSequenceViewerExporter;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps only the API manager and the service-use flag, both fixed at construction,
 * and every remote request goes through apiManager.call or apiManager.run.
 */
public class NucleusGeneiousDataModelConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(NucleusGeneiousDataModelConnector.class);

    private final AuthenticatedApiManager apiManager;
    /**
     * When true, createDocument returns the provider-backed document without duplicating it, and
     * updates return a document rebuilt from the uploaded blobs instead of the caller's own
     * document.
     */
    private final boolean isForDatabaseServiceUse;

    public NucleusGeneiousDataModelConnector(AuthenticatedApiManager apiManager) {
        // Defaults the service-use flag to false, so downloaded documents are duplicated and
        // updates hand back the caller's document.
        this(apiManager, false);
    }

    public NucleusGeneiousDataModelConnector(AuthenticatedApiManager apiManager, boolean isForDatabaseServiceUse) {
        this.apiManager = apiManager;
        this.isForDatabaseServiceUse = isForDatabaseServiceUse;
    }

    /**
     * Blob names under which each serialized part is stored; downloads and isGeneiousDataModelDoc
     * look them up by exact name, so changing them stops stored entities from being recognised or
     * read.
     */
    private static final String APD_ELEMENT_BLOB_NAME = "ANNOTATED_DOCUMENT_ELEMENT";
    private static final String PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME = "PLUGIN_DOCUMENT_ELEMENT";
    private static final String FILEDATA_ELEMENT_BLOBNAME_PREFIX = "FILEDATA_ELEMENT_";
    /**
     * Format for file-data blob names; index 0 becomes FILEDATA_ELEMENT_0, index 1
     * FILEDATA_ELEMENT_1, and so on.
     */
    private static final String FILEDATA_ELEMENT_BLOB_NAME_PATTERN = FILEDATA_ELEMENT_BLOBNAME_PREFIX + "%d";
    private static final String SEQUENCE_VIEW_BLOB_NAME = "SEQUENCE_VIEW";
    private static final String SEQUENCE_BINARY_DATA_BLOB_NAME = "SEQUENCE_BINARY_DATA";
    private static final String FILE_BLOB_NAME = "FILE";
    private static final String PYRO_BLOB_NAME = "PyroResult";
    /**
     * Entity metadata key read by getRevision and used in the download folder name by
     * downloadBlobAndReturnPath.
     */
    private static final String REVISION_METADATA_KEY = "blobRevision";

    private static final String IMPORT_STATUS_METADATA_KEY = "importStatus";
    private static final String DOCUMENT_CLASS_KEY = "documentClass";

    /**
     * New entities are created with InProgress; saveMetadata writes Complete only when its caller
     * asks for it, otherwise the stored value is left alone.
     */
    private enum ImportStatus {
        InProgress("InProgress"), Complete("Complete");

        private final String metadataValue;
        ImportStatus(String metadataValue) {
            this.metadataValue = metadataValue;
        }

        public String getMetadataValue() {
            return metadataValue;
        }
    }

    /**
     * Whole-string match whose group 1 is the entity ID; a string such as urn:local:nucleus:abc
     * yields abc, while an ID containing a colon does not match.
     */
    public static final Pattern GENEIOUS_DATA_MODEL_URN_PATTERN = Pattern.compile("urn\\:local\\:nucleus\\:([^:]+)");

    /**
     * Counterpart of isGeneiousDataModelDoc for listing items: true when any blob reference is
     * named APD_ELEMENT_BLOB_NAME.
     */
    public static boolean isGeneiousDataModelDocument(Item item) {
        return item.getBlobRefs().stream().map(BlobRef::getBlobName).anyMatch(x -> x.equals(APD_ELEMENT_BLOB_NAME));
    }

    public String uploadDocument(String folderID, AnnotatedPluginDocument documentToUpload) throws IOException, ApiException, DocumentOperationException {
        // Uses the default of marking the import Complete after the blobs and metadata are
        // written.
        return uploadAndReturnDocument(folderID, documentToUpload, true).id;
    }

    public String uploadDocument(String folderID, AnnotatedPluginDocument documentToUpload, boolean setToComplete) throws IOException, ApiException, DocumentOperationException {
        return uploadAndReturnDocument(folderID, documentToUpload, setToComplete).id;
    }

    public DocumentAndId uploadAndReturnDocument(String folderID, AnnotatedPluginDocument documentToUpload) throws IOException, ApiException, DocumentOperationException {
        return uploadAndReturnDocument(folderID, documentToUpload, true);
    }

    public DocumentAndId uploadAndReturnTempDocument(AnnotatedPluginDocument documentToUpload) throws IOException, ApiException, DocumentOperationException {
        return uploadAndReturnDocument(null, documentToUpload);
    }

    public DocumentAndId uploadAndReturnTempDocument(@Nullable String documentId, AnnotatedPluginDocument documentToUpload) throws IOException, ApiException, DocumentOperationException {
        // Temp uploads always mark the import Complete; the overload below accepts other options.
        UpdateOptions updateOptions = UpdateOptions.create(true);
        return uploadAndReturnTempDocument(documentId, documentToUpload, updateOptions);
    }

    public DocumentAndId uploadAndReturnTempDocument(@Nullable String documentId, AnnotatedPluginDocument documentToUpload, UpdateOptions updateOptions) throws IOException, ApiException, DocumentOperationException {
        // Looks up or creates the temp folder on every call, then uploads into it, using
        // documentId as the desired entity ID.
        FolderDetailsContainer tempFolder = apiManager.call(() -> apiManager.getNucleusDataApi().getOrCreateTempFolder());
        return uploadAndReturnDocument(documentId, tempFolder.getData().getFolderID(), documentToUpload, updateOptions);
    }

    public DocumentAndId uploadAndReturnDocument(String folderID, AnnotatedPluginDocument documentToUpload, boolean setToComplete) throws IOException, ApiException, DocumentOperationException {
        return uploadAndReturnDocument(null, folderID, documentToUpload, setToComplete);
    }

    public DocumentAndId uploadAndReturnDocument(@Nullable String desiredID, String folderID, AnnotatedPluginDocument documentToUpload, boolean setToComplete) throws IOException, ApiException, DocumentOperationException {
        UpdateOptions updateOptions = UpdateOptions.create(setToComplete);
        return uploadAndReturnDocument(desiredID, folderID, documentToUpload, updateOptions);
    }

    /**
     * The entity is created first because its ID is needed for the document URN and the blob
     * uploads. On any exception afterwards the entity is deleted and the original exception is
     * rethrown, so the partly written entity is removed; if the delete throws, that exception
     * replaces the original one.
     */
    public DocumentAndId uploadAndReturnDocument(@Nullable String desiredID, String folderID, AnnotatedPluginDocument documentToUpload, UpdateOptions updateOptions) throws IOException, ApiException, DocumentOperationException {
        EntityInfo entity = createDefaultEntity(desiredID, folderID, documentToUpload);
        String id = entity.getId();

        try {
            // Passing calledFromUpload as true makes the blob step return a document rebuilt from
            // the uploaded APD element.
            AnnotatedPluginDocument uploadedDocument = updateDocumentOnCloud(entity, documentToUpload, true, updateOptions);
            return new DocumentAndId(uploadedDocument, id);
        } catch (Exception any) {
            apiManager.call(() -> apiManager.getNucleusCoreApi().deleteFile(id, true));
            throw any;
        }
    }

    /**
     * The desired ID may be null. The entity type comes from the document class, and the metadata
     * starts with name, class and InProgress status before the entity is created under folderID.
     */
    private EntityInfo createDefaultEntity(@Nullable String desiredID, String folderID, AnnotatedPluginDocument document) throws ApiException {
        NewEntity entityToCreate = new NewEntity();
        entityToCreate.setId(desiredID);
        entityToCreate.setEntityType(getNucleusEntityType(document));
        Map<String, String> metadata = defaultMetadataForNewDocument(document);
        entityToCreate.setMetadata(metadata);
        return apiManager.call(() -> apiManager.getNucleusCoreApi().createChildEntity(folderID, entityToCreate));
    }

    private Map<String, String> defaultMetadataForNewDocument(AnnotatedPluginDocument document) {
        // LinkedHashMap keeps the keys in insertion order: name, document class, import status.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("name", document.getName());
        metadata.put(DOCUMENT_CLASS_KEY, document.getDocumentClass().getName());
        metadata.put(IMPORT_STATUS_METADATA_KEY, ImportStatus.InProgress.getMetadataValue());
        return metadata;
    }

    /**
     * The checks run from most to least specific: a class that is both an alignment and a list
     * maps to SEQUENCE_ALIGNMENT, and the name test runs before MultipleTableDocument so that
     * class gets NGS_COMPARISON. Any class matching none of them becomes FILE.
     */
    private static NewEntity.EntityTypeEnum getNucleusEntityType(AnnotatedPluginDocument document) {
        Class<? extends PluginDocument> documentClass = document.getDocumentClass();

        if(SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            return NewEntity.EntityTypeEnum.SEQUENCE_ALIGNMENT;
        }

        if(SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return NewEntity.EntityTypeEnum.SEQUENCE_LIST;
        }

        if(SequenceDocument.class.isAssignableFrom(documentClass)) {
            return NewEntity.EntityTypeEnum.SEQUENCE;
        }

        // Compared by class name, so this code does not need that class on its compile path.
        if (documentClass.getName().equals("com.nordedex.plugins.nextgenBiologics.AntibodyComparisonDocument")) {
            return NewEntity.EntityTypeEnum.NGS_COMPARISON;
        }

        if(MultipleTableDocument.class.isAssignableFrom(documentClass)) {
            return NewEntity.EntityTypeEnum.NGS_RESULT;
        }

        return NewEntity.EntityTypeEnum.FILE;
    }

    /**
     * getCloudIdFromUrn reverses this when the URN's string form matches
     * GENEIOUS_DATA_MODEL_URN_PATTERN.
     */
    public static URN getCloudUrn(String id) {
        return new URN("local", "nucleus", id);
    }

    /**
     * Extracts the cloud ID from a URN.
     *
     * @param maybeConformantUrn the URN to inspect
     * @return the cloud ID, or null if the URN is not a cloud URN
     */
    @Nullable
    public static String getCloudIdFromUrn(URN maybeConformantUrn) {
        // matches() needs the whole string to fit, so any extra prefix or suffix gives null.
        Matcher matcher = GENEIOUS_DATA_MODEL_URN_PATTERN.matcher(maybeConformantUrn.toString());
        if(matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Writes the URN as the text of hiddenFields/cache_urn. It throws rather than creating either
     * element when one is missing, which aborts the upload before any file is written.
     */
    private static void setURN(Element apdXml, URN newUrn) throws DocumentOperationException {
        Element hiddenFields = apdXml.getChild("hiddenFields");
        if (hiddenFields == null) {
            throw new DocumentOperationException("Could not set URN since document had no hidden fields");
        }
        Element urnField = hiddenFields.getChild("cache_urn");
        if (urnField == null) {
            throw new DocumentOperationException("Could not set URN since there was no URN field");
        }
        urnField.setText(newUrn.toString());
    }

    /**
     * Public update path: calledFromUpload is false, so outside service mode the caller's own
     * document is returned.
     */
    public AnnotatedPluginDocument updateDocumentOnCloud(EntityInfo entityToSync, AnnotatedPluginDocument document, boolean setToComplete) throws IOException, ApiException, DocumentOperationException {
        UpdateOptions updateOptions = UpdateOptions.create(setToComplete);
        return updateDocumentOnCloud(entityToSync, document, false, updateOptions);
    }

    public AnnotatedPluginDocument updateDocumentOnCloud(EntityInfo entityToSync, AnnotatedPluginDocument document, UpdateOptions updateOptions) throws IOException, ApiException, DocumentOperationException {
        return updateDocumentOnCloud(entityToSync, document, false, updateOptions);
    }

    /**
     * References are saved first, so a reference to a missing entity aborts before any blob is
     * written. Metadata is saved last, so Complete is written only after the blobs are stored. The
     * database is copied because the returned document may be a rebuilt object.
     */
    private AnnotatedPluginDocument updateDocumentOnCloud(EntityInfo entityToSync, AnnotatedPluginDocument document, boolean calledFromUpload, UpdateOptions updateOptions) throws IOException, ApiException, DocumentOperationException {
        String id = entityToSync.getId();

        saveReferences(document, id);

        AnnotatedPluginDocument uploadedDocument = uploadBlobsAndReturnDocument(document, id, calledFromUpload, updateOptions.getRetryOptions());
        uploadedDocument.setDatabase(document.getDatabase());
        saveMetadata(document, id, updateOptions.isSetImportStatusToComplete());
        return uploadedDocument;
    }

    /**
     * Only URNs matching the cloud pattern count; other references are skipped without error. Each
     * counted reference must resolve through getEntityInfo, and a null result aborts the save.
     */
    private void saveReferences(AnnotatedPluginDocument document, String id) throws ApiException, DocumentOperationException {
        Set<URN> stronglyReferencedDocuments = document.getStronglyReferencedDocuments();
        List<URN> referencesToCreateRelationshipsFor = new ArrayList<>();
        for(URN urn : stronglyReferencedDocuments) {
            String entityId = getCloudIdFromUrn(urn);
            if(entityId != null) {
                EntityInfo entityInfo = apiManager.call(() -> apiManager.getNucleusDataApi().getEntityInfo(entityId));
                if(entityInfo == null) {
                    throw new DocumentOperationException("Document references URN that does not exist on cloud");
                }
                referencesToCreateRelationshipsFor.add(urn);
            }
        }

        // All pairs go out in one createRelationships call of type STRONG_REFERENCE, from this
        // entity to each referenced one; the call is skipped when the list is empty.
        NewRelationships newRelationships = new NewRelationships();
        newRelationships.setRelationshipType(NewRelationships.RelationshipTypeEnum.STRONG_REFERENCE);

        List<RelationshipPair> relationships = new ArrayList<>();
        for(URN stronglyReferencedDocument : referencesToCreateRelationshipsFor) {
            RelationshipPair pair = new RelationshipPair();
            pair.setFromEntityID(id);
            String referencedDocId = getCloudIdFromUrn(stronglyReferencedDocument);
            if(referencedDocId == null) {
                throw new DocumentOperationException("Document " + document.getName() + " had strongly referenced urn " + stronglyReferencedDocument + " which was not a cloud document.");
            }
            pair.setToEntityID(referencedDocId);
            relationships.add(pair);
        }
        newRelationships.setRelationships(relationships);
        if(relationships.size() > 0) {
            apiManager.run(() -> apiManager.getNucleusDataApi().createRelationships(newRelationships));
        }
    }

    /**
     * The temp files are prepared once and reused by every attempt. Only ConnectionException and
     * InternalServerErrorException are retried; any other exception propagates at once.
     */
    private AnnotatedPluginDocument uploadBlobsAndReturnDocument(AnnotatedPluginDocument document, String id, boolean calledFromUpload, RetryOptions retryOptions) throws IOException, DocumentOperationException, ApiException {
        DataFilesForUpload dataFilesForUpload = getDataFilesForDocumentUpload(document, id);

        // For example, additionalRetries 2 gives 3 attempts; a negative value still gives 1.
        int maxAttempts = Math.max(1 ,retryOptions.getAdditionalRetries() + 1);
        int attemptNumber = 1;

        while (true) {
            try {
                return uploadBlobsAndReturnDocumentAttempt(document, id, dataFilesForUpload, calledFromUpload);
            } catch (ConnectionException | InternalServerErrorException e) {
                LOGGER.warn("Blob uploading failed with what looks like a transient failure.", e);
                LOGGER.warn("This was attempt number " + attemptNumber + "[1-based] of " + maxAttempts, e);

                if (attemptNumber >= maxAttempts) {
                    throw e;
                }
                else {
                    attemptNumber++;

                    // attemptNumber is raised before the delay is computed, so the first wait is
                    // the one before attempt 2; the delay is multiplied by 1000 before sleeping.
                    ThreadUtilities.sleep(1000 * retryOptions.getRetryAlgorithm().getDelayUntilRetryAttempt(attemptNumber, retryOptions.getBaseRetryIntervalS()));
                }
            }
        }
    }

    /**
     * Writes two XML files. The plugin document file has its xmlFileData values swapped for blob
     * names while the original paths are collected. The APD file holds the outer document,
     * compactly formatted, with its URN set to the entity's.
     */
    private DataFilesForUpload getDataFilesForDocumentUpload(AnnotatedPluginDocument document, String id) throws IOException, DocumentOperationException {
        URN urn = getCloudUrn(id);

        File apdFile = FileUtilities.createTempFile("AnnotatedPluginDocument", ".xml", true);

        final PluginDocumentFileAndFileDataPaths pluginDocInfo;
        try {
            pluginDocInfo = writePluginDocumentToDiskAndReturnTransformedFileDataPaths(XMLSerializer.pluginDocumentToXml(document.getDocument(), ProgressListener.EMPTY));
        } catch (XMLSerializationException e) {
            // XMLSerializationException is unchecked here, so it escapes the declared exceptions
            // and skips the retry loop.
            throw new RuntimeException(e);
        }

        // The inner plugin document is excluded because it is stored as its own blob,
        // PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME.
        Element apdElement = document.toXMLExcludingInternalPluginDocument();

        setURN(apdElement, urn);

        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(apdFile))) {
            new XMLOutputter(Format.getCompactFormat()).output(apdElement, output);
        }
        return new DataFilesForUpload(apdElement, apdFile, pluginDocInfo.pluginDocumentFile, pluginDocInfo.fileDataPaths);
    }

    /**
     * The stream list and the blob-name list are built in the same order and must stay aligned
     * index for index. For example, two file-data files plus a sequence view give six entries:
     * APD, plugin document, FILEDATA_ELEMENT_0, FILEDATA_ELEMENT_1, SEQUENCE_BINARY_DATA,
     * SEQUENCE_VIEW. The exports run inside each attempt, so a retry exports again.
     */
    private AnnotatedPluginDocument uploadBlobsAndReturnDocumentAttempt(AnnotatedPluginDocument document, String id, DataFilesForUpload dataFilesForUpload, boolean calledFromUpload) throws IOException, DocumentOperationException, ApiException {
        List<InputStream> inputStreams = new ArrayList<>();
        try {
            inputStreams.add(new OpenOnFirstOperationInputStream(dataFilesForUpload.apdFile));
            inputStreams.add(new OpenOnFirstOperationInputStream(dataFilesForUpload.pluginDocumentFile));

            List<File> fileDataFiles = dataFilesForUpload.fileDataFiles;
            for (File fileDataFile : fileDataFiles) {
                inputStreams.add(new OpenOnFirstOperationInputStream(fileDataFile));
            }

            // The exported file is stored under SEQUENCE_BINARY_DATA_BLOB_NAME;
            // downloadAppropriateBinaryBlob imports it when an entity has no APD blob.
            inputStreams.add(new OpenOnFirstOperationInputStream(getExportedGeneiousFile(document)));
            final File maybeSequenceViewFile = maybeGetExportedSequenceView(document);
            if(maybeSequenceViewFile != null) {
                inputStreams.add(new OpenOnFirstOperationInputStream(maybeSequenceViewFile));
            }

            List<String> blobNames = new ArrayList<>();
            blobNames.add(APD_ELEMENT_BLOB_NAME);
            blobNames.add(PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME);

            for(int fileDataIndex = 0; fileDataIndex < fileDataFiles.size(); fileDataIndex++) {
                blobNames.add(getFileDataBlobName(fileDataIndex));
            }

            blobNames.add(SEQUENCE_BINARY_DATA_BLOB_NAME);
            if(maybeSequenceViewFile != null) {
                blobNames.add(SEQUENCE_VIEW_BLOB_NAME);
            }

            // All blobs are sent in a single request, so a transient failure makes the retry loop
            // resend every blob.
            apiManager.run(() -> apiManager.getNucleusDataApi().putMultipleEntityData(id, null, blobNames, inputStreams, Collections.emptyList()));
        } finally {
            // Runs even when an export or the upload throws, closing each stream added so far.
            // Close failures are printed and ignored so the remaining streams still get closed,
            // and the sizes are logged either way.
            for(InputStream stream : inputStreams) {
                try {
                    stream.close();
                } catch (IOException e) {
                    System.err.println("Exception closing stream: " + e.getMessage());
                    e.printStackTrace();
                    // ignore
                }
            }
            dataFilesForUpload.logSizes(LOGGER);
        }

        // Reads back the latest revision (null) and allows the fallback blobs.
        ElementProvider elementProvider = new ConnectorElementProvider(id, true, null);
        // Outside service mode an update returns the caller's document unchanged; otherwise the
        // result is rebuilt from the uploaded APD element and backed by blobs read from the
        // entity.
        if(!calledFromUpload && !isForDatabaseServiceUse) {
            return document;
        }
        return createDocument(dataFilesForUpload.apdElement, elementProvider, id);
    }

    /**
     * Built once per upload and reused across retry attempts; the order of fileDataFiles matches
     * the FILEDATA_ELEMENT index assigned during serialization.
     */
    private static class DataFilesForUpload {
        public Element apdElement;
        public final File apdFile;
        public final File pluginDocumentFile;
        public final List<File> fileDataFiles;

        private DataFilesForUpload(Element apdElement, File apdFile, File pluginDocumentFile, List<File> fileDataFiles) {
            this.apdElement = apdElement;
            this.apdFile = apdFile;
            this.pluginDocumentFile = pluginDocumentFile;
            this.fileDataFiles = fileDataFiles;
        }

        /**
         * File.length reports 0 for a missing file, so logging does not throw when a temp file is
         * absent.
         */
        public void logSizes(Logger logger) {
            logger.info("APD size: " + apdFile.length());
            logger.info("Plugin document size: " + pluginDocumentFile.length());
            int i = 0;
            for (File fileDataFile : fileDataFiles) {
                logger.info("filedata " + i + " size: " + fileDataFile.length());
                i++;
            }
        }
    }

    /**
     * Starts from the entity's current metadata, so keys the document does not supply are kept.
     * Document fields overwrite matching keys, and then name and class are forced. For example,
     * stored {name: old, importStatus: InProgress, x: 1} with fields {name: n, y: 2} and
     * setToComplete true becomes {name: n, importStatus: Complete, x: 1, y: 2, documentClass:
     * ...}.
     */
    private void saveMetadata(AnnotatedPluginDocument document, String id, boolean setToComplete) throws ApiException {
        JsonFields jsonFields = ConversionUtilities.toFields(document);
        Map<String, String> apdMetadata = jsonFields.getFields();
        Map<String, String> metadata = new LinkedHashMap<>(apiManager.call(() -> apiManager.getNucleusDataApi().getEntityInfo(id)).getMetadata());

        metadata.putAll(apdMetadata);

        metadata.put("name", document.getName());
        metadata.put(DOCUMENT_CLASS_KEY, document.getDocumentClass().getName());
        // When false, the stored status stays as it was, which is InProgress for an entity made by
        // createDefaultEntity.
        if(setToComplete) {
            metadata.put(IMPORT_STATUS_METADATA_KEY, ImportStatus.Complete.getMetadataValue());
        }

        EntityUpdateRequest updateRequest = new EntityUpdateRequest();
        updateRequest.setBlobRefs(null);
        updateRequest.setMetadata(metadata);
        apiManager.run(() -> apiManager.getNucleusDataApi().updateEntityInfo(id, updateRequest));
    }

    /**
     * True for the APD blob, the plugin document blob and any name starting with
     * FILEDATA_ELEMENT_, such as FILEDATA_ELEMENT_12.
     */
    private static boolean isGeneiousDataModelBlobName(String blobName) {
        return blobName.equals(APD_ELEMENT_BLOB_NAME) ||
                blobName.equals(PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME) ||
                blobName.startsWith(FILEDATA_ELEMENT_BLOBNAME_PREFIX);
    }

    /**
     * Exports the single document with the file exporter registered as "geneious" and that
     * exporter's own options for the document, writing to a new temp file.
     */
    private File getExportedGeneiousFile(AnnotatedPluginDocument document) throws IOException, ApiException {
        DocumentFileExporter geneiousExporter = PluginUtilities.getDocumentFileExporter("geneious");
        File temp = FileUtilities.createTempFile("data", ".geneious", true);
        AnnotatedPluginDocument[] toExport = new AnnotatedPluginDocument[] { document };
        geneiousExporter.export(temp, toExport, ProgressListener.EMPTY, geneiousExporter.getOptions(toExport));
        return temp;
    }

    /**
     * Get's the sequence view for the document if there is one. Otherwise returns null.
     *
     * @param document  The document to get an exported sequence view for.
     * @return the sequence view if there is one. Otherwise null.
     * @throws IOException
     */
    @Nullable
    private File maybeGetExportedSequenceView(AnnotatedPluginDocument document)
            throws IOException, ApiException, DocumentOperationException {
        // Caps the export at 1000 sequences and an alignment size of 500. If either option cannot
        // be set, the method throws instead of exporting without the cap.
        JsonSequenceViewerExporter exporter = new JsonSequenceViewerExporter();
        File temp = FileUtilities.createTempFile("sequenceview", ".json", true);
        AnnotatedPluginDocument[] toExportDocs = new AnnotatedPluginDocument[]{document};

        try {
            Options options = exporter.getOptions(toExportDocs);
            if(!options.setValue("com_nordedex_plugins_jsonimportexport_JsonSequenceAndAnnotationsExporter.maxNumSequencesToExportOption", 1000)) {
                throw new DocumentOperationException("Could not set max sequence list size for sequence viewer");
            }
            if(!options.setValue("com_nordedex_plugins_jsonimportexport_JsonAlignmentExporter.maxAlignmentSizeOption", 500)) {
                throw new DocumentOperationException("Could not set max sequence alignment size for sequence viewer");
            }
            exporter.export(temp, new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, options);
        }
        catch (Exception e) {
            //There is probably a better way of doing this
            if(e.getMessage() != null && e.getMessage().contains("do not currently have a Sequence Viewer representation")) {
                return null;
            }
            throw e;
        }
        return temp;
    }

    /**
     * Replaces every xmlFileData attribute, at any depth, with the function's result; on download
     * this turns stored blob names back into local file paths.
     */
    private void modifyFileDataValues(Element pluginDocumentElement, DataReplacementFunction dataReplacementFunc) throws IOException, ApiException {
        List<Element> elementsWithFileData = getElementsWithFileData(pluginDocumentElement);
        for (Element elementWithFileData : elementsWithFileData) {
            String currentData = elementWithFileData.getAttributeValue("xmlFileData");
            elementWithFileData.setAttribute("xmlFileData", dataReplacementFunc.apply(currentData));
        }
    }

    /**
     * Streams the named blob at the given revision and parses it, returning the root element; the
     * stream is closed even if parsing fails.
     */
    private Element readElementBlob(String id, String blobName, Integer revision) throws IOException, ApiException, JDOMException {
        try (BufferedInputStream inputStream = new BufferedInputStream(apiManager.call(() -> apiManager.getNucleusDataApi().getEntityData(id, blobName, revision)))) {
            return new FastSaxBuilder().build(inputStream).getRootElement();
        }
    }

    /**
     * Each xmlFileData value met during output is recorded as a File and replaced by the next blob
     * name. For example, values /a and /b become FILEDATA_ELEMENT_0 and FILEDATA_ELEMENT_1, with
     * list [/a, /b]. Because the swap happens while writing, the in-memory element keeps its
     * original paths. AtomicInteger serves as a counter the lambda can change.
     */
    private PluginDocumentFileAndFileDataPaths writePluginDocumentToDiskAndReturnTransformedFileDataPaths(Element element) throws IOException {
        List<File> replacedFileDataFiles = new ArrayList<>();
        AtomicInteger fileDataIndex = new AtomicInteger(0);

        Function<String, String> fileDataReplacementFunc = oldFileDataValue -> {
            replacedFileDataFiles.add(new File(oldFileDataValue));
            return getFileDataBlobName(fileDataIndex.getAndIncrement());
        };

        File pluginDocumentFile = FileUtilities.createTempFile("PluginDocument", ".xml", true);
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(pluginDocumentFile))) {
            new XmlOutputterThatReplacesAndRecordsFileData(Format.getRawFormat(), fileDataReplacementFunc).output(element, output);
        }
        return new PluginDocumentFileAndFileDataPaths(pluginDocumentFile, replacedFileDataFiles);
    }

    /**
     * Swaps xmlFileData values only in the written output, building a new Attribute so the source
     * element is not changed.
     */
    private static class XmlOutputterThatReplacesAndRecordsFileData extends XMLOutputter {
        private Function<String, String> fileDataReplacementFunc;

        XmlOutputterThatReplacesAndRecordsFileData(Format format, Function<String, String> fileDataReplacementFunc) {
            super(format);
            this.fileDataReplacementFunc = fileDataReplacementFunc;
        }

        @Override
        protected void printAttributes(Writer writer, List attributes, Element element, NamespaceStack namespaceStack) throws IOException {
            ArrayList<Attribute> newAttributes = new ArrayList<>();
            for (Object obj : attributes) {
                if(obj instanceof Attribute) {
                    Attribute attribute = (Attribute)obj;
                    if(attribute.getName().equals("xmlFileData")) {
                        String newValue = fileDataReplacementFunc.apply(attribute.getValue());
                        // A null replacement keeps the original attribute. Entries in the list
                        // that are not Attribute objects are left out of what is printed.
                        if(newValue != null) {
                            attribute = new Attribute("xmlFileData", newValue);
                        }
                    }
                    newAttributes.add(attribute);
                }
            }
            super.printAttributes(writer, newAttributes, element, namespaceStack);
        }
    }

    /**
     * Downloads the latest revision of a document.
     * <p>
     *     This is a shorthand for {@link #downloadDocument(String, boolean)} and will handle the scenario that
     *     the document was not imported but the binary data blob could be downloaded instead.
     * </p>
     * @param id The ID of the document
     * @return The downloaded document
     * @throws DocumentOperationException If an error occurs during the download or document creation
     * @throws ApiException If an error occurs during the download
     */
    public AnnotatedPluginDocument downloadDocument(String id) throws DocumentOperationException, ApiException, DocumentRevisionException {
        // Null revision means the latest one.
        return _downloadDocument(id, true, null);
    }

    /**
     * Downloads a specific revision of a document.
     *
     * @param id The ID of the document
     * @param tryOtherBlobsIfNoGeneiousData if true then when the document was not imported by Geneious, we will still
     *                                      attempt to download the binary data blob and import it.
     * @param revision The revision of the document to download
     * @return The downloaded document
     * @throws DocumentOperationException If an error occurs during the download or document creation
     * @throws ApiException If an error occurs during the download
     */
    public AnnotatedPluginDocument downloadDocument(String id, boolean tryOtherBlobsIfNoGeneiousData, int revision) throws DocumentOperationException, ApiException, DocumentRevisionException {
        return _downloadDocument(id, tryOtherBlobsIfNoGeneiousData, revision);
    }


    /**
     * Downloads the latest revision of a document.
     *
     * @param id The ID of the document
     * @param tryOtherBlobsIfNoGeneiousData if true then when the document was not imported by Geneious, we will still
     *                                      attempt to download the binary data blob and import it.
     * @return The downloaded document
     * @throws DocumentOperationException If an error occurs during the download or document creation
     * @throws ApiException If an error occurs during the download
     */
    public AnnotatedPluginDocument downloadDocument(String id, boolean tryOtherBlobsIfNoGeneiousData) throws DocumentOperationException, ApiException {
        return _downloadDocument(id, tryOtherBlobsIfNoGeneiousData, null);
    }

    /**
     * If the entity has an APD blob, that blob is parsed at the requested revision and the plugin
     * document is left to the provider. Otherwise a binary blob is imported now and its outer XML
     * is wrapped with a provider that re-imports on demand. IO, import and missing-blob errors are
     * rethrown as DocumentOperationException.
     */
    private AnnotatedPluginDocument _downloadDocument(String id, boolean tryOtherBlobsIfNoGeneiousData, @Nullable Integer revision) throws DocumentOperationException, ApiException {
        try {
            ElementProvider elementProvider = new ConnectorElementProvider(id, tryOtherBlobsIfNoGeneiousData, revision);
            EntityInfo info = apiManager.call(() -> apiManager.getNucleusDataApi().getEntityInfo(id));
            if (isGeneiousDataModelDoc(info)) {
                Element apdElement;
                try {
                    apdElement = readElementBlob(id, APD_ELEMENT_BLOB_NAME, revision);
                } catch (JDOMException e) {
                    throw new DocumentOperationException(e);
                }

                return createDocument(apdElement, elementProvider, id);
            } else {
                AnnotatedPluginDocument importResult = downloadAppropriateBinaryBlob(info, tryOtherBlobsIfNoGeneiousData, revision);

                // The imported document's own URN is replaced by the cloud URN built from the
                // entity ID in createDocument.
                return createDocument(importResult.toXMLExcludingInternalPluginDocument(), elementProvider, info.getId());
            }
        } catch (IOException | DocumentImportException | NoSuchBlobException e) {
            throw new DocumentOperationException(e);
        }
    }

    public static boolean isGeneiousDataModelDoc(EntityInfo info) {
        return info.getBlobs().stream().map(BlobInfo::getBlobName).anyMatch(x -> x.equals(APD_ELEMENT_BLOB_NAME));
    }

    /**
     * Returns null when the key is absent; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Integer getRevision(EntityInfo entity) {
        String revision = entity.getMetadata().get(REVISION_METADATA_KEY);
        return revision == null ? null : Integer.valueOf(revision);
    }

    /**
     * Tries SEQUENCE_BINARY_DATA, then PyroResult, then FILE. If fallbacks are disabled, the first
     * NoSuchBlobException is rethrown; if FILE is also missing, its NoSuchBlobException
     * propagates.
     */
    private AnnotatedPluginDocument downloadAppropriateBinaryBlob(EntityInfo info, boolean tryOtherBlobsIfNoGeneiousData, @Nullable Integer revision) throws IOException, ApiException, NoSuchBlobException, DocumentImportException {
        String pathToFileToImport;
        try {
            pathToFileToImport = downloadBlobAndReturnPath(info, SEQUENCE_BINARY_DATA_BLOB_NAME, revision);
        } catch (NoSuchBlobException e) {
            if(!tryOtherBlobsIfNoGeneiousData) {
                throw e;
            }

            // there may be other blobs that we could try and import.
            System.out.println("Entity has no SEQUENCE_BINARY_DATA. Attempting to retrieve PyroResult blob instead.");
            try {
                pathToFileToImport = downloadBlobAndReturnPath(info, PYRO_BLOB_NAME, revision);
            } catch(NoSuchBlobException e2) {
                System.out.println("Entity has no PyroResult. Attempting to retrieve FILE blob.");
                pathToFileToImport = downloadBlobAndReturnPath(info, FILE_BLOB_NAME, revision);
            }
        }

        List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(new File(pathToFileToImport), ProgressListener.EMPTY);

        // An imported file that yields zero documents or several is rejected, so a multi-document
        // file cannot be downloaded this way.
        if (docs.size() != 1) {
            throw new DocumentImportException(info.getId() + " contained " + docs.size() + " documents, we only support single document files");
        }
        return docs.get(0);
    }

    /**
     * Saves the blob under the parent of a fresh temp directory, in a folder named after the ID
     * plus the metadata's blobRevision. For example, ID abc with blobRevision 3 gives
     * <tempParent>/abc.3/<filename>. An existing file there is reused, not downloaded again.
     */
    private String downloadBlobAndReturnPath(EntityInfo info, String blobName, @Nullable Integer revision) throws IOException, ApiException, NoSuchBlobException {
        String id = info.getId();
        Optional<BlobInfo> blobInfo = info.getBlobs().stream().filter(x -> x.getBlobName().equals(blobName)).findFirst();
        if(!blobInfo.isPresent()) {
            throw new NoSuchBlobException(id, blobName);
        }

        File tempDir = FileUtilities.createTempDir(true).getParentFile();
        String blobRevision = info.getMetadata().get(REVISION_METADATA_KEY);
        File dir = new File(tempDir, id + (blobRevision != null ? "." + blobRevision : ""));
        // Canonical-path check that the folder name built from the ID still resolves to a location
        // strictly below the temp parent.
        if(!isInsideDirectory(tempDir, dir)) {
            throw new IOException("Download folder for entity " + id + " is not inside " + tempDir);
        }

        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                throw new IOException("Could not create dir - mkdirs returned false for " + dir);
            }
        }

        String originalFilename = blobInfo.get().getOriginalFilename();

        // Binary data blobs always get a .geneious extension: "seqs" becomes "seqs.geneious" and a
        // missing name becomes "data.geneious".
        if(SEQUENCE_BINARY_DATA_BLOB_NAME.equals(blobName)) {
            if(originalFilename == null) {
                originalFilename = "data.geneious";
            }
            else if(!originalFilename.endsWith(".geneious")) {
                originalFilename += ".geneious";
            }
        }

        final File tempFile = new File(dir, originalFilename);
        // Same check for the stored original file name, so a name with ".." segments cannot
        // resolve outside the entity folder.
        if(!isInsideDirectory(dir, tempFile)) {
            throw new IOException("Blob file name " + originalFilename + " is not inside " + dir);
        }
        // The same ID and blobRevision map to the same path, so an existing file is returned as
        // is.
        if(!tempFile.exists()) {
            downloadBlob(id, blobName, revision, tempFile);
        }
        return tempFile.getAbsolutePath();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. For example, /t/../x
     * becomes /x, which is not inside /t. The directory itself also counts as not inside.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        Path directoryPath = directory.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        return filePath.startsWith(directoryPath) && !filePath.equals(directoryPath);
    }

    /**
     * 1 MiB buffer, used on both the input and the output side of a blob copy.
     */
    private static final int BLOB_BUFFER_SIZE = 1024 * 1024;

    /**
     * Copies the whole blob into the file, replacing any existing content; try-with-resources
     * closes both streams even when the copy fails.
     */
    private void downloadBlob(String id, String blobName, @Nullable Integer revision, File location) throws ApiException, IOException {
        try (BufferedInputStream inputStream = new BufferedInputStream(apiManager.call(() -> apiManager.getNucleusDataApi().getEntityData(id, blobName, revision)), BLOB_BUFFER_SIZE);
             BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(location), BLOB_BUFFER_SIZE)){

            ByteStreams.copy(inputStream, outputStream);
        }
    }

    private static List<Element> getElementsWithFileData(Element element) {
        List<Element> results = new ArrayList<>();
        getElementsWithFileData(element, results);
        return results;
    }

    /**
     * Pre-order walk: a parent carrying xmlFileData is listed before its descendants, and only
     * Element children are followed.
     */
    private static void getElementsWithFileData(Element element, List<Element> elementsWithFileData) {
        String fileData = element.getAttributeValue("xmlFileData");
        if(fileData != null) {
            elementsWithFileData.add(element);
        }
        List content = element.getContent();
        for (int i = 0; i < content.size(); i++) {
            Object s = content.get(i);
            if(s instanceof Element) {
                Element child = (Element) s;
                getElementsWithFileData(child, elementsWithFileData);
            }
        }
    }

    private static String getFileDataBlobName(int fileDataIndex) {
        return String.format(FILEDATA_ELEMENT_BLOB_NAME_PATTERN, fileDataIndex);
    }

    /**
     * Wraps the APD XML in a document whose URN is the cloud URN and whose plugin document comes
     * from elementProvider. In service mode it is returned as is; otherwise it is duplicated, and
     * any failure is reported as DocumentOperationException.
     */
    private AnnotatedPluginDocument createDocument(Element apdElement, ElementProvider elementProvider, String documentId) throws DocumentOperationException {
        AnnotatedPluginDocument elementProviderBackedDocument;

        try {
            elementProviderBackedDocument = DocumentUtilities.createAnnotatedPluginDocument(apdElement, elementProvider, getCloudUrn(documentId));
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException(e);
        }

        if(isForDatabaseServiceUse) {
            return elementProviderBackedDocument;
        }
        else {
            return DocumentUtilities.duplicateDocumentThrowingDocumentOperationExceptionOnFailure(elementProviderBackedDocument, false);
        }
    }

    /**
     * The plugin document temp file together with the original file-data files, listed in the
     * index order used for their blob names.
     */
    private static class PluginDocumentFileAndFileDataPaths {
        final File pluginDocumentFile;
        final List<File> fileDataPaths;

        private PluginDocumentFileAndFileDataPaths(File pluginDocumentFile, List<File> fileDataPaths) {
            this.pluginDocumentFile = pluginDocumentFile;
            this.fileDataPaths = fileDataPaths;
        }
    }

    /**
     * Like Function, but may throw IOException and ApiException, so blob downloads can run inside
     * modifyFileDataValues.
     */
    private interface DataReplacementFunction {
        String apply(String currentFileData) throws IOException, ApiException;
    }

    /**
     * Collects annotated documents in arrival order, returns null from addDocument and rejects
     * bare PluginDocument additions with UnsupportedOperationException.
     */
    private static class ImportCallbackThatStoresDocuments extends DocumentFileImporter.ImportCallback {
        private final List<AnnotatedPluginDocument> imported = new ArrayList<>();

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            throw new UnsupportedOperationException();
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
            imported.add(annotatedDocument);
            return null;
        }

        public List<AnnotatedPluginDocument> getDocuments() {
            return imported;
        }
    }

    /**
     * Inner (non-static) class, so it uses the connector's apiManager and download helpers. Each
     * getElement call re-reads the entity info to decide how to rebuild the plugin document.
     */
    public class ConnectorElementProvider implements ElementProvider {
        private final String id;
        private final boolean tryOtherBlobsIfNoGeneiousData;
        @Nullable private final Integer revision;

        public ConnectorElementProvider(String id, boolean tryOtherBlobsIfNoGeneiousData, @Nullable Integer revision) {
            this.id = id;
            this.revision = revision;
            this.tryOtherBlobsIfNoGeneiousData = tryOtherBlobsIfNoGeneiousData;
        }

        @Override
        public Element getElement(ProgressListener progressListener) throws IOException {
            try {
                EntityInfo info = apiManager.call(() -> apiManager.getNucleusDataApi().getEntityInfo(id));
                if (isGeneiousDataModelDoc(info)) {
                    return getElementFromNucleus();
                }
                return getElementFromSequenceBinaryFile();

            } catch (ApiException | DocumentImportException | DocumentOperationException | NoSuchBlobException e) {
                throw new IOException(e);
            }
        }

        /**
         * Downloads and parses the plugin document blob. Each xmlFileData value, a blob name
         * written at upload, is then downloaded to its own temp file and replaced with that file's
         * absolute path. For example, FILEDATA_ELEMENT_0 becomes the path of a
         * FILEDATA_ELEMENT_0_*.dat file.
         */
        private Element getElementFromNucleus() throws IOException {
            try {
                final File pluginDocumentFile = FileUtilities.createTempFile("pluginDocumentFile", ".xml", true);
                try {
                    downloadBlob(id, PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME, revision, pluginDocumentFile);
                } catch (ApiException e) {
                    throw new IOException(e);
                }
                Element pluginDocumentElement = new FastSaxBuilder().build(pluginDocumentFile).getRootElement();
                try {
                    modifyFileDataValues(pluginDocumentElement, fileDataBlobName -> {
                        File fileDataFile = FileUtilities.createTempFile(fileDataBlobName + "_", ".dat", true);
                        downloadBlob(id, fileDataBlobName, revision, fileDataFile);
                        return fileDataFile.getAbsolutePath();
                    });
                } catch (ApiException e) {
                    // An ApiException whose root cause is IllegalStateException with this message
                    // is reported with a clearer message that the connection was terminated.
                    if (Throwables.getRootCause(e) instanceof IllegalStateException && e.getMessage().contains("Client instance has been closed")) {
                        throw new IOException("Connection to Cloud was terminated.", e);
                    }
                    throw new IOException(e);
                }
                return pluginDocumentElement;
            } catch(JDOMException e) {
                throw new IOException(e);
            }
        }

        /**
         * Downloads (or reuses the cached copy of) the binary blob, imports it again and
         * serializes its plugin document, so each call runs a full import.
         */
        private Element getElementFromSequenceBinaryFile()
                throws IOException, ApiException, NoSuchBlobException, DocumentImportException, DocumentOperationException {
            EntityInfo info = apiManager.call(() -> apiManager.getNucleusDataApi().getEntityInfo(id));

            AnnotatedPluginDocument importedPluginDocument = downloadAppropriateBinaryBlob(info, tryOtherBlobsIfNoGeneiousData, revision);

            try {
                return XMLSerializer.pluginDocumentToXml(importedPluginDocument.getDocument(), ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
