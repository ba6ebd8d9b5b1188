/*
 * Stores one nucleotide sequence packed into 128 bits held in four int fields, while every layout
 * parameter (bits for the length, bits per character, end-gap and trim flags, character set, name
 * pattern) lives in static fields shared by all instances of this class. Setup methods with a
 * Static suffix write those shared fields, and the two that set the length width or the end gaps
 * recompute the bit offset where character data starts. Readers such as charAt, getData and the
 * trim getters then find values by bit offset through getInt. The packed stream holds, in order,
 * an optional leading-gap word, an optional full-length word, the internal length in the low bits,
 * the packed characters, two trim lengths and then name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy4IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * The four storage words, which getInt and setInt map to indexes 0 to 3; bit n of the packed
     * stream lives in word n/32 at bit n%32, counted from the least significant end.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;



    /**
     * Static, so every instance of this class shares one layout; only data1 to data4 differ
     * between instances.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit position where packed characters begin, kept in step by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Total length including end gaps; the value -1 means the length is too large for this field
     * and is held per instance in word 1 instead.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy4IntegersNucleotide() {
    }

    /**
     * Throws for any index outside 0 to 3, so bit arithmetic that runs past the 128 stored bits
     * fails here.
     */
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 4);
        }
    }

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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 4);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 4;
    }

    /**
     * Storage is fixed at four words, so any resize request is refused.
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
     * Resolves the -1 marker by reading word 1; any other value comes from the shared static
     * field.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        //the actual length was too large to store in the few bits that remain so it is stored in the next bits
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }

        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw shared value, which can still be the -1 marker.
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

    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    /**
     * Although it is an instance method, it writes shared static state, so it changes how every
     * instance of the class decodes its characters.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds a mask of n low one bits (n = 10 gives 1023), then recomputes the character offset
     * from the current end-gap settings; with 10 length bits, end gaps and a -1 total length the
     * offset is 10 + 32 + 32 = 74.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 +1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    /**
     * Recomputes the character offset from the current length width, so this and
     * setNumberOfBitsUsedToStoreLengthStatic give the same result in either order.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
     * Positions before the leading gaps or after the stored characters read as '-'; with 3 leading
     * gaps and 5 stored characters, indexes 0 to 2 and 8 onward are gaps and index 4 is stored
     * character 1.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index<internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {

        //we don't want to call charAt because it takes into account the leading gaps

        //get to the to character data
        int data = getDataForCharAt(index);

        // Values at or above the state count carry a quality in their upper part, so the remainder
        // picks out the state.
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Decodes a run of stored characters into byte arrays in one pass through the words, instead
     * of recomputing each position the way charAtIgnoringEndGaps does.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) return;
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, with 2 bits per character, a character offset of 10 and start index 12,
        // startingBit is 34, so reading begins in word 1 shifted right by 2.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;//startingBit % 32
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int bitsLeftAfterThis;


        // From here currentInteger holds only the unread bits, right-aligned, and currentBitsLeft
        // counts them.
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();

        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Without stored qualities, every requested quality byte is zero.
            if(qualities != null) 
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte) 0);
            for(int i=0; i<sizeOfDataToGet; i++) {
                //there are still more characters to be taken from the current Integer

                int thisData;
                // The character fits in the remaining bits; if it uses them up exactly,
                // currentBitsLeft drops to 0 and the next character takes the split path, with all
                // its bits from the next word.
                if (!((bitsLeftAfterThis = currentBitsLeft - bitsPerChar) < 0)) {

                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;

                    currentBitsLeft = bitsLeftAfterThis;

                } else {
                    //There are no more characters to be taken from the current Integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    // For a split character, the leftover bits of this word become the high part
                    // and the low bitsFromSecondInt bits of the next word the low part, matching
                    // getDataForCharAt.
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {

            boolean useStateMask;
            int stateMask;
            int stateBits;
            // Each value is quality times statesLength plus the state index, so for 4, 8 or 16
            // states a mask and a shift split it; with 4 states the value 22 gives state 2 and
            // quality 5.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else 
            if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else
            if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i=0; i<sizeOfDataToGet; i++, offsetIntoDataArrays++) {
                //there are still more characters to be taken from the current Integer

                int thisData;

                if (!((bitsLeftAfterThis = currentBitsLeft - bitsPerChar) < 0)) {

                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;

                    currentBitsLeft = bitsLeftAfterThis;

                } else {
                    //There are no more characters to be taken from the current Integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];

                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    // Other state counts need division and remainder, and the quality is capped at
                    // 255 so it fits in a byte.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
            }
        }
    }

    /**
     * Reads the value of one character; a value that crosses a word boundary takes its high bits
     * from the first word and its low bits from the second.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar -1;
        int startingIntIndex = startingBit >>> 5;//startingBit / 32
        int finishIntIndex = finishBit >>> 5;//finishBit / 32
        int startingBitOffset = startingBit & 0x1f;//startingBit % 32

        //first take the starting integer and discard the bits that come before the starting bit we want
        int data1 = getInt(startingIntIndex);
        //discard the low order bits before the starting bit
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            //Since the value can't be split across two integers, just bit fiddle the char data out of here
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        //The bit values are split across two integers
        assert startingIntIndex == finishIntIndex - 1;

        // For example, 3 bits starting at bit 31 end at bit 33, so 2 bits come from the second
        // word and the single bit left in the first word becomes the top bit.
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;//(finishBit % 32) + 1
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) -1);

        return (data1 << bitsFromSecondInt) + data2;
    }


    /**
     * Same extraction as getDataForCharAt, but for any bit position and width; it reads the trim
     * lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits -1;
        int startingIntIndex = startingBit >>> 5;//startingBit / 32
        int finishIntIndex = finishBit >>> 5;//finishBit / 32
        int startingBitOffset = startingBit & 0x1f;//startingBit % 32

        //first take the starting integer and discard the bits that come before the starting bit we want
        int data1 = getInt(startingIntIndex);
        //discard the low order bits before the starting bit
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            //Since the value can't be split across two integers, just bit fiddle the data out of here
            int dataMask = (1 << numberOfBits) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        //The bit values are split across two integers
        assert startingIntIndex == finishIntIndex - 1;

        int bitsFromSecondInt = (finishBit & 0x1f) + 1;//(finishBit % 32) + 1
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) -1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim lengths follow the packed characters, which take bitsPerChar times the internal length
     * in bits.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * When trims are present, name data follows the two trim lengths, each
     * numberOfBitsUsedToStoreLength bits wide.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }


    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();

        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }


    /**
     * A character missing from the character set cannot be stored, so it returns false without
     * scanning; '-' always counts as present when end gaps exist.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps())
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0)
            return false;
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        // End gaps count as '-' even when '-' is not in the character set.
        if (c == '-' && hasEndGaps())
            count += length() - getInternalSequenceLength();
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0)
            return count;
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    /**
     * The internal length sits in the low bits of the first word after the gap words: word 0
     * without end gaps, word 1 with them, and word 2 when word 1 holds the full length.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * With end gaps, all of word 0 holds the leading gap count.
     */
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
        // Trailing gaps are whatever the total length leaves after the leading gaps and the stored
        // characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is stored directly after the leading trim and has the same width.
     */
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

    /**
     * Bounds are checked against the length including end gaps; end-gap positions report
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range " + 0 + "->" + length());
        }

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }


        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index<internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The quality is the stored value divided by the state count; callers get
     * UnsupportedOperationException when hasSequenceQualities is false.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        //get to the to character data
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    /**
     * Adds the quality shifted left by 8 to the state character; with 4 states and qualities
     * present, the value 22 gives states[2] plus 5 << 8.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        //get to the to character data
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = (data/statesLength);
            result += (quality << 8);
        }
        return result;
    }

    /**
     * A range wholly inside the leading or trailing gaps counts every position; otherwise the
     * end-gap parts are counted arithmetically, and only the stored middle is scanned, and then
     * only when '-' belongs to the character set.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if( endIndexExclusive < this.getLeadingGapsLength()
                || startIndex >= this.getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if(startIndex < this.getLeadingGapsLength()) {
            gapCount += this.getLeadingGapsLength() - startIndex;
            startIndex = this.getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i<endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }

    /**
     * Without end gaps any index, even one out of range, gives false; with end gaps, a negative
     * index or one at or past length() throws.
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        if(index < this.getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= this.getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        return false;
    }

    /**
     * isEndGap runs first, so with end gaps an out-of-range index throws before charAt is reached.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is static, so one value serves every instance of this class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
