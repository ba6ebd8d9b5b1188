/*
 * Stores one nucleotide sequence per instance as a bit-packed int array, read least-significant
 * bit first with bit b in int b>>5. The layout is held in static fields set through the ...Static
 * setters and shared by every instance: optional end-gap header ints, a length field of
 * configurable width, fixed-width character codes, optional leading and trailing trim lengths,
 * then name data. Callers configure the layout, allocate with setNumberOfIntegersOfStorage and
 * fill with setInt; readers such as charAt, getData and length then derive bit offsets from the
 * static layout. Changing a static setting changes how every existing instance is decoded.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Only data is per instance, so all instances of this class must share one packed layout.
 */
class ImmutableSequenceBackedByIntegerArrayNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    // ALL dynamic state should be stored here
    private int[] data;


    // ALL fields below here must be static!
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of each character code in bits; the code is a state index with any quality folded in
     * as multiples of the state count.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Equals 2^numberOfBitsUsedToStoreLength - 1, used to cut the internal length out of the int
     * it shares with character bits.
     */
    private static int lengthMask;
    /**
     * First bit of character data: the length bits, plus 32 for the leading-gap int when end gaps
     * exist, plus 32 more when the full length is stored per instance.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means a full length of zero, -1 means the full length is read from int 1 of each instance,
     * and any other value is the full length for all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Decoding table from code to character, cached from characterSet by
     * setCharactersAndBitsPerCharStatic.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedByIntegerArrayNucleotide() {
    }

    public int getInt(int index) {
        return data[index];
    }

    public void setInt(int index, int data) {
        this.data[index] = data;
    }

    public int getNumberOfIntegersOfStorage() {
        return data.length;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        data = new int[numberOfIntegers];
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // With -1 the full length lives in int 1, right after the leading-gap count in int 0.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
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

    public char[] getStates() {
        return characters;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    /**
     * Both the table and the width must be set before any decoding, as every read indexes
     * characters using codes of this width.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds the mask bit by bit, e.g. 5 bits gives 1, 3, 7, 15, 31.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Recomputed here and in setHasEndGapsStatic, so whichever of the two runs last leaves the
        // offset matching both settings.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32:0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32:0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // Sizes the character block so trim and name offsets can be placed after it.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example: 3 leading gaps and 5 internal characters; index 4 maps to internal index 1,
        // while indexes 0 to 2 and 8 onward give '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength) {
                return charAtIgnoringEndGaps(index);
            }
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes at or above the state count carry a quality; the remainder is the state, e.g. 4
        // states and code 10 give state 2.
        if (data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Bit position of the first wanted code; the int index is that position divided by 32 and
        // the bit within it is the remainder.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;

        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift leaves only the unread bits, with zeros above them, so the next code sits
        // at bit 0.
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // With no stored qualities, the requested quality slots are zeroed rather than left
            // untouched.
            if (qualities != null) {
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte)0);
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The code straddles two ints: the bits left in the current int become the
                    // high part and the low bits of the next int the low part, matching
                    // getDataForCharAt. Example: 3 bits per char with 2 bits left gives one bit
                    // from the next int and 31 bits left afterwards.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                // Codes are used directly as state indexes here, without the modulo applied by
                // charAtIgnoringEndGaps.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states the state is the low bits and the quality the bits above,
            // equivalent to remainder and quotient by the state count.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // Other state counts use division, and the quality is capped at 255 so it fits
                    // the byte written to qualities.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = (thisData / statesLength);
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                
                offsetIntoDataArrays++;
            }
        }
    }

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        // Last bit of the code, used to tell whether the code spills into the next int.
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        } else {
            // A code spans at most two ints, which holds while bitsPerChar is at most 32.
            assert startingIntIndex == finishIntIndex - 1;
            // Example: 2 bits per char at start bit 31 ends at bit 32, so one bit comes from int 0
            // and one from int 1, giving (bit from int 0 << 1) + (int 1 & 1).
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1 << bitsFromSecondInt) + data2;
        }

    }

    /**
     * Same two-int split as getDataForCharAt but for any field width; used for the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two trim lengths of numberOfBitsUsedToStoreLength bits each precede the name data when
        // trims exist.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    public boolean contains(char c) {
        if (c == '-') {
            // For '-' the answer is true as soon as end gaps are enabled, without checking that
            // any gap length is nonzero.
            if (hasEndGaps()) {
                return true;
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the case-sensitive index table, or mapped to a negative index, cannot
        // be in the set, so the scan is skipped.
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }

        if (indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-') {
            if (hasEndGaps()) {
                // End-gap positions all read as '-', so their count is full length minus internal
                // length.
                count += length() - getInternalSequenceLength();
            }
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }

        if (indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, int 1 when the full length is
        // static, and int 2 when the full length takes int 1; the mask removes character bits
        // sharing that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count uses all 32 bits of int 0.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Example: full length 20, 3 leading gaps and 12 internal characters leave 5 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored right after the leading trim, with the same width.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the sequence quality for the character at the specified index.
     * For positions within the end gaps, {@link Integer#MIN_VALUE} will be returned.
     *
     * @param index The index of the sequence character for which to get the quality.
     *              This index is counted with respect to the sequence including end gaps.
     * @return The quality of the i-th character.
     * @throws IndexOutOfBoundsException if index &lt; 0 or index &ge; sequence length;
     *                                   or sequence length is 0.
     * @throws UnsupportedOperationException if the sequence does not have qualities and index is not an end gap.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            } else {
                // Rebases the index onto the internal sequence; anything past it is a trailing
                // gap.
                index -= leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength) {
                    return getSequenceQualityIgnoringEndGaps(index);
                }
            }
        }
        return Integer.MIN_VALUE;
    }


    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Quality is the quotient of the code by the state count, e.g. 4 states and code 10 give
        // quality 2.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the character in the low bits and, when qualities exist, the quality shifted left by
     * 8, e.g. 'A' with quality 2 gives 65 + 512 = 577.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        //As endgaps cannot be interior gaps, we can do a smarter, quicker calculation of the number of gaps
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            // The whole range falls inside the leading or trailing end gaps.
            return endIndexExclusive - startIndex; //We are within the endgaps so they are all gaps
        } else {
            int gapCount = 0;
            // Clips the range to the internal part while counting the clipped end-gap positions;
            // e.g. 2 leading gaps, trailing gaps from 10 and range 0 to 12 count 4 and then scan 2
            // to 10.
            if (startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Interior positions are scanned only when '-' is a member of the character set.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        }
    }

    public boolean isEndGap(int index) {
        // Without end gaps this returns false with no bounds check on index.
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            // Negative indexes reach this branch because they are below the leading-gap count, and
            // are passed to throwIndexOutOfBoundsException.
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps are tested first because they are not stored as characters.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is held statically and so is shared by every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


}
