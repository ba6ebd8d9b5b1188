/*
 * Supplies the host application with two sequence-alignment graph factories labelled "Identity",
 * one for protein and one for nucleotide alphabets. Both are built with the same settings, and
 * each gets a SimilarityScorer set for its own sequence type. The factories are created once for
 * each plugin object, by the field initializers. The host then fetches them through
 * getSequenceGraphFactories.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    /**
     * Each call builds a new array, but it holds the same two factory instances every time, with
     * protein first.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories(){
        return new SequenceGraphFactory[] {proteinFactory, nucleotideFactory};
    }

    /**
     * Only the alphabet and the scorer's protein flag differ from the nucleotide factory below;
     * every other argument is identical.
     */
    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            null,
            true,
            15,
            SequenceDocument.Alphabet.PROTEIN,
            new SimilarityScorer(true),
            false
    );

    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
            "Identity",
            null,
            true,
            15,
            SequenceDocument.Alphabet.NUCLEOTIDE,
            new SimilarityScorer(false),
            false
    );

}
