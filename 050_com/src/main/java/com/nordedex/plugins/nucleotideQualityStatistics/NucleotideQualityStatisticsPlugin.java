/*
 * Registers a plugin whose sole contribution is one sequence viewer extension, created through the
 * quality properties calculator's factory, while the other methods return fixed name, description,
 * help and API version values.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Provides statistics in the sequence viewer based on nucleotide sequence qualities such as 'Mean Confidence' and
 * 'Expected Errors'
 */
public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    @Override
    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as " +
                "'Mean Confidence' and 'Expected Errors'";
    }

    /**
     * @return Help text.
     */
    @Override
    public String getHelp() {
        // Help reuses the description text, so editing getDescription also changes the help shown.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a fresh array holding a new factory, and that factory is the only
        // extension this plugin supplies.
        return new SequenceViewerExtension.Factory[]{
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }

}
