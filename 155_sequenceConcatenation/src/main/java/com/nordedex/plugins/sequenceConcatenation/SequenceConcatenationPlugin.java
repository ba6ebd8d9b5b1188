/*
 * Describes a sequence concatenation plugin to its host, giving name, description, version and API
 * range, and exposes one concatenation operation as its only document operation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
    }

    public String getName() {
        return "Sequence Concatenation";
    }

    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * Each call builds a new array but holds the same operation instance, created once with the
     * plugin.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{concatenationOperation};
    }

    /**
     * Built at construction, so the operation exists before any call to getDocumentOperations.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
