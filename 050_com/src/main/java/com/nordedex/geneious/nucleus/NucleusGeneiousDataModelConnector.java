/*
 * Uploads and updates Geneious annotated documents as documents in the Nucleus data management
 * service. An upload first creates an empty server document marked as import in progress. It then
 * hands the content to a DocumentWriter at that document's revision, and deletes the server
 * document if writing throws. An update finds the server document from the UUID in the local
 * document's URN, can check an expected revision, and writes either metadata alone or full
 * content. Both paths clean the name on the passed document first and use an organization ID that
 * is fetched lazily and cached.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.ExporterFactory;
import com.nordedex.geneious.nucleus.publicapi.ImportStatus;
import com.nordedex.geneious.nucleus.publicapi.UpdateConfiguration;
import com.nordedex.geneious.nucleus.publicapi.UploadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.model.ApiError;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.NewDocument;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class NucleusGeneiousDataModelConnector {
    static final String APD_ELEMENT_BLOB_NAME = "ANNOTATED_DOCUMENT_ELEMENT";
    static final String PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME = "PLUGIN_DOCUMENT_ELEMENT";
    static final String FILEDATA_ELEMENT_BLOBNAME_PREFIX = "FILEDATA_ELEMENT_";
    static final String SEQUENCE_BINARY_DATA_BLOB_NAME = "SEQUENCE_BINARY_DATA";
    static final String SEQUENCE_VIEW_BLOB_NAME = "SEQUENCE_VIEW";
    static final String ASSEMBLY_REPORT_HTML_BLOB_NAME = "TEXT_VIEW";
    static final String FILE_BLOB_NAME = "FILE";
    static final String PYRO_BLOB_NAME = "PyroResult";
    static final List<String> NGDMC_OWNED_BLOB_NAME_PREFIXES = List.of(APD_ELEMENT_BLOB_NAME, PLUGIN_DOCUMENT_ELEMENT_BLOB_NAME, FILEDATA_ELEMENT_BLOBNAME_PREFIX, SEQUENCE_BINARY_DATA_BLOB_NAME);
    /**
     * Upper bound on document names, applied by mangleDocumentNameSoItsValid before any name is
     * sent to the server.
     */
    public static final int NAME_MAX_LENGTH = 255;
    private final NucleusClient nucleusClient;

    private final DataManagementApi dataManagementApi;
    private final ExecutorService threadExecutor;
    private final ExporterFactory exporterFactory;
    /**
     * Holds null until the first getOrgId call stores the current user's organization ID.
     */
    private AtomicReference<UUID> orgId = new AtomicReference<>(null);

    static final URN URN_FOR_UPLOADING = new URN("replace", "this", "with local:nucleus:<documentid>");

    static final String COMPRESSED_BLOBS_NAME_EXTENSION = "_GZIPPED";

    public NucleusGeneiousDataModelConnector(NucleusClient nucleusClient, ExecutorService executorService, ExporterFactory exporterFactory) {
        this.nucleusClient = nucleusClient;
        this.dataManagementApi = nucleusClient.dataManagementApi();
        this.threadExecutor = executorService;
        this.exporterFactory = exporterFactory;
    }

    /**
     * Runs the accessor and maps ApiException codes. 403 and 404 become
     * DocumentUnavailableException, and a 400 whose error code is IncorrectRevision becomes
     * DocumentConcurrentModificationException. Every other ApiException is rethrown unchanged, and
     * exceptions of other types pass straight through.
     */
    public static <T> T handleDocumentAccessException(UUID documentID, Supplier<T> documentApiAccessor) throws DocumentUnavailableException, DocumentConcurrentModificationException {
        try {
            return documentApiAccessor.get();
        } catch (ApiException e) {
            if ((e.getCode() == 403 || e.getCode() == 404)) { // we catch for those because:
                // Forbidden -> if a user has no rights to a document.
                // Not found -> if a document doesn't exist (in particular might remove/unshared while processing it)
                throw new DocumentUnavailableException(documentID);
            }
            if (e.getCode() == 400) {
                ApiError error = e.getError();
                // The parsed error body can be null, in which case the 400 falls through and is
                // rethrown as is.
                if (error != null && "IncorrectRevision".equals(error.getCode())) {
                    throw new DocumentConcurrentModificationException(documentID);
                }
            }
            throw e;
        }
    }

    /**
     * Wraps the Runnable in a supplier that returns null, so void calls get the same exception
     * mapping.
     */
    public static void handleDocumentAccessException(UUID documentID, Runnable documentApiAccessor) throws DocumentUnavailableException, DocumentConcurrentModificationException {
        handleDocumentAccessException(documentID, () -> {
            documentApiAccessor.run();
            return null;
        });
    }

    /**
     * Renames the passed document in place, creates the server document, then writes all content
     * at the revision the creation returned.
     */
    public UnassembledDocument<? extends ElementProvider> uploadDocument(UUID folderID, AnnotatedPluginDocument document, NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, final UploadConfiguration config) throws IOException, DocumentOperationException {
        document.setName(mangleDocumentNameSoItsValid(document.getName()));
        // Creation sits outside the try, so if it fails there is no server document to delete.
        DocumentDetails documentDetails = createDefaultDocument(config.getDesiredUuid(), folderID, document, config.isSystemDocument());
        try {
            DocumentWriter documentWriter = new DocumentWriter(config.getRetryOptions(), threadExecutor, exporterFactory, false, config.getShouldCreateNucleusStrongRelationships());
            return documentWriter.writeDocument(DocumentInfo.fromDocumentDetails(documentDetails), document, getOrgId(),
                    config.isSetToComplete(), config.isCompressBlobs(), Objects.requireNonNull(documentDetails.getRevision(), "Document has no revision"), dataManagementApi, schemaGroupCache, config.getProgressListener());
        } catch (Exception any) {
            // Removes the partly written server document so a failed upload leaves no in-progress
            // document behind, then rethrows the original exception. If the delete itself throws,
            // that exception propagates instead.
            dataManagementApi.deleteDocument(documentDetails.getDocumentID(), true);
            throw any;
        }
    }

    /**
     * With a null desiredID no ID is set, so the server picks one. The stored metadata records the
     * Java document class and an in-progress import status.
     */
    private DocumentDetails createDefaultDocument(@Nullable UUID desiredID, UUID folderID, AnnotatedPluginDocument document, boolean isSystemDocument) {
        NewDocument documentToCreate = new NewDocument();
        if (desiredID != null) {
            documentToCreate.setDocumentID(desiredID);
        }
        documentToCreate.setName(document.getName());
        documentToCreate.setDocumentType(getNucleusDocumentType(document));
        documentToCreate.setParentID(folderID);
        documentToCreate.isSystemDocument(isSystemDocument);
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("documentClass", document.getDocumentClass().getName());
        metadata.put("importStatus", ImportStatus.InProgress.getMetadataValue());
        documentToCreate.setMetadata(metadata);
        return dataManagementApi.createDocument(documentToCreate).getData();
    }

    /**
     * Checks run in order and the first match wins. A class assignable to more than one of the
     * sequence interfaces gets the earliest type. AntibodyComparisonDocument matches its exact
     * name before the package-prefix test, which would otherwise return NGSRESULT for it.
     */
    static NewDocument.DocumentTypeEnum getNucleusDocumentType(AnnotatedPluginDocument document) {
        Class<? extends PluginDocument> documentClass = document.getDocumentClass();
        if (SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            return NewDocument.DocumentTypeEnum.SEQUENCEALIGNMENT;
        } else if (SequenceListDocument.class.isAssignableFrom(documentClass)) {
            return NewDocument.DocumentTypeEnum.SEQUENCELIST;
        } else if (SequenceDocument.class.isAssignableFrom(documentClass)) {
            return NewDocument.DocumentTypeEnum.SEQUENCE;
        }
        else if (documentClass.getName().equals("com.nordedex.plugins.nextgenBiologics.AntibodyComparisonDocument")) {
            return NewDocument.DocumentTypeEnum.NGSCOMPARISON;
        } else if (documentClass.getName().startsWith("com.nordedex.plugins.nextgenBiologics.")) {
            return NewDocument.DocumentTypeEnum.NGSRESULT;
        } else {
            return NewDocument.DocumentTypeEnum.FILE;
        }
    }

    /**
     * With a non-null revision, the update fails unless the server copy is still at that revision.
     * Metadata-only updates skip content and blob compression entirely.
     */
    public UnassembledDocument<? extends ElementProvider> updateDocument(AnnotatedPluginDocument document, @Nullable Long maybeRevisionToUpdate, NucleusMetadataSchemaManager.SchemaGroupCache schemaGroupCache, final UpdateConfiguration config) throws IOException, DocumentOperationException {
        // Verifying before renaming means a failed check leaves the local document's name
        // untouched.
        DocumentDetails documentDetails = verifyDocument(document, maybeRevisionToUpdate);
        document.setName(mangleDocumentNameSoItsValid(document.getName()));
        DocumentWriter docWriter = new DocumentWriter(config.getRetryOptions(), threadExecutor, exporterFactory, config.isSystemUpdate(), config.getShouldCreateNucleusStrongRelationships());
        if (config.isUpdateMetadataOnly()) {
            return docWriter.writeDocumentMetadata(DocumentInfo.fromDocumentDetails(documentDetails), document, getOrgId(),
                    config.isSetToComplete(), dataManagementApi, schemaGroupCache, config.getProgressListener());
        }
        return docWriter.writeDocument(DocumentInfo.fromDocumentDetails(documentDetails), document, getOrgId(),
                config.isSetToComplete(), config.isCompressBlobs(), Objects.requireNonNull(documentDetails.getRevision(), "Document revision is null"), dataManagementApi, schemaGroupCache, config.getProgressListener());
    }

    /**
     * Fails with IllegalArgumentException when the URN element is not a UUID, and otherwise
     * fetches the server's current details for that ID.
     */
    DocumentDetails verifyDocument(AnnotatedPluginDocument document, Long revisionToUpdate) {
        String errorPrefix = "The document " + document.getName() + " (URN " + document.getURN() + ") ";
        Optional<UUID> maybeDocumentIdFromUrn = extractDocumentIdFromUrn(document.getURN());
        if (maybeDocumentIdFromUrn.isEmpty()) {
            throw new IllegalArgumentException(errorPrefix + " cannot be updated as it does not have a cloud URN");
        }
        UUID documentId = maybeDocumentIdFromUrn.get();
        DocumentDetails currentDocumentDetails = dataManagementApi.getDocument(documentId, null, false, false).getData();
        if (revisionToUpdate != null) {
            long revisionFromNucleus = currentDocumentDetails.getRevision();
            // The boxed Long is unboxed for this comparison, so values are compared numerically
            // rather than by reference. For example, an expected revision of 5 against a server
            // revision of 7 throws a 409 ApiException.
            if (revisionToUpdate != revisionFromNucleus) {
                throw new ApiException(409, errorPrefix + " is at a different revision than that specified by documentDetails (" + revisionFromNucleus + ", " + revisionToUpdate + ")." +
                        "This means you are attempting to update an out of date document.");
            }
        }
        return currentDocumentDetails;
    }

    /**
     * For example, "a/b" becomes "a_b". A 300-character name becomes its first 252 characters plus
     * "...", exactly 255 characters.
     */
    private static String mangleDocumentNameSoItsValid(String name) {
        // Slashes are not allowed in names, and long names are truncated with an ellipsis
        name = name.replaceAll("/", "_");
        if (name.length() > NAME_MAX_LENGTH) {
            name = name.substring(0, NAME_MAX_LENGTH - 3) + "...";
        }
        return name;
    }

    /**
     * Reads the URN's element part and returns it as a UUID, or empty when that text is not in
     * UUID form.
     */
    public static Optional<UUID> extractDocumentIdFromUrn(URN maybeConformantUrn) {
        String desiredUuidString = maybeConformantUrn.element;
        try {
            UUID uuid = UUID.fromString(desiredUuidString);
            return Optional.of(uuid);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }


    /**
     * Concurrent first calls may each query the server. Each one stores the value it fetched, and
     * later calls reuse the cached value without a server request.
     */
    private UUID getOrgId() {
        UUID orgId = this.orgId.get();
        if (orgId == null) {
            orgId = nucleusClient.authApi().currentUser().getData().getUser().getOrganizationID();
            this.orgId.set(orgId);
        }
        return orgId;
    }
}
