package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * A document holding a single sequence (nucleotide or amino acid), with its annotations.
 */
public interface SequenceDocument extends PluginDocument {

    /**
     * The kind of residues a sequence is made of.
     */
    public enum Alphabet {
        NUCLEOTIDE,
        PROTEIN
    }

    /**
     * Turns one sequence into another, e.g. to rename or trim each sequence of a list.
     */
    public interface Transformer {

        /**
         * @param sequence the sequence to transform; it is not changed
         * @return the transformed sequence
         * @throws DocumentOperationException if the sequence can't be transformed
         */
        public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException;
    }

    /**
     * @return the residues of this sequence, including any gaps
     */
    public String getSequenceString();

    /**
     * @return the residues of this sequence as a CharSequence, including any gaps
     */
    public SequenceCharSequence getCharSequence();

    /**
     * @return the number of residues (and gaps) in this sequence
     */
    public int getSequenceLength();

    /**
     * @return the annotations on this sequence; never null
     */
    public List<SequenceAnnotation> getSequenceAnnotations();

    /**
     * @return true if the end of this sequence joins its start
     */
    public boolean isCircular();
}
