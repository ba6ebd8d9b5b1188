/*
 * Amino acid version of the default sequence document. Each constructor passes straight to the
 * base class, and the AminoAcidSequence marker makes instanceof checks treat it as amino acid.
 */
package com.nordedex.geneious.publicapi.sequence;

import java.util.Date;
import java.util.Map;

public class DefaultAminoAcidSequence extends DefaultSequenceDocument implements AminoAcidSequence {


    /**
     * Constructs a new empty amino acid sequence.
     */
    public DefaultAminoAcidSequence() {
    }

    public DefaultAminoAcidSequence(String name, String description, String string, Date creationDate) {
        super(name, description, string, creationDate);
    }

    public DefaultAminoAcidSequence(Sequence sequence, Date creationDate) {
        super(sequence, creationDate);
    }

    public DefaultAminoAcidSequence(Map<String, Object> fieldValues, Date created) {
        super(fieldValues);
        // The creation date is applied through setCreated after the field values are loaded.
        setCreated(created);
    }

    public DefaultAminoAcidSequence(jebl.evolution.sequences.Sequence jeblSequence) {
        super(jeblSequence);
    }
}
