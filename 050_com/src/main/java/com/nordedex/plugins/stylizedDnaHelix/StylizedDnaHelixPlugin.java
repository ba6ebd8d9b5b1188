/*
 * Registers a plugin that adds a stylized helix graph to sequence views. Its fixed strings name
 * and describe it and set the API range it accepts, and its single graph factory decides for each
 * view whether to supply a new DnaHelixGraph.
 */
package com.nordedex.plugins.stylizedDnaHelix;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class StylizedDnaHelixPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both return the same text.
     */
    public static final String DESCRIPTION = "Displays a stylized view of a DNA Helix";

    @Override
    public String getName() {
        return "Stylized DNA Helix";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * Paired with the minimum of "4.202407", this keeps the plugin within major API version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        SequenceGraphFactory graphFactory = new SequenceGraphFactory() {
            @Override
            public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet,
                                                         boolean considerGaps,
                                                         boolean containsChromatogram,
                                                         boolean isPairwiseAlignment) {
                // Any non-protein alphabet passes, so a nucleotide view without gap handling gets
                // a graph, while a protein view, or any view that considers gaps, gets null.
                if(!considerGaps && alphabet != SequenceDocument.Alphabet.PROTEIN) {
                    return new DnaHelixGraph();
                }
                return null;
            }
        };
        return new SequenceGraphFactory[] { graphFactory };
    }

}
