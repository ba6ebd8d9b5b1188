/*
 * A sequence list shown as an assembly entry that is neither a contig nor a reference. It keeps
 * the document's URN and name, and passes the superclass the read count minus the reference
 * sequences the list contains.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

public class SequenceListDocumentEntry extends DocumentEntry {

    private URN urn;
    private String name;

    public SequenceListDocumentEntry(AnnotatedPluginDocument document, int numberOfReferenceSequences) {
        super(getNumberOfReads(document) - numberOfReferenceSequences);
        this.urn = document.getURN();
        this.name = document.getName();
    }

    @Override
    URN getUrn() {
        return urn;
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    boolean isContig() {
        return false;
    }

    @Override
    boolean isReference() {
        return false;
    }
}
