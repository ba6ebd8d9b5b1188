package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * An amino acid sequence that is backed by 13 integers.
 */

class ImmutableSequenceBackedBy13IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The 13 ints hold the bit-packed record, in this order: header (leading gaps, total length,
     * internal length), character data, two trim lengths, then name data.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13;

    // These are the same for all instances of this class,
    // i.e. all instances of this sequence type will have
    // the same characters, and number of bits for the characters, length, etc.

    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;

    // this is the bit offset into the 13 integers that this sequence has where
    // the character string data (or quality plus string data) start.
    // it is placed here so we don't recalculate it all the time.

    private static int charDataBitOffset;

    private static boolean hasEndGaps;
    private static boolean hasTrims;

    // this is used when the sequence includes leading or trailing gaps.
    // a value of -1 means the length including end gaps is stored in the second integer.
    // if this class does not have gaps then this is NOT used and is ignored.
    private static int lengthOfSequenceIncludingEndGaps;

    // cached states of characterSet
    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy13IntegersAminoAcid() {
    }

    @Override
    public int getInt(int index) {
        switch (index) {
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
        }
        // Only indexes 0 to 12 exist.
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 13");
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0:
                data1 = data;
                break;
            case 1:
                data2 = data;
                break;
            case 2:
                data3 = data;
                break;
            case 3:
                data4 = data;
                break;
            case 4:
                data5 = data;
                break;
            case 5:
                data6 = data;
                break;
            case 6:
                data7 = data;
                break;
            case 7:
                data8 = data;
                break;
            case 8:
                data9 = data;
                break;
            case 9:
                data10 = data;
                break;
            case 10:
                data11 = data;
                break;
            case 11:
                data12 = data;
                break;
            case 12:
                data13 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 13");
        }
    }

    /**
     * @return 13
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int _numberOfIntegersOfStorage) {
        // Storage is fixed at these 13 fields.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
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
        // 0 means no total is stored, -1 means each instance stores its total in int 1, and any
        // other value is a total shared by every instance.
        if (lengthOfSequenceIncludingEndGaps == 0)
            return 0;
        if (lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * @return the length stored as an integer, regardless of whether
     * the field denotes the length or is used to denote that the length is stored in the data
     */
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
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of n low one-bits by repeated doubling, e.g. 10 gives 1023. A width of 32
        // gives all ones here, where (1 << 32) - 1 would give 0 because Java shift counts wrap at
        // 32.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2 + 1);
        }
        // Both static setters recompute this offset because it depends on the length width and on
        // the end gap settings, so the result is right whichever setter runs last. Example: 10
        // length bits, end gaps, per-instance total length gives 10 + 32 + 32 = 74, so character
        // data starts in int 2 at bit 10.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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


    private int getTotalCharSequenceBits() {
        // Example: 5 bits per char and 40 characters take 200 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    //
    // char sequence methods
    //

    @Override
    public char charAt(int index) {
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(index);

        // get leading gaps.
        int lengthUntilInside = getLeadingGapsLength();
        // Positions before the stored characters, and from the end of them onwards, are end gaps
        // and read as '-'.
        if (index < lengthUntilInside)
            return '-';
        index -= lengthUntilInside;
        int insideLength = getInternalSequenceLength();
        if (index < insideLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    // directly accesses the cached states, so
    // we don't have to call getCharacterSet().getCharacterSet();
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        // we need to ensure we don't go outofbounds on the array.
        // if quality is going on, clear the top bits.

        char[] states = characters;
        // A value can reach past the state table only when a quality is packed above the state;
        // the modulo then recovers the state.
        if (data < states.length)
            return states[data];
        return states[data % states.length];
    }

    /**
     * This either gets the data_Sequence plus the qualities or just the data_sequence.
     * if the data_Quality array is non-null then it will store the qualities into that array.
     * if the qualities are stored but the data_quality array is null then you are out of luck!
     *
     * @param internalStartIndex is the index within the sequence, no shifting needed.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int destStartIndex) {
        if (sizeOfDataToGet == 0)
            return;
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // Splits a bit position into an int index and a bit within it, e.g. bit 74 is int 2, bit
        // 10.
        int currentIntegerIndex = startingBit >> 5; // 32 bits per integer.
        int startBitOffset = startingBit & 31; // 32 bits per integer.
        // get first integer and shift to the right offset.
        int currentInteger = getInt(currentIntegerIndex);
        // The shift must be unsigned; a signed shift would copy the sign bit into the high bits
        // and corrupt the values read later.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // Relies on bitsPerChar being below 32, since (1 << 32) - 1 is 0 in Java.
        int dataMask = (1 << bitsPerChar) - 1;

        // dereference some values first.
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            if (qualities != null)
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            // separate decode that doesn't read the quality.
            for (int i = 0; i < sizeOfDataToGet; i++) {
                // get the first data, from this integer.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // we need to use the next integer as well and
                    // store it appropriately.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // A value that straddles two ints takes its high bits from what is left of the
                    // current int and its low bits from the next int, so the writer must pack
                    // values in the same way. Example: 5 bits per char with 3 bits left means 2
                    // bits come from the next int. Unsigned shifts have already cleared everything
                    // above the remaining bits, so no mask is needed on this part.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                // No modulo here, so without qualities each decoded value must already be below
                // the number of states.
                characters[destStartIndex++] = (byte) states[thisData];
            }
        } else {

            // when the number of characters is a power of 2
            // use masks and shifts.
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // When the state count is a power of two, the quality sits in the bits above the
            // state, e.g. with 16 states the value 0x35 is state 5, quality 3.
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
                // get the first data, from this integer.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // we need to use the next integer as well and
                    // store it appropriately.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[destStartIndex] = (byte) states[thisData & stateMask];
                    if (qualities != null)
                        qualities[destStartIndex] = (byte) (thisData >>> stateBits);
                } else {
                    // decode the state, and the quality value.
                    int quality = 0;
                    // Otherwise the value is quality * statesLength + state, e.g. with 20 states
                    // the value 47 is quality 2, state 7. Quality is capped at 255 before it is
                    // narrowed to a byte.
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255)
                            quality = 255;
                        thisData = thisData % statesLength;
                    }
                    characters[destStartIndex] = (byte) states[thisData];
                    if (qualities != null)
                        qualities[destStartIndex] = (byte) quality;
                }
                destStartIndex++;
            }
        }
    }

    int getDataForCharAt(int index) {
        // if the data spans across two integers, we
        // need a special case.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        // Comparing the int holding the first bit with the int holding the last bit tells whether
        // the value spans two ints. The assert holds only while bitsPerChar is at most 32.
        int startingIntIndex = startingBit >>> 5; // 32 bits per integer.
        int finishIntIndex = finishBit >>> 5; // 32 bits per integer.
        int startingBitOffset = startingBit & 31; // 32 bits per integer.
        // get first integer and shift to the right offset.
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;


        // ** special case 1: data is located in one integer entirely

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }

        // ** special case 2: data is located across two integers exactly

        assert (startingIntIndex == finishIntIndex - 1);

        // Example: start bit 30 with 5 bits per char ends at bit 34, so 3 bits come from the
        // second int and 2 from the first.
        int bitsFromSecondInt = (finishBit & 31) + 1; // 32 bits per integer.
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Reads numberOfBits bits starting at startingBit, possibly spanning two integers.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // if the data spans across two integers, we
        // need a special case.
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5; // 32 bits per integer.
        int finishIntIndex = finishBit >>> 5; // 32 bits per integer.
        int startingBitOffset = startingBit & 31; // 32 bits per integer.
        // get first integer and shift to the right offset.
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        // the data is located in one integer entirely.
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }

        assert (startingIntIndex == finishIntIndex - 1);

        int bitsFromSecondInt = (finishBit & 31) + 1; // 32 bits per integer.
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }


    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last character.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows two trim lengths, each numberOfBitsUsedToStoreLength bits wide, when
        // trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Get the length of this sequence, this value includes leading and trailing gaps if this
     * sequence has them.
     */
    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    /**
     * @return start index of trailing gaps of this sequence or length() if no trailing gaps present
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A comprehensive (slow) test of whether a character appears in the document
     *
     * @param c chr The character
     * @return boolean True if the character is present in the document
     */
    @Override
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps())//Testing trailing/leading gaps is VERY cheap
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set can only appear as an end gap, and that case was handled
        // above.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0)//Testing character set membership is also VERY cheap
            return false;
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    /**
     * A comprehensive (slow) count of the number of times a character appears in the document
     *
     * @param c chr The character
     * @return int The number of occurrences of the character in the document
     */
    @Override
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps())
            //Testing trailing/leading gaps is VERY cheap
            count += length() - getInternalSequenceLength();
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0)//Testing character set membership is also VERY cheap
            return count;
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    /**
     * @return length of the stored sequence, excluding end gaps.
     */
    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps; with end gaps int 0 holds the
        // leading gap count, and when the total length is stored per instance (-1) that takes int
        // 1, pushing the internal length to int 2. The mask keeps only the low length bits, since
        // character data may share the rest of that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }


    /**
     * @return  the gap length on the leading end of the sequence.
     */
    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // When end gaps are present, the whole of int 0 is the leading gap count.
        return getInt(0);
    }

    /**
     * @return the gap length on the trailing end of the sequence.
     */
    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // Trailing gaps are whatever the total length leaves after the leading gaps and the stored
        // characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * @return the leading trim's length.
     */
    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * @return the trailing trim's length.
     */
    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored directly after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * a value of Integer.MIN_VALUE means that the quality is not known.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
        if (!hasEndGaps())
            return getSequenceQualityIgnoringEndGaps(index);
        int lengthUntilInside = getLeadingGapsLength();
        // End gap positions have no quality, so Integer.MIN_VALUE is returned for them.
        if (index < lengthUntilInside)
            return Integer.MIN_VALUE;
        index -= lengthUntilInside;
        int insideLength = getInternalSequenceLength();
        if (index < insideLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        // The quality is the packed value divided by the state count; see getData.
        return getDataForCharAt(index) / getStates().length;
    }

    /**
     * this is a merged version of charAt and getSequenceQuality for speed.
     * the character is returned in the low byte; if the sequence has qualities,
     * the quality is added shifted left by 8 bits.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength)
            result = states[data];
        else
            result = states[data % statesLength];
        if (!hasSequenceQualities())
            return result;
        // The quality goes in the bits from 8 up, and the character stays in the low byte.
        int quality = data / statesLength;
        result += (quality << 8);
        return result;
    }

    /**
     * Count gaps between (inclusive) startIndex and endIndexExclusive.  This
     * will work over leading and trailing gaps properly.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly inside one end gap region is all gaps.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
            return endIndexExclusive - startIndex;

        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal positions are scanned only when '-' is in the character set; if it is not, no
        // stored character can be a gap.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++)
                if (charAt(i) == '-')
                    gapCount++;
        }
        return gapCount;
    }

    /**
     * @param index Index within this object, 0-based to this.length()
     * @return true for the case where the index is representing a leading or trailing gap.
     * @throws IndexOutOfBoundsException if index is <0 or >=length()
     */
    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps())
            return false;
        if (index < getLeadingGapsLength()) {
            if (index < 0)
                throwIndexOutOfBoundsException(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length())
                throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // isEndGap is checked first, so end positions are never decoded and out-of-range indexes
        // throw from there.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
