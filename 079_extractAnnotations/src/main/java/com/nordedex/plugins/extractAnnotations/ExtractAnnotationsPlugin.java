/*
 * Declares the plugin's name, description and supported API range, and offers the
 * annotation-extraction operation as its only document operation.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Extract Annotations";
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    /**
     * The maximum is given as a major number, while the minimum is a dotted version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new ExtractAnnotationsOperation() };
    }
}
