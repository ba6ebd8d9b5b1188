/*
 * Abstract destination for imported sequences: subclasses say which names are required, accept
 * documents, apply renames and finish once all documents are added. createCallback ties a
 * SequencesCallback to this source. The static helpers give the name used to match a document
 * against the required names.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.List;

abstract public class SequenceSource {
    public SequencesCallback createCallback(boolean alreadyInDatabase,
                                            boolean knownToBeOnlyOne, SequenceNameTracker nameToFrequency) {
        return new SequencesCallback(this, alreadyInDatabase, knownToBeOnlyOne, nameToFrequency);
    }

    protected abstract void addDocuments(AnnotatedPluginDocument document, boolean alreadyInDatabase, boolean knownToBeOnlyOne) throws DocumentImportException, IOException;

    public abstract List<String> getRequiredNames();

    /**
     * Called after all the documents have been added
     */
    protected abstract void finishImport() throws DocumentImportException, IOException;

    public abstract void renameSequence(String oldName, String newName) throws DocumentImportException, IOException;

    /**
     * Precondition: doc holds a SequenceAlignmentDocument with a valid reference index; otherwise
     * the cast or lookup fails.
     */
    protected static String getContigReferenceName(AnnotatedPluginDocument doc) throws DocumentImportException {
        SequenceAlignmentDocument aln = (SequenceAlignmentDocument) doc.getDocumentOrThrow(DocumentImportException.class);
        return aln.getSequence(aln.getContigReferenceSequenceIndex()).getName();
    }

    /**
     * An alignment whose reference index is not -1 is matched by its reference sequence's name;
     * every other document is matched by its own name.
     */
    public static String getSequenceName(AnnotatedPluginDocument doc) throws DocumentImportException {
        boolean isContig = DocumentType.isAlignment(doc) && ((SequenceAlignmentDocument) doc.getDocumentOrThrow(DocumentImportException.class)).getContigReferenceSequenceIndex() != -1;
        return isContig ? getContigReferenceName(doc) : doc.getName();
    }
}
