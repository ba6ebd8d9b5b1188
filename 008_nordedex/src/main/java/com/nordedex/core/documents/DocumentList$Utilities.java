/*
 * Static helpers that turn a DocumentList into an array or list, walking it in iteration order and
 * casting each element. The three array methods return an empty array for a null list; asList has
 * no such check and fails on null.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;

public final class DocumentList$Utilities
{
    /**
     * Extracts the internal documents from the annotated documents.
     *
     * @return the internal documents in the list.
     */

    public static PluginDocument[] getInternalDocuments(DocumentList documentList)
    {
        List result = new ArrayList();
        if(documentList != null)
        {
            for(Object value : documentList)
            {
                // Each element must be an AnnotatedDocument or the cast throws ClassCastException;
                // the result keeps the list's order.
                AnnotatedDocument d = (AnnotatedDocument)value;
                result.add(d.getInternalDocument());
            }
        }
        return (PluginDocument[])(result.toArray(new PluginDocument[0]));
    }


    public static AnnotatedPluginDocument[] getInternalAnnotatedDocuments(DocumentList documentList)
    {
        List result = new ArrayList();
        if(documentList != null)
        {
            for(Object value : documentList)
            {
                // Elements are cast to AnnotatedDocumentImplementation, not merely
                // AnnotatedDocument, so any other implementation in the list throws
                // ClassCastException.
                result.add((AnnotatedDocumentImplementation)value);
            }
        }
        return (AnnotatedPluginDocument[])(result.toArray(new AnnotatedPluginDocument[0]));
    }


    public static Class[] getInternalDocumentClasses(DocumentList documentList)
    {
        List result = new ArrayList();
        if(documentList != null)
        {
            for(Object value : documentList)
            {
                AnnotatedDocument d = (AnnotatedDocument)value;
                // One entry per document, so a class shared by several documents appears several
                // times.
                result.add(d.getInternalDocumentClass());
            }
        }
        return (Class[])(result.toArray(new Class[0]));
    }

    public static List asList(DocumentList documentList)
    {
        List result = new ArrayList();
        // Iterating a null documentList throws NullPointerException here.
        for(AnnotatedDocument annotatedDocument : (Iterable<AnnotatedDocument>) documentList)
        {
            result.add(annotatedDocument);
        }
        return result;
    }
}
