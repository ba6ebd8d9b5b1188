/*
 * Entry points for turning a DocumentInfo into a document. Each one gets a DocumentStorage for the
 * DocumentInfo from StorageManager and delegates to it. The non-blocking path returns null when
 * the note types referenced by the document's fields are not known locally, or when no storage can
 * read without blocking. The blocking paths first fetch the organization's schema groups to
 * register the missing note types, and throw if no storage can read the document.
 * constructDocument also copies the attributes onto the loaded document, sets its URN from the
 * document ID and fixes its reference document assigners.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.MetadataProcessingException;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.nucleus.publicapi.metadata.SchemaFieldIdentifier;
import com.nordedex.geneious.privateApi.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.MayReturnSlowly;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.model.SchemaGroup;

import java.util.List;
import java.util.Map;

/**
 * Class to abstract the details of how geneious assembles a document from a NucleusGeneiousDataModelConnector
 */
public final class DocumentReader {

    private DocumentReader() {} //DocumentReader cannot be instantiated

    @MustReturnPromptly
    public static UnassembledDocument<? extends ElementProvider> getUnassembledDocumentWithoutBlocking(DocumentInfo documentInfo) throws DocumentOperationException {
        // No schema sync happens here, since that needs a server fetch; callers get null and can
        // use a blocking method instead.
        if (anyDocumentNoteTypesMissing(documentInfo)) {
            return null;
        }
        DocumentStorage documentStorage = StorageManager.getForReadingNonBlocking(documentInfo);
        if (documentStorage == null) {
            return null;
        }
        // A storage chosen without blocking may still return null here, which is passed through to
        // the caller.
        return documentStorage.getUnassembledDocumentWithoutBlocking(documentInfo);
    }

    @MayReturnSlowly
    public static UnassembledDocument<? extends ElementProvider> getUnassembledDocumentBlocking(DataManagementApi dataApi, NucleusMetadataSchemaManager schemaManager, DocumentInfo documentInfo, DownloadConfiguration config) throws DocumentOperationException {
        // Note types must be registered before the storage is chosen and the fields are read.
        syncNoteTypesIfNeeded(schemaManager, documentInfo);

        DocumentStorage documentStorage = StorageManager.getForReadingBlocking(documentInfo);
        if (documentStorage == null) {
            NoStorageCanReadException cause = new NoStorageCanReadException(documentInfo.getDocumentID());
            // The NoStorageCanReadException is attached as the cause, so the document ID can be
            // read from either exception.
            throw new DocumentOperationException("No reader can read document: " + documentInfo.getDocumentID(), cause);
        }

        // Progress is taken from the download configuration rather than from a separate parameter.
        return documentStorage.getUnassembledDocumentBlocking(dataApi, documentInfo, config, config.getProgressListener());
    }

    @MayReturnSlowly
    public static AnnotatedPluginDocument constructDocument(DataManagementApi dataApi, NucleusMetadataSchemaManager schemaManager, DocumentInfo documentInfo, DownloadConfiguration config) throws DocumentOperationException {
        syncNoteTypesIfNeeded(schemaManager, documentInfo);

        DocumentStorage storage = StorageManager.getForReadingBlocking(documentInfo);
        if (storage == null) {
            NoStorageCanReadException cause = new NoStorageCanReadException(documentInfo.getDocumentID());
            throw new DocumentOperationException("No reader can read document: " + documentInfo.getDocumentID(), cause);
        }
        AnnotatedPluginDocument document = storage.loadAnnotatedPluginDocument(dataApi, documentInfo, config);
        // Attributes are copied from the DocumentInfo after loading, so the server's name, fields
        // and dates override what the stored file held.
        AnnotatedPluginDocumentCreation.updateDocumentAttributes(documentInfo, document);
        // The URN is set before fixupReferenceDocumentAssigners runs, so the fixup sees the URN
        // built from the document ID rather than the one in the stored file.
        CoreDocumentUtilities.setURN(document, UrnUtilities.makeFromUuid(documentInfo.getDocumentID()));
        UrnUtilities.fixupReferenceDocumentAssigners(document);
        return document;
    }

    private static void syncNoteTypesIfNeeded(NucleusMetadataSchemaManager schemaManager,
                                              DocumentInfo documentInfo) throws MetadataProcessingException {
        // The sync is only attempted once: after one fetch, a note type that is still missing
        // raises an unchecked IllegalStateException instead of the declared
        // MetadataProcessingException.
        if(anyDocumentNoteTypesMissing(documentInfo)) {
            List<SchemaGroup> schemaGroups = schemaManager.getOrganizationSchemaGroups();
            Map<String, DocumentNoteType> noteTypes = NucleusMetadataSchemaManager.convertToNoteTypes(schemaGroups);
            // Every note type from the organization's schema groups is updated, not only the
            // missing ones.
            NucleusMetadataSchemaManager.updateAllNoteTypes(noteTypes.values());

            if(anyDocumentNoteTypesMissing(documentInfo)) {
                //ok. at this point we're struggling.
                throw new IllegalStateException( "Cannot get document because it's fields reference one or" +
                        " more NoteTypes which cannot be found");
            }
        }
    }

    /**
     * Each field key is parsed with SchemaFieldIdentifier, and its group name is looked up as a
     * note type code. The method returns true at the first group with no note type, and returns
     * false when there are no fields.
     */
    private static boolean anyDocumentNoteTypesMissing(DocumentInfo documentInfo) {
        for (String fieldIdentifier : documentInfo.getFields().keySet()) {
            String groupIdent = SchemaFieldIdentifier.fromString(fieldIdentifier).getGroupName();
            if (DocumentNoteUtilities.getNoteType(groupIdent) == null) {
                return true;
            }
        }
        return false;
    }
}
