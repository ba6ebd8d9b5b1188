/*
 * Packs a nucleotide sequence with a quality per residue into one int array, and decodes
 * characters, qualities, lengths, end gaps and trims from it on demand. Each instance owns only
 * its array. Bit widths, the character set, the end-gap and trim flags and the derived char-data
 * offset live in static fields, so one set of layout settings applies to every instance at once
 * and must be set through the static setters before any instance is read. The array holds optional
 * end-gap integers and a length field, then the packed characters, then optional trim fields and
 * name data. Accessors map alignment indices past leading end gaps to internal indices, then read
 * bit fields that may straddle two integers.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each residue is one value of bitsPerCharIncludingQuality bits equal to stateIndex + quality *
 * stateCount, so with four states the value 13 decodes to state 1 and quality 3.
 */
class ImmutableSequenceBackedByIntegerArrayNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * See {@link ExtendedNucleotideGraph}.  Apart from the packed data array, all the class variables are static,
     * so the layout settings are shared by every instance of this class.
     */

    private int[] data;
    /**
     * Width of the internal-length field and of each trim field; setting it also rebuilds
     * lengthMask and charDataBitOffset.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Covers the low numberOfBitsUsedToStoreLength bits of the integer holding the internal
     * length.
     */
    private static int lengthMask;
    /**
     * Bit index where the packed residues start; it is recomputed by both the length-width setter
     * and the end-gap setter.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps, hasTrims;
    /**
     * 0 means the total length is 0, -1 means each instance keeps its own total in integer 1, and
     * any other value is the total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    public ImmutableSequenceBackedByIntegerArrayNucleotideGraph() {
    }
    static private Constructor<? extends ImmutableSequenceImplementation> constructor;
    static private ConstructorAccessor constructorAccessor;
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getInt(int)
    */
    @Override
    public int getInt(int whichInt) {
        // Only the array's own bounds check applies, so layout offsets must already be consistent
        // with the array size.
        return data[whichInt];
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#setInt(int, int)
    */
    @Override
    public void setInt(int whichInt, int value) {
        data[whichInt] = value;
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getNumberOfIntegersOfStorage()
    */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return data.length;
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#setNumberOfIntegersOfStorage(int)
    */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The previous contents are discarded and the new array is all zeros, so every field must
        // be written again afterwards.
        this.data = new int[numberOfIntegers];
    }

    /**
     * Because this returns true, decoders treat each packed value as state plus quality times the
     * state count.
     */
    public boolean hasSequenceQualities() {
        return true;
    }
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#setCharactersAndBitsPerCharStatic(com.nordedex.geneious.publicapi.documents.sequence.SequenceCharacterSets.CharacterSet, int)
    */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // A position in this array is the state part of a packed value.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#setNumberOfBitsUsedToStoreLengthStatic(int)
    */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of n low one-bits: n = 20 gives 0xFFFFF, and n = 32 gives all ones, where
        // (1 << 32) - 1 would be 0 in Java.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) lengthMask = lengthMask * 2 + 1;
        // Length bits, plus 32 for the leading-gap integer, plus 32 more when each instance stores
        // its own total. With 20 length bits and a per-instance total this is 84, so residues
        // start at integer 2, bit 20, right after the length in that integer's low bits.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#setHasEndGapsStatic(boolean, int)
    */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as the length-width setter, so whichever of the two is called last leaves a
        // consistent offset.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }
    protected int getCharSequenceDataBitOffset() {
            return charDataBitOffset;
    }
    /* (non-Javadoc)
    * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#hasTrims()
    */
    public boolean hasTrims() {
            return hasTrims;
    }
    private int getTotalCharSequenceBits() {
        return this.getBitsPerCharIncludingQuality() * this.getInternalSequenceLength();
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public char[] getStates() {
        return characters;
    }

    public boolean hasChromatogramValues(int traceIndex) {
        return false;
    }
    public int getChromatogramLength() {
        return 0;
    }
    public int getChromatogramValue(int graphState, int chromatogramPos) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Alignment index 0 is the first leading gap; with 3 leading gaps and 5 internal residues,
        // index 2 is '-', index 4 is internal residue 1 and index 8 is '-'.
        int leadingStart = getLeadingGapsLength();
        if(index < leadingStart) {
            return '-';
        }
        index -= leadingStart;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            return '-';
        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Values at or above the state count also carry a quality, which the modulo strips off.
        if (data < states.length){
            return states[data];
        }
        else{
            return states[data % states.length];
        }
    }

    /**
     * Decodes dataSize residues, starting at an internal index that ignores end gaps, into
     * charData and qualityData from position offset; qualityData may be null.
     */
    public void getData(int internalStartIndex, int dataSize, byte[] charData, byte[] qualityData, int offset) {

        // decodes a run of characters in one pass, reading each storage integer only once

        if(dataSize == 0) {
            return;
        }
        // retrieve the offset data; this tells you which integer and what offset within that integer the appropriate data can be found in
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Each residue takes bitsPerChar bits after the header. With 5 bits per residue and a
        // 20-bit offset, internal index 2 starts at bit 30, which is integer 0, bit 30.
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        // advance through the starting integer to the correct offset
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves only the not-yet-read bits, with zeros above them, so later
        // masks and shifts never pick up sign bits.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        final int dataMask = (1 << bitsPerChar) - 1;
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        // without qualities every packed value is a plain state index
        if(!hasQuality) {
            // we write all the quality values as 0 here to avoid doing it in the loop
            if(qualityData != null) {
                Arrays.fill(qualityData, 0, dataSize, (byte)0);
            }

            for(int i=0; i<dataSize; i++) {
                int dataBits;

                // A negative result means the value runs past this integer; -numBits of its bits
                // lie at the bottom of the next integer.
                int numBits = currentBitsLeft - bitsPerChar;
                if(numBits >= 0) {
                    dataBits = currentInteger & dataMask;

                    //we shift out these bits for the next iteration
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = numBits;
                }
                else {
                    // the value continues into the next integer, so advance to it
                    int dataBitsIntoPreviousInteger = -numBits;
                    // The bits left in the current integer are the value's high part; the next
                    // integer's low bits are added below them, matching getDataForCharAt.
                    dataBits = currentInteger << dataBitsIntoPreviousInteger; // make room for the bits from the next integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - dataBitsIntoPreviousInteger;
                    dataBits += currentInteger & ((1 << dataBitsIntoPreviousInteger)-1);
                    currentInteger >>>= dataBitsIntoPreviousInteger;
                }
                // Here the packed value is used directly as the state index, with no modulo.
                charData[offset++] = (byte)states[dataBits];
            }
        }
        else {
            // for power-of-two state counts the state and quality can be split with a mask and a shift
            boolean useStateMask;
            int stateMask=0;
            int stateBits=0;

            // With 4, 8 or 16 states, masking and shifting equal modulo and division; with 8
            // states the value 29 gives state 29 & 7 = 5 and quality 29 >>> 3 = 3.
            if(statesLength==4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength==8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength==16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
            }

            for(int i=0; i<dataSize; i++) {
                int dataBits;

                int numBits = currentBitsLeft - bitsPerChar;
                if(numBits >= 0) {
                    dataBits = currentInteger & dataMask;

                    //we shift out these bits for the next iteration
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = numBits;
                }
                else {
                    // the value continues into the next integer, so advance to it
                    int dataBitsIntoPreviousInteger = -numBits;
                    dataBits = currentInteger << dataBitsIntoPreviousInteger; // make room for the bits from the next integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - dataBitsIntoPreviousInteger;
                    dataBits += currentInteger & ((1 << dataBitsIntoPreviousInteger)-1);
                    currentInteger >>>= dataBitsIntoPreviousInteger;
                }
                if(useStateMask) {
                    // The stored quality is the byte of the shifted value, so values above 127
                    // read back as negative bytes.
                    charData[offset] = (byte)states[dataBits & stateMask];
                    if(qualityData != null) {
                        qualityData[offset] = (byte)(dataBits >>> stateBits);
                    }
                }
                else {
                    // For other state counts division and modulo are used, with the quality capped
                    // at 255; with 5 states the value 23 gives quality 4 and state 3.
                    int dataBitsQuality = 0;
                    if (dataBits >= statesLength) {
                        dataBitsQuality = dataBits / statesLength;
                        if (dataBitsQuality > 255) {
                            dataBitsQuality = 255;
                        }
                        dataBits = dataBits % statesLength;
                    }
                    charData[offset] = (byte)states[dataBits];
                    if(qualityData != null) {
                        qualityData[offset] = (byte)dataBitsQuality;
                    }
                }
                offset++;
            }
        }
    }

    /**
     * Reads one residue's packed value by internal index; it shares the layout rules of getData
     * but decodes a single position.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>>5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31; // mod 32, by bit hacking
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        // Usual case: the whole field lies in one integer and is masked to bitsPerChar bits.
        if (startingIntIndex == finishIntIndex) // Handle the usual case
            { int dataMask = (1<<bitsPerChar) - 1; data1 &= dataMask; return data1; }
        // Otherwise have to consider the case when data flows over integer boundaries
        assert (startingIntIndex == finishIntIndex -1);
        // Counts the field's bits that spill into the next integer. With 5 bits starting at bit
        // 30, the last bit is 34, so 3 bits come from integer 1 and 2 bits from the top of integer
        // 0.
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt) - 1;
        // The first integer's bits are the high part, giving (data1 << 3) + data2 in that example.
        return (data1<<bitsFromSecondInt) + data2;
    }
    /**
     * Same bit reading as getDataForCharAt but at any start bit and width; the trim-length getters
     * use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>>5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31; // mod 32, by bit hacking
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) // Handle the usual case
                { int dataMask = (1<<numberOfBits) - 1; data1 &= dataMask; return data1; }
        // Otherwise have to consider the case when data flows over integer boundaries
        assert (startingIntIndex == finishIntIndex -1);
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt) - 1;
        return (data1<<bitsFromSecondInt) + data2;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }
    public int getLengthMask() {
        return lengthMask;
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getBitsPerCharIncludingQuality()
     */
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getTrimDataBitOffset()
     */
    public int getTrimDataBitOffset() {
        // Trim fields follow the last residue, so their offset grows with the internal length and
        // the bits per residue.
        return ( getCharSequenceDataBitOffset() + getTotalCharSequenceBits() );
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getNameDataBitOffset()
     */
    public int getNameDataBitOffset() {
        // When trims are present, two length-width fields (leading, then trailing) come before the
        // name data; otherwise the name data starts at the trim offset.
        return ( getTrimDataBitOffset() + ( hasTrims()? (getNumberOfBitsUsedToStoreLength()<<1) : 0 ) );
    }
    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#hasEndGaps()
     */
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    /**
     * With end gaps this is the full aligned length, not just the stored residues.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * The first alignment index past the internal residues; with 3 leading gaps and 5 residues it
     * is 8.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char searchChar) {
        // End gaps always read as '-', so the flag alone answers for '-' without scanning.
        if(searchChar == '-' && hasEndGaps()) {
            return true;
        }
        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] indexByCharacter = characterSet.getIndexByCharacterCaseSensitive();


        // A character outside the lookup table or not in the set cannot be stored, so no scan is
        // needed.
        if(searchChar < 0 || searchChar >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[searchChar] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for( int i = 0; i < length; i++ )  {
            if( this.charAtIgnoringEndGaps( i ) == searchChar ) {
                return true;
            }
        }
        return false;
    }

    public int count(char searchChar) {
        int result = 0;
        if( searchChar == '-' && hasEndGaps()) {
            // End gaps are not stored as residues, so they are counted from the lengths: a total
            // of 12 with 5 residues adds 7.
            result += length() - getInternalSequenceLength();
        }
        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        int[] indexByCharacter = characterSet.getIndexByCharacterCaseSensitive();
        if( searchChar < 0 || searchChar >= indexByCharacter.length || indexByCharacter[searchChar] < 0 ) {
            return result; // shortcut! Character does not occur anywhere.
        }
        int length = getInternalSequenceLength();
        for( int i = 0; i < length; i++ )  {
            if( this.charAtIgnoringEndGaps( i ) == searchChar ) {
                result++;
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getLengthOfSequenceIncludingEndGaps()
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // Resolves the static setting: 0 and fixed totals are shared, while -1 reads this
        // instance's integer 1.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in integer 0 without end gaps, integer 1 after the leading-gap
        // integer, or integer 2 when integer 1 also holds a per-instance total.
        return getInt(hasEndGaps()? (lengthOfSequenceIncludingEndGaps == -1? 2 : 1) : 0) & getLengthMask();
    }
    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getLeadingGapsLength()
     */
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) return 0;
        // Integer 0 holds the leading-gap count whenever end gaps are present.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;
        // Total minus leading gaps minus residues; a total of 12 with 3 leading gaps and 5
        // residues gives 4.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) return 0;
        // The leading trim is the first length-width field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /* (non-Javadoc)
     * @see com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph#getTrailingTrimLength()
     */
    public int getTrailingTrimLength() {
        if (!hasTrims()) return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full aligned length, end gaps included.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingStart = getLeadingGapsLength();

        if(index < leadingStart) {
            // End gaps have no quality, so Integer.MIN_VALUE marks them; the same value is
            // returned after the residues.
            return Integer.MIN_VALUE;
        }
        index -= leadingStart;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        // The quality is the packed value divided by the state count; value 13 with four states
        // gives 3.
        return data / getStates().length;
    }
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        int result;

        char[] states = getStates();

        int stateLength = states.length;

        // The low bits of the result hold the character and the quality is added shifted left by
        // 8. With states A, C, G, T and value 10, the result is 'G' plus 2 << 8.
        if (data < stateLength){
            result = states[data];
        }
        else{
            result = states[data % stateLength];
        }

        if(hasSequenceQualities()) {
            int qual = data / stateLength;
            result += qual << 8;
        }

        return result;
    }

    
    /**
     * Counts '-' positions in the half-open alignment window [startIdx, endIdx), counting end gaps
     * by arithmetic and scanning only the internal residues.
     */
    public int countGaps(int startIdx, int endIdx){

        int gapsInWindow = 0;
        // A window lying wholly before the residues or wholly after them is all end gaps, so its
        // width is the answer.
        if(endIdx < getLeadingGapsLength() || startIdx >= getTrailingGapsStartIndex())
        {
            //if full window is outside defined data region, result is just difference
            //between start and end idx
            gapsInWindow = endIdx - startIdx;
        }
        else
        {
            //otherwise we will be doing more calculations.
            if(startIdx < getLeadingGapsLength())
            {
                // With 3 leading gaps, 5 residues and the window [1, 10), this adds 2 and moves
                // the start to 3. The next step adds 2 and moves the end to 8, so only 3..7 are
                // scanned.
                gapsInWindow += getLeadingGapsLength() - startIdx;
                startIdx = getLeadingGapsLength();
            }
            if(endIdx > getTrailingGapsStartIndex())
            {
                gapsInWindow += endIdx - getTrailingGapsStartIndex();
                endIdx = getTrailingGapsStartIndex();
            }

            // If the character set has no '-', no stored residue can be a gap, so only the end
            // gaps count.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
                return gapsInWindow;
            }

            //now need to check each gap in the visible region
            for(int i = startIdx; i < endIdx; i++){
                if(charAt(i) == '-')
                    gapsInWindow += 1;
            }
        }
        return gapsInWindow;
    }

    public boolean isEndGap(int idx) {
        if(!hasEndGaps()) return false;
        if(idx < getLeadingGapsLength()) {
            // Out-of-range indices go to throwIndexOutOfBoundsException. Only the end-gap regions
            // are checked here; internal indices return false unchecked, and without end gaps
            // every index returns false unchecked.
            if(idx < 0) throwIndexOutOfBoundsException(idx);
            return true;
        }
        if(idx >= getTrailingGapsStartIndex()) {
            if(idx >= length()) throwIndexOutOfBoundsException(idx);
            return true;
        }
        return false;
    }

    public boolean isGap(int idx) {
        // End gaps are answered from the lengths alone; other positions decode the residue and
        // compare it to '-'.
        return isEndGap(idx) || charAt(idx) == '-';
    }

    // constructor stuff

    public void setConstructorAccessorStatic(ConstructorAccessor _constructorAccessor) {
        // Stored statically, so one accessor is shared by every instance of this class.
        constructorAccessor = _constructorAccessor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
    
}
