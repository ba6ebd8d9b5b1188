package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.util.Date;

import jebl.evolution.sequences.Sequence;

/**
 * A nucleotide (DNA or RNA) sequence document with a name, an optional description and annotations.
 */
public class DefaultNucleotideSequence extends DefaultSequenceDocument implements NucleotideSequenceDocument {

    /**
     * For XML and binary deserialization only; the fields are filled in by fromXML or readObject.
     */
    public DefaultNucleotideSequence() {
    }

    /**
     * Creates a sequence without description or creation date.
     *
     * @param name the name of the sequence
     * @param residues the residues, which may include gaps
     */
    public DefaultNucleotideSequence(String name, CharSequence residues) {
        this(name, null, residues, null);
    }

    /**
     * @param name the name of the sequence, not null
     * @param description a description of the sequence, or null
     * @param residues the residues, which may include gaps
     * @param created the creation date, or null
     */
    public DefaultNucleotideSequence(String name, String description, CharSequence residues, Date created) {
        super(name, description, residues, created);
    }

    /**
     * @param name the name of the sequence, not null
     * @param description a description of the sequence, or null
     * @param residues the residues, which may include gaps
     * @param created the creation date, or null
     * @param urn the URN of the document, or null to create a new one
     */
    public DefaultNucleotideSequence(String name, String description, CharSequence residues, Date created, URN urn) {
        super(name, description, residues, created, urn);
    }

    /**
     * Creates a copy of the given sequence, its annotations included, with a new creation date.
     *
     * @param sequence the sequence to copy
     * @param created the creation date of the copy
     */
    public DefaultNucleotideSequence(NucleotideSequenceDocument sequence, Date created) {
        super(sequence, created);
    }

    /**
     * Creates a sequence from a jebl sequence; the taxon name becomes the name and the description.
     *
     * @param sequence the jebl sequence
     */
    public DefaultNucleotideSequence(Sequence sequence) {
        super(sequence);
    }
}
