/*
 * Registers a plugin with the host, giving its name, description and version details and offering
 * one chromatogram graph factory for the sequence viewer.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class ChromatogramPlugin extends NordedexGeneiousPlugin{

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
        return "6.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string that includes a minor part, while the
     * maximum is a plain integer.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }
    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
       // Each call builds a new one-element array holding a fresh factory instance.
       return new SequenceGraphFactory[]{
               new ChromatogramGraphFactory()
       };
    }
}
