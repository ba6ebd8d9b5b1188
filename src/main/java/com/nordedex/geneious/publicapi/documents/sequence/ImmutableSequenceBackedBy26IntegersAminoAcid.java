/*
 * Stores one amino acid sequence bit-packed into twenty-six int fields, while the layout
 * parameters (bit width of length fields, bits per character, end-gap mode, trims, character set,
 * name pattern) live in static fields shared by every instance. Each instance's bits hold, in
 * order, an optional leading-gap count and total length, the internal length in the low bits of
 * its integer, the packed character codes, optional leading and trailing trim lengths, and then
 * name data. Readers such as charAt and getData locate bits through getCharSequenceDataBitOffset
 * and fetch integers through getInt. The static setters must run before any instance is read,
 * because every offset and mask is derived from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy26IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Twenty-six ints give 832 bits of per-instance storage; bit n of the packed layout is bit (n
     * & 31) of the integer at index n >> 5.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22, data23, data24, data25, data26;

    /**
     * These statics are class-wide, so changing any of them reinterprets the bits of every
     * existing instance of this class at once.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit position where the first character code starts; it is recomputed whenever the length bit
     * width or the end-gap settings change.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * Zero means a total length of zero, -1 means each instance stores its own total length in
     * integer 1, and any other value is a fixed total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy26IntegersAminoAcid() {
    }

    public int getInt(int index) {
        // A switch over named fields stands in for an array index; any index outside 0 to 25 falls
        // through to the exception.
        switch(index)   {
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
            case 23: return data24;
            case 24: return data25;
            case 25: return data26;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
    }

    public void setInt(int index, int data) {
        switch(index)   {
            case 0: data1 = data;return;
            case 1: data2 = data;return;
            case 2: data3 = data;return;
            case 3: data4 = data;return;
            case 4: data5 = data;return;
            case 5: data6 = data;return;
            case 6: data7 = data;return;
            case 7: data8 = data;return;
            case 8: data9 = data;return;
            case 9: data10 = data;return;
            case 10: data11 = data;return;
            case 11: data12 = data;return;
            case 12: data13 = data;return;
            case 13: data14 = data;return;
            case 14: data15 = data;return;
            case 15: data16 = data;return;
            case 16: data17 = data;return;
            case 17: data18 = data;return;
            case 18: data19 = data;return;
            case 19: data20 = data;return;
            case 20: data21 = data;return;
            case 21: data22 = data;return;
            case 22: data23 = data;return;
            case 23: data24 = data;return;
            case 24: data25 = data;return;
            case 25: data26 = data;return;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
    }

    public int getNumberOfIntegersOfStorage() {
        return 26;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at twenty-six fields, so the integer count can never be changed.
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
        // The -1 mode reads the per-instance total from integer 1, which sits after the
        // leading-gap count in integer 0.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthOfSequenceIncludingEndGaps;
        }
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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of the low n bits one bit at a time; for n = 3 it goes 0, 1, 3, 7.
        lengthMask = 0;
        for(int i=0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask *= 2;
            lengthMask++;
        }
        // The offset is the length bits, plus 32 for the leading-gap integer when end gaps exist,
        // plus another 32 when each instance stores its own total length; for example 10 length
        // bits in -1 mode give 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 :  0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both setters recompute the offset, so whichever of them runs last sees both settings and
        // the two may be called in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 :  0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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

    /**
     * Total bits of char sequence
     * @return the total bits used to store the char sequence
     */
    private int getTotalCharSequenceBits() {
        // Number of bits occupied by the character codes; trim and name data begin immediately
        // after them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps and after the internal run report '-', and the index
        // is shifted so it counts from the first stored character.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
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
        // Codes at or beyond the state count are reduced modulo the count, dropping any quality
        // factor stored above the character.
        if(data < states.length) {
            return states[data];
        } else {
            return states[data%states.length];
        }
    }

    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, final int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, with 5 bits per character, an offset of 10 and a start index of 6, the
        // first code begins at bit 40, which is bit 8 of integer 1.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = (startingBit & 0x1f);

        int currentInteger = getInt(currentIntegerIndex);

        // After the shift the next code sits in the low bits, and currentBitsLeft counts how many
        // unread bits of this integer remain.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        // Mask of the low bitsPerChar bits; for 5 bits it is 31.
        int dataMask = (1 << bitsPerChar) - 1;
        int thisDataIndex = offsetIntoDataArrays;
        int statesLength;
        char[] states = getStates();
        statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                // Callers that pass a qualities array get zeros in the requested range when the
                // layout carries no quality.
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte) 0);
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A code that straddles two integers takes its high bits from the rest of the
                    // current integer and its low bits from the next one, matching
                    // getDataForCharAt.
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Each code indexes the state table directly here, because without quality a code
                // is always a plain state index.
                characters[thisDataIndex++] = (byte) (states[thisData]);
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;

            // With 4, 8 or 16 states, the character sits in the low 2, 3 or 4 bits and the quality
            // in the bits above, so masks and shifts replace division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8){
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16){
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {

                    characters[thisDataIndex] = (byte) (states[thisData & stateMask]);
                    if(qualities != null) {
                        qualities[thisDataIndex] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    // For other state counts a code is quality times the state count plus the
                    // state, so 47 with 20 states gives quality 2 and state 7; quality is capped
                    // at 255 to fit a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
                    }
                    characters[thisDataIndex] = (byte) (states[thisData]);
                    if(qualities != null) {
                        qualities[thisDataIndex] = (byte) (quality);
                    }
                }
                thisDataIndex++;
            }
        }
    }


    int getDataForCharAt(final int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        // Locates the integers holding the first and last bits of the code so the single-integer
        // and straddling cases can be told apart.
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = (startingBit & 0x1f);

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
           // the data is fully within 1 integer so just take the required number of bits and return
           int dataMask = (1 << bitsPerChar) - 1;
           data1 = data1 & dataMask;
           return data1;
        }

        // A code of at most 32 bits can span at most two adjacent integers.
        assert startingIntIndex == finishIntIndex-1;

        // we now know the data is across 2 integers
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);

        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same extraction as getDataForCharAt, but with an explicit start bit and width; it reads the
     * trim-length fields that follow the character codes.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = (startingBit & 0x1f);

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
           int dataMask = (1 << numberOfBits) - 1;
           data1 = data1 & dataMask;
           return data1;
        }

        assert startingIntIndex == finishIntIndex-1;

        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);

        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    public int getTrimDataBitOffset() {
       // Trims follow the characters; for example, with an offset of 10, 5 bits per character and
       // 100 characters, the trims start at bit 510.
       return getCharSequenceDataBitOffset() +  getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
       // Two trim fields, each as wide as a length field, come before the name data when trims
       // exist; with 10 length bits, name data starts 20 bits after the trim offset.
       return getTrimDataBitOffset() +  (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    @Override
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

    public boolean contains(char c) {
        // '-' is reported as present whenever the layout has end gaps, without checking that
        // either gap length is above zero.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        // Characters outside the set's index table, or mapped to a negative index, cannot be
        // stored, so the scan over packed codes is skipped.
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacter.length){
            return false;
        }
        if(indexByCharacter[c] < 0){
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every position outside the internal run is an end gap, so the difference between the
            // two lengths counts them.
            count += length() - getInternalSequenceLength();
        }

        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacter.length){
            return count;
        }

        if(indexByCharacter[c] < 0){
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length lives in integer 0 without end gaps, in integer 1 after the
        // leading-gap count, or in integer 2 when integer 1 also holds a per-instance total; only
        // the low length bits are kept because character data may share that integer.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after the leading gaps (integer 0) and
        // the internal run.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored directly after the leading trim, one length field further
        // on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the sequence quality at a position in the sequence, or Integer.MIN_VALUE for end gaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Callers get Integer.MIN_VALUE for end-gap positions; positions inside the internal run
        // go to getSequenceQualityIgnoringEndGaps, which throws UnsupportedOperationException here
        // because hasSequenceQualities reports false.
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
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the sequence quality at a position in the sequence ignoring end gaps.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the code divided by the state count, matching the packing that getData
        // decodes.
        return data / getStates().length;
    }

    /**
     * Gets both a base letter (bases only for nucleotide sequences)
     * and quality at the given index, with the quality shifted into the bits above the character.
     *
     * @param characterIndex index into sequence - does not include end gaps.
     * @return the character and quality
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            // Quality is placed above the low 8 bits; for example 'A' (65) with quality 30 gives
            // 65 + 7680 = 7745.
            int quality = data / statesLength;
            result += (quality << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that ends before the leading gaps or starts at or after the trailing gaps is
        // entirely gaps.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // The parts of the range inside the end gaps are counted directly and then clipped off, so
        // the scan below covers only the internal run; for example, with 3 leading gaps, trailing
        // gaps starting at 13 and the range [1, 16), this adds 2 + 3 and then scans positions 3 to
        // 12.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Internal positions are scanned for '-' only when the character set can store a gap at
        // all.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i < endIndexExclusive; i++) {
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
            // Bounds are checked only inside the end-gap branches, so a negative index or one past
            // the length throws through the helper rather than returning true.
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
        // End gaps short-circuit, so charAt is consulted only for positions that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is kept in a static field, so one value is shared by every instance of this
     * class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
