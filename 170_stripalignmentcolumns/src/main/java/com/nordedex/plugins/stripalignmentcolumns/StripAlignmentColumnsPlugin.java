/*
 * Registers one column-stripping alignment operation with the host plugin framework, together with
 * its name, description, version and supported API range.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Strip Alignment columns";
    }

    public String getDescription() {
        return "strips columns from an alignment";
    }

    public String getVersion() {
        return "5.4.2";
    }

    /**
     * Each call builds a new array holding a new operation instance.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new StripAlignmentColumnsOperation(),
        };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    /**
     * Returned as a whole number, unlike the dotted minimum version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
