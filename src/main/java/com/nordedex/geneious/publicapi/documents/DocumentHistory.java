package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * The history of a document: one entry for its creation and one for each change made to it, oldest first.
 * Got through {@link AnnotatedPluginDocument#getDocumentHistory()}.
 */
public abstract class DocumentHistory {

    /**
     * @return a new entry, dated now, to fill in and pass to {@link #addHistoryEntry(DocumentHistoryEntry)}
     */
    public abstract DocumentHistoryEntry createDocumentHistoryEntry();

    /**
     * @param entry      an entry from {@link #createDocumentHistoryEntry()}
     * @param isCreation true if the entry tells how the document was created, so that it goes first
     */
    public abstract void addHistoryEntry(DocumentHistoryEntry entry, boolean isCreation);

    /**
     * Adds an entry recording a change.
     */
    public abstract void addHistoryEntry(DocumentHistoryEntry entry);

    /**
     * @return the entries, oldest first
     */
    public abstract List<DocumentHistoryEntry> getHistoryEntries();

    /**
     * Stores the entries added since the last save with the document.
     */
    public abstract void save();
}
