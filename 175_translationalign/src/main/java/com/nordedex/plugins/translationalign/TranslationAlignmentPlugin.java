/*
 * Registers the alignment plugin with the host framework, giving its name, description, version,
 * supported API range and one document operation.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * A plugin for doing alignments of nucleotide sequences using the post translation approach.
 */
public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        // Paired with the minimum below, this bounds the host API versions the plugin declares
        // support for.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance as the array's only entry.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
