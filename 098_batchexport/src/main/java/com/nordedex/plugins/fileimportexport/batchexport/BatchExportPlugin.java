/*
 * Registers a plugin that offers one document operation, a batch exporter, and supplies its name,
 * description, version and API-version range.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class BatchExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Batch Export";
    }

    @Override
    public String getDescription() {
        return "Export multiple documents at once";
    }

    @Override
    public String getHelp() {
        // The help text reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public int getMaximumApiVersion() {
        // This bound is a bare int major version, while the minimum is a dotted string.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] {new BatchExportOperation()};
    }

}
