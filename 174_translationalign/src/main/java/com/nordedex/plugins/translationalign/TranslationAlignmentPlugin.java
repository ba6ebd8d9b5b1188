/*
 * Registers the translation alignment plugin with the host application, giving its name,
 * description and the plugin API range it supports, and exposes TranslationAlignmentOperation as
 * its only document operation.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new TranslationAlignmentOperation()
        };
    }
}
