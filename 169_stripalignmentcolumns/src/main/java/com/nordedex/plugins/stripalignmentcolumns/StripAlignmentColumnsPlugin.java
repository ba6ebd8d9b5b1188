/*
 * Registers the single strip-columns operation with Geneious, together with the plugin's name,
 * description and version.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Geneious plugin for stripping columns from an alignment
 */
public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Strip Alignment columns";
    }

    @Override
    public String getDescription() {
        return "strips columns from an alignment";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new StripAlignmentColumnsOperation()
        };
    }

    @Override
    public String getMinimumApiVersion() {
        // Lowest API version this plugin states it needs.
        return "4.10";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
