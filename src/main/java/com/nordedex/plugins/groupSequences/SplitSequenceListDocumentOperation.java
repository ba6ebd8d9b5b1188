/*
 * Splits each selected sequence list into standalone sequence documents. performOperation walks
 * the selection in order and gives each list one progress subtask. For each list it takes the
 * nucleotide sequences, then the amino acid sequences, and wraps each one in a new annotated
 * document. All the wrapped documents come back in one flat list.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Splits the selected sequence lists into one new document for each of their sequences, the
 * reverse of {@link GroupSequencesDocumentOperation}.
 */
public class SplitSequenceListDocumentOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Sequence main menu at position 0.43 and also offers it in the
        // right-click popup menu.
        return new GeneiousActionOptions("Split Sequence List into Separate Documents...", "Splits a sequence list into one document for each of its sequences")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.43).setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to make a separate sequence document from each of their sequences";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of sequence lists from one upward can be selected; no other document type
        // satisfies this signature.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Progress is split into one equal subtask per selected list, whatever the number of
        // sequences each list holds.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, docs.length);
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            progress.beginSubtask();
            // Cancellation is checked before each list, so a cancel discards every document
            // wrapped so far rather than returning part of the result.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceListDocument list = (SequenceListDocument) doc.getDocument();
            // A fresh list lets the amino acid sequences be appended without calling addAll on the
            // list the document returns; nucleotide sequences always come first.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>(list.getNucleotideSequences());
            sequences.addAll(list.getAminoAcidSequences());
            for (SequenceDocument sequence : sequences) {
                results.add(DocumentUtilities.createAnnotatedPluginDocument(sequence));
            }
        }
        return results;
    }
}
