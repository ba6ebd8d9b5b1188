/*
 * Declares a plugin that supplies its display name, description, help text, plugin version and
 * supported API range, and contributes two sequence-length graph viewer factories. The host reads
 * these values through the overridden accessors; none of them keep any state.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

@SuppressWarnings({"UnusedDeclaration"})
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Sequence Lengths Graph";
    }

    @Override
    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    @Override
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format." +
                " The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    // Each call returns a new array holding fresh factory instances, with the nucleotide factory
    // first and the protein factory second.
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory()};
    }
}
