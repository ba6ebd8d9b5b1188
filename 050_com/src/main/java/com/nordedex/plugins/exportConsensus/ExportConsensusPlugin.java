/*
 * Describes a plugin to its host and supplies its work: the text and version methods return fixed
 * strings, and getDocumentOperations hands over one ExportConsensusOperation, which does the
 * extraction and export.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Export Consensus";
    }

    @Override
    public String getDescription() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getHelp() {
        return "Provides a single operation that extracts consensus sequences and exports them.";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    /**
     * The upper bound is returned as an int, unlike the minimum, which is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new ExportConsensusOperation()
        };
    }
}
