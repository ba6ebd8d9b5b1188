/*
 * Registers the coverage graph with the host application and reports its name, description,
 * version and supported API range. Its single factory creates a coverage graph for residue-based
 * views.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class CoverageGraphPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Coverage Graph";
    }

    public String getDescription() {
        return "Displays a graph of sequence coverage in contigs/alignments";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceGraphFactory[] getSequenceGraphFactories() {
        return new SequenceGraphFactory[] {
                new SequenceGraphFactory() {
                    @Override
                    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean selected, boolean useForCarats, boolean showByDefault) {
                        if(selected) {
                            return new CoverageGraph(showByDefault);
                        }
                        return null;
                    }
                }
        };
    }
}
