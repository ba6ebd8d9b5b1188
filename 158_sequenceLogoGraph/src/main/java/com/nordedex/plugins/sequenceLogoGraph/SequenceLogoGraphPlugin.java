/*
 * Registers one sequence graph factory with the host and reports the plugin's name, version and
 * supported API range; the factory builds a SequenceLogoGraph only when saved options are
 * requested.
 */
package com.nordedex.plugins.sequenceLogoGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

/**
 * Main plugin class for Sequence logo graph
 */
public class SequenceLogoGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence logo graph";
    }

    public String getDescription() {
        return "Provides the sequence logo graph";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call returns a new one-element array that wraps the same factory instance held in
        // the field below.
        return new SequenceGraphFactory[]{sequenceGraphFactory};
    }

    private SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactory() {

        public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean savedOptions, boolean StartbooleanOption, boolean LogobooleanOption) {
            // When savedOptions is false, no graph is built and null is returned. Otherwise the
            // first constructor flag is true only for the PROTEIN alphabet, and the other two
            // flags pass through unchanged.
            if (savedOptions) {
                return new SequenceLogoGraph(alphabet.equals(SequenceDocument.Alphabet.PROTEIN), StartbooleanOption, LogobooleanOption);
            } else
                return null;
        }
    };
}
