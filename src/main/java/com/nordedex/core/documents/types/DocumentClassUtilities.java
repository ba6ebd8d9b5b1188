package com.nordedex.core.documents.types;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The document types (PluginDocument classes) of documents.
 */
public class DocumentClassUtilities {

    /**
     * @return each document class of the documents once, in the order they first appear
     */
    public static Class[] getDocumentClasses(List<? extends AnnotatedPluginDocument> documents) {
        Set<Class> classes = new LinkedHashSet<Class>();
        for (AnnotatedPluginDocument document : documents) {
            classes.add(document.getDocumentClass());
        }
        return classes.toArray(new Class[classes.size()]);
    }
}
