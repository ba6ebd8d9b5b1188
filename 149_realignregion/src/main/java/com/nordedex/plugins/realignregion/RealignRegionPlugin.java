/*
 * Describes a Realign Region plugin to the Nordedex Geneious plugin framework by reporting its
 * name, description, version and accepted API range, and offering one document operation.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class RealignRegionPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Realign Region";
    }

    public String getDescription() {
        return "Religns a region of an existing alignment";
    }

    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new RealignOperation, so no operation instance is
        // shared between callers.
        return new DocumentOperation[] { new RealignOperation() };
    }
}
