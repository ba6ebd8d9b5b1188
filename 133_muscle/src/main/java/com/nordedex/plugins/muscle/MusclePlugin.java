/*
 * Registers the MUSCLE aligner with the host application's plugin framework: it supplies the
 * plugin's display name, description, version and supported API range, and exposes one alignment
 * operation, created fresh on each call.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public AlignmentOperation[] getAlignmentOperations() {
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
