/*
 * Copies a stored document's server-side info onto a local AnnotatedPluginDocument, and imports a
 * single document from a Geneious file. updateDocumentAttributes sets the name, metadata and field
 * notes, then sets the modified and created dates only when they are present. importApdFile picks
 * one of two importers depending on whether the URNs in the file must be kept. It rejects any file
 * that does not yield exactly one document.
 */
package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public class AnnotatedPluginDocumentCreation {

    public static void updateDocumentAttributes(DocumentInfo documentInfo, AnnotatedPluginDocument annotatedPluginDocument) {
        annotatedPluginDocument.setName(documentInfo.getName());

        // Metadata is applied before the field notes, and both are applied before the date fields
        // are set.
        DocumentFieldUpdating.updateApdWithMetadataFromNucleus(annotatedPluginDocument, documentInfo.getMetadata());
        DocumentFieldUpdating.updateDocumentNotesWithFieldsFromNucleus(annotatedPluginDocument, documentInfo.getFields());

        // A null date is skipped, so whatever value the document already holds for that field
        // stays in place.
        if(documentInfo.getModifiedAt() != null) {
            annotatedPluginDocument.setFieldValue(DocumentField.MODIFIED_DATE_FIELD, documentInfo.getModifiedAt());
        }
        if(documentInfo.getCreatedAt() != null) {
            annotatedPluginDocument.setFieldValue(DocumentField.CREATED_FIELD, documentInfo.getCreatedAt());
        }
    }

    /**
     * With preserveUrn the private importer is used, which keeps the URNs stored in the file;
     * otherwise the public importer is used.
     */
    static AnnotatedPluginDocument importApdFile(File geneiousFileLocation, boolean preserveUrn,
                                                  ProgressListener progress)
            throws DocumentImportException, DocumentOperationException {
        List<AnnotatedPluginDocument> docs;
        if (preserveUrn) {
            docs = PrivateApiUtilities.importDocumentsFromGeneiousFileWithoutUrnChanges(geneiousFileLocation, progress);
        } else {
            try {
                docs = PluginUtilities.importDocuments(geneiousFileLocation, progress);
            } catch (IOException e) {
                // The public importer's IOException is wrapped so callers only handle
                // DocumentOperationException.
                throw new DocumentOperationException(e);
            }
        }
        // An empty file also fails here, with a reported count of 0.
        if (docs.size() != 1) {
            // Only files holding exactly one document are supported here
            throw new DocumentOperationException("File contained " + docs.size() + " documents, we only support single document files");
        }
        return docs.get(0);

    }

}
