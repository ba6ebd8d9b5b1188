package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * Channels are numbered 0 to 3 in the order A, C, G, T. Position tables and quality values are
 * optional, so callers should check hasChromatogramPositionsForResidues or hasSequenceQualities
 * before calling the matching getter, which otherwise throws UnsupportedOperationException. The
 * sequence and chromatogram lengths are separate and can differ, so positions in one must be
 * mapped to the other with getChromatogramPositionForResidue.
 */
public interface NucleotideGraph {
    /**
     * @param channel value from 0 - 3
     * @param chromatogramPos        the position in the chromatogram at which to get this value.
     * @return The chromatogram value at position chromatogramPos for the given channel (in a 4 channel A, C, G, T)
     * @throws IndexOutOfBoundsException if channel or chromatogramPos are out of range
     */
    public int getChromatogramValue(int channel, int chromatogramPos) throws IndexOutOfBoundsException;

    /**
     * @param channel value from 0 - 3
     * @return True iff chromatogram values are available for the given channel
     */
    public boolean hasChromatogramValues(int channel);

    /**
     * @param sequencePos        the position in the sequence at which we want to determine the corresponding chromatogram position
     * @return Chromatogram position for given sequence position
     * @throws IndexOutOfBoundsException if sequence position out of range
     * @throws java.lang.UnsupportedOperationException if no chromatogram/sequence position tables are available (check before hand with hasChromatogramPositionsForResidues())
     */
    public int getChromatogramPositionForResidue(int sequencePos) throws IndexOutOfBoundsException, UnsupportedOperationException;

    /**
     * @return True if chromatogram/sequence position tables are available.
     */
    public boolean hasChromatogramPositionsForResidues();

    /**
     * @param sequencePos the position in the sequence
     * @return Sequence quality value for position sequencePos
     * @throws IndexOutOfBoundsException if sequencePos is out of range
     * @throws UnsupportedOperationException if sequence quality values are not available (check before hand using hasSequenceQualities())  
     */
    public int getSequenceQuality(int sequencePos) throws IndexOutOfBoundsException, UnsupportedOperationException;

    /**
     * @return True if sequence quality values are available
     */
    public boolean hasSequenceQualities();

    /**
     * @return The length of the sequence for which this graph object was created.
     */    
    public int getSequenceLength();
    
    /**
     * @return The length of the chromatogram (or trace) for which this graph object was created.
     */    
    public int getChromatogramLength();
}
