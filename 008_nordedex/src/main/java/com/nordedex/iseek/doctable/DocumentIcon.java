/*
 * Pairs a document's icon with the document, so an icon column can show the icon and sort rows by
 * the document's internal class name without its package. compareTo delegates to
 * compareByClassName.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.core.documents.AnnotatedDocument;

import javax.swing.Icon;

/**
 * Value of the icon column in the document table; sorts by the simple class name of the document.
 */
public class DocumentIcon implements Comparable {

    public Icon icon;
    private AnnotatedDocument document;

    public DocumentIcon(Icon icon, AnnotatedDocument document){
        this.icon = icon;
        this.document = document;
    }

    public final boolean isAvailable()
    {
        return !document.isMarkedForDeletion();
    }

    private String getSimpleClassName()
    {
        final String name = document.getInternalDocumentClass().getName();
        // Example: "x.y.Gene" gives "Gene", and a name with no period is returned whole.
        int lastIndexOfPeriod = name.lastIndexOf(".");
        if(lastIndexOfPeriod < 0)
        {
            return name;
        }
        return name.substring(lastIndexOfPeriod + 1);
    }

    public final int compareByClassName(DocumentIcon o)
    {
        return getSimpleClassName().compareTo(o.getSimpleClassName());
    }

    /**
     * Any argument that is not a DocumentIcon throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compareByClassName((DocumentIcon) o);
    }

}
