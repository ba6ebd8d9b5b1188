package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * An action on the selected documents that, unlike a {@link DocumentOperation}, shows no options
 * and makes no new documents; e.g. opening the documents in another program.
 */
public abstract class DocumentAction {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Called on its own thread (not the event dispatch thread) with the selected documents.
     */
    public abstract void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments);
}
