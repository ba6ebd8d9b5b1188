package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * A graph holding only a quality (0 to 255) for each residue, one byte per residue, with no chromatogram
 * traces or positions. Used for reads such as those imported from FASTQ.
 */
public final class CompactQualityOnlyGraph implements ExtendedNucleotideGraph {

    /**
     * One quality per residue; values from 128 to 255 are stored as negative bytes.
     */
    final byte[] qualities;

    /**
     * @param qualities one quality per residue; the array is used, not copied, and must not be changed
     */
    public CompactQualityOnlyGraph(byte[] qualities) {
        this.qualities = qualities;
    }

    public int getSequenceQuality(int residueIndex) {
        return qualities[residueIndex] & 0xFF;
    }

    public boolean hasSequenceQualities() {
        return true;
    }

    public int getSequenceLength() {
        return qualities.length;
    }

    public int getLeadingGapsLength() {
        return 0;
    }

    public int getTrailingGapsLength() {
        return 0;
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
