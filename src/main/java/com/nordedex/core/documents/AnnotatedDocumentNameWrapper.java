/*
 * Wraps an AnnotatedDocument so that its toString shows the document's name, for display in lists;
 * the static helpers convert whole lists into wrappers and back, keeping their order.
 */
package com.nordedex.core.documents;

import java.util.ArrayList;
import java.util.List;

public class AnnotatedDocumentNameWrapper
{
    private AnnotatedDocument document;


    public AnnotatedDocumentNameWrapper(AnnotatedDocument document)
    {
        this.document = document;
    }

    public AnnotatedDocument getDocument()
    {
        return document;
    }

    /**
     * @return The name of the document.
     */
    public String toString()
    {
        String truncatedName = document.getName();
        // A null name shows as "Unnamed document"; an empty name is returned as is.
        if(truncatedName == null)
            return "Unnamed document";
        else
            return truncatedName;
    }

    public static List convertFrom(List values)
    {
        List results = new ArrayList();
        for(Object newValue : values)
        {
            results.add(new AnnotatedDocumentNameWrapper((AnnotatedDocument) newValue));
        }
        return results;
    }

    public static List convertTo(List values)
    {
        List results = new ArrayList();
        for(Object newValue : values)
        {
            // Every element must be a wrapper, or the cast throws ClassCastException.
            results.add(((AnnotatedDocumentNameWrapper) newValue).getDocument());
        }
        return results;
    }


}
