package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Used when:
 * * Char Set = nucleotides.
 * * No sequence quality
 * * Number of characters not large enough to require 17 or more integers of storage.
 */
class ImmutableSequenceBackedBy16IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    // The 16 ints of storage holding the packed length, end gap, character and trim data.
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

    // Only needs to be set once for all of these objects.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    @SuppressWarnings({"UnusedDeclaration"})
    public ImmutableSequenceBackedBy16IntegersNucleotide() {
    }


    /**
     * Fixed fields rather than an array. Index 0 to 15 maps to data1 to data16.
     */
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
            case 13:
                return data14;
            case 14:
                return data15;
            case 15:
                return data16;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }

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
            case 13:
                data14 = data;
                break;
            case 14:
                data15 = data;
                break;
            case 15:
                data16 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }


    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    /**
     * Storage is fixed at the 16 fields, so this always throws.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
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
        // -1 means the length is stored per object rather than in the static field.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            // we are using two ints to encode
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static value, including the -1 marker, unlike
     * getLengthOfSequenceIncludingEndGaps.
     */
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

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }


    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // These fields are static, so the values apply to every instance of this class.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;

        lengthMask = 0;
        // A loop rather than (1 << n) - 1: for n = 32 the shift form gives 0 because Java masks
        // the shift count, while the loop gives all 32 bits set. For n = 10 the mask is 1023.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }

        // Bit layout: optional 32-bit leading-gap count (int 0), optional 32-bit total length (int
        // 1, only when the static total is -1), then the internal-length field, then character
        // data, trims and name data. Example: 10 length bits, end gaps, total -1 gives 10 + 32 +
        // 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && (lengthOfSequenceIncludingEndGaps == -1)) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // Recomputed here as well as in setNumberOfBitsUsedToStoreLengthStatic because the offset
        // depends on both values, so the two setters can be called in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && (lengthOfSequenceIncludingEndGaps == -1)) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        // Positions before the leading gaps, and every position from the end of the stored
        // characters onward, read as '-' without a bounds check.
        if (index < leadingGapsLength) return '-';
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        // the data also holds quality above the state
        return states[data % states.length];
    }

    /**
     * Can only be used if we know that the complete range covers stored characters and not
     * end gaps or trims in the ImmutableSequence.
     *
     * @param index    The index to get from - this is not affected by offsets or end gaps or anything. It is
     *                 expected to be from 0 to  internalSequenceLength
     * @param length   the length of the range
     * @param chars    the destination byte array for the characters. Can not be null. However expected to have a
     *                 length of offsetIn + length
     * @param quals    another byte array for the quality values.
     * @param offsetIn Offset into the output arrays to start writing data.
     */
    @Override
    public void getData(int index, int length, byte[] chars, byte[] quals, int offsetIn) {
        if (length == 0) return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBitIndex = index * bitsPerChar;
        startingBitIndex += getCharSequenceDataBitOffset();

        //starting int index
        int currentIntegerIndex = startingBitIndex >> 5;

        //the offset into the start of the int
        int startBitOffset = (startingBitIndex & 31);

        //the current integer, shifted so that the first bit is the next to read.
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift so the vacated high bits are zero. When a value ends exactly on an int
        // boundary, the next read then finds 0 here and takes all its bits from the next int.
        currentInteger = currentInteger >>> startBitOffset;

        //the current number of bits left in the int. This is initially 32 - bits I am skipping over.
        int currentBitsLeft = 32 - startBitOffset;
        // Example: 3 bits per char gives a mask of 7.
        int dataMask = ((1 << bitsPerChar) - 1);

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {

            if (quals != null) {
                //reset quals array
                Arrays.fill(quals, 0, length, (byte) 0);
            }

            for (int i = 0; i < length; i++) {
                //number of bits left after reading the next char.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    //straight forward, we just update the currentBitsLeft and get a single char

                    thisData = currentInteger & dataMask;  // & because just interested in first bits.
                    currentInteger = currentInteger >>> bitsPerChar;  //reduce size to the remaining bits
                    currentBitsLeft = bitsLeftAfterThis; //update the new number of bits left
                } else {
                    // damn, we have to get hold of the next integer.

                    //bitsLeftAfterThis is negative here so making positive by - gives the number of bits
                    //still needed from the next int
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits left in this int become the high part of the value, and the low
                    // part is added from the next int.
                    thisData = currentInteger << bitsFromSecondInt;

                    //move to next int because we just consumed the rest of this one
                    currentIntegerIndex++;

                    //get the new int in, this is our new source.
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt; //we have all the readable bits left

                    //& to get the 'current' bits: ie those at the start of the new integer and add the missing low bits to our current data
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);

                    currentInteger = currentInteger >>> bitsFromSecondInt; //shift out the bits we just read.
                }

                // No quality is packed in this branch, so the stored value is used directly as a
                // state index.
                chars[offsetIn++] = (byte) states[thisData];

            }


        } else {
            // we need to decode the qualities

            boolean useStateMask;

            //these are used to decode qualities
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, the stored value is state + quality * statesLength, so a
            // mask and shift give the same result as % and /. Example: 13 with 4 states is state
            // 1, quality 3.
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

            for (int i = 0; i < length; i++) {
                //number of bits left after reading the next char.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    //straight forward, we just update the currentBitsLeft and get a single char

                    thisData = currentInteger & dataMask;  // & because just interested in first bits.
                    currentInteger = currentInteger >>> bitsPerChar;  //reduce size to the remaining bits
                    currentBitsLeft = bitsLeftAfterThis; //update the new number of bits left
                } else {
                    // damn, we have to get hold of the next integer.

                    //bitsLeftAfterThis is negative here so making positive by - gives the number of bits
                    //still needed from the next int
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    //move to next int because we just consumed the rest of this one
                    currentIntegerIndex++;

                    //get the new int in, this is our new source.
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt; //we have all the readable bits left

                    //& to get the 'current' bits: ie those at the start of the new integer and add the missing low bits to our current data
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);

                    currentInteger = currentInteger >>> bitsFromSecondInt; //shift out the bits we just read.

                }

                if (useStateMask) {
                    chars[offsetIn] = (byte) states[thisData & stateMask];
                    if (quals != null) {
                        quals[offsetIn] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int qual = 0;
                    if (thisData >= statesLength) {
                        qual = thisData / statesLength;
                        // Clamped so the byte cast keeps 255 instead of wrapping to a small value.
                        if (qual > 255) {
                            qual = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    chars[offsetIn] = (byte) states[thisData];
                    if (quals != null) {
                        quals[offsetIn] = (byte) qual;
                    }

                }

                offsetIn++;
            }
        }
    }

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBitIndex = index * bitsPerChar;
        startingBitIndex += getCharSequenceDataBitOffset();
        int endingBitIndex = startingBitIndex + bitsPerChar - 1;
        //starting int array index
        int startingIntIndex = startingBitIndex >>> 5;
        int endingIntIndex = endingBitIndex >>> 5;
        //the offset into the start of the int
        int startingBitOffset = (startingBitIndex & 31);


        int data = getInt(startingIntIndex);

        if (startingIntIndex == endingIntIndex) {
            data = data >>> startingBitOffset;
            int dataMask = ((1 << bitsPerChar) - 1);
            data &= dataMask;

            return data;
        } else {
            // A value of at most 32 bits can span no more than two adjacent ints.
            assert (startingIntIndex == endingIntIndex - 1);

            // Example: a 3-bit value at bit 62 ends at bit 64, so 1 bit comes from int 2 and bits
            // 62 and 63 of int 1 are the high part.
            int bitsFromSecondInt = (endingBitIndex & 31) + 1;

            data = data >>> startingBitOffset;
            int d2 = getInt(endingIntIndex);
            d2 &= (1 << (bitsFromSecondInt)) - 1;

            // Bits from the first int form the high part and bits from the second int the low
            // part. getData assembles split values the same way, so the two must change together.
            return (data << bitsFromSecondInt) + d2;
        }
    }

    private int getIntegerFromBits(int startingBitIndex, int bitsPerEntry) {
        int endingBitIndex = startingBitIndex + bitsPerEntry - 1;
        //starting int array index
        int startingIntIndex = startingBitIndex >>> 5;
        int endingIntIndex = endingBitIndex >>> 5;
        //the offset into the start of the int
        int startingBitOffset = (startingBitIndex & 31);
        int data = getInt(startingIntIndex);
        if (startingIntIndex == endingIntIndex) {
            data = data >>> startingBitOffset;
            int dataMask = ((1 << bitsPerEntry) - 1);
            data &= dataMask;

            return data;
        } else {
            assert (startingIntIndex == endingIntIndex - 1);

            int bitsFromSecondInt = (endingBitIndex & 31) + 1;

            data = data >>> startingBitOffset;
            int d2 = getInt(endingIntIndex);
            d2 &= (1 << (bitsFromSecondInt)) - 1;

            return (data << bitsFromSecondInt) + d2;
        }
    }

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Example: character data at bit 74 with 20 chars of 3 bits puts trims at 134. With trims
        // and 10 length bits, name data starts at 154.
        return getTrimDataBitOffset() + (hasTrims() ? (this.getNumberOfBitsUsedToStoreLength() * 2) : 0);

    }


    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }


    public boolean contains(char c) {
        // End gaps are not stored characters, so '-' is answered from hasEndGaps before the scan.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character that is not a state of the set can never be stored, so the scan is skipped.
        if (c < 0 || c >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[c] < 0) {
            return false;
        }

        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Every end-gap position counts as one '-'.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacterCaseSensitive.length || indexByCharacterCaseSensitive[c] < 0) {
            return count;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }


    public int getInternalSequenceLength() {
        // The length field starts at bit 0 of its int, so masking without shifting is enough: int
        // 0 with no end gaps, int 1 after the leading-gap int, or int 2 when int 1 also holds the
        // total length.
        return (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)) & (getLengthMask());
    }


    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count takes the whole of int 0.
        int leadingEndGapsPlusMaybeTotal = getInt(0);
        return leadingEndGapsPlusMaybeTotal;
    }


    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever the total length leaves after the leading gaps and the stored
        // characters.
        int leadingEndGapsPlusMaybeTotal = getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        return leadingEndGapsPlusMaybeTotal;
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first and the trailing trim directly after it. Each uses the
        // same number of bits as the length field.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (i < 0 || i >= length()) {
            throw new IndexOutOfBoundsException("Index " + i + " is not in the range 0->" + length());
        } else {
            if (!hasEndGaps()) {
                return getSequenceQualityIgnoringEndGaps(i);
            } else {
                int leadingGapsLength = getLeadingGapsLength();
                if (i < leadingGapsLength) {
                    // Leading and trailing end gaps carry no quality and return Integer.MIN_VALUE.
                    return Integer.MIN_VALUE;
                }

                i -= leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (i < internalLength) {
                    return getSequenceQualityIgnoringEndGaps(i);
                }
                return Integer.MIN_VALUE;

            }
        }
    }


    int getSequenceQualityIgnoringEndGaps(int characterIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(characterIndex);
        // Example: a stored value of 13 with 4 states gives quality 3.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex1) {

        int data = getDataForCharAt(characterIndex1);
        char[] states = getStates();
        int statesLength = states.length;

        int ch;
        if (data < statesLength) {
            ch = states[data];
        } else {
            ch = states[data % statesLength];

        }
        if (hasSequenceQualities()) {
            int qual = data / statesLength;
            // The character sits in the low 8 bits and the quality starts at bit 8. Example: 'A'
            // (65) with quality 30 gives 65 + 7680 = 7745.
            ch += (qual << 8);
        }
        return ch;
    }

    public int countGaps(int startIndex, int endIndex) {
        int count = 0;
        // A range lying wholly inside the leading or trailing gaps is all gaps.
        if (endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) return endIndex - startIndex;
        if (startIndex < getLeadingGapsLength()) {
            count += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndex > getTrailingGapsStartIndex()) {
            count += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If '-' is not in the character set, no stored character can be a gap, so only the end
        // gaps counted above apply.
        if (indexByCharacterCaseSensitive['-'] < 0) return count;
        for (int i = startIndex; i < endIndex; i++) {
            if (charAt(i) == '-') {
                count++;
            }
        }
        return count;
    }

    public boolean isEndGap(int index) {
        if (!hasEndGaps()) return false;
        if (index < getLeadingGapsLength()) {
            // Bounds are checked only for indices in the gap regions. An index inside the stored
            // characters returns false without a check.
            if (index < 0) throwIndexOutOfBoundsException(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructorAccessor) {
        constructorAccessor = _constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
