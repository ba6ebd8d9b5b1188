/*
 * Registers the concatenation operation as the plugin's only operation, together with its display
 * name and description.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class SequenceConcatenationPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Sequence Concatenation";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }


    /**
     * Each call returns a new array holding the same operation instance, which is created once per
     * plugin object.
     */
    public final DocumentOperation[] getOperations() {
        return new DocumentOperation[]{operation};
    }

    public DocumentOperation operation = new ConcatenationOperation();
}
