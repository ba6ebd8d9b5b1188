package com.nordedex.geneious.publicapi.documents.types;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;

/**
 * An alignment together with trees built from it over the same taxa (its sequences).
 */
public abstract class PhylogenyDocument extends DefaultAlignmentDocument implements SameTaxaTreesDocument {

    /**
     * For restoring from XML.
     */
    protected PhylogenyDocument() {
    }

    /**
     * @param alignment the aligned sequences the trees are over
     */
    protected PhylogenyDocument(SequenceAlignmentDocument alignment) {
        super(alignment);
    }
}
