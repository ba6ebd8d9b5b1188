package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * This Class stores the data for an amino acid sequence document, with 4 integers worth of data.<br>
 */
class ImmutableSequenceBackedBy4IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    //this class will only ever have 4 integers worth of data.
    private int data1, data2, data3, data4;

    /**
     * The number of bits used to store the length of the sequence
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Every layout field from here down is static, so all instances of this class share one
     * layout, and each static setter changes how the four integers of every existing instance are
     * read.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset; //beginning of the char data, in bits.
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy4IntegersAminoAcid() {
    }

    /**
     * gets the integer at the specified index
     *
     * @param index the index of the integer to get, as a number between 0 and 3 inclusive.
     * @return the specified integer
     * @throws IllegalArgumentException if the index is outside the above range
     */
    @Override
    public int getInt(int index) {
        // Only four integers (128 bits) exist, so any bit offset that reaches past bit 127 ends up
        // here and throws.
        switch (index) {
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

    @Override
    public void setInt(int index, int data) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 4);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 4;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is always the four fields of this class, so the count cannot change.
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
        // 0 is returned as is, so a zero total length means an empty sequence including gaps.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        // -1 means the total length is stored per instance in integer 1 (integer 0 holds the
        // leading gap count). Any other nonzero value is one total length shared by every
        // instance.
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw setting, including the -1 marker, which getInternalSequenceLength relies
        // on.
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

    /**
     * @param _characters                 the states of the characters in both the normal and ambiguous states
     * @param _bitsPerCharIncludingQuality the number of bits used per character
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The states array is cached so per-character lookups read it directly.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        //set the mask to allow bit comparison with the lower 'numberOfBitsUsedToStoreLength' bits.
        lengthMask = 0;
        // Builds n low one-bits, so 5 bits gives a mask of 31. For 32 bits the int overflows to
        // -1, which is still all ones.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        //set the bit offset for where the char data begins.
        charDataBitOffset =
                getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        //update the offsets
        charDataBitOffset =
                getNumberOfBitsUsedToStoreLength() +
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

    //internal method to return the number of bits used for the char data, including quality.
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();

        if (index < leadingGapsLength) {
            return '-';
        }

        index = index - leadingGapsLength;

        int internalLength = getInternalSequenceLength();

        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        } else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        // A stored value can be at or above the number of states when a quality is packed with it
        // as quality * states + state. The modulo recovers the state.
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();

        // For example, starting bit 70 is read from integer 2, starting at its bit 6.
        int currentIntegerIndex = startingBit >> 5; //equivalent to dividing by 32.
        int startBitOffset = startingBit & 0x1F; //equivalent to taking the mod 32.
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset; //drops the lowest 'startBitOffset' bits.
        int currentBitsLeft = 32 - startBitOffset;

        // For example, 5 bits per char gives a mask of 31.
        int dataMask = (1 << bitsPerChar) - 1;

        //pre-calculate some data as much as possible to save on micro-instructions in the loop
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }// else we don't need to bother filling this, as we won't write anything to it if it is null.
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //the character spans into the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    // currentInteger already has its consumed bits shifted out with zero fill, so
                    // it holds only the leftover high bits. Shifting them left makes room for the
                    // low bits taken from the next integer. The first integer's bits form the high
                    // part of the value, the same order getDataForCharAt uses.
                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With a power-of-two number of states, the state is in the low bits and the quality
            // is in the bits above. Other counts fall back to division, so 20 states and a value
            // of 45 give state 5 and quality 2.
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
                int thisData;
                int quality;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //the character spans into the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // Qualities are stored as bytes, so anything above 255 is clamped.
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }

                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    //internal method to get the data (character and quality) for the given index.
    int getDataForCharAt(int index) {
        //calculate where the mask should be placed and what it is.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5; //equivalent to dividing by 32.
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F; //equivalent to taking the mod 32.

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset; //drops the lowest 'startingBitOffset' bits.

        if (startingIntIndex == finishIntIndex) {
            //i.e. the characters' mask is within one integer
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = (data1 & dataMask);

            return data1;
        } else {
            //i.e. the data spans two integers.
            assert (startingIntIndex == finishIntIndex - 1);
            //mask size.
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);

            // The two parts never overlap, so adding them is the same as OR-ing them.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    private int getIntegerFromBits(int startingBit, int numberOfBits) {

        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5; //equivalent to dividing by 32.
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F; //equivalent to taking the mod 32.

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset; //drops the lowest 'startingBitOffset' bits.

        if (startingIntIndex == finishIntIndex) {
            //i.e. the value is within one integer
            int dataMask = (1 << numberOfBits) - 1;
            data1 = (data1 & dataMask);

            return data1;
        } else {
            //i.e. the data spans two integers.
            assert (startingIntIndex == finishIntIndex - 1);
            //mask size.
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * @return the offset in bits for where the trim data begins (i.e., after the character data).
     */
    @Override
    public int getTrimDataBitOffset() {
        // For example, a char offset of 10 followed by 7 chars at 5 bits each puts the trim data
        // at bit 45.
        return getCharSequenceDataBitOffset() + /*char data*/getTotalCharSequenceBits();
    }

    /**
     * @return the offset in bits for where the name data begins and the trim data ends inclusive of length bits.
     */
    @Override
    public int getNameDataBitOffset() {
        // With trims there are two length-sized fields, leading then trailing. For example, 10
        // length bits adds 20 bits before the name data.
        return getTrimDataBitOffset() + /* trim data */( hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    //documentImpl methods

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequenceImplementation#length()
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }


    /**
     * Check if a character is contained in this sequence. A '-' is always present if the sequence has end gaps.
     *
     * @param c character to check
     * @return true if it is present, or if the character is a - and the sequence has end gaps
     */
    @Override
    public boolean contains(char c) {
        // End gaps count as '-' even when the character set has no '-'.
        if (c == '-' && hasEndGaps()) {//if the character is not in the charset still want to return true if this is a '-'
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        // A character outside the set cannot be decoded from any stored value, so the scan is
        // skipped.
        if (indexByCharacter[c] < 0) { //character is not in the character set
            return false;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;

        if (c == '-' && hasEndGaps()) {//end gaps count as '-' even if it is not in the charset
            // length() minus the internal length is the leading plus trailing end gaps.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        // Characters outside the set skip the scan but keep any end-gap count added above.
        if (indexByCharacter[c] < 0) { //character is not in the character set
            return count;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // Picks which integer holds the internal length in its low bits: 0 without end gaps, 1
        // when the total length is fixed for the class, and 2 when each instance stores its own
        // total length in integer 1.
        return getInt(hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The trailing gaps are whatever the leading gaps and the internal characters leave of the
        // total length.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length is stored right after the leading trim length.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    //sequence doc impl methods

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if ((index < 0) || (index >= length())) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();

        if (index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE instead.
            return Integer.MIN_VALUE;
        }

        index = index - leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            return Integer.MIN_VALUE;
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Will get the value in the lowest 8 bits if it is present.
     * <p/>
     * Bits 0-7: The sequence value
     * Bits 8-15 The quality if it is present (0 to 255)
     * bits 16-31 Not used yet
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);

        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }

        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            // Quality is placed from bit 8 up, above the character value in bits 0-7.
            result += (quality << 8);
        }

        return result;
    }

    /**
     * Count the number of gaps in this sequence, between start and endIndex.
     *
     * @param startIndex    start index
     * @param endIndexExclusive end index (exclusive)
     * @return the number of gaps
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying entirely inside the end gaps is all gaps, so no characters need to be
        // read.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Interior characters are scanned only when '-' is in the character set, since otherwise
        // no stored value can decode to '-'.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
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
        // Bounds are only checked inside the end-gap regions. An interior index is not validated
        // here.
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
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
