/*
 * Marker type that lets instanceof checks pick out nucleotide sequences.
 */
package com.nordedex.geneious.publicapi.sequence;

public interface NucleotideSequence extends Sequence {
}
