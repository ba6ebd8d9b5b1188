/*
 * Stores an immutable amino acid sequence as a bit-packed record spread over twelve int fields,
 * treated as one 384-bit store. The layout parameters are static, so all instances of this class
 * share one layout: bits per character, width of the length field, whether end gaps and trims are
 * present, and the character set. The Static-suffixed setters configure that shared layout.
 * Per-instance reads go through getInt, which extracts length fields, character codes, trims and
 * name data at computed bit offsets.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Used to store data objects for memory efficiency.
 */
@SuppressWarnings(value = "unchecked")
class ImmutableSequenceBackedBy12IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    //12 integers of packed storage; their layout depends on whether the sequence has end gaps and trims

    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12;

    /**
     * Layout values shared by every instance; lengthOfSequenceIncludingEndGaps is 0, -1 (each
     * instance keeps its own total in int 1), or a common total length.
     */
    private static int numberOfBitsUsedToStoreLength, bitsPerCharIncludingQuality, lengthMask, charDataBitOffset, lengthOfSequenceIncludingEndGaps;
    private static boolean hasEndGaps, hasTrims;
    private static char[] characters;

    /**
     * Kept alongside the cached characters array so that contains, count and countGaps can look up
     * character indices without rebuilding them.
     */
    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    public ImmutableSequenceBackedBy12IntegersAminoAcid() {
    }

    /**
     * Maps index 0..11 to the twelve fields, so bit b of the record lives in getInt(b >> 5) at
     * position b & 31.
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
        }
    }

    /**
     * Write counterpart of getInt, with the same 0..11 index range and the same exception for any
     * other index.
     */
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 12;
    }

    /**
     * Storage is fixed at twelve fields, so any call throws.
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

    /**
     * A static 0 gives 0 and a static -1 reads the per-instance total from int 1; any other static
     * value is returned as the shared total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else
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
     * Caches the set's character array so that decoding can index it directly without calling the
     * set each time.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds a mask of n low one-bits, for example n = 10 gives 1023. The character offset is
     * recomputed here and also in setHasEndGapsStatic, so it is correct once both have run, in
     * either order.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }

        // With end gaps, int 0 holds the leading gap length. When the total length is per-instance
        // (-1), int 1 holds it. The internal length then sits in the low bits of the next int, and
        // characters start right after it; for example, 10 length bits with per-instance totals
        // puts characters at bit 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps or at or beyond the internal sequence read as '-'; the
     * rest are shifted down by the leading gap count and decoded.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength) {
                return charAtIgnoringEndGaps(index);
            } else {
                return '-';
            }
        }
    }

    /**
     * A code at or above the state count has a quality folded above the state, so taking it modulo
     * the count recovers the state; with 4 states, code 9 gives state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    /**
     * Decodes a run of characters in one pass, walking a shifting window over the ints instead of
     * recomputing offsets for each character.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, with 5 bits per char and an offset of 12, index 4 starts at bit 32, which
        // is int 1 at position 0.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null)
            Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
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
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, the state sits in the low bits and the quality in the bits
            // above. For example, with 16 states the code 0x53 is state 3 with quality 5.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0f;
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
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if (qualities != null)
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    // For other state counts, the code is quality * statesLength + state, and the
                    // quality is capped at 255 to fit a byte; with 20 states, code 47 gives
                    // quality 2 and state 7.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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

    /**
     * Returns the raw code, state plus any quality, for one character. For example, 5 bits at bit
     * 30 end at bit 34, so 2 bits come from int 0 and are shifted left 3, and the low 3 bits of
     * int 1 are added.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            // A field can span at most two adjacent ints.
            assert startingIntIndex == (finishIntIndex - 1);
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-int extraction as getDataForCharAt, but with an explicit start bit and width, and
     * used for the trim fields.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == (finishIntIndex - 1);
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * The trim fields follow directly after the last character bit.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim fields (leading, then trailing), each one length-field wide,
     * or starts at the trim offset when there are no trims.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' is present whenever there are end gaps. Other characters are scanned for only if the
     * character set has an index for them, so characters outside the set return false without a
     * scan.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps())
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length && indexByCharacter[c]>=0) {
            int length = getInternalSequenceLength();
            for (int i=0; i<length; i++) {
                if (charAtIgnoringEndGaps(i) == c)
                    return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Counts both leading and trailing end gaps at once, as the total length minus the
            // internal length, before the internal scan adds any stored '-' characters.
            count += length() - getInternalSequenceLength();
        }
        int [] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length && indexByCharacter[c]>=0) {
            int length = getInternalSequenceLength();
            for (int i=0; i<length; i++) {
                if (charAtIgnoringEndGaps(i) == c)
                    count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length is in the low bits of int 0 without end gaps, int 1 with a shared
        // total, or int 2 with a per-instance total; the mask removes the character bits that
        // share that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;

        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;

        // The trailing gap count is whatever is left of the total after the leading gaps (int 0)
        // and the internal characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;

        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;

        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indices inside the end gaps give Integer.MIN_VALUE rather than a quality; indices outside
     * 0..length()-1 throw.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        } else if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            } else {
                index -= leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength) {
                    return getSequenceQualityIgnoringEndGaps(index);
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    /**
     * Throws unless hasSequenceQualities reports true, which this class's own implementation never
     * does; otherwise the quality is the code divided by the state count.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the character into the low 8 bits and any quality above them; for example, 'A' (65)
     * with quality 30 gives 65 + 7680 = 7745.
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

    /**
     * For example, with 3 leading gaps and 10 internal characters the trailing gaps start at 13.
     * For the range [1, 15) this adds 2 leading gaps and 2 trailing gaps, then scans 3..12 for
     * '-'.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex; //either all leading gaps or all trailing gaps
        } else if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //only scan for internal gaps when the character set contains a gap character
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i=startIndex; i<endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps, this returns false and does no bounds check. With end gaps, out-of-range
     * indices are rejected only on the side where they fall into the gap regions.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps())
            return false;

        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * An end gap is reported before any call to charAt is made; any other position counts as a gap
     * only if it decodes to '-'.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Stores the accessor in the class-wide field, so one accessor serves all instances, and
     * getConstructorAccessorStatic returns that same value.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        this.constructorAccessor = _constructor;
    }

    private static ConstructorAccessor constructorAccessor;
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
