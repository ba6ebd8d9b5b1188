package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Told of changes to the documents of a {@link DocumentList}: a document in it changed (or one
 * of its list properties did), or a document was removed from it.
 */
public interface DocumentListListener {

    void documentChanged(AnnotatedPluginDocument document, boolean isMajorChange);

    void documentRemoved(AnnotatedDocument document);
}
