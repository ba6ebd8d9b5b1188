package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A nucleotide graph sequence whose residues, annotations and graph can be replaced.
 */
public interface EditableNucleotideGraphSequenceDocument extends EditableSequenceDocument, NucleotideGraphSequenceDocument {

    /**
     * Replaces the residues, the annotations and the graph of this sequence together.
     *
     * @param sequence the new residues
     * @param annotations the new annotations
     * @param graph the new graph, matching the new residues
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph);
}
