/*
 * Registers a plugin that reports its name, description and version values, and offers a single
 * document operation, a FilterOperation, to the host application.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin{

    @Override
    public String getName() {
        return "Document Filter";
    }

    @Override
    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new one-element array on every call, so each caller gets its own FilterOperation
     * instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new FilterOperation() };
    }

}
