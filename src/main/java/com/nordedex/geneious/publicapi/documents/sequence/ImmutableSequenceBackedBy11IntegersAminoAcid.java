/*
 * Holds one amino-acid sequence packed bit by bit into eleven int fields, while the layout that
 * decides how those bits are read lives in static fields shared by every instance of the class.
 * All reads and writes of the storage go through getInt and setInt with a position from 0 to 10.
 * When present, the layout runs: a 32-bit leading-gap count, then a 32-bit total length, then the
 * internal length in the low bits of the next int, then characters of bitsPerChar bits each, then
 * two trim lengths, then name data. The cached character offset is recomputed by both
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so it is correct once both have
 * run, whatever their order. Each character value indexes the alphabet from getStates, and a
 * remainder step folds larger values back onto a state.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Instances carry only the eleven ints, so calling any static setter changes how every existing
 * instance of this class decodes its storage, not just new ones.
 */
@SuppressWarnings({"NullableProblems", "MismatchedReadAndWriteOfArray", "SuspiciousMethodCalls", "WeakerAccess"})
class ImmutableSequenceBackedBy11IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    // Addressed by position 0 to 10 through getInt and setInt, so their meaning depends on the
    // static layout; with end gaps, for example, data1 holds the leading gap count rather than the
    // internal length.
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
    // Width in bits of each stored length, used both for the internal length in the low bits of
    // its int and for each trim length.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    // All-ones mask over the low numberOfBitsUsedToStoreLength bits, rebuilt whenever that width
    // is set.
    private static int lengthMask;
    // Cached bit position of the first character, so that charAt and getData do not rebuild it on
    // every call.
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // A value of 0 reports the total length as 0, -1 means each instance keeps its own total in
    // int 1, and any other value is a total shared by every instance.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    // Held statically, so one accessor serves every instance of this class.
    private static ConstructorAccessor constructorAccessor;

    // Leaves every int at zero; within this class only setInt writes them.
    public ImmutableSequenceBackedBy11IntegersAminoAcid() {
    }

    @Override
    public int getInt(int index) {
        // Maps positions 0 to 10 onto the fields; any other index, negatives included, throws
        // IllegalArgumentException instead of reaching a neighbouring field.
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 11");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Uses the same mapping as getInt, with the same bound on the index.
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 11");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Fixed by the field count, so a layout needing any bit past 11*32-1 = 351 makes getInt
        // throw.
        return 11;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The field count cannot change, so resizing always throws.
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
        // Returns 0 when the static total is 0, reads this instance's own total from int 1 when it
        // is -1, and otherwise returns the shared static total.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, markers 0 and -1 included, without reading the instance.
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
        // Caches the character array so that decoding indexes it directly instead of asking the
        // character set on each call.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds n low one-bits by doubling and adding one; n=5 steps through 1, 3, 7, 15, 31, and
        // n=32 wraps to -1, which has every bit set.
        lengthMask = 0;
        for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Characters start after the length bits, plus 32 for the leading-gap int when end gaps
        // are used, plus 32 more when the total is stored per instance; for example 16 length bits
        // with end gaps and a -1 total give 16+32+32=80, which is bit 16 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Repeats the offset formula so the cached value matches whichever of the two setters runs
        // last.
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
        // Scales with this instance's internal length, so trim and name offsets differ between
        // instances of the same class.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps every index maps straight to stored data.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With leading 3 and internal 5, index 2 gives '-', index 4 reads internal index 1, and
        // index 8 lies past the data and gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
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
        // Values at or above the alphabet size carry extra bits above the state, and the remainder
        // picks the state; with 20 states, a value of 45 gives states[5].
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Note: this method ignores end gaps.  Adjust the <code>internalStartIndex</code> param to take account of end gaps
     * @param internalStartIndex the index of the sequence data <b>excluding end gaps</b> at which we want to start getting the data
     * @param sizeOfDataToGet the number of data points we want to get
     * @param characters the destination array for the character data
     * @param qualities the destination array for quality data (null if we want to ignore quality data)
     * @param offsetIntoDataArrays offset into the character and qualities arrays at which we start writing the data we get.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        // Each character takes bitsPerChar bits; >> 5 picks the int and & 0x1F the bit inside it,
        // so index 10 at 5 bits with offset 16 starts at bit 66, which is int 2, bit 2.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;

        int currentInteger = getInt(currentIntegerIndex);
        // Shifts away the bits below the first character so that the next character always sits in
        // the low bits, with currentBitsLeft counting the valid bits that remain.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }

            int bitsLeftAfterThis;
            int thisData;
            int bitsFromSecondInt;
            for (int i=0; i<sizeOfDataToGet; i++) {
                // A negative result means the character straddles into the next int.
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The leftover bits of the current int become the high part and the low bits
                    // of the next int the low part, as in getDataForCharAt; at 5 bits per char
                    // with 2 bits left, bitsFromSecondInt is 3, the value is
                    // (leftover<<3)+(next&7), and 29 bits remain.
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // The state char is narrowed to one byte as it is written.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            int quality;
            int bitsLeftAfterThis;
            int thisData;
            int bitsFromSecondInt;
            for (int i=0; i<sizeOfDataToGet; i++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                }
                else {
                    quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) quality = 255;
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte) quality;
                }
                offsetIntoDataArrays++;
            }
        }
    }

    // Returns one character's raw value, including any bits above the state; if a character starts
    // at bit 30 with 5 bits, the finish bit is 34, int 0 supplies its top 2 bits,
    // bitsFromSecondInt is 3, and the result is (top2<<3)+(int1&7).
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
        }
        else {
            // A value of at most 32 bits spans no more than two ints, because the finish bit lies
            // bitsPerChar-1 bits past the start.
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            data1 = (data1 <<  bitsFromSecondInt) + data2;
        }
        return data1;
    }

    // Performs the same two-int extraction as getDataForCharAt for any bit range, and is used here
    // to read the trim lengths.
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
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            data1 = (data1 <<  bitsFromSecondInt) + data2;
        }
        return data1;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields start right after the last character, so their position depends on this
        // instance's internal length.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
    @Override
    public int getNameDataBitOffset() {
        // Name data follows two trim lengths of numberOfBitsUsedToStoreLength bits each, or
        // directly follows the characters when the class has no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First trailing-gap index in end-gap coordinates; without end gaps the leading count is
        // 0, so this equals the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(final char c) {
        // If we have end gaps then we can short circuit here without looking at the data.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the alphabet will never be contained
        if(c >= 0 && c < indexByCharacter.length) {
            // If the character is not in this alphabet we can give up
            if(indexByCharacter[c] < 0) {
                return false;
            }
            // Decodes each internal character in turn, so the cost grows with the internal length.
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param c a character in the sequence
     * @return The number of occurrences of the given character in this sequence
     */
    @Override
    public int count(final char c) {
        int count = 0;
        // If we have end gaps then we can short circuit here without looking at the data.
        if(c == '-' && hasEndGaps()) {
            // Length minus internal length is the leading plus trailing gap count, so a total of
            // 100 with 80 internal characters adds 20; any '-' stored inside the data is counted
            // by the scan below.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the alphabet will never be contained
        if(c >= 0 && c < indexByCharacter.length) {
            // If the character is not in this alphabet we can give up
            if(indexByCharacter[c] < 0) {
                return count;
            }

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }


    // Chooses the int that holds the length: int 0 without end gaps, int 1 with end gaps and a
    // shared total, and int 2 when int 1 holds a per-instance total; only the masked low bits are
    // the length, and the bits above belong to character data.
    @Override
    public int getInternalSequenceLength() {
        //noinspection PointlessBooleanExpression,ConstantConditions
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps the leading count occupies the whole of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With a total of 100, leading 10 and internal 80, this gives 10.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first field after the characters.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim sits directly after the leading trim field.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the quality score for the base at position <i>i</i>, or Integer.MIN_VALUE for an end gap.
     * Throws an UnsupportedOperationException if this sequence has no quality scores.
     *
     * @param   index           Index of the quality score to return.
     * @return  the quality score for the base at position <i>i</i>.
     * @throws  IndexOutOfBoundsException
     * @throws  UnsupportedOperationException
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the length including end gaps, and gap positions return
        // Integer.MIN_VALUE before any quality is read.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }


    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities is false for this class, so this throws
        // UnsupportedOperationException whenever it is reached.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int result;

        // Uses the same remainder step as charAtIgnoringEndGaps, so values above the alphabet size
        // still map to a state.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        if (data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            // the quality goes above the character, which occupies the low byte
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // Ranges lying wholly before the leading gaps end or wholly at or after the trailing start
        // consist only of gaps and return their size without being scanned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // With leading 3 and internal 5 (trailing start 8), the range [1,10) adds 2 here and 2
        // below, then scans only indices 3 to 7.
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Interior positions are scanned only when '-' is in the alphabet; otherwise no stored
        // character can be a gap.
        if (indexByCharacter['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        // Negative indices fall below any leading count, so they reach this branch and call
        // throwIndexOutOfBoundsException, while indices at or past length do the same in the
        // trailing branch; without end gaps the method returns false with no bounds check.
        if (index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Short-circuits, so end gaps are answered without decoding character bits.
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
