/*
 * Adapts the by-name concatenation to sequence list documents. Each input is read as a list
 * holding both nucleotide and amino-acid sequences, and the per-name results are gathered into one
 * list document of both types. Missing names are filled with empty sequences and no leading gap.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class ConcatenationSequenceListConstructor extends ConcatenationByNameConstructor<SequenceListDocument> {

    ConcatenationSequenceListConstructor(AnnotatedPluginDocument[] documents, ProgressListener progressListener) throws DocumentOperationException {
        super(documents, progressListener);
    }

    @Override
    protected SequenceListDocument[] convertDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        SequenceListDocument[] listDocuments = new SequenceListDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            // The cast assumes every input document is a sequence list; any other type fails here,
            // during construction.
            listDocuments[i] = (SequenceListDocument)(documents[i].getDocument());
        }
        return listDocuments;
    }

    @Override
    protected List<? extends SequenceDocument> getSequenceDocuments(SequenceListDocument toGetSequencesFrom) {
        // Both the nucleotide and the amino-acid sequences are gathered, so names of either kind
        // take part in the matching.
        return Maps.list(
                toGetSequencesFrom.getNucleotideSequences(),
                toGetSequencesFrom.getAminoAcidSequences()
        );
    }

    @Override
    protected SequenceDocument createEmptySequence(SequenceType type, int gapLength) {
        // gapLength is not used: the filler is always an empty sequence of the given type, so it
        // adds nothing to the concatenation.
        return SequenceUtilities.createSequenceDocument(type, "", "", "", null);
    }

    @Override
    protected int getLeadingGap(SequenceListDocument document) {
        // Zero, because list inputs give no padding length for names they lack.
        return 0;
    }

    @Override
    protected SequenceListDocument combine(List<SequenceDocument> concatenatedSequences) {
        // Uses an empty progress listener, so building the result list does not move the reported
        // progress.
        return DefaultSequenceListDocument.forBothSequenceTypes(concatenatedSequences, ProgressListener.EMPTY);
    }
}
