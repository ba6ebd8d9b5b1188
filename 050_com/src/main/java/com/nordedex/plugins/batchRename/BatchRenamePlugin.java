/*
 * Declares a host-application plugin that reports its name, description, authors, version bounds
 * and empty help text, and contributes two rename operations built from the same class. One
 * operation is built with the default constructor and the other with a true flag.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.util.Collections;
import java.util.List;

public class BatchRenamePlugin extends GeneiousPlugin {

    static final String DESCRIPTION = "Permanently rename sets of documents using the values " +
            "from another column such as Organism";

    @Override
    public String getName() {
        return "Batch Rename";
    }

    @Override
    public String getDescription() {
        // Reuses the shared DESCRIPTION constant so other code can show the same wording without
        // the menu note.
        return DESCRIPTION+". Adds \"Batch Rename\" to Edit menu.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Example Software";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array with fresh operation instances is built on every call.
        return new DocumentOperation[] {
                new BatchRenameOperation(),
                new BatchRenameOperation(true)
        };
    }

    @Override
    public List<String> getDependencies() {
        // An empty list declares no required plugins.
        return Collections.emptyList();
    }
}
