/*
 * Exposes the chromatogram traces, per-residue chromatogram positions, qualities and gap lengths
 * of one nucleotide row of an alignment by forwarding each query to the sequence the alignment
 * stores for that row. Both constructors hand everything to NucleotideAlignmentSequence, one from
 * in-memory parts and one from a JDOM element. This class adds only the graph queries, and each of
 * them calls rebuildCacheIfNecessary before it reads the stored sequence through ungapped().
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

import org.jdom.Element;

class NucleotideGraphAlignmentSequence extends NucleotideAlignmentSequence implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {

    public NucleotideGraphAlignmentSequence(DefaultNucleotideGraphSequence sequence, URN alignmentUrn, int rowNumber, boolean clustalOutput, int offsetInAlignment) {
        super(sequence, alignmentUrn, rowNumber, clustalOutput, offsetInAlignment);
    }

    public NucleotideGraphAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    /**
     * Casts the stored row sequence to DefaultNucleotideGraphSequence. Every graph query goes
     * through here, so a stored sequence of any other type makes each query fail with a
     * ClassCastException.
     */
    private DefaultNucleotideGraphSequence ungapped() {
        return (DefaultNucleotideGraphSequence)getSequenceStoredInAlignmentDocument();
    }

    public int getChromatogramLength() {
        rebuildCacheIfNecessary();
        return ungapped().getChromatogramLength();
    }

    public boolean hasChromatogramValues(int trace) {
        rebuildCacheIfNecessary();
        return ungapped().hasChromatogramValues(trace);
    }

    public int getChromatogramValue(int trace, int position) {
        rebuildCacheIfNecessary();
        return ungapped().getChromatogramValue(trace, position);
    }

    public boolean hasChromatogramPositionsForResidues() {
        rebuildCacheIfNecessary();
        return ungapped().hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int pos) {
        rebuildCacheIfNecessary();
        return ungapped().getChromatogramPositionForResidue(pos);
    }

    public boolean hasSequenceQualities() {
        rebuildCacheIfNecessary();
        return ungapped().hasSequenceQualities();
    }

    public int getSequenceQuality(int pos) {
        rebuildCacheIfNecessary();
        return ungapped().getSequenceQuality(pos);
    }

    public int getLeadingGapsLength() {
        rebuildCacheIfNecessary();
        return ungapped().getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        rebuildCacheIfNecessary();
        return ungapped().getTrailingGapsLength();
    }
}
