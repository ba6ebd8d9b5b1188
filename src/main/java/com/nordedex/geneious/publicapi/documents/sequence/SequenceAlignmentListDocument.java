package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.List;

/**
 * A document holding several alignments, e.g. one per locus or per sample.
 */
public interface SequenceAlignmentListDocument extends PluginDocument {

    /**
     * @return the alignments in this document
     */
    List<SequenceAlignmentDocument> getAlignments();
}
