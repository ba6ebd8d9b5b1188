/*
 * Holds one immutable nucleotide sequence with per-residue qualities, packed as bits into nine int
 * fields and decoded on demand. Layout settings (length-field width, bits per character, character
 * set, end-gap mode, trim presence, name pattern) live in static fields, so every instance of this
 * class shares them. They must be set through the *Static setters before instance data can be
 * decoded. With end gaps, int 0 holds the leading gap count, and int 1 holds the total length when
 * the shared total is -1. The internal length field comes next, then the packed characters, then
 * two trim lengths, then the name data. Each packed value is a state index plus quality times the
 * number of states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy9IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The nine ints form a 288-bit store addressed by getInt and setInt with indexes 0 to 8; bit n
     * of the store is bit (n & 31) of int (n >> 5).
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    private int data8;
    private int data9;

    /**
     * Width of every length field: the internal length and each trim length.
     */
    private static int numberOfBitsUsedToStoreLength;
    // bits used per character, including its quality
    private static int bitsPerCharIncludingQuality;
    /**
     * All-ones mask of numberOfBitsUsedToStoreLength bits, used to cut the internal length out of
     * its int.
     */
    private static int lengthMask;
    /**
     * Bit where the packed characters start; recomputed whenever the length width or the end-gap
     * settings change.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means the total length reads as 0, -1 means each instance stores its own total in int 1,
     * and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char [] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    /**
     * Shared by all instances and only stored and returned through the static accessor pair at the
     * end of the class.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy9IntegersNucleotideGraph() {
    }

    /**
     * The switch maps index 0..8 onto the fields because the store is plain fields, not an array;
     * any other index throws.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch(index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    /**
     * Capacity is fixed by the nine fields, which is also why the setter below always throws.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true here, so getData takes its quality-decoding branch and
        // getSequenceQualityIgnoringEndGaps never throws its UnsupportedOperationException.
        return true;
    }

    /**
     * No chromatogram trace is held: the has* queries return false, the length is 0 and the value
     * getters throw UnsupportedOperationException.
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
        // A shared total of 0 reads as 0, -1 reads the instance's own total from int 1, and any
        // other value is returned as the shared total.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthOfSequenceIncludingEndGaps;
        }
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
        characterSet = _characters;
        // getStates returns this array, and its length is the divisor that separates state index
        // from quality in every decode.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // The loop builds an all-ones mask of the given width, e.g. width 10 gives 0x3FF; a width
        // of 32 gives -1, every bit set.
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask << 1) | 1;
        }
        // The offset is the length width plus 32 bits for the leading-gap int, plus 32 more when
        // the total is stored per instance; e.g. width 10 with end gaps and total -1 gives 74. The
        // same formula appears in setHasEndGapsStatic, so the two setters can be called in either
        // order.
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
     * How many total bits account for the sequence characters.
     *
     * @return how many total bits account for the sequence characters
     */
    private int getTotalCharSequenceBits() {
        // Number of bits the packed characters take, which positions the trim data that follows
        // them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, positions map straight onto stored characters; with them, indexes in
        // the leading or trailing gap region return '-' and the rest are shifted by the leading
        // gap count.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength) {
                return charAtIgnoringEndGaps(index);
            }
            else {
                return '-';
            }
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        final char[] states = characters;
        // A packed value below the state count has quality 0 and indexes states directly; larger
        // values carry quality in their upper part, which the modulo removes.
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }
    }

    /**
     * Get data from the sequence. If qualities is null then it is ignored. Does not set end gaps in data array.
     *
     * @param internalStartIndex - the start index to start getting data
     * @param sizeOfDataToGet - the amount of data to get
     * @param characters - the array to write the character data to
     * @param qualities - the array to write the quality data to. Optional.
     * @param offsetIntoDataArrays - offset of where to start writing into the data arrays.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte [] characters, byte [] qualities, int offsetIntoDataArrays) {
        // An empty request returns before getInt is called, so no store index is touched.
        if(sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // The bit position gives the int index (>> 5) and the bit inside it (& 0x1F);
        // currentInteger is pre-shifted so its low bits are always the next unread bits.
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int bitsFromSecondInt;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = (32 - startBitOffset);
        int data;

        final int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();

        final int statesLength = states.length;

        // note currentBitsLeft is bits left to use in currentInteger (not including new bits)

        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                // A value that fits in the bits left is masked off directly. Otherwise the
                // leftover bits of this int become the high part and the low bits of the next int
                // fill the rest. E.g. 6 bits per char with 4 bits left takes 2 bits from the next
                // int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    data = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    data = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    data += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[data];
            }
        }
        else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states the quality split is a mask and shift; e.g. with 4 states,
            // packed 45 gives state 45 & 3 = 1 and quality 45 >>> 2 = 11, the same as 45 % 4 and
            // 45 / 4.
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
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    data = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    data = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    data += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[data & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (data >>> stateBits);
                    }
                }
                else {
                    // For other state counts the split uses division and modulo, with the quality
                    // capped at 255 before it is stored as a byte.
                    int quality = 0;
                    if(data >= statesLength) {
                        quality = data / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        data %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[data];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }

    }

    /**
     * Returns the raw packed value for one internal position, quality included. Worked example:
     * offset 74, 6 bits per char, index 3 gives start bit 92 and finish bit 97. That is int 2 from
     * bit 28 and int 3 bits 0..1, so bitsFromSecondInt is 2.
     */
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            // A value never spans more than two ints, so bits per character can be at most 32.
            assert startingIntIndex == finishIntIndex - 1;
            final int bitsFromSecondInt = (finishBit & 0x1F) + 1;

            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;

            // Bits from the first int form the high part of the value and are shifted up past the
            // bits taken from the second int.
            return (data1 << bitsFromSecondInt) + data2;
        }

    }

    /**
     * Same two-int extraction as getDataForCharAt, but for an arbitrary bit range; used to read
     * the trim lengths.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            final int bitsFromSecondInt = (finishBit & 0x1F) + 1;

            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the packed characters.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim length fields, each numberOfBitsUsedToStoreLength wide,
        // or directly follows the characters when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps always contain '-' without scanning stored characters.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int [] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the character set's lookup range, or mapped to a negative index,
        // cannot be stored, so the scan is skipped.
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return false;
            }
        }
        else {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every end gap counts as '-': total length minus internal length is leading plus
            // trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int [] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return count;
            }
        }
        else {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 after the leading gap
        // count, or in int 2 when int 1 also holds the total; the mask keeps only the length
        // field's bits.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after the leading gaps in int 0 and the
        // stored characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the characters, and the trailing
        // trim is the next one.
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
        // Indexes are checked against the full length including end gaps; end-gap positions report
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length()); 
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength) {
                return getSequenceQualityIgnoringEndGaps(index);
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the packed value divided by the state count; e.g. with 4 states, packed 45
        // gives 11.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;

        final int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // The character goes in the low bits and the quality is shifted up by 8; e.g. with 4
            // states, packed 45 gives states[1] + (11 << 8), that is states[1] + 2816.
            return result + (quality << 8);
        }
        else {
            return result;
        }
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // return quick if the range does not include any characters
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // The range is clipped to the stored characters, adding the clipped end-gap parts to the
        // count. E.g. leading 3 and internal 5 put the trailing gaps at 8. Then [1,10) adds 2 + 2
        // and leaves [3,8) to scan.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        // if the gap is not in the character set then only end gaps count
        if(indexByCharacter['-'] < 0) {
            return gapCount;
        }

        for(int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indexes throw only inside these end-gap checks; when the sequence has no
        // end gaps this returns false without checking the index.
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
        // End gaps are reported first; otherwise the stored character is compared with '-'.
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
