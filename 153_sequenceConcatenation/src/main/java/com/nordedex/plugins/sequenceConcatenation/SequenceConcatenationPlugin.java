/*
 * Declares the plugin's metadata and exposes one document operation, a ConcatenationOperation that
 * is built once with the plugin object.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * SequenceConcatenationPlugin
 *
 * Provides the ability to concatenate sequences or sequence alignments
 */
public class SequenceConcatenationPlugin extends GeneiousPlugin
{
    public String getHelp()
    {
        return null;
    }

    public String getAuthors()
    {
        return "Sample Labs";
    }

    public String getName()
    {
        return "Sequence Concatenation";
    }

    public String getDescription()
    {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    public String getVersion()
    {
        return "4.8.5";
    }
    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    // Document operations
    @Override
    public DocumentOperation[] getDocumentOperations()
    {
        // Each call builds a new array around the same operation instance, so any state that
        // operation keeps persists across calls.
        return new DocumentOperation[]{concatenationOperation};
    }

    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
