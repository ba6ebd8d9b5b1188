package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A {@link CompactQualityOnlyGraph} for a sequence with leading and/or trailing gaps. Residue indices count
 * the end gaps, and end gaps have the quality Integer.MIN_VALUE, as in {@link DefaultNucleotideGraph}.
 */
public final class CompactQualityOnlyGraphWithEndGaps implements ExtendedNucleotideGraph {

    /**
     * One quality per residue between the end gaps; values from 128 to 255 are stored as negative bytes.
     */
    final byte[] qualities;
    final int leadingGapsLength;
    final int trailingGapsLength;

    /**
     * @param qualities one quality per residue between the end gaps; the array is used, not copied
     * @param leadingGapsLength the number of gaps before the residues
     * @param trailingGapsLength the number of gaps after the residues
     */
    public CompactQualityOnlyGraphWithEndGaps(byte[] qualities, int leadingGapsLength, int trailingGapsLength) {
        this.qualities = qualities;
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
    }

    public int getSequenceQuality(int residueIndex) {
        if(residueIndex < 0 || residueIndex >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("Index=" + residueIndex + " but expected in range [0," + (getSequenceLength() - 1) + "]");
        }
        int internalIndex = residueIndex - leadingGapsLength;
        if(internalIndex < 0 || internalIndex >= qualities.length) {
            return Integer.MIN_VALUE;
        }
        return qualities[internalIndex] & 0xFF;
    }

    public boolean hasSequenceQualities() {
        return true;
    }

    public int getSequenceLength() {
        return leadingGapsLength + qualities.length + trailingGapsLength;
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    public int getChromatogramValue(int channel, int chromatogramPos) {
        throw new UnsupportedOperationException("No chromatogram values in a quality-only graph");
    }

    public boolean hasChromatogramValues(int channel) {
        return false;
    }

    public int getChromatogramPositionForResidue(int sequencePos) {
        throw new UnsupportedOperationException("No chromatogram positions in a quality-only graph");
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }
}
