/*
 * Registers one document operation, a new RealignOperation, with the host plugin framework, and
 * reports a fixed name, description, version and API-version bounds.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class RealignRegionPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Realign Region";
    }

    @Override
    public String getDescription() {
        return "Religns a region of an existing alignment";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;  
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance, and the returned array always holds exactly
        // one element.
        return new DocumentOperation[]{new RealignOperation()};
    }
}
