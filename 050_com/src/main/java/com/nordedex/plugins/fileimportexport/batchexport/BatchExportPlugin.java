/*
 * Registers a plugin that supplies one document operation, BatchExportOperation, along with fixed
 * name, description, help and version details.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin{


    public String getName() {
        return "Batch Export";
    }

    public String getDescription() {
        return "Export multiple documents at once";
    }

    /**
     * The help text reuses the description, so changing getDescription changes both.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public String getMinimumApiVersion() {
        return "4.202407";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is built on every call.
        return new DocumentOperation[]{new BatchExportOperation()};
    }
}
