/*
 * Describes a plugin that offers a single translation alignment operation, reporting its name,
 * description, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Translation Alignment";
    }

    @Override
    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum below is a string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance.
        return new DocumentOperation[] {new TranslationAlignmentOperation()};
    }
}
