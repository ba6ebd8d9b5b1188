/*
 * Base class for document storage strategies, used by StorageManager and DocumentReader. Both
 * final write methods use the same order. First the strong relationships are added to the
 * DocumentUpdate. Then the fields from the document notes are added and any unmatched existing
 * fields are marked for deletion. Last, the subclass hook writes the format-specific part.
 * Subclasses provide the capability checks and the readers, each split into variants that must
 * return promptly and variants that may block.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.MayReturnSlowly;
import com.nordedex.geneious.publicapi.plugin.MustReturnPromptly;
import com.nordedex.nucleus.rest.client.DataManagementApi;
import com.nordedex.nucleus.rest.model.RelationshipPair;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Internal Class to be the basis of NucleusGeneiousDataModelConnector and related classes. Abstracts away necessities
 * concerning the lifecycle of the document. Subclasses represent different
 * storage strategies/formats
 *
 */
abstract class DocumentStorage {

    /** Max number of sequences to store on an SV */
    public static final int SV_MAX_SEQUENCES = 1000;
    static final int CURRENT_FORMAT_VERSION = 1;

    /**
     * Answers must come without slow work, because callers use them to pick a storage.
     */
    @MustReturnPromptly
    abstract boolean canWrite(AnnotatedPluginDocument document);

    @MustReturnPromptly
    abstract boolean canReadNonBlocking(DocumentInfo documentInfo);

    @MustReturnPromptly
    abstract boolean canReadBlocking(DocumentInfo documentInfo);

    /**
     * Returns whatever Element the subclass's _writeDocumentSummary produces, after the
     * relationship and field updates have been added to the same DocumentUpdate.
     */
    @MayReturnSlowly
    final Element writeDocumentSummary(DocumentUpdate update, AnnotatedPluginDocument document,
                                       DocumentInfo documentInfo, UUID orgId,
                                       ProgressListener progress) throws IOException {
        writeRelationships(update, document, documentInfo.getDocumentID());
        // NB: will delete fields not present on document
        writeFields(orgId, update, document, documentInfo);
        return _writeDocumentSummary(update, document, documentInfo.getDocumentID(), progress);
    }

    @MayReturnSlowly
    abstract Element _writeDocumentSummary(DocumentUpdate update, AnnotatedPluginDocument document,
                                           UUID id, ProgressListener progress) throws IOException;

    /**
     * The steps are the same as writeDocumentSummary; compress is only passed on to the subclass.
     */
    @MayReturnSlowly
    final UnassembledDocument.Builder writeDocument(DocumentUpdate update,
                                                    AnnotatedPluginDocument document,
                                                    DocumentInfo documentInfo, UUID orgId, boolean compress,
                                                    ProgressListener progressListener)
            throws IOException, DocumentOperationException {
        writeRelationships(update, document, documentInfo.getDocumentID());
        writeFields(orgId, update, document, documentInfo);
        return _writeDocument(update, document, documentInfo.getDocumentID(), compress, progressListener);
    }

    @MayReturnSlowly
    abstract UnassembledDocument.Builder _writeDocument(DocumentUpdate update,
                                                        AnnotatedPluginDocument document, UUID id,
                                                        boolean compress, ProgressListener progressListener)
            throws IOException, DocumentOperationException;

    @MustReturnPromptly
    abstract UnassembledDocument<? extends ElementProvider> getUnassembledDocumentWithoutBlocking(
            DocumentInfo documentInfo) throws DocumentOperationException;

    @MayReturnSlowly
    abstract UnassembledDocument<? extends ElementProvider> getUnassembledDocumentBlocking(
            DataManagementApi
                    dataApi, DocumentInfo documentInfo, DownloadConfiguration config, ProgressListener progress)
            throws DocumentOperationException;

    @MayReturnSlowly
    abstract AnnotatedPluginDocument loadAnnotatedPluginDocument(DataManagementApi dataApi,
                                                                 DocumentInfo documentInfo, DownloadConfiguration config)
            throws DocumentOperationException;

    /**
     * Adds one strong relationship, from id to the referenced document, for each strongly
     * referenced URN that yields a document ID. The URNs come from a Set, so each URN is handled
     * once.
     */
    private void writeRelationships(DocumentUpdate update, AnnotatedPluginDocument document, UUID id) {
        Set<URN> stronglyReferencedDocuments = document.getStronglyReferencedDocuments();
        for (URN urn : stronglyReferencedDocuments) {
            Optional<UUID> maybeIdOfReferencedDoc =
                    NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
            if (maybeIdOfReferencedDoc.isEmpty()) {
                // Skip URNs that don't map to a document id
                continue;
            }
            UUID idOfReferencedDoc = maybeIdOfReferencedDoc.get();
            RelationshipPair pair = new RelationshipPair();
            pair.setFromDocumentID(id);
            pair.setToDocumentID(idOfReferencedDoc);
            update.addStrongRelationship(pair);
        }
    }

    /**
     * Example: for orgId O, a note of type "lab" with field "temp" gives the key "O:lab:temp". If
     * the DocumentInfo held "O:lab:temp" and "O:lab:old", then "temp" is written and "old" is
     * deleted.
     */
    private void writeFields(UUID orgId, DocumentUpdate update, AnnotatedPluginDocument document,
                             DocumentInfo documentInfo) {
        // Every field in the DocumentInfo that isn't written from a DocumentNote in the document gets deleted
        // (System fields, starting with ":", are left out)
        boolean forEditing = false;
        // The notes are only read here, so they are requested without edit access.
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(forEditing);

        HashSet<String> fieldsToDelete = new HashSet<>(documentInfo.getFields().keySet());
        // System fields are taken out of the delete set, so they are never deleted; the assertion
        // below reports them when assertions are enabled.
        boolean systemFieldsExist = fieldsToDelete.removeIf(fieldIdentifier -> fieldIdentifier.startsWith(":"));
        assert !systemFieldsExist: "System fields are barely supported by NGDMC (They are igored)";

        for (DocumentNote documentNote : documentNotes.getAllNotes()) {
            // Construct group identifier - "orgid:noteTypeCode"
            String groupKey = orgId + ":" + documentNote.getNoteTypeCode();
            List<DocumentNoteField> fields = documentNote.getFields();
            for (DocumentNoteField field : fields) {
                String fieldKey = groupKey + ":" + field.getCode();
                fieldsToDelete.remove(fieldKey);
                Object fieldValue = documentNote.getFieldValue(field.getCode());
                // Each field is written even if its value did not change; the value is read from
                // the note by field code.
                update.addField(fieldKey, fieldValue);
            }
        }
        // Deletions are sent once, after all notes have been processed, so any key that a note
        // wrote is no longer in the set.
        update.deleteFields(fieldsToDelete);
    }

    public static boolean hasNoSvJson(AnnotatedPluginDocument document) {
        // A missing sequence count counts as 0, so the method returns false for such documents.
        Integer numSequences = Optional.ofNullable((Integer) document.getFieldValue(DocumentField.SEQUENCE_COUNT)).orElse(0);
        // True only for alignment documents with more than SV_MAX_SEQUENCES sequences: 1000 gives
        // false and 1001 gives true.
        return SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass()) && numSequences > SV_MAX_SEQUENCES;
    }
}
