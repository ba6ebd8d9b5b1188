package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence whose annotations can be replaced.
 */
public interface SequenceDocumentWithEditableAnnotations extends SequenceDocument {

    /**
     * Replaces the annotations on this sequence.
     *
     * @param annotations the new annotations
     */
    public void setAnnotations(List<SequenceAnnotation> annotations);
}
