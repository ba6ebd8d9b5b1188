/*
 * Holds a snapshot of an annotated document's URN and display name, replacing a null name with a
 * placeholder. Equality and ordering both use the URN's string form, so two entries for the same
 * URN are equal even when their names differ, and sorting orders by URN text rather than by the
 * name that toString shows.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class DocumentNameAndURN implements Comparable {
    private URN urn;

    private String name;
    private String id;

    /**
     * Returns a raw list with one entry per document, in input order.
     */
    public static List create(List<? extends AnnotatedDocument> docs) {
        List names = new ArrayList();
        for (AnnotatedDocument doc : docs) {
            names.add(new DocumentNameAndURN(doc));
        }
        return names;
    }

    public URN getUrn() {
        return urn;
    }

    public String getName() {
        return name;
    }

    public DocumentNameAndURN(AnnotatedDocument doc) {
        this.urn = doc.getURN();
        this.id = urn.toString();
        this.name = doc.getName();
        if(this.name == null) {
            this.name = "(unnamed document)";
        }
    }

    public int compareTo(DocumentNameAndURN o) {
        return id.compareTo(o.id);
    }

    public boolean equals(Object o) {
        if(o instanceof DocumentNameAndURN) {
            DocumentNameAndURN other = (DocumentNameAndURN) o;
            return id.equals(other.id);
        }
        return false;
    }
    public String toString() {
        return name;
    }

    public int compareTo(Object o) {
        return compareTo((DocumentNameAndURN)o);
    }

}
