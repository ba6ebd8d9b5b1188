/*
 * Receives documents from a file importer, counts their sequence names in a SequenceNameTracker
 * and passes them on to a SequenceSource. Plain documents are wrapped and routed to the annotated
 * overload, which follows aliases, records names, then calls addDocuments. Because these overrides
 * declare no checked exceptions, failures are wrapped in RuntimeException;
 * SequenceImporter._addSequences unwraps a DocumentImportException cause.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.io.IOException;
import java.util.List;

public class SequencesCallback extends DocumentFileImporter.ImportCallback {
    private final SequenceSource sequenceSource;
    private final SequenceNameTracker nameFrequencies;
    private final boolean alreadyInDatabase;
    private final boolean knownToBeOnlyOne;

    SequencesCallback(SequenceSource sequences, boolean alreadyInDatabase, boolean knownToBeOnlyOne, SequenceNameTracker nameToFrequency) {
        this.sequenceSource = sequences;
        this.alreadyInDatabase = alreadyInDatabase;
        this.knownToBeOnlyOne = knownToBeOnlyOne;
        nameFrequencies = nameToFrequency;
    }

    /**
     * Both overloads return null, so the importer gets no document back.
     */
    @Override
    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        this.addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
        return null;
    }

    /**
     * Records names with nested false, so this call never turns on the skip flag.
     */
    private void importDocument(AnnotatedPluginDocument document) {
        try {
            recordSequenceNames(document, false);
        } catch (DocumentImportException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        // Aliases are resolved first so names come from the underlying document.
        document = AliasDocument.followAlias(document);
        try {
            importDocument(document);
            sequenceSource.addDocuments(document, alreadyInDatabase, knownToBeOnlyOne);
        } catch (DocumentImportException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Set only by a call with nested true; the early return then stops it from being cleared, so
     * every later call returns at once.
     */
    private boolean alreadyProcessed = false;

    /**
     * Counts how often each required sequence name occurs in the given document. Once this has been
     * called with nested set, later calls are skipped so the same sequences are not counted twice.
     */
    public void recordSequenceNames(AnnotatedPluginDocument document, boolean nested) throws DocumentImportException {
        if(alreadyProcessed) {
            assert !nested;
            return;
        }
        this.alreadyProcessed = nested;
        List<String> requiredNames = sequenceSource.getRequiredNames();
        // A null tracker means nothing is counted.
        if(nameFrequencies != null) {
            // A single sequence or alignment is counted whatever its name, while a list counts
            // only names that are required.
            if(DocumentType.isSequence(document) || DocumentType.isAlignment(document) /*don't need to special case for contig, it resolves as an alignment*/) {
                nameFrequencies.addName(SequenceSource.getSequenceName(document));
            } else {
                assert DocumentType.isSequenceList(document);
                SequenceListDocument sequenceList = (SequenceListDocument) document.getDocumentOrThrow(DocumentImportException.class);
                // Nucleotide and amino acid sequences of a list are both scanned; a name found in
                // each is counted twice and later reported as a duplicate.
                for(SequenceDocument doc : sequenceList.getNucleotideSequences()) {
                    if(requiredNames.contains(doc.getName())) {
                        nameFrequencies.addName(doc.getName());
                    }
                }
                for(SequenceDocument doc : sequenceList.getAminoAcidSequences()) {
                    if(requiredNames.contains(doc.getName())) {
                        nameFrequencies.addName(doc.getName());
                    }
                }
            }
        }
    }
}
