/*
 * Registers a plugin offering one sequence graph factory, which builds a SequenceLogoGraph only
 * for multiple-alignment requests, marking protein alphabets and passing the consensus and
 * sequence flags through.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "6.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.618";
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {sequenceGraphFactory};
    }

    /**
     * A single factory instance is created per plugin and returned by every
     * getSequenceGraphFactories call.
     */
    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {
        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean forMultipleAlignment, boolean forConsensus, boolean forSequence) {
            if(forMultipleAlignment) {
                // Any alphabet other than PROTEIN gives false for the first argument.
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), forConsensus, forSequence);
            }
            // Requests not made for a multiple alignment get no graph.
            return null;
        }
    };
}
