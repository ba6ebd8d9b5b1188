/*
 * Declares a plugin that gives its host descriptive text, a version string, API version bounds and
 * a single document operation, an ExportConsensusOperation.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Export Consensus";
    }

    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    public String getVersion() {
        return "5.1.7";
    }

    /**
     * The minimum and maximum both sit at API version 4, given here as the string "4.0" and below
     * as the int 4.
     */
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance.
        return new DocumentOperation[] {
                new ExportConsensusOperation(),
        };
    }
}
