/*
 * Wraps a list of sequence documents as a read-only list of text labels, built on each get call
 * from the document's 1-based position and its name.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.AbstractList;
import java.util.List;

/**
 * Lists the names of the given sequence documents, each prefixed by its 1-based number.
 */
class NumberedDocumentNameList extends AbstractList {

    final List documents;

    NumberedDocumentNameList(List documents) {
        this.documents = documents;
    }

    public String getLabel(int index) {
        // Index 0 gives number 1, and formatNumber also gets the list size plus one, e.g. with 3
        // documents index 0 becomes formatNumber(1, 4) followed by a dot and the name.
        return SequenceSearchOperation.formatNumber(index + 1, documents.size() + 1) + "." + ((SequenceDocument)documents.get(index)).getName();
    }

    @Override
    public int size() {
        return documents.size();
    }

    @Override
    public Object get(int index) {
        return getLabel(index);
    }
}
