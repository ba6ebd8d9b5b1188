/*
 * Declares a plugin whose only document operation, described as aligning alignments by their
 * consensus sequences, is built once per plugin object, together with the name, version and API
 * bounds reported for it.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ConsensusAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Consensus alignment";
    }

    public String getDescription() {
        return "Align alignments using their consensus sequences";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array but reuses the same operation object from the
        // field below.
        return new DocumentOperation[]{
                consensusAlignmentOperation
        };
    }

    DocumentOperation consensusAlignmentOperation = new ConsensusAlignmentOperation();
}
