/*
 * Listener for an annotated document's change notifications, per change and at completion.
 */
package com.nordedex.core.documents;

public interface DocumentListener {

    public void documentChanged(AnnotatedDocument doc, boolean complete);
    public void allDocumentChangesComplete(AnnotatedDocument doc, boolean modified);
}
