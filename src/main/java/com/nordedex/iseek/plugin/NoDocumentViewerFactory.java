package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * A viewer factory whose viewers show a message in place of the documents they are given. It
 * matches no selection itself, and its viewers are given no help text of their own.
 */
public abstract class NoDocumentViewerFactory extends DocumentViewerFactory {

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
