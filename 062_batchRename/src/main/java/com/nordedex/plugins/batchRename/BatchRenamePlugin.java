/*
 * Registers a plugin with the host that contributes one document operation, BatchRenameOperation,
 * and reports the name, description, authors and supported API range that the host reads.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Allows you to permanently rename documents according to the values of a selected column.
 */
public class BatchRenamePlugin extends GeneiousPlugin {

    public String getName() {
        return "Batch Rename";
    }

    public String getDescription() {
        return "Permanently rename sets of documents using the values from another column such as Organism. Adds \"Batch Rename\" to Edit menu.";
    }

    public String getHelp() {
        return "";
    }

    public String getAuthors() {
        return "Sample Labs";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a whole major API number, unlike the dotted minimum string.
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance rather than returning a shared one.
        return new DocumentOperation[]{new BatchRenameOperation()};
    }
}
