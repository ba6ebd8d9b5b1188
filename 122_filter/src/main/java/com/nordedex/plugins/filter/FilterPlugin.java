/*
 * Registers a plugin that offers one document operation, FilterOperation, with fixed name,
 * description, version and API bounds.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {

    public FilterPlugin() {
    }

    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * The upper bound is a whole major number given as an int, unlike the dotted string minimum.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new FilterOperation, so no operation instance is shared between
        // calls.
        return new DocumentOperation[]{new FilterOperation()};
    }
}
