/*
 * Wraps a named residue sequence in a DefaultSequenceDocument, passing an empty string as the
 * second constructor argument and the time of construction as the date. The two static factories
 * choose one of two private subclasses, which add no members and differ only in the marker
 * interface they implement, so callers get a document typed as nucleotide or amino acid while
 * sharing one constructor path.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.util.Date;

abstract class InternalTreeNodeSequence extends DefaultSequenceDocument {
    protected InternalTreeNodeSequence(String name, SequenceCharSequence sequence) {
        // The Date is taken when this object is created, so two documents built from the same
        // sequence carry different timestamps.
        super(name, "", sequence, new Date());
    }

    /**
     * Returns the nucleotide subtype behind the abstract type, so callers never name the private
     * classes.
     */
    static InternalTreeNodeSequence nucleotideSequence(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeNucleotideSequence(name, sequence);
    }

    static InternalTreeNodeSequence aminoAcidSequence(String name, SequenceCharSequence sequence) {
        return new InternalTreeNodeAminoAcidSequence(name, sequence);
    }

    /**
     * Adds nothing beyond implementing NucleotideSequenceDocument; the interface alone carries the
     * sequence kind.
     */
    private static final class InternalTreeNodeNucleotideSequence extends InternalTreeNodeSequence implements NucleotideSequenceDocument {
        InternalTreeNodeNucleotideSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }
    }

    private static final class InternalTreeNodeAminoAcidSequence extends InternalTreeNodeSequence implements AminoAcidSequenceDocument {
        InternalTreeNodeAminoAcidSequence(String name, SequenceCharSequence sequence) {
            super(name, sequence);
        }
    }
}
