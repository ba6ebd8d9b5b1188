package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/**
 * Makes the graphs the sequence viewer shows above or below sequences.
 */
public abstract class SequenceGraphFactory {

    /**
     * @param alphabet               the alphabet of the sequences shown.
     * @param hasQualityScores       true if they have quality scores.
     * @param hasTemporalInformation true if they have chromatogram traces.
     * @param hasAnnotations         true if they have annotations.
     * @return a graph for sequences like these, or null if this factory has none for them.
     */
    public abstract SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean hasQualityScores,
                                                          boolean hasTemporalInformation, boolean hasAnnotations);
}
