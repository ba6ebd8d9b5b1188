/*
 * Stores one nucleotide sequence with per-residue qualities as a bit stream packed into 27 int
 * fields, read and written through getInt and setInt. The stream holds an optional end-gap header,
 * the internal length, the packed residue values, optional leading and trailing trim lengths, and
 * then name data. Each packed value is decoded as quality times the state count plus a state
 * index. The layout parameters are static, so every instance shares them, and the static setters
 * must run before any instance is decoded, since getCharSequenceDataBitOffset and the length mask
 * come from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Every bit offset here counts from bit 0 of data1 upward: stream bit b is bit b&31 of
 * getInt(b>>5), so the 27 fields hold 864 bits.
 */
class ImmutableSequenceBackedBy27IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    private int data8;
    private int data9;
    private int data10;
    private int data11;
    private int data12;
    private int data13;
    private int data14;
    private int data15;
    private int data16;
    private int data17;
    private int data18;
    private int data19;
    private int data20;
    private int data21;
    private int data22;
    private int data23;
    private int data24;
    private int data25;
    private int data26;
    private int data27;

    public ImmutableSequenceBackedBy27IntegersNucleotideGraph() {
    }

    /**
     * Maps index 0..26 to data1..data27; the bit decoders call this, so a bit offset whose int
     * index falls past 26 ends in IllegalArgumentException, as does any negative index.
     */
    public int getInt(int whichInt) {
        switch (whichInt) {
            case 0:
                return data1;
            case 1:
                return data2;
            case 2:
                return data3;
            case 3:
                return data4;
            case 4:
                return data5;
            case 5:
                return data6;
            case 6:
                return data7;
            case 7:
                return data8;
            case 8:
                return data9;
            case 9:
                return data10;
            case 10:
                return data11;
            case 11:
                return data12;
            case 12:
                return data13;
            case 13:
                return data14;
            case 14:
                return data15;
            case 15:
                return data16;
            case 16:
                return data17;
            case 17:
                return data18;
            case 18:
                return data19;
            case 19:
                return data20;
            case 20:
                return data21;
            case 21:
                return data22;
            case 22:
                return data23;
            case 23:
                return data24;
            case 24:
                return data25;
            case 25:
                return data26;
            case 26:
                return data27;
            default:
                throw new IllegalArgumentException("invalid index " + whichInt + ". Expected less than 27");
        }
    }

    /**
     * Writes with the same index mapping as getInt; values that span two ints must be split by the
     * caller.
     */
    public void setInt(int index, int data) {
        switch (index) {
            case 0:
                data1 = data;
                return;
            case 1:
                data2 = data;
                return;
            case 2:
                data3 = data;
                return;
            case 3:
                data4 = data;
                return;
            case 4:
                data5 = data;
                return;
            case 5:
                data6 = data;
                return;
            case 6:
                data7 = data;
                return;
            case 7:
                data8 = data;
                return;
            case 8:
                data9 = data;
                return;
            case 9:
                data10 = data;
                return;
            case 10:
                data11 = data;
                return;
            case 11:
                data12 = data;
                return;
            case 12:
                data13 = data;
                return;
            case 13:
                data14 = data;
                return;
            case 14:
                data15 = data;
                return;
            case 15:
                data16 = data;
                return;
            case 16:
                data17 = data;
                return;
            case 17:
                data18 = data;
                return;
            case 18:
                data19 = data;
                return;
            case 19:
                data20 = data;
                return;
            case 20:
                data21 = data;
                return;
            case 21:
                data22 = data;
                return;
            case 22:
                data23 = data;
                return;
            case 23:
                data24 = data;
                return;
            case 24:
                data25 = data;
                return;
            case 25:
                data26 = data;
                return;
            case 26:
                data27 = data;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 27");
        }
    }

    /**
     * A fixed 27 that callers can use to size the bit stream; setNumberOfIntegersOfStorage throws
     * because the field count cannot change.
     */
    public int getNumberOfIntegersOfStorage() {
        return 27;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Returning true makes getData, getSequenceQualityIgnoringEndGaps and
     * getCharAndQualityAtIgnoringEndGaps split each packed value into state and quality.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();  //TODO: implement
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;  //TODO: implement
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();  //TODO: implement
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;  //TODO: implement
    }

    public int getChromatogramLength() {
        return 0;//TODO: implement
    }

    /**
     * Width of the internal length field and of each of the two trim length fields.
     */
    private static int numberOfBitsUsedToStoreLength;
    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Width of one packed residue value, state and quality together.
     */
    private static int bitsPerCharIncludingQuality;

    /**
     * Low numberOfBitsUsedToStoreLength bits set, used to pull the internal length out of its
     * header int.
     */
    private static int lengthMask;
    public int getLengthMask() {
        return lengthMask;
    }

    private static boolean hasEndGaps;
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    /**
     * 0 means no total length is recorded, -1 means each instance keeps its own total in int 1,
     * and any other value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            // The per-instance total sits in int 1, after the leading gap count in int 0.
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    /**
     * State table from the character set; a packed value's state index is the value modulo this
     * table's length.
     */
    private static char[] characters;
    public char[] getStates()
    {
        return characters;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    private static Object namePattern;
    public Object getNamePatternObject() {
        return namePattern;
    }

    /**
     * Static, so setting the pattern affects every instance of this class.
     */
    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.namePattern = _namePattern;
    }

    /**
     * Must run before decoding, since charAt, getData and contains read characters, characterSet
     * and the bits per char set here.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds 2^n-1 by shifting in ones: n = 10 gives 1023; n = 32 gives -1, all bits set.
        lengthMask = 0;
        for(int i=0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2+1;
        }
        // Character data begins after the length field, plus 32 bits for the leading gap count and
        // 32 more for a per-instance total. Example: n = 20 with per-instance totals gives
        // 20+32+32 = 84, so data starts at bit 20 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.hasEndGaps = _hasEndGaps;
        ImmutableSequenceBackedBy27IntegersNucleotideGraph.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Recomputed here as well, so the offset is right whichever of the two setters runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    private static boolean hasTrims;
    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        // Decides whether two length fields of numberOfBitsUsedToStoreLength bits follow the
        // character data.
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // Bits taken by all internal residues; for example 10 bits times 50 residues is 500 bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * With end gaps, positions map to internal indexes after the leading gaps. Example: 3 leading
     * gaps and 5 internal residues; index 2 gives '-', index 4 reads internal 1, index 8 gives
     * '-'.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Modulo strips the quality: with 4 states, packed value 9 maps to states[1].
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * characters and qualities are buffers external to this object
     * offsetIntoDataArrays is the position in those buffers where writing starts
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before any int is read, so an empty request never touches the bit stream.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 10 bits per char, start index 3, data offset 52 gives bit 82, which is bit 18
        // of int 2.
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);

        // Shifts the first residue down to bit 0 so that each later residue can be taken from the
        // low end.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        // Low bitsPerChar bits set; it is only applied when the whole value lies in the current
        // int.
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        // Without qualities each value is used directly as a state index and the qualities are
        // written as zero.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask); //take bitsPerChar of dem bits (least significant end)
                    currentInteger = (currentInteger >>> bitsPerChar); //shift off this bits that were used
                    currentBitsLeft = bitsLeftAfterThis; //now we got fewer bits waiting
                }
                else {//ran out of bits with remaining bits on next int
                    // The bits still left in the current int become the high part of the value and
                    // the low part comes from the next int. Example: 4 bits left and 10 bits per
                    // char takes 6 bits from the next int, leaving 26.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }                              

                // Indexes states directly with no modulo, so here the value must be below the
                // state count.
                characters[offsetIntoDataArrays+i] = (byte) states[thisData];
            }
        }
        else { //has quality
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, modulo and division by the state count become a mask and a
            // shift.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }


            for (int i=0; i < sizeOfDataToGet; i++, offsetIntoDataArrays++) {

                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask); //take bitsPerChar of dem bits (least significant end)
                    currentInteger = (currentInteger >>> bitsPerChar); //shift off this bits that were used
                    currentBitsLeft = bitsLeftAfterThis; //now we got fewer bits waiting
                }
                else {//ran out of bits with remaining bits on next int
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }                                              

                // Example with 4 states: value 11 gives state index 11&3 = 3 and quality 11>>>2 =
                // 2.
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // Other state counts divide: with 5 states, value 23 gives quality 4 and state
                    // 3. The quality is clamped to 255 because it is stored as a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }

                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
            }
        }
    }

    /**
     * Random-access decoder for residue index. bitsPerChar must not exceed 32, so a value spans at
     * most two ints. Example: startingBit 60 and 10 bits gives finish bit 69; the 4 bits from int
     * 1 become the high part, above the low 6 bits of int 2.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit +bitsPerChar-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        //must be in two ints if we get here
        assert(startingIntIndex == finishIntIndex-1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);
        data1 = (data1 << bitsFromSecondInt)+data2;
        return data1;
    }

    /**
     * Same two-int decoding as getDataForCharAt but with a given start bit and width; used to read
     * the trim length fields.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit +numberOfBits-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        //must be in two ints if we get here
        assert(startingIntIndex == finishIntIndex-1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);
        data1 = (data1 << bitsFromSecondInt)+data2;
        return data1;
    }

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the reported length is the total including end gaps; otherwise it is only the
     * stored residues.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * First index after the internal residues, counting from the start of the leading gaps.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * With end gaps, '-' is present at once. Otherwise characters not mapped by the character set
     * return false before the residues are scanned.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        /*keep in mind these can be quality encoded with characters larger than the char map, too
         * so we first check that they're within the max length and then that they are found in the
         * states */
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        // Linear scan over internal residues only, since end gaps were handled above.
        int length = getInternalSequenceLength();
        for (int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts matches among the internal residues, adding end gaps when c is '-'.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // length() minus the internal length equals leading plus trailing gaps.
            count+= length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        /*keep in mind these can be quality encoded with characters larger than the char map, too
         * so we first check that they're within the max length and then that they are found in the
         * states */
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }


    @Override
    public int getInternalSequenceLength() {
        // The length field sits in int 0 without end gaps, in int 1 after the leading gap count,
        // and in int 2 when int 1 also holds a per-instance total; the mask drops any residue bits
        // packed above it.
        return getInt(
                hasEndGaps() ?
                        (lengthOfSequenceIncludingEndGaps == -1 ? 2
                                : 1)
                        : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count fills all 32 bits of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 20, 3 leading gaps and 12 internal residues leaves 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first of the two length-wide fields after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
         // Trailing trim is the second field, one field width further on.
         return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }
                                       
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses length(), so with end gaps every gapped position is accepted.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // Integer.MIN_VALUE marks a position in an end gap, which has no quality.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Indexes are internal, not shifted by leading gaps; the quality is the packed value divided
     * by the state count.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Gets the character and quality as an int value
     * @param characterIndex
     * @return character in the lowest order 8-bits, quality in the second lowest order 8-bits.
     * If quality is unavailable it will be zero
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            // Example with 4 states: value 11 gives states[3] in the low byte plus quality 2
            // shifted into the second byte, that is states[3] + 512.
            int quality = data/statesLength;
            result+= (quality << 8);
        }
        return result;
    }

    /**
     * Counts gaps in startIndex to endIndexExclusive, taking end gaps by arithmetic and scanning
     * only the internal part. Example: 2 leading gaps and 5 internal residues, range 0 to 9: 2
     * leading gaps plus 2 trailing gaps, then indexes 2 to 6 are scanned.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            // A range that lies wholly inside the leading or trailing gaps is all gaps.
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //internal gaps can only occur if the character set contains the gap character
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i=startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Short-circuits on end gaps, so charAt is only read for positions that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Cached bit offset of the first residue, recomputed by setNumberOfBitsUsedToStoreLengthStatic
     * and setHasEndGapsStatic.
     */
    private static int charDataBitOffset;

    /**
     * Stores a JDK reflection constructor accessor in a static field, so one accessor is shared by
     * every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }                                            

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
}
