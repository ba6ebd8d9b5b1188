package com.nordedex.core.documents;

import ca.odell.glazedlists.EventList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * EventList whose elements are AnnotatedDocument, with typed access and listener hooks.
 */
public interface DocumentList extends EventList<AnnotatedDocument> {
    public AnnotatedDocument getDocument(int index);
    boolean addDocument(AnnotatedDocument annotatedDocument);
    boolean sameDocumentsAs(DocumentList other);

    void addDocumentListener(DocumentListListener listener);
    void removeDocumentListener(DocumentListListener listener);

    /**
     * Sets a value kept by the list for the document (such as a search score), not stored in
     * the document; null removes it.
     */
    void setProperty(AnnotatedDocument doc, String key, Object value);

    class Utilities {
        /**
         * @return a copy of the list's documents, taken under its read lock
         */
        public static List<AnnotatedDocument> asList(DocumentList list) {
            list.getReadWriteLock().readLock().lock();
            try {
                return new ArrayList<AnnotatedDocument>(list);
            } finally {
                list.getReadWriteLock().readLock().unlock();
            }
        }

        /**
         * @return the list's documents as an array, taken under its read lock
         */
        public static AnnotatedPluginDocument[] getInternalAnnotatedDocuments(DocumentList list) {
            return asList(list).toArray(new AnnotatedPluginDocument[0]);
        }
    }
}
