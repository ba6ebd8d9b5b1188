package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

/**
 * The parts of a {@link DocumentHistoryEntry} only the program itself uses, to record the operation that
 * made a document.
 */
public abstract class DocumentHistoryEntryPrivateInterface extends DocumentHistoryEntry {

    /**
     * Records the values of the options the operation ran with.
     */
    public abstract void setOptionsValues(Options options);

    /**
     * Records the documents (and their revisions) the operation was run on.
     */
    public abstract void setReferencedAnnotatedDocuments(String fieldName, List<AnnotatedPluginDocument> documents);
}
