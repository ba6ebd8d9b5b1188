/*
 * Pairs an AnnotatedDocument with a toString that gives its name, and converts lists to and from
 * wrappers in the same order.
 */
package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a document so that toString() returns the document name.
 */
public class DocumentWrapper {

    private AnnotatedDocument document;

    public DocumentWrapper(AnnotatedDocument document) {
        this.document = document;
    }

    public AnnotatedDocument getDocument() {
        return document;
    }

    @Override
    public String toString() {
        String name = document.getName();
        // A null name shows as "Unnamed document", so the text is never null.
        return name == null ? "Unnamed document" : name;
    }

    /**
     * Each document gets a new wrapper; unwrap returns the wrapped documents in list order.
     */
    public static List<DocumentWrapper> wrap(List<AnnotatedDocument> documents) {
        List<DocumentWrapper> wrappers = new ArrayList<DocumentWrapper>();
        for(AnnotatedDocument doc : documents) {
            wrappers.add(new DocumentWrapper(doc));
        }
        return wrappers;
    }

    public static List<AnnotatedDocument> unwrap(List<DocumentWrapper> wrappers) {
        List<AnnotatedDocument> documents = new ArrayList<AnnotatedDocument>();
        for(DocumentWrapper wrapper : wrappers) {
            documents.add(wrapper.getDocument());
        }
        return documents;
    }
}
