package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;

/**
 * EventList whose elements are AnnotatedDocument, with typed access and listener hooks.
 */
public interface DocumentList extends EventList{
    public AnnotatedDocument getDocument(int index);
    boolean addDocument(AnnotatedDocument annotatedDocument);
    boolean sameDocumentsAs(DocumentList other);

    void addDocumentListener(DocumentListener listener);
    void removeDocumentListener(DocumentListener listener);
}
