/*
 * Registers a plugin that draws chromatogram graphs in the sequence viewer, reporting its name,
 * description, version and API version limits, and supplying one graph factory.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chromatogram Plugin";
    }

    @Override
    public String getDescription() {
        return "Draws Chromatogram graphs on the sequence viewer.";
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.42";
    }
    
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Each call builds a new one-element array holding a fresh factory, so no array or factory
        // is shared between calls.
        return new SequenceGraphFactory[]{new ChromatogramGraphFactory()};
    }
}
