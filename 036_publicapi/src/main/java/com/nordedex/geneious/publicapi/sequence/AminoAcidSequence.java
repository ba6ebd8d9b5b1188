/*
 * Marker type that instanceof checks use to tell amino acid sequences apart.
 */
package com.nordedex.geneious.publicapi.sequence;

public interface AminoAcidSequence extends Sequence {
}
