/*
 * Stores one amino-acid sequence as a bit stream packed into 24 int fields, while the layout
 * settings (length field width, bits per character, end-gap and trim flags, character set) are
 * static and so shared by every instance of this class. The stream is read from the low bit of
 * word 0 upward: an optional leading-gap count and total length, the internal length, one code per
 * character, then optional trim lengths and name data. The static setters must be called before
 * reading, and the two that move the character data both recompute charDataBitOffset from whatever
 * the other has already stored. Each read goes through getInt, either via the two-word extractors
 * getDataForCharAt and getIntegerFromBits or via the inlined loop in getData.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Per-instance state is only the 24 words; everything that describes how to read them lives in the
 * statics below.
 */
class ImmutableSequenceBackedBy24IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Words 0..23 of the packed stream, reached only through getInt and setInt with zero-based
     * indexes.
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
    private int data20;
    private int data21;
    private int data22;
    private int data23;
    private int data24;

    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has exactly the low numberOfBitsUsedToStoreLength bits set, so it strips character bits that
     * share a word with the internal length.
     */
    private static int lengthMask;
    /**
     * Bit position where character codes begin; it depends on both the length width and the
     * end-gap settings.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * The value -1 means each instance stores its own total length in word 1; any other value is
     * the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * State table taken from characterSet; a stored code is an index into it.
     */
    private static char[/*nonnull*/] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Held only so it can be stored and returned by the accessor pair at the end of the class.
     */
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy24IntegersAminoAcid() {
    }


    @Override
    public int getInt(int index) {
        // An index outside 0..23 throws IllegalArgumentException rather than
        // IndexOutOfBoundsException.
        switch(index) {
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
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 24");
        }
    }

     @Override
     public void setInt(int index, int data) {
        // Same index mapping as getInt, so a word written here is read back from the same field.
        switch(index) {
            case 0: data1 = data; return;
            case 1: data2 = data; return;
            case 2: data3 = data; return;
            case 3: data4 = data; return;
            case 4: data5 = data; return;
            case 5: data6 = data; return;
            case 6: data7 = data; return;
            case 7: data8 = data; return;
            case 8: data9 = data; return;
            case 9: data10 = data; return;
            case 10: data11 = data; return;
            case 11: data12 = data; return;
            case 12: data13 = data; return;
            case 13: data14 = data; return;
            case 14: data15 = data; return;
            case 15: data16 = data; return;
            case 16: data17 = data; return;
            case 17: data18 = data; return;
            case 18: data19 = data; return;
            case 19: data20 = data; return;
            case 20: data21 = data; return;
            case 21: data22 = data; return;
            case 22: data23 = data; return;
            case 23: data24 = data; return;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 24");
        }
     }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 24;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is the fixed set of 24 fields, so resizing is refused on every call.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // With no qualities, getData always takes its first branch and
        // getSequenceQualityIgnoringEndGaps always throws.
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
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }else if(lengthOfSequenceIncludingEndGaps == -1) {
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
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
         // Reset before the loop so a second call does not build on an old mask.
         lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            // Each pass shifts in another 1 bit, e.g. a width of 5 gives 1, 3, 7, 15, 31.
            lengthMask = (lengthMask*2) + 1;
        }
        // Offset = length width, plus 32 for the leading-gap word, plus 32 more for a per-instance
        // total; e.g. width 20 with end gaps and -1 gives 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so whichever setter runs last
        // still leaves a correct offset.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        // Code width times internal length; trim and name data start right after these bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Indexes here include end gaps; e.g. with 3 leading gaps and internal length 10, index 2
        // gives '-', 5 reads internal index 2, and 13 gives '-'.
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
        return '-';  //in trailing gaps
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes at or above the state count are folded back with a modulo, so a code carrying
        // quality still maps to its state.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // A zero-size request returns before any word is read or any array is written.
        if (sizeOfDataToGet == 0) return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit of the first code; e.g. 5 bits per char, offset 20 and start index 10 give
        // bit 70, which is word 2 at bit 6, leaving 26 bits in that word.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();

        // Restore current integer variable and offset
        int currentIntegerIndex = startingBit >> 5;  // divide by 32
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift so the unread bits sit at the bottom with zeros above them, letting
        // dataMask pick each code in turn.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Current bits left will be the numberof bits until we have to go to a the next integer
        // startbitOffset will indicate how many bits into the current integer to start reading

        final int dataMask = (1 << bitsPerChar) - 1;  //all the right-most bits in the integer are bits for us
        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // Only the first sizeOfDataToGet entries of qualities are zeroed, starting at index 0.
            if (qualities != null) Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);

            for (int i = 0; i < sizeOfDataToGet; i++) {

                //
                // inline get data
                //
                // Determine if this value can be found entirely in the current integer
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                // Lower bits of the stream are consumed first, so each shift moves the next code
                // down into place.
                int thisData;

                if (bitsLeftAfterThis >= 0) {
                    // This number can be completely contained in the current integer
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // For the last integer, read the bits required in the previous integer and
                    // then get the next integer and eliminate the bits we already have
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits left in the current word become the high part of the code; e.g. 3
                    // bits left and 5-bit codes put them at bits 2..4, then 2 bits come from the
                    // next word.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    // The shifted-down current word has zeros above its remaining bits, so no mask
                    // is needed on the part carried over.
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                // Codes index states directly here with no modulo, so every stored code must be
                // below states.length.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            /* There is quality so we need to calculate it */

            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the low stateBits bits are the state and the bits above are
            // quality; e.g. 8 states and code 29 give state 5 and quality 3.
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

                // In line the getting of the data
                //
                // Determine if this value can be found entirely in the current integer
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
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    // Quality is only cast to a byte here, with no cap to 255.
                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);

                    offsetIntoDataArrays++;
                } else {
                    // State count is not a power of two: split data into state and quality by division
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // Capped so the byte cast cannot wrap a large quality.
                        if (quality > 0xFF) quality = 0xFF;
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)(states[thisData]);
                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;
                    offsetIntoDataArrays++;
                }
            }
        }
    }

    /**
     * Takes an internal index, with end gaps excluded, and returns the raw code, quality bits
     * included; a code spans at most two words.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (bitsPerChar*index)+getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;//divide  by 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;//equivalent to mod 32


        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask; //all the right-most bits in the integer are bits for us
            return data1;
        }
        assert startingIntIndex == finishIntIndex -1;

        // e.g. start bit 30 with 5-bit codes ends at bit 34, so 2 bits come from word 0 as the
        // high part and 3 bits from word 1 as the low part.
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        // Same ordering as getData: bits from the earlier word are the high-order part of the
        // value.
        return (data1 << bitsFromSecondInt)+data2;

    }

    /**
     * Same two-word extraction as getDataForCharAt but for any bit position and width; the trim
     * getters use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;//divide  by 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;//equivalent to mod 32


        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask; //all the right-most bits in the integer are bits for us
            return data1;
        }
        assert startingIntIndex == finishIntIndex -1;


        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt)+data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // With trims the trim area holds two length-width fields, leading then trailing, before
        // the name data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps this is the full gapped length, otherwise only the stored characters.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();

    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First index past the leading gaps and stored characters, i.e. where trailing gaps begin.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // Answers true from the static flag alone, without checking that any leading or trailing
        // gap exists.
        if(c == '-' && hasEndGaps()){
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the set's lookup range or not in the set return false without
        // scanning the codes.
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] <0) {
                return false;
            }
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()){
            // All positions outside the stored characters are end gaps, so their count is total
            // length minus internal length.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] <0) {
                return count;
            }
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in word 0 without end gaps, word 1 with a shared total, and word
        // 2 when word 1 holds a per-instance total; the mask drops character bits sharing that
        // word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count takes all of word 0 when end gaps are on.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what remains of the total after the leading gaps in word 0 and the
        // stored characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first length-width field of the trim area.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // Trailing trim is the second field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index)
        throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the gapped length, so end-gap positions are valid indexes.
        if(index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // Gap positions report Integer.MIN_VALUE instead of a quality.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;  //in trailing gaps
    }

    int getSequenceQualityIgnoringEndGaps(int index)
        throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the code divided by the state count, matching the modulo used for the state.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality<<8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly inside the leading or trailing gaps is all gaps, so its width is
        // returned at once.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
            return endIndexExclusive - startIndex;

        // e.g. with 4 leading gaps, trailing gaps from 20 and range 2..8, this adds 2 gaps and the
        // scan then covers 4..8.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Stored characters are scanned only when '-' is in the character set, since otherwise
        // none can be a gap.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-')
                        gapCount++;
            }
        }

        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Bounds are checked only for indexes that fall in an end-gap region; others just return
        // false.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Checks end gaps first, so charAt is reached only for positions that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Like the other static setters, this replaces the value for every instance of the class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
