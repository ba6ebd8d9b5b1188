/*
 * Stores one amino-acid sequence in sixteen int fields, treated as a 512-bit stream that is read
 * from the low bit of each int upward. The layout parameters live in static fields shared by every
 * instance of the class: bits used for lengths, bits per character, the end-gap and trim flags,
 * the character set and the name pattern. The set*Static methods must set that layout before any
 * instance is read, and changing them changes how every existing instance decodes. In stream order
 * the bits hold: an optional leading-gap int, an optional total-length int, the internal length,
 * the packed characters, two optional trim lengths, then name data. The readers (charAt, getData,
 * contains, count and the gap queries) decode through getInt and getDataForCharAt, and return '-'
 * for positions that fall in the end gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy16IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * data1 to data16 are storage ints 0 to 15 in getInt/setInt order; stream bit b is bit (b &
     * 31), counted from the low end, of int (b >> 5).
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
    private int data10;
    private int data11;
    private int data12;
    private int data13;
    private int data14;
    private int data15;
    private int data16;

    private static int numberOfBitsUsedToStoreLength; //set in setNumberOfBitsUsedToStoreLengthStatic
    private static int bitsPerCharIncludingQuality; //set in setCharactersAndBitsPerCharStatic
    private static int lengthMask;//set in setNumberOfBitsUsedToStoreLengthStatic
    /**
     * Bit where the character data starts: the length bits, plus 32 for the leading-gap int when
     * hasEndGaps, plus 32 more when the total length is stored per instance
     * (lengthOfSequenceIncludingEndGaps == -1).
     */
    private static int charDataBitOffset; //set in setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic
    private static boolean hasEndGaps; //set in setHasEndGapsStatic
    private static boolean hasTrims; //set in setHasTrimsStatic
    /**
     * 0 means the total length is zero, -1 means each instance keeps its own total in int 1, and
     * any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps; //set in setHasEndGapsStatic
    private static char[] characters; //set in setCharactersAndBitsPerCharStatic
    private static SequenceCharacterSets.CharacterSet characterSet; //set in setCharactersAndBitsPerCharStatic
    private static Object namePattern; //set in setCompactNamePatternStatic
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy16IntegersAminoAcid() {
        super();
    }

    @Override
    public int getInt(int index) {
        switch(index) {
            case 0: {
                return data1;
            }
            case 1: {
                return data2;
            }
            case 2: {
                return data3;
            }
            case 3: {
                return data4;
            }
            case 4: {
                return data5;
            }
            case 5: {
                return data6;
            }
            case 6: {
                return data7;
            }
            case 7: {
                return data8;
            }
            case 8: {
                return data9;
            }
            case 9: {
                return data10;
            }
            case 10: {
                return data11;
            }
            case 11: {
                return data12;
            }
            case 12: {
                return data13;
            }
            case 13: {
                return data14;
            }
            case 14: {
                return data15;
            }
            case 15: {
                return data16;
            }
            // Only indexes 0 to 15 exist, so any bit offset at or past 512 ends up here.
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than "+16);
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0: {
                data1 = data;
                return;
            }
            case 1: {
                data2 = data;
                return;
            }
            case 2: {
                data3 = data;
                return;
            }
            case 3: {
                data4 = data;
                return;
            }
            case 4: {
                data5 = data;
                return;
            }
            case 5: {
                data6 = data;
                return;
            }
            case 6: {
                data7 = data;
                return;
            }
            case 7: {
                data8 = data;
                return;
            }
            case 8: {
                data9 = data;
                return;
            }
            case 9: {
                data10 = data;
                return;
            }
            case 10: {
                data11 = data;
                return;
            }
            case 11: {
                data12 = data;
                return;
            }
            case 12: {
                data13 = data;
                return;
            }
            case 13: {
                data14 = data;
                return;
            }
            case 14: {
                data15 = data;
                return;
            }
            case 15: {
                data16 = data;
                return;
            }
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than "+16);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at the sixteen fields, so the integer count cannot change.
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
        // The -1 sentinel makes the total come from int 1, which sits right after the leading-gap
        // count in int 0.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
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
        characterSet = _characters;
        // characters caches the state array of the set; decoded values index into it.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits, for example n = 10 gives 1023; for n = 32 the loop
        // yields all ones, whereas (1 << 32) - 1 would be 0 because Java takes shift counts mod
        // 32.
        for (int i=0;i<numberOfBitsUsedToStoreLength;i++) {
            lengthMask=lengthMask*2+1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from each other's fields,
        // so the offset is only right once both have been called, in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0);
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
        // bitsPerChar times the internal length, for example 5 bits for 20 characters gives 100
        // bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(final int index) {
        // Positions before the leading-gap count, and at or past leading plus internal length,
        // read as '-'; the rest map to internal index - leading.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        final int index1 = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index1 < internalLength) {
            return charAtIgnoringEndGaps(index1);
        }
        return '-';
    }

    /**
     * Gets the character for the given index ignoring any possible end gaps
     */
    @Override
    public char charAtIgnoringEndGaps(final int index) {
        final int data = getDataForCharAt(index);
        char[] states = characters;
        // A stored value is quality * states.length + state index, so values beyond the table are
        // reduced modulo its length to get the state.
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // The stream is consumed low bit first: currentInteger is shifted right as bits are taken,
        // and currentBitsLeft counts how many unread bits remain in it.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = (currentInteger >>> startBitOffset);
        int currentBitsLeft = 32 - startBitOffset;
        final int dataMask = ((1 << bitsPerChar) - 1);
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                // A negative result means this character straddles two ints.
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Example with 5 bits per char and 2 bits left: the 2 leftover bits become the
                    // high bits (shifted left 3), and the low 3 bits of the next int fill the low
                    // bits, matching getDataForCharAt.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                // This path indexes states directly, without the modulo used by
                // charAtIgnoringEndGaps.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            //common cases are for character sets to use 4, 8 or 16 states - optimize this case so that we don't have to divide and get rid of the branches
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For a power-of-two state count, mask and shift equal modulo and divide: with 4
            // states, value 22 gives state 22 & 3 = 2 and quality 22 >>> 2 = 5, the same as 22 % 4
            // and 22 / 4.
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

            for(int i=0; i<sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                int quality;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // Any other state count uses a division; a quotient above 255 is clamped so it
                    // fits in the byte output.
                    quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255 ) {
                            quality = 255; //this is the best we can do because of the limitations on converting to byte array
                        }
                        thisData %= statesLength;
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
     * Example with 5 bits per char and a character starting at bit 30: bits 30 and 31 of int 0
     * become the top two bits, and the low 3 bits of int 1 (finish bit 34) are appended beneath
     * them.
     */
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = (data1 >>> startingBitOffset);
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = ((1 << bitsPerChar) - 1);
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            // A character is assumed to span at most two ints, which holds while bitsPerChar is 32
            // or less.
            assert startingIntIndex == finishIntIndex - 1;
            final int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same straddling logic as getDataForCharAt, but for any bit position and width; it is used to
     * read the two trim lengths.
     */
    private int getIntegerFromBits(final int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = (data1 >>> startingBitOffset);
        if (startingIntIndex == finishIntIndex) {
            final int dataMask = ((1 << numberOfBits) - 1);
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            final int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Example with 10 length bits and no end gaps: characters start at bit 10, and 20
        // characters at 5 bits each put the trim data at bit 110 and, with trims, the name data at
        // 110 + 20 = 130.
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // The two trim lengths take numberOfBitsUsedToStoreLength bits each, hence the shift left
        // by one.
        return getTrimDataBitOffset() + (hasTrims()?getNumberOfBitsUsedToStoreLength()<<1:0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }


    @Override
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return false;
            }

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // length() minus the internal length is leading plus trailing end gaps, all of which
            // count as '-'.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            // A character absent from the character set cannot occur in the packed data, so the
            // scan is skipped.
            if(indexByCharacter[c] < 0) {
                return count;
            }

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }


    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps, int 1 after the
        // leading-gap int, or int 2 when int 1 also holds the total; the mask strips the character
        // bits that share that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1? 2 : 1) : 0) & getLengthMask();
    }


    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }


    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            // Total minus leading gaps minus internal length; for example 30 - 4 - 20 = 6 trailing
            // gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }


    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }


    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored directly after the leading trim in the same width.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }


    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the length including end gaps; end-gap positions report
        // Integer.MIN_VALUE.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            final int index1 = index - leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index1 < internalLength) {
                return getSequenceQualityIgnoringEndGaps(index1);
            }
            return Integer.MIN_VALUE;
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false in this class, so this throws
        // UnsupportedOperationException for every non-gap index.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        } else {
            int data = getDataForCharAt(index);
            return data/getStates().length;
        }
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = (int)(states[data]);
        } else {
            result = (int)(states[data % statesLength]);
        }
        if(hasSequenceQualities()) {
            // With qualities the quality goes above the low 8 bits, for example 'A' (65) with
            // quality 3 gives 65 + 768 = 833; here hasSequenceQualities is false, so only the
            // character code is returned.
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }


    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly within the leading or trailing end gaps is all gaps.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Example with 3 leading gaps, internal length 10 (trailing gaps from 13) and range [1,
        // 16): adds 2 and 3, then scans only indexes 3 to 12.
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // When '-' is not in the character set, the internal characters cannot be gaps, so only
        // the clipped end-gap counts are returned.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for (int i = startIndex; i < endIndexExclusive; i++) {
            if (charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }


    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        // Indexes are bounds-checked only when they fall in a gap region; internal indexes return
        // false without a check.
        if(index<getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index>=getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean isGap(int index) {
        // End gaps are answered first; other positions are gaps only if the stored character is
        // '-'.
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
