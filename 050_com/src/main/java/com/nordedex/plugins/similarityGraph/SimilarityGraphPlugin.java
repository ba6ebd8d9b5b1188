/*
 * Registers a plugin that offers identity graphs for sequence alignments, with one graph factory
 * for protein alignments and one for nucleotide alignments. An instance initializer builds both
 * factories when the plugin is constructed, and both use the same label and HTML description.
 * getSequenceGraphFactories hands the factories back to the host.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Similarity graph";
    }

    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }


    /**
     * Both factories show this HTML text as the graph's description, so editing it changes the
     * protein and nucleotide graphs together.
     */
    private static final String DESCRIPTION = "<html>Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>" +
            "Greeny-brown: at least 30% and under 100% identity<br>" +
            "Red: below 30% identity" +
            "</html>";

    private SequenceGraphFactory proteinGraphFactory;

    private SequenceGraphFactory nucleotideGraphFactory;

    /**
     * The array lists the protein factory first, then the nucleotide factory, and a new array is
     * built on each call.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{proteinGraphFactory, nucleotideGraphFactory};
    }

    // One identity graph per alphabet; the calculator flag selects protein handling
    {
        // The arguments true, 15 and false are the same in both calls, so the two graphs differ
        // only in alphabet and calculator.
        proteinGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
                "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.PROTEIN, new IdentityGraphCalculator(true), false);
        nucleotideGraphFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory(
                "Identity", DESCRIPTION, true, 15, SequenceDocument.Alphabet.NUCLEOTIDE, new IdentityGraphCalculator(false), false);
    }
}
