/*
 * Stores one nucleotide sequence as a bit-packed record spread over nineteen int fields, read and
 * written by index through getInt and setInt. The layout settings (bits per length field, bits per
 * character, whether end gaps and trims exist, the character set) sit in static fields shared by
 * every instance, so the static setters must run before any instance is decoded. Changing them
 * changes how every existing instance reads. With end gaps, int 0 holds the leading gap count and
 * int 1 may hold the total length. The internal length comes next, then the character codes from
 * charDataBitOffset, then two trim lengths, then name data. Character reads go through
 * getDataForCharAt, and charAt, count, contains and the gap queries build on it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable nucleotide sequence whose length, end gaps, character data and trims are packed into 19 int fields.
 * Layout settings are shared by all instances through static fields.
 **/
class ImmutableSequenceBackedBy19IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * The nineteen ints form one bit store: bit n lives in the field at index n>>5, at bit
     * position n&31, as addressed by getInt and the bit readers below.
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
    private int data17;
    private int data18;

    private int data19;

    /**
     * Width of the internal length field, and also of each of the two trim fields.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; for example, 10 bits gives 1023.
     */
    private static int lengthMask;
    /**
     * First bit of the character codes; both layout setters recompute it, so whichever runs last
     * sees the current values of both.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0, and -1 means each instance keeps its
     * total length in int 1. Any other value is a total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy19IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // Maps index 0 to data1 through index 18 to data19; any other index throws, so bit reads
        // past bit 607 fail here.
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
            default: throw new IllegalArgumentException("invalid index " +index + ". Expected less than 19");
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0: data1 = data;return;
            case 1: data2 = data;return;
            case 2: data3 = data;return;
            case 3: data4 = data;return;
            case 4: data5 = data;return;
            case 5: data6 = data;return;
            case 6: data7 = data;return;
            case 7: data8 = data;return;
            case 8: data9 = data;return;
            case 9: data10 =data;return;
            case 10: data11 = data;return;
            case 11: data12 = data;return;
            case 12: data13 = data;return;
            case 13: data14 = data;return;
            case 14: data15 = data;return;
            case 15: data16 = data;return;
            case 16: data17 = data;return;
            case 17: data18 = data;return;
            case 18: data19 = data;return;
            default: throw new IllegalArgumentException("invalid index "+index + ". Expected less than 19");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 19;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at the nineteen fields, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    @Override
    public boolean hasSequenceQualities() {
        // Because this is always false, getData takes the no-quality branch and
        // getSequenceQualityIgnoringEndGaps throws.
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
        // Resolves the -1 sentinel to the per-instance value;
        // getLengthOfSequenceIncludingEndGapsStatic returns the raw setting instead.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {//-1 means the length is stored per instance in the second integer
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
        // The state array is cached so that character lookups do not go back to the character set;
        // getStates hands out this same array.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Each pass shifts in one more set bit: for 3 bits the mask goes 0, 1, 3, 7. At 32 bits
        // the int arithmetic wraps to -1, which has all bits set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }

        // The offset is the length bits, plus 32 for the leading gap int, plus another 32 when the
        // total length is stored per instance; for example, 20 + 32 + 32 = 84.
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
     * For example, 3 bits per character times 100 characters gives 300 bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Positions before the leading gap count and after the internal characters read as '-'; no
        // bounds check is made here.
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
        return  '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes at or beyond the number of states wrap around; with 4 states, code 6 gives
        // states[2].
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning at once for a zero size avoids reading any int at the start bit.
        if(sizeOfDataToGet==0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // The shift picks the int and the mask picks the bit within it; for example, bit 84 gives
        // int 2 at bit 20, which leaves 12 bits in that int.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // After this unsigned shift, and after each later one, only the currentBitsLeft low bits
        // are meaningful and the rest are zero.
        currentInteger>>>=startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;

        // For quality data, we need to split the data into character and quality.
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            // Any quality array passed in is zero-filled, since this branch decodes no qualities.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for(int i = 0; i < sizeOfDataToGet; i++) {
                //read through the data
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                // The code fits in the bits left in the current int, so it is masked off and those
                // bits are shifted away.
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger>>>=bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //we overlap an integer boundary, need to read in the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // For a code that straddles two ints, the bits left in the first int become
                    // its high part and the low bits of the next int fill in below them. For
                    // example, with 2 bits left and 3 bits per character, the code is first << 1
                    // plus bit 0 of the next int.
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData+= (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                // Each code is stored as the byte value of its state character.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }

        } else {
            // When there are 4, 8 or 16 states, the character and quality can be split
            // with a mask and a shift instead of a division.
            boolean useStateMask;
            int stateMask, stateBits;
            // With 4, 8 or 16 states, the low bits hold the state and the rest hold the quality.
            // For example, with 4 states, code 13 gives state 1 and quality 3.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i = 0; i < sizeOfDataToGet; i++) {
                //read through the data
                int thisData, bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //we overlap an integer boundary, need to read in the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int thisQuality = 0;
                    // Otherwise division splits the code; with 5 states, code 23 gives quality 4
                    // and state 3. The quality is capped at 255 so it fits in a byte.
                    if(thisData >= statesLength) {
                        thisQuality = thisData / statesLength;
                        if(thisQuality > 255) {
                            thisQuality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)thisQuality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * @param index The index of the char required relative to the internal sequence data and that is already adjusted for leading gaps
     * @return the data that represents the character at index (as it would be stored pre-lookup and includes quality)
     */
     int getDataForCharAt(int index) {
        // For example, with an offset of 21 and 3 bits per character, index 3 spans bits 30 to 32.
        // That is bits 30 and 31 of int 0 plus bit 0 of int 1, and the result is (int0 >>> 30) <<
        // 1 plus (int1 & 1).
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1>>>=startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1&=dataMask;
            return data1;
        }
        // A code of at most 32 bits can touch no more than two adjacent ints.
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2&=(1<<bitsFromSecondInt) - 1;
        return (data1<<bitsFromSecondInt) + data2;
    }

      /**
       * Uses the same straddling read as getDataForCharAt, but for an arbitrary start bit and
       * width; the trim lengths are read with it.
       */
      private int getIntegerFromBits(int startingBit,int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1>>>=startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1&=dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2&=(1<<bitsFromSecondInt) - 1;
        return (data1<<bitsFromSecondInt) + data2;
    }


    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows directly after the last character code; for example, 84 + 300 puts it
        // at bit 384.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // With trims present, two length-width fields come before the name data; for example, with
        // 20-bit lengths, 384 + 40 = 424.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * The length counts the end gaps when they exist; otherwise it is only the internal
     * characters.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps, '-' is reported as present without looking at the gap lengths.
        if(c=='-'&&hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the index table, or one mapped to a negative index, cannot be
        // stored, so the linear scan over the internal characters is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false; //quick check for impossible characters
        }
        if(indexByCharacter[c] < 0) {
            return false; //quick check for valid but unused characters
        }
        // Otherwise manually check for the actual character contents
        int length = getInternalSequenceLength();
        for (int i =0; i<length; i++) {
            if(charAtIgnoringEndGaps(i)==c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c=='-'&&hasEndGaps()) {
            // The end gap positions count as '-' before the interior is scanned.
            count+=(length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count; //quick check for impossible characters
        }
        if(indexByCharacter[c] < 0) {
            return count; //quick check for valid but unused characters
        }
        // Otherwise manually check for the actual character contents
        int length = getInternalSequenceLength();
        for (int i =0; i<length; i++) {
            if(charAtIgnoringEndGaps(i)==c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0, 1 or 2, depending on how many whole
        // ints the end gaps use. The mask is needed because the character codes begin in the upper
        // bits of that same int.
        return getInt( hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count takes the whole of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 100 minus 5 leading gaps minus 80 internal characters leaves 15
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset, and the trailing
        // trim is the one right after it.
        return getIntegerFromBits(getTrimDataBitOffset(),getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength,bitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the quality at the given index, or Integer.MIN_VALUE if the index is in an end gap.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the full length, end gaps included; positions inside an end
        // gap give Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException  {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the code divided by the number of states; with 4 states, code 13 gives 3.
        return data / getStates().length;
    }

    /**
     * @param characterIndex the index of the character relative to the internal sequence data
     * @return The character in the low bits and, if the sequence has qualities, the quality shifted left by 8 bits
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        final int result;
        if(data < statesLength) {
            result= states[data];
        }
        else {
            result= states[data % statesLength];
        }
        // Since this layout has no qualities, only the character value is returned.
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            return result + (quality << 8);
        }
        return result;

    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps. Otherwise the gap
        // parts are counted and the range is clipped to the interior. For example, with 5 leading
        // gaps, the range 2 to 10 adds 3 gaps and then scans 5 to 10.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive  - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Interior positions can only be '-' if the character set maps '-' to a valid index.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            //i.e. if the character set DOES contain gaps
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i)=='-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this returns false without checking the index; an out-of-range index
        // throws only when it lands in a gap region.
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
        // Besides end gaps, an interior '-' character also counts as a gap.
        return (isEndGap(index) || charAt(index)=='-');
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is kept statically, so all instances share one accessor.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
       return constructorAccessor;
    }
}
