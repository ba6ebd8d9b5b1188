/*
 * Registers the realign-region plugin, exposing RealignOperation as its only document operation
 * and declaring the API versions it supports.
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
        return "5.1.7";
    }

    /**
     * The maximum API version is given as the int 4 and the minimum as the string "4.0".
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * A new RealignOperation is created on each call.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new RealignOperation()};
    }

}
