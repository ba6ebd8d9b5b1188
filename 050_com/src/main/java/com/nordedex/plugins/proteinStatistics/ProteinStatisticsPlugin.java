/*
 * Defines a plugin that supplies its name, description, help text, version and API version bounds,
 * plus four sequence viewer extension factories for molecular weight, isoelectric point,
 * extinction coefficient and percent positive.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Plugin for calculating statistics about proteins.
 */
public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Protein Statistics";
    }

    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight," +
                " isoelectric point, and extinction coefficient";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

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

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The array length has to match the four assignments below: a fifth factory at index 4
        // would throw ArrayIndexOutOfBoundsException, while a larger array would leave null slots.
        SequenceViewerExtension.Factory[] factories = new SequenceViewerExtension.Factory[4];

        factories[0] = new MolecularWeightCalculator.Factory();
        factories[1] = new IsoelectricPointCalculator.Factory();
        factories[2] = new ExtinctionCoefficientCalculator.Factory();
        factories[3] = new PercentPositiveCalculator.Factory();

        return factories;
    }
}
