/*
 * Describes a concatenation plugin to its host application through fixed metadata, and exposes one
 * document operation, which is created once with the plugin instance and handed out on every
 * request.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public class SequenceConcatenationPlugin extends GeneiousPlugin {


    public String getHelp() {
        return null;
    }

    @Override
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
        return "6.1.8";
    }

    /**
     * Paired with the minimum below, this declares the range of host API versions the plugin
     * supports.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.618";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
            concatenationOperation};
    }
    /**
     * Field initializers run at construction, so this instance exists before the host can call
     * getDocumentOperations.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();

}
