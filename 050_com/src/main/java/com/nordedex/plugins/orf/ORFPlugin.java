/*
 * Describes the ORF plugin to the host: fixed name, description and version strings, the supported
 * API range, and one ORF annotation generator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin providing the open reading frame annotation generator.
 */
public class ORFPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Open reading frame plugin";
    }

    @Override
    public String getDescription() {
        return "ORF analysis tools";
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
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a fresh generator inside a new one-element array, so no generator
        // object is shared between calls.
        return new SequenceAnnotationGenerator[]{
                new ORFAnnotationGenerator()
        };
    }
}
