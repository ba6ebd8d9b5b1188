package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

/**
 * Joins sequences into one new sequence document; the strategy decides which kind of document is made.
 */
class ConcatenationStrategies {
    private final boolean graphs;

    private ConcatenationStrategies(boolean graphs) {
        this.graphs = graphs;
    }

    static ConcatenationStrategies forNucleotideGraphs() {
        return new ConcatenationStrategies(true);
    }

    static ConcatenationStrategies forPlainSequences() {
        return new ConcatenationStrategies(false);
    }

    /**
     * @param originName the name of the document at originIndex, or null
     * @param originIndex the index of the document whose origin starts the result, or -1
     */
    EditableSequenceDocument concatenate(SequenceDocument[] documents, boolean isCircular, String originName, int originIndex) {
        ConcatenatedSequence[] pieces = ConcatenatedSequenceBuilder.concatenate(documents, originIndex, isCircular);
        SequenceDocumentFactory factory = graphs ? SequenceDocumentFactory.forNucleotideGraphs()
                : documents[0] instanceof NucleotideSequenceDocument ? SequenceDocumentFactory.forNucleotides() : SequenceDocumentFactory.forProteins();
        EditableSequenceDocument result = factory.createDocument(documents.length, pieces,
                DocumentUtilities.getUniqueNameForDocument("Concatenated sequences"));
        // one more piece than inputs: the sequence at the origin was split over it
        boolean wasOverOrigin = pieces.length == documents.length + 1;
        result.setAnnotations(new AnnotationBuilder(pieces, wasOverOrigin ? result.getSequenceLength() : -1, originName, isCircular).build());
        if (isCircular && result instanceof DefaultSequenceDocument) {
            ((DefaultSequenceDocument) result).setCircular(true);
        }
        return result;
    }
}
