/*
 * Registers a sequence-length graph plugin with the host by returning its name, description, help
 * text and supported API range. It also supplies two document viewer factories through
 * getDocumentViewerFactories. The class holds no state, so each call simply returns fresh values.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence Lengths Graph";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in " +
                "histogram-like format. The x axis represents the sequence length and the y axis shows the " +
                "number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * The minimum (the string "4.0") and the maximum (the int 4) both name API version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new array and new factory instances are built on every call.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
            new NucleotideSequenceLengthsGraphViewerFactory(),
            new ProteinSequenceLengthsGraphViewerFactory()
        };
    }

}
