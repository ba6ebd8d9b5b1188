/*
 * Exposes concatenation as a multi-document operation whose selection signatures cover nucleotide
 * sequences, amino acid sequences and sequence alignments. fromSelection builds the concatenated
 * document from the chosen documents, passing the array on in the order given, so its order is the
 * join order. Because the operation is order-dependent, it also supplies an ordering message for
 * choosing that order.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.MultipleDocumentOperation;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ConcatenationOperation implements MultipleDocumentOperation, DocumentOperation.OrderDependentOperation {
    /**
     * Only the first document's type picks the result class; the whole array goes to that
     * constructor, which keeps only sequences or alignments respectively. The three checks are
     * independent, so a first document matching none yields an empty list, and an empty array
     * fails on index 0.
     */
    public final List fromSelection(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener) {
        PluginDocument firstDoc = annotatedPluginDocuments[0].getDocument();
        List results = new ArrayList();
        if (firstDoc instanceof NucleotideSequence) {
            results.add(new ConcatenationNucleotideSequence(annotatedPluginDocuments));
        }
        if (firstDoc instanceof AminoAcidSequence) {
            results.add(new ConcatenationAminoAcidSequence(annotatedPluginDocuments));
        }
        if (firstDoc instanceof SequenceAlignment) {
            results.add(new ConcatenationSequenceAlignment(annotatedPluginDocuments));
        }
        return results;
    }

    public final GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Concatenate Sequences or Alignments",
                "Concatenate a set of sequences or sequence alignments into a single sequence or sequence alignment.",
                null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, 0.0, false, false,
                null);
    }

    public final String getHelp() {
        return "Concatenate a set of sequences or sequence alignments into a single sequence or sequence alignment.";
    }

    public final DocumentSelectionSignature[] getSelectionSignatures() {
        // All three kinds are given the same bounds, 2 and Integer.MAX_VALUE.
        DocumentSelectionSignature nucleotideSequences = new DocumentSelectionSignature(NucleotideSequence.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature aaSequences = new DocumentSelectionSignature(AminoAcidSequence.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature sequenceAlignments = new DocumentSelectionSignature(SequenceAlignment.class, 2, Integer.MAX_VALUE);
        return new DocumentSelectionSignature[]{nucleotideSequences, aaSequences, sequenceAlignments};
    }

    public final String getOrderingMessage() {
        return "Choose the order in which the documents should be concatenated";
    }
}
