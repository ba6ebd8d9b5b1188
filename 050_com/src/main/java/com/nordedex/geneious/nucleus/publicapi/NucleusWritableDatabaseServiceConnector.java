/*
 * Connects a writable database service to a Nucleus server. Upload and update go through the base
 * connector, and download goes through DocumentReader. Each of these ends in an
 * UnassembledDocument, whose info, summary element and element provider (built on the shared data
 * management API) are repackaged into a parts object. Upload and update each ask the schema
 * manager for a new cache on every call. applyUpdatesToDocument then writes the returned info back
 * onto a local document.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.nucleus.AnnotatedPluginDocumentCreation;
import com.nordedex.geneious.nucleus.DocumentReader;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.RevisionAwareElementProvider;
import com.nordedex.geneious.nucleus.UnassembledDocument;
import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.DocumentDetails;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Interface for a WritableDatabaseService.
 */
public class NucleusWritableDatabaseServiceConnector {

    /**
     * Taken once from the client, so every element provider built in this class reads through this
     * same API.
     */
    private final DataManagementApi dataManagementApi;
    private final NucleusGeneiousDataModelConnector baseConnector;
    private final NucleusMetadataSchemaManager schemaManager;

    public NucleusWritableDatabaseServiceConnector(
            NucleusClient nucleusClient,
            ExecutorService executorService,
            ExporterFactory exporterFactory,
            NucleusMetadataSchemaManager schemaManager) {
        this.dataManagementApi = nucleusClient.dataManagementApi();
        this.schemaManager = schemaManager;
        // Upload and update are delegated to this connector, which is built from the same client,
        // executor and exporter factory.
        this.baseConnector = new NucleusGeneiousDataModelConnector(
                nucleusClient, executorService, exporterFactory);
    }

    /**
     * The Database Service URN takes an id that is an UUID
     * @param documentId Document ID for the new URN
     * @return A new URN
     */
    public URN makeAUrn(UUID documentId) {
        return UrnUtilities.makeFromUuid(documentId);
    }


    /**
     * Uploads the document into the given folder in nucleus.
     * The document's URN must match the desiredUUID provided by {@link UploadConfiguration#getDesiredUuid()}
     */
    public AnnotatedPluginDocumentParts uploadDocument(UUID folderID, AnnotatedPluginDocument document, UploadConfiguration config) throws IOException, DocumentOperationException {
        URN originalUrn = document.getURN();
        // Null means the document's URN agrees with the desired UUID. Any other value is a
        // message. The check runs before anything is sent to the server.
        String documentUrnProblems = UrnUtilities.getDocumentUrnProblems(document, config.getDesiredUuid());
        if(documentUrnProblems != null) {
            throw new IllegalArgumentException(documentUrnProblems);
        }
        // A new schema cache is created for this upload only and is not shared with other calls.
        UnassembledDocument<? extends ElementProvider> unassembledDocument =
                baseConnector.uploadDocument(folderID, document, schemaManager.createCache(), config);
        AnnotatedPluginDocumentParts result = new AnnotatedPluginDocumentParts(
                unassembledDocument.documentInfo,
                unassembledDocument.summaryElement,
                unassembledDocument.buildElementProvider(dataManagementApi));
        
        // Both checks run only when assertions are enabled. The first confirms the in-memory
        // registry still maps the URN to this same object. The second confirms the URN object is
        // unchanged by identity.
        assert DocumentUtilities.getDocumentFromMemoryByURN(originalUrn) == document : "A duplicate document with the same URN was created";
        assert document.getURN() == originalUrn : "We cannot be changing URN objects when uploading from a WriteableDatabaseService";
        return result;
    }

    /**
     * Downloads the document identified by the given id.
     */
    public AnnotatedPluginDocumentParts downloadDocument(UUID id, DownloadConfiguration config) throws DocumentOperationException {
        // The fetch for the requested revision is wrapped in handleDocumentAccessException, keyed
        // on the id, so access failures go through that handling.
        DocumentDetails documentDetails = NucleusGeneiousDataModelConnector.handleDocumentAccessException(id, () ->
                dataManagementApi.getDocument(id, config.getRevision(), true, true).getData());

        // Blocks until a reader builds the summary. A null result means no reader could handle
        // this document.
        UnassembledDocument<? extends ElementProvider> summaryData = DocumentReader.getUnassembledDocumentBlocking(dataManagementApi, schemaManager,
                DocumentInfo.fromDocumentDetails(documentDetails), config);
        if (summaryData == null) {
            throw new DocumentOperationException("No readers available for " + id);
        }
        // The returned DocumentInfo is built a second time from the same fetched details, separate
        // from the one given to the reader.
        return new AnnotatedPluginDocumentParts(
                DocumentInfo.fromDocumentDetails(documentDetails),
                summaryData.summaryElement,
                summaryData.buildElementProvider(dataManagementApi));
    }

    /**
     * Updates the provided document.
     */
    public UpdatedAnnotatedPluginDocumentParts updateDocument(AnnotatedPluginDocument document, Long revisionToUpdate, UpdateConfiguration config) throws IOException, DocumentOperationException {
        // Uses a new schema cache for each call. The result goes into the update-specific parts
        // type, which accepts a null element provider.
        UnassembledDocument<?> unassembledDocument = baseConnector.updateDocument(document, revisionToUpdate, schemaManager.createCache(), config);
        return new UpdatedAnnotatedPluginDocumentParts(
                unassembledDocument.documentInfo,
                unassembledDocument.summaryElement,
                unassembledDocument.buildElementProvider(dataManagementApi));
    }

    /**
     * Returns the parts of the document if they can be assembled without blocking, otherwise an empty Optional.
     */
    @MustReturnPromptly
    public Optional<AnnotatedPluginDocumentParts> getAnnotatedPluginDocumentParts(DocumentInfo documentInfo) throws DocumentOperationException {
        // Null means the parts cannot be assembled without blocking. MustReturnPromptly forbids
        // waiting, so the caller gets an empty Optional instead.
        UnassembledDocument<?> unassembledDocument = DocumentReader.getUnassembledDocumentWithoutBlocking(documentInfo);
        if (unassembledDocument == null) {
            return Optional.empty();
        }

        AnnotatedPluginDocumentParts parts = new AnnotatedPluginDocumentParts(
                documentInfo,
                unassembledDocument.summaryElement,
                unassembledDocument.buildElementProvider(dataManagementApi));
        return Optional.of(parts);
    }

    /**
     * Brings a local document in line with server-side info. The assertion requires the URN
     * element to equal the document id's string form. A revision-aware provider is moved to the
     * new revision so later element reads use it. Then the attributes are copied and the reference
     * document assigners are fixed up.
     */
    public void applyUpdatesToDocument(AnnotatedPluginDocument document, ElementProvider elementProvider, DocumentInfo attributes) {
        assert document.getURN().element.equals(attributes.getDocumentID().toString()) : "Document urn did not match id: " + document.getURN().element + " vs " + attributes.getDocumentID();
        if (elementProvider instanceof RevisionAwareElementProvider) {
            RevisionAwareElementProvider revisionAwareElementProvider = (RevisionAwareElementProvider)elementProvider;
            revisionAwareElementProvider.setRevision(attributes.getRevision());
        }
        AnnotatedPluginDocumentCreation.updateDocumentAttributes(attributes, document);
        UrnUtilities.fixupReferenceDocumentAssigners(document);
    }
}
