/*
 * Registers a plugin whose single sequence graph factory builds a SequenceLogoGraph only when a
 * stacked residue graph is requested, passing on whether the alphabet is protein along with the
 * summary and vertical-view flags.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * This plugin implements a sequence logo graph.
 *
 */
public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    @Override
    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
    
    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * Each call returns a new one-element array that wraps the same shared factory instance.
     */
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isStackedGraph, boolean isSummaryGraph, boolean viewVertical) {
            if(isStackedGraph) {
                // Every alphabet other than PROTEIN, such as a nucleotide one, passes false here.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), isSummaryGraph, viewVertical);
            }
            // Requests for non-stacked graphs get null from this factory.
            return null;
        }
    };
}
