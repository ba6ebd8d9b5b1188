package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;

import java.util.HashSet;
import java.util.List;

/**
 * Helpers for lists of documents.
 */
public class DocumentListUtilities {

    /**
     * True if both lists hold the same documents, in any order. A null list holds no documents.
     */
    public static boolean containsSameDocuments(List<?> documents, List<?> otherDocuments) {
        int size = documents == null ? 0 : documents.size();
        int otherSize = otherDocuments == null ? 0 : otherDocuments.size();
        if (size != otherSize) {
            return false;
        }
        if (size == 0) {
            return true;
        }
        return new HashSet<Object>(documents).equals(new HashSet<Object>(otherDocuments));
    }

    /**
     * The name of the only document, or the number of documents when there are several.
     */
    public static String getName(List<AnnotatedDocument> documents) {
        if (documents == null || documents.isEmpty()) {
            return "No documents";
        }
        if (documents.size() == 1) {
            return documents.get(0).getName();
        }
        return documents.size() + " documents";
    }
}
