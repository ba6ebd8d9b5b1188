package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence whose residues and annotations can be replaced.
 */
public interface EditableSequenceDocument extends SequenceDocumentWithEditableAnnotations {

    /**
     * Replaces the residues and the annotations of this sequence together, so that the annotations
     * always fit the residues.
     *
     * @param sequence the new residues
     * @param annotations the new annotations
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations);
}
