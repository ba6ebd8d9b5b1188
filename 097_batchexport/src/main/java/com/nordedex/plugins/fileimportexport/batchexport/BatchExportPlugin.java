/*
 * Registers a plugin offering a single batch export operation, with its name, description, help
 * text and supported API range.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "5.4.2";
    }

    public String getMinimumApiVersion() {
        return "4.42";
    }

    /**
     * The maximum is a bare major version, unlike the dotted minimum string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
