/*
 * Moves plugin documents to and from a remote document store. It uploads into a folder, downloads
 * a revision, updates one document or the metadata of many, rebuilds a document from known info
 * without blocking, and copies stored attributes back onto a local document. Uploads and updates
 * go to a base connector built from the same client, and each call passes the schema manager's
 * current schema group cache. Reads call the data management API directly. Each result is repacked
 * into a parts object holding document info, a summary element and, where present, a data
 * provider.
 */
package com.nordedex.geneious.nucleus.publicapi;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.UnassembledDocument;
import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.model.DocumentDetails;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import static com.nordedex.geneious.nucleus.AnnotatedPluginDocumentCreation.updateDocumentAttributes;
import static com.nordedex.geneious.nucleus.DocumentReader.getUnassembledDocumentBlocking;
import static com.nordedex.geneious.nucleus.DocumentReader.getUnassembledDocumentWithoutBlocking;
import static com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector.handleDocumentAccessException;
import static com.nordedex.geneious.nucleus.UrnUtilities.getDocumentUrnProblems;
import static com.nordedex.geneious.nucleus.publicapi.DocumentInfo.fromDocumentDetails;
import static java.lang.Boolean.TRUE;

public class NucleusWritableDatabaseServiceConnector {

    /**
     * Used only for reads: it fetches document details on download and is handed to the builder on
     * the non-blocking path.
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

        // Built from the same client and executor, so uploads and updates use the same client as
        // the reads here.
        baseConnector = new NucleusGeneiousDataModelConnector(nucleusClient, executorService, exporterFactory);
    }

    /**
     * Hands the work of turning a document UUID into a URN to UrnUtilities.
     */
    public com.nordedex.geneious.publicapi.documents.URN makeAUrn(UUID documentId) {
        return UrnUtilities.makeFromUuid(documentId);
    }

    /**
     * Uploads the plugin document into the given folder.
     *
     * @param document The document (with data providers) to upload
     * @return A AnnotatedPluginDocumentParts containing the details of the uploaded document
     */
    public AnnotatedPluginDocumentParts uploadDocument(UUID folderID, AnnotatedPluginDocument document, UploadConfiguration config) throws IOException, DocumentOperationException {
        // Kept so the assertions after the upload can check by identity that the URN object was
        // not swapped.
        URN originalUrn = document.getURN();

        // A non-null string explains why the document's URN does not fit the desired UUID.
        // Throwing here, before the upload, means nothing is sent for such a document.
        String documentUrnProblems = getDocumentUrnProblems(document, config.getDesiredUuid());
        if (documentUrnProblems != null) {
            throw new IllegalArgumentException(documentUrnProblems);
        }

        UnassembledDocument unassembledDocument = baseConnector.uploadDocument(folderID, document, schemaManager.getSchemaGroupCache(), config);
        AnnotatedPluginDocumentParts result = new AnnotatedPluginDocumentParts(
                unassembledDocument.documentInfo,
                unassembledDocument.summaryElement,
                unassembledDocument.dataProvider
        );
        // These checks run only with assertions enabled. They compare with ==, so an equal but
        // newly created document or URN object still fails them.
        assert DocumentUtilities.getDocumentFromMemoryByURN(originalUrn) == document :
                "A duplicate document with the same URN was created";
        assert document.getURN() == originalUrn :
                "We cannot be changing URN objects when uploading from a WriteableDatabaseService";

        return result;
    }

    public AnnotatedPluginDocumentParts downloadDocument(UUID id, DownloadConfiguration config) throws DocumentOperationException {
        // Fetches details for the revision named in the config, with both boolean flags set to
        // true. The call is passed as a lambda so handleDocumentAccessException can deal with
        // access failures for this id.
        DocumentDetails documentDetails = handleDocumentAccessException(id, () ->
                dataManagementApi.getDocument(id, config.getRevision(), TRUE, TRUE).getData()
        );

        // Blocks until the summary and data provider are read. A null result means no reader
        // handled the document, and it is reported as a DocumentOperationException naming the id.
        UnassembledDocument summaryData = getUnassembledDocumentBlocking(dataManagementApi, schemaManager, fromDocumentDetails(documentDetails), config);
        if (summaryData == null) {
            throw new DocumentOperationException("No readers available for " + id);
        }

        // The document info is rebuilt from the server details rather than taken from the read
        // result.
        return new AnnotatedPluginDocumentParts(
                fromDocumentDetails(documentDetails),
                summaryData.summaryElement,
                summaryData.dataProvider
        );
    }

    public UpdatedAnnotatedPluginDocumentParts updateDocument(AnnotatedPluginDocument document, Long revisionToUpdate, UpdateConfiguration config, DocumentInfo docInfo) throws IOException, DocumentOperationException {

        // Item A is the rebuilt document, and item B holds the IDs of referenced documents that
        // the update deleted.
        Pair<UnassembledDocument, List<UUID>> result = baseConnector.updateDocument(document, docInfo, revisionToUpdate, schemaManager.getSchemaGroupCache(), config);
        final UnassembledDocument unassembledDocument = result.getItemA();
        List<UUID> referencedDocumentsDeleted = result.getItemB();
        // A metadata-only update drops the data provider, so getDataProvider on the result returns
        // an empty Optional.
        return new UpdatedAnnotatedPluginDocumentParts(
                unassembledDocument.documentInfo,
                unassembledDocument.summaryElement,
                config.isUpdateMetadataOnly() ? null : unassembledDocument.dataProvider, referencedDocumentsDeleted
        );
    }

    public List<UpdatedAnnotatedPluginDocumentParts> updateMetadataForDocuments(
            List<AnnotatedPluginDocument> documents,
            Map<AnnotatedPluginDocument, DocumentInfo> existingInformation,
            Map<AnnotatedPluginDocument, Long> revisionsToUpdate,
            UpdateMetadataConfiguration config
    ) throws IOException, DocumentOperationException {
        // Makes one batched call for all the documents, passing each document's prior info and
        // target revision through the two maps.
        List<Pair<UnassembledDocument, List<UUID>>> results = baseConnector.updateMetadataForDocuments(documents, existingInformation, revisionsToUpdate, schemaManager.getSchemaGroupCache(), config);
        return results.stream().map( result -> {
            final UnassembledDocument unassembledDocument = result.getItemA();
            List<UUID> referencedDocumentsDeleted = result.getItemB();
            // Every result here carries a null data provider, because only metadata is updated.
            return new UpdatedAnnotatedPluginDocumentParts(
                    unassembledDocument.documentInfo,
                    unassembledDocument.summaryElement,
                    null, referencedDocumentsDeleted
            );
        }).collect(Collectors.toList());
    }

    /**
     *
     * @param documentInfo The DocumentInfo to get AnnotatedPluginDocumentParts for.
     * @return the AnnotatedPluginDocumentParts, or an empty optional if the document cannot be read without blocking.
     * @throws DocumentOperationException if building the document parts fails.
     */
    @MustReturnPromptly
    public Optional<AnnotatedPluginDocumentParts> getAnnotatedPluginDocumentParts(DocumentInfo documentInfo) throws DocumentOperationException {
        // A null builder means the parts can't be built without blocking. An empty Optional is
        // returned instead of waiting, which keeps the MustReturnPromptly contract.
        final UnassembledDocument.ForNonBlockingDownload unassembledDocumentBuilder = getUnassembledDocumentWithoutBlocking(documentInfo);
        if(unassembledDocumentBuilder == null) {
            return Optional.empty();
        }
        // The builder gets the data management API to finish assembly. The parts then hold the
        // documentInfo passed in, not the one on the built document.
        UnassembledDocument unassembledDocument = unassembledDocumentBuilder.build(dataManagementApi);
        AnnotatedPluginDocumentParts parts = new AnnotatedPluginDocumentParts(documentInfo, unassembledDocument.summaryElement, unassembledDocument.dataProvider);
        return Optional.of(parts);
    }

    public void applyUpdatesToDocument(AnnotatedPluginDocument document, DocumentInfo attributes) {
        // The URN element must equal the document ID's toString form. This is checked only when
        // assertions are enabled.
        assert document.getURN().element.equals(attributes.getDocumentID().toString()) :
                "Document urn did not match id: " + document.getURN().element + " vs " + attributes.getDocumentID();
        // Attributes are copied first, and then the reference-document assigners are fixed up on
        // the updated document.
        updateDocumentAttributes(attributes, document);
        UrnUtilities.fixupReferenceDocumentAssigners(document);
    }
}
