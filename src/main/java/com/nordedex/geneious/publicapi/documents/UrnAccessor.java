/*
 * Static pass-throughs that set and read an URN's referenced document through the URN's own
 * methods.
 */
package com.nordedex.geneious.publicapi.documents;

public class UrnAccessor {

    public static void setReferencedDocument(URN urn, final AnnotatedPluginDocument document) {
        urn.setReferencedDocument(document);
    }

    public static AnnotatedPluginDocument getReferencedDocument(URN urn) {
        return urn.getReferencedDocument();
    }
}
