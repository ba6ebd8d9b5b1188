/*
 * Represents an immutable amino acid sequence whose contents are bit-packed into 27 int fields,
 * and decodes characters, qualities, gap and trim lengths from those bits. The layout settings
 * live in static fields, so every instance of this class shares one layout, set through the
 * methods ending in "Static". The ints are laid out as an optional leading gap count (int 0), an
 * optional per-instance total length (int 1), then the internal length in the low bits of the next
 * int. Character codes follow those length bits, then two trim lengths if present, then name data.
 * All reads go through getInt with bit offsets built from charDataBitOffset.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Storage is fixed at 27 ints (864 bits); every character, length, trim and name bit of one
 * sequence must fit inside that budget.
 */
class ImmutableSequenceBackedBy27IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
	/**
	 * The 27 data fields form one little-endian bit stream: bit n lives in field n/32 at position
	 * n%32, reached only through getInt and setInt.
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
	private int data25;
	private int data26;
	private int data27;
	/**
	 * Number of low bits of the length int that hold the internal sequence length; character data
	 * starts right after them.
	 */
	private static int numberOfBitsUsedToStoreLength;
	/**
	 * Bits per packed character; when qualities are stored the value encodes both state and
	 * quality.
	 */
	private static int bitsPerCharIncludingQuality;
	/**
	 * 2^numberOfBitsUsedToStoreLength - 1, rebuilt whenever the bit count is set.
	 */
	private static int lengthMask;
	/**
	 * Absolute bit position of the first character code, derived from the length bit count and the
	 * end gap settings.
	 */
	private static int charDataBitOffset;
	private static boolean hasEndGaps;
	private static boolean hasTrims;
	/**
	 * 0 means no total length, -1 means the total length is stored per instance in int 1, and any
	 * other value is a total shared by all instances.
	 */
	private static int lengthOfSequenceIncludingEndGaps;
	private static char[] characters;
	private static SequenceCharacterSets.CharacterSet characterSet;
	private static Object namePattern;
	private static Constructor<? extends ImmutableSequenceImplementation> constructor;
	/**
	 * Shared by all instances because it is static; set and read only through the two accessor
	 * methods at the end.
	 */
	private static ConstructorAccessor constructorAccessor;

    /**
     * Maps index 0..26 onto data1..data27, so index i reads bits 32*i to 32*i+31 of the packed
     * stream.
     */
    @Override
    public int getInt(int index) {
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
            case 24: return data25;
            case 25: return data26;
            case 26: return data27;
        }
	    // Reached for negative indexes and for 27 or more.
	    throw new IllegalArgumentException("invalid index " + index+". Expected less than 27");
    }

    /**
     * Mirror of getInt; writing any index outside 0..26 throws instead of growing storage.
     */
    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0:  data1 = data; return;
            case 1:  data2 = data; return;
            case 2:  data3 = data; return;
            case 3:  data4 = data; return;
            case 4:  data5 = data; return;
            case 5:  data6 = data; return;
            case 6:  data7 = data; return;
            case 7:  data8 = data; return;
            case 8:  data9 = data; return;
            case 9:  data10 = data; return;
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
            case 24: data25 = data; return;
            case 25: data26 = data; return;
            case 26: data27 = data; return;
        }
	    throw new IllegalArgumentException("invalid index " + index+". Expected less than 27");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 27;
    }

    /**
     * The storage size is fixed by the 27 fields, so any request to change it is rejected.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public ImmutableSequenceBackedBy27IntegersAminoAcid() {
        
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

    /**
     * Example: with the static value -1 a sequence whose int 1 holds 120 reports 120; with a
     * static value of 300 every instance reports 300.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw shared setting, including the 0 and -1 markers that the non-static method
     * resolves.
     */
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
        namePattern =_namePattern;
    }

    /**
     * Changes the alphabet and char width for every instance at once, because both fields are
     * static.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Both this and setHasEndGapsStatic recompute charDataBitOffset from the other's current
     * value, so the offset is only right once the second of the two has been called.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds 2^n - 1 one bit at a time; n = 10 gives 1023, and n = 32 wraps to -1, which has
        // every bit set.
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Example: 10 length bits with end gaps and a per-instance total gives 10 + 32 + 32 = 74,
        // so character data starts at bit 10 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) +
                ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    /**
     * Passing -1 as the total length reserves int 1 for a per-instance total, which moves the
     * internal length to int 2.
     */
    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) +
                ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
     * Bits taken by the internal character codes; end gaps are not stored as characters.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Index is in full coordinates including end gaps; positions in the leading or trailing gap
     * runs are answered as '-' without touching the packed bits.
     */
    @Override
    public char charAt(int index) {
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
        return '-';
    }

    /**
     * Index counts only stored characters, starting at 0 after any leading gaps.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
		if(data < states.length) {
            return states[data];
        }
        // A packed value at or above the alphabet size has a quality folded in as a multiple of
        // the alphabet size, so the remainder gives the state.
        return states[data % states.length];
    }

    /**
     * Decodes a run of packed values in one pass instead of calling getDataForCharAt per
     * character, keeping the current int and its unread bits between iterations.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before reading any int, so an empty request never touches storage.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 5 bits per char, offset 20, start index 3 gives bit 35, which is int 1 at bit
        // offset 3.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        // Low-bit mask of width bitsPerChar, e.g. 5 bits gives 31.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        // Without qualities the quality output, if supplied, is zeroed for the requested range and
        // each packed value is used as a state index as it stands.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int thisData;
                // A negative result means this value straddles two ints.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The bits still left in the current int become the high part, and the low
                    // bitsFromSecondInt bits of the next int are added below them. Example: 2 bits
                    // left and 5 bits per char gives 3 bits from the next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt)-1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
            return;
        }

        boolean useStateMask;
        int stateMask;
        int stateBits;

        // For power-of-two alphabets of 4, 8 or 16 states the state sits in the low bits and the
        // quality in the bits above, so masking and shifting replace division.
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
        
        for(int i=0; i<sizeOfDataToGet; i++) {
            int thisData;
            int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
            if(bitsLeftAfterThis >= 0) {
                thisData = currentInteger & dataMask;
                currentInteger = currentInteger >>> bitsPerChar;
                currentBitsLeft = bitsLeftAfterThis;
            }
            else {
                int bitsFromSecondInt = -bitsLeftAfterThis;
                thisData = currentInteger << bitsFromSecondInt;
                currentInteger = getInt(++currentIntegerIndex);
                currentBitsLeft = 32 - bitsFromSecondInt;
                thisData += currentInteger & ((1 << bitsFromSecondInt)-1);
                currentInteger = currentInteger >>> bitsFromSecondInt;
            }

            if(useStateMask) {
                characters[offsetIntoDataArrays] = (byte)states[ thisData & stateMask];
                if(qualities != null) {
                    qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                }
            }
            else {
                // Example: 20 states and a value of 65 give quality 3 and state 5; qualities above
                // 255 are clamped so they fit in a byte.
                int quality = 0;
                if(thisData >= statesLength) {
                    quality = thisData / statesLength;
                    if(quality > 255) {
                        quality = 255;
                    }
                    thisData = thisData % statesLength;
                }
                characters[offsetIntoDataArrays] = (byte)states[thisData];
                if(qualities != null) {
                    qualities[offsetIntoDataArrays] = (byte)quality;
                }
            }

            offsetIntoDataArrays++;
        }
    }

    /**
     * Uses the same bit order as getData: when a value straddles two ints, the bits from the first
     * int are the high part of the result.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            // A value can span at most two ints, which holds while bitsPerChar is at most 32.
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt) + data2;
            
        }
    }

    /**
     * Same decoding as getDataForCharAt but for an arbitrary bit position and width, used for the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim data begins immediately after the last character code.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * When trims are present they take two length fields, leading then trailing, before the name
     * data.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the full length comes from getLengthOfSequenceIncludingEndGaps, otherwise it
     * is just the stored character count.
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

    /**
     * A character absent from the alphabet's lookup table, or mapped to a negative index, cannot
     * be stored, so the scan of the packed data is skipped.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return false;
            }
        }
        else {
            return false;
        }
        int length =  getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * A '-' is counted both in the end gap runs and, if the alphabet contains '-', among the
     * stored characters.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // The end gap count is the full length minus the stored characters, e.g. 120 - 100 =
            // 20.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return count;
            }
        }
        else {
            return count;
        }
        int length =  getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is stored after the leading gap count and, if present, the total length
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * When end gaps are present the leading gap count fills all of int 0.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Example: total 120, leading 5 and internal 100 give 15 trailing gaps.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Read from the first length-sized field after the character data.
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * Read from the second length-sized field, one field width after the leading trim.
     */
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

    /**
     * Positions in either end gap run return Integer.MIN_VALUE; positions inside the stored
     * characters go to getSequenceQualityIgnoringEndGaps, which throws here because
     * hasSequenceQualities returns false in this class.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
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
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the packed value divided by the alphabet size, matching the quality*statesLength
     * + state encoding.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Returns the state character in the low bits, with the quality shifted above it by 8 bits
     * when qualities are stored. Example: 'A' (65) with quality 3 gives 65 + 768 = 833.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int i) {
        int data = getDataForCharAt(i);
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
            int quality = data / statesLength;
            result = result + (quality << 8);
        }
        return result;
    }

    /**
     * Counts gaps over a half-open range in full coordinates: the parts inside the end gap runs
     * count directly and are clipped off, and only what remains is scanned character by character.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly before the stored characters or wholly inside the trailing run is
        // all gap, so its length is returned directly.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // The stored characters are scanned for '-' only when the alphabet can hold '-'.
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
     * Index bounds are checked only inside the end gap regions; without end gaps any index returns
     * false.
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Negative indexes land in this branch whenever they are below the leading gap count,
            // including when that count is 0.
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

    /**
     * End gaps are handled first, so charAt is only reached for positions outside them or when
     * there are no end gaps.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Replaces the accessor for every instance, since the field is static.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _accessor) {
        constructorAccessor = _accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
