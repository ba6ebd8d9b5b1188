/*
 * Declares a plugin's metadata (name, description, authors, version and supported API range) and
 * offers one concatenation operation, built once per plugin instance and returned on request.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    @Override
    public String getHelp() {
        // No help text is supplied; the method returns null.
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Plugin Developers";
    }

    @Override
    public String getName() {
        return "Sequence Concatenation";
    }

    @Override
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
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
        // The minimum is a dotted string, while the maximum above is a bare integer.
        return "4.818";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array is built on each call, but it always wraps the same operation instance.
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Created when the plugin is constructed, so it already exists before any call to
     * getDocumentOperations.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
