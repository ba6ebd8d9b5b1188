/*
 * Nucleotide version of the default sequence document. Each constructor delegates to the base
 * class, and any non-amino-acid check treats it as nucleotide.
 */
package com.nordedex.geneious.publicapi.sequence;

import java.util.Date;
import java.util.Map;

public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequence {


    /**
     * Constructs a new empty nucleotide sequence.
     */
    public DefaultNucleotideSequence() {
    }

    public DefaultNucleotideSequence(String name, String description, String string, Date creationDate) {
        super(name, description, string, creationDate);
    }

    public DefaultNucleotideSequence(Sequence sequence, Date creationDate) {
        super(sequence, creationDate);
    }

    /**
     * Loads field values only, and sets no creation date here.
     */
    public DefaultNucleotideSequence(Map<String, Object> fieldValues) {
        super(fieldValues);
    }

    public DefaultNucleotideSequence(jebl.evolution.sequences.Sequence jeblSequence) {
        super(jeblSequence);
    }


}
