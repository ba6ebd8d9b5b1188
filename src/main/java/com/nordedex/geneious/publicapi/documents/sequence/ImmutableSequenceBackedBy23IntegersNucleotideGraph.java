/*
 * Stores a nucleotide sequence with per-residue qualities packed into a bit stream spread over 23
 * int fields, and decodes characters, qualities, end gaps and trims from it. Each instance holds
 * only the 23 ints, which are read and written by index through getInt and setInt. The layout
 * lives in static fields: the length-field width, bits per residue, character set, and the end-gap
 * and trim flags. So every instance of this class shares one layout, and the static setters change
 * how all of them decode. The stream holds a leading-gap count and an optional total length when
 * end gaps are on, then the internal length, then packed residues, then two trim lengths if trims
 * are on, with name data after that. Residue reads go through getDataForCharAt or getData, which
 * walk bits from charDataBitOffset; charAt, count, countGaps and the quality lookups build on
 * those and on the length fields.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy23IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The 23 storage words, addressed as indexes 0 to 22 by getInt and setInt; bits are read from
     * bit 0 upward within a word and continue into the next word.
     */
    private  int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private  int data6;
    private int data7;
    private int data8;
    private int data9;
    private int data10;
    private  int data11;
    private int data12;
    private int data13;
    private int data14;
    private int data15;
    private  int data16;
    private int data17;
    private int data18;
    private int data19;
    private int data20;
    private  int data21;
    private int data22;
    private int data23;

    /**
     * Width in bits of each length field: the internal length and each of the two trim lengths.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of one packed residue, whose stored value combines the state index with the quality as
     * state plus quality times the number of states.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set, e.g. 10 bits gives 1023; it pulls the
     * internal length out of the word it shares with the first residues.
     */
    private static int lengthMask;
    /**
     * Bit where packed residues begin: the length width, plus 32 for the leading-gap word when end
     * gaps are on, plus another 32 when the total length is stored per instance.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 makes the total length read as 0, -1 means each instance keeps its total length in word 1,
     * and any other value is one total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy23IntegersNucleotideGraph() {}

    @Override
    public int getInt(int index) {
        // Index 0 maps to data1 through 22 to data23; any other index, negatives included, falls
        // through to the exception.
        switch (index) {
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            case 3: return data4;
            case 4: return data5;
            case 5: return data6;
            case 6: return data7;
            case 7: return data8;
            case 8: return data9;
            case 9: return data10;
            case 10: return data11;
            case 11: return data12;
            case 12: return data13;
            case 13: return data14;
            case 14: return data15;
            case 15: return data16;
            case 16: return data17;
            case 17: return data18;
            case 18: return data19;
            case 19: return data20;
            case 20: return data21;
            case 21: return data22;
            case 22: return data23;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
    }

    @Override
    public void setInt(int index, int data) {
        // Same index mapping as getInt; an out-of-range index throws without changing any field.
        switch (index) {
            case 0: data1=data;
                return;
            case 1: data2=data;
                return;
            case 2: data3=data;
                return;
            case 3: data4=data;
                return;
            case 4: data5=data;
                return;
            case 5: data6=data;
                return;
            case 6: data7=data;
                return;
            case 7: data8=data;
                return;
            case 8: data9=data;
                return;
            case 9: data10=data;
                return;
            case 10: data11=data;
                return;
            case 11: data12=data;
                return;
            case 12: data13=data;
                return;
            case 13: data14=data;
                return;
            case 14: data15=data;
                return;
            case 15: data16=data;
                return;
            case 16: data17=data;
                return;
            case 17: data18=data;
                return;
            case 18: data19=data;
                return;
            case 19: data20=data;
                return;
            case 20: data21=data;
                return;
            case 21: data22=data;
                return;
            case 22: data23=data;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 23;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at 23 fields, so resizing is always refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No trace data is kept: value and position lookups throw, the has-checks report false and the
     * length is 0.
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false; 
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        // With the -1 marker the total length is read from word 1 of this instance.
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char[] getStates() {
        return characters;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // The state array is kept alongside the set so decoding can index it directly.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // lengthMask is built one bit at a time, e.g. 10 bits gives 1, 3, 7 up to 1023; 32 bits
        // wraps to all ones (-1).
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset depends on both this width and the end-gap settings, so it is recomputed here
        // and in setHasEndGapsStatic; whichever setter runs last leaves it matching both.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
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

    /**
     * Length of the packed residue region, e.g. 6 bits per residue and 100 residues gives 600
     * bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // With 3 leading gaps and 5 internal residues, index 2 gives '-', index 4 reads internal
        // residue 1, and index 8 gives '-' as a trailing gap.
        if(hasEndGaps()) {
            int length = getLeadingGapsLength();
            if (index < length) {
                return '-';
            } else {
                index -= length;
                length = getInternalSequenceLength();
                if(index < length) {
                    return charAtIgnoringEndGaps(index);
                } else {
                    return '-';
                }
            }
        } else {
            return charAtIgnoringEndGaps(index);
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Values at or above the state count carry quality in their upper part, so the remainder
        // gives the state, e.g. 4 states and value 90 gives state 2.
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The word index is this bit position divided by 32 and the offset inside that word is the
        // remainder.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        //Determine which integer these bits are in
        int currentIntegerIndex = startingBit >> 5;//divide by 32
        int startBitOffset = startingBit & (32 - 1);//modulus 32
        int currentInteger = getInt(currentIntegerIndex);

        //integer data is little endian i.e. last bit first so we remove the last few bits we don't need
        currentInteger = currentInteger >>> startBitOffset;
        // currentBitsLeft counts the unread bits still held in currentInteger; unsigned shifts
        // keep every bit above them zero, so no mask is needed when they are shifted up.
        int currentBitsLeft = 32 - startBitOffset;

        // Mask for one residue, e.g. 6 bits per residue gives 63.
        int dataMask = (1 << bitsPerChar) - 1;
        int thisData;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else{
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays] = (byte)states[thisData];
                offsetIntoDataArrays++;
            }
        } else {
            int quality;
            int stateMask = 0;
            int stateBits = 0;
            boolean useStateMask = true;
            // For 4, 8 or 16 states the state is the low 2, 3 or 4 bits and the quality is the
            // rest, so masks and shifts replace division.
            if(statesLength == 4) {
                stateMask = 0x3;
                stateBits = 2;
            } else if(statesLength == 8) {
                stateMask = 0x7;
                stateBits = 3;
            } else if(statesLength == 16) {
                stateMask = 0xf;
                stateBits = 4;
            } else {
                useStateMask = false;
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else{
                    // A residue that spans two words takes this word's leftover bits as its high
                    // part and appends the low bitsFromSecondInt bits of the next word, the same
                    // order getDataForCharAt uses; e.g. 4 bits left and 6 per residue takes 2 from
                    // the next word.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    // e.g. 4 states and value 90: state index is 90 & 3 = 2 and quality is 90 >>>
                    // 2 = 22.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // Other state counts decode by division: quality is value / states, capped at
                    // 255, and the state is the remainder; e.g. 5 states and value 37 give quality
                    // 7 and state 2.
                    quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }

        }
    }

    /**
     * Returns the raw stored value (state plus quality) for an internal residue index, ignoring
     * end gaps; a value may span at most two words, and the first word's bits form the high part.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;

        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & (32 - 1);

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        // e.g. offset 10, 6 bits, index 3: the starting bit is 28 and the finish bit 33, so 4 bits
        // come from word 0 and 2 from word 1.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;

            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;

            //A portion of the data is in the next int
            int bitsFromSecondInt = (finishBit & (32 - 1)) + 1;
            // bitsFromSecondInt is finishBit's offset in its word plus one, here (33 & 31) + 1 =
            // 2.
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Performs the same two-word read as getDataForCharAt, but at any bit position and width; the
     * trim lengths are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;

        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & (32 - 1);


        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;

            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;

            //A portion of the data is in the next int
            int bitsFromSecondInt = (finishBit & (32 - 1)) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    @Override
    public int getTrimDataBitOffset() {
        // The trim fields follow directly after the last packed residue.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each numberOfBitsUsedToStoreLength wide, or
        // follows the residues directly when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // A '-' is always present when end gaps exist; otherwise characters outside the set's
        // lookup table, or mapped to a negative index, are rejected before any residue is scanned.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        index_loop:
        {
            if(indexByCharacter[c] < 0){
                return false;
            }

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c){
                    // Leaving the labelled block skips the return false and reaches return true.
                    break index_loop;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every end-gap position counts as '-': total length minus internal length covers both
            // leading and trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
        {
            if (charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in word 0 without end gaps, in word 2 when word 1 holds the
        // per-instance total length, and in word 1 otherwise, because word 0 then holds the
        // leading-gap count. The mask drops the residue bits that share that word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Word 0 holds the leading-gap count whenever end gaps are on.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever the total length leaves after the leading gaps and the
        // internal residues.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset; the trailing trim
        // is the next one.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Valid indexes run from 0 to length() - 1 with end gaps included; positions inside
        // leading or trailing gaps report Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int length = getLeadingGapsLength();
            if (index < length) {
                return Integer.MIN_VALUE;
            } else {
                index -= length;
                length = getInternalSequenceLength();
                if(index < length) {
                    return getSequenceQualityIgnoringEndGaps(index);
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the stored value divided by the state count, e.g. 90 with 4 states gives 22.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int result;
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // The character sits in the low bits and the quality from bit 8 upward, e.g. 'G' (71)
            // with quality 22 gives 71 + 22 * 256 = 5703.
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range wholly before the internal residues or wholly at or after the trailing gaps is
        // all gap. Otherwise the parts overlapping end gaps are counted and clipped off. E.g. with
        // leading 3, internal 5 and range 1 to 10, 2 leading and 2 trailing gaps are counted, then
        // positions 3 to 7 are scanned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            //it is in the end gaps
            return endIndexExclusive - startIndex;
        }

        //now deal with the case where we are in the middle

        if(startIndex < getLeadingGapsLength()) {
            //clip the start region
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }

        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            //clip the end region
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        //given we have clipped it into just the internal sequence region we know
        //our leading and trailing gap offsets are the same as our internal sequence offsets

        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            // If the character set has no '-', no internal residue can be a gap, so the scan is
            // skipped.
            return gapCount;
        }

        //now our unknown sized region is totally in the middle
        for (int i = startIndex; i < endIndexExclusive; i++)
        {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }

        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps nothing is an end gap and no range check is made; with them, negative
        // indexes and indexes at or past length() go to throwIndexOutOfBoundsException.
        if(!hasEndGaps()) {
            return false;
        } else {
            if(index < getLeadingGapsLength()) {
                if(index < 0) {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            } else {
                if(index >= getTrailingGapsStartIndex()) {
                    if(index >= length()) {
                        throwIndexOutOfBoundsException(index);
                    }
                    return true;    
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public boolean isGap(int index) {
        // charAt is only reached when the position is not an end gap.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is held in a static field, so one accessor serves every instance of this
        // class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
