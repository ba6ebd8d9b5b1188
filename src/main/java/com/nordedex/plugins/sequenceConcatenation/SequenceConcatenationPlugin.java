/*
 * Registers the concatenation feature with the host application by giving its name, description,
 * version and supported API range, and by exposing one ConcatenationOperation.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {
    @Override
    public String getHelp() {
        // A null value gives no plugin-level help; the user-facing help text comes from the
        // operation's getHelp.
        return null;
    }

    public String getAuthors() {
        return "Example Labs";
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
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is an int, while the minimum is the string "4.0".
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call wraps the same operation instance, created once per plugin object.
        return new DocumentOperation[] {operation};
    }

    DocumentOperation operation = new ConcatenationOperation();
}
