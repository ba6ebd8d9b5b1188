package com.nordedex.core.documents;

import com.nordedex.utilities.Utils;

public final class AnnotatedDocument$Utilities
{
    public static String documentStyle = null;

    /**
     * The stylesheet is read once and cached; the method is synchronized so concurrent first calls
     * read it once. A missing resource caches an empty string and is never retried.
     */
    public synchronized static String getHTMLStylesheet()
    {
        if(documentStyle == null)
        {
            documentStyle = Utils.readResourceAsString("resources/documentStyle.css");
            if(documentStyle == null)
                documentStyle = "";
        }
        return documentStyle;
    }


    public static String getHTMLHead()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("<head>");
        builder.append("<style type=\"text/css\">");
        builder.append(getHTMLStylesheet());
        builder.append("</style>");
        builder.append("</head>");
        return builder.toString();
    }
}
