package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Packs a nucleotide sequence without qualities into 13 int fields, 416 bits in all: length and
 * gap counts first, then the characters, then optional trims, then name data.
 */
class ImmutableSequenceBackedBy13IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    private int data1 = 0;
    private int data2 = 0;
    private int data3 = 0;
    private int data4 = 0;
    private int data5 = 0;
    private int data6 = 0;
    private int data7 = 0;
    private int data8 = 0;
    private int data9 = 0;
    private int data10 = 0;
    private int data11 = 0;
    private int data12 = 0;
    private int data13 = 0;

    /**
     * All layout settings are static, so every instance of this class shares one layout, character
     * set and name pattern. Changing one changes how every existing instance decodes its bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;//the data for the characters themselves (not including the length storage bits or the bits storing trims) begins at this bit offset.
    private static boolean hasEndGaps;
    private static boolean hasTrims;


    /**
     * 0 means there is no total to report. -1 means each instance stores its own total in int 1.
     * Any other value is the total shared by every instance of this class.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy13IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        switch(index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            case 5 : return data6;
            case 6 : return data7;
            case 7 : return data8;
            case 8 : return data9;
            case 9 : return data10;
            case 10 : return data11;
            case 11 : return data12;
            case 12 : return data13;
        }
        // Only indices 0 to 12 map to fields. Any other index, negative ones included, throws.
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 13");
    }

    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0 : data1 = data; return;
            case 1 : data2 = data; return;
            case 2 : data3 = data; return;
            case 3 : data4 = data; return;
            case 4 : data5 = data; return;
            case 5 : data6 = data; return;
            case 6 : data7 = data; return;
            case 7 : data8 = data; return;
            case 8 : data9 = data; return;
            case 9 : data10 = data; return;
            case 10 : data11 = data; return;
            case 11 : data12 = data; return;
            case 12 : data13 = data; return;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 13");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at the 13 fields.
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

    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * @return The bit offset from the start of this objects data where the bits storing the name data start
     */
    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths of getNumberOfBitsUsedToStoreLength() bits each sit between the
        // character data and the name data. With offset 74, 2 bits per char, 100 chars and 10
        // length bits, trims start at bit 274 and name data at bit 294.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength()*2 : 0);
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
        //this method is potentially called by instances that haven't yet been constructed, so there are some clever hacks in here.
        if(lengthOfSequenceIncludingEndGaps == 0) { //a stored length of 0 means there is no length including end gaps to report
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {//the length is not cached statically for this class, so it is read from the
            //instance's own storage instead.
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
        lengthMask = 0;
        // Builds a mask of the low numberOfBitsUsedToStoreLength bits, e.g. 10 gives 1023. The
        // loop keeps 32 at all ones, where (1 << 32)-1 would be 0 because Java shifts by n mod 32.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2+1;
        }

        // Character data starts after the length bits. Add 32 bits for the leading gap count when
        // there are end gaps, and 32 more when the total length is kept per instance (-1). With 10
        // length bits and both set: 10+32+32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // Recomputed here and in setNumberOfBitsUsedToStoreLengthStatic, so the offset is right
        // whichever of the two is called last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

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

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        // Values at or above states.length are reduced modulo the number of states, so with 4
        // states a stored 6 reads as states[2].
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // Splits the bit position into an int index and a bit within that int, e.g. bit 74 is int
        // 2, bit 10.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        // After the shift, the first char is in the low bits, and currentBitsLeft counts the
        // unread bits left in this int.
        int currentBitsLeft = 32-startBitOffset;
        // bitsPerChar must be below 32 for this mask to hold.
        int dataMask = (1 << bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();//always false
        if(!hasQuality) {
            if(qualities != null) {
                // Qualities are zero-filled because none are stored.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // No mask is needed. The unsigned shifts leave only currentBitsLeft bits in
                    // currentInteger, and those become the high-order part of the value.
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                // The decoded value indexes states directly, with no modulo as in
                // charAtIgnoringEndGaps, so it has to be below states.length.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {//never get here
            boolean useStateMask;
            int stateMask;
            int stateBits;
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
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) quality = 255;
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
     * Counts up the number of gap characters between start and end, including leading and trailing gaps.  If endIndexExclusive < leading gaps.length or startIndex
     * is > trailing gaps index then it returns the size of the range queried
     * @param startIndex the index to start counting from.
     * @param endIndexExclusive the index of the first charactered that isn't counted.
     * @return the number of gap characters in the given range
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // The else branch covers a range lying wholly inside the leading gaps, or wholly at or
        // after the trailing gaps, so every position in it is a gap. With 5 leading gaps, [1,4)
        // gives 3.
        if(endIndexExclusive >= getLeadingGapsLength() && startIndex < getTrailingGapsStartIndex()) {
            // Leading and trailing gaps inside the range are counted arithmetically, and the range
            // is clipped to the internal sequence before scanning.
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength()-startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive-getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Stored characters are scanned only when '-' is in the character set. Otherwise none
            // of them can be a gap.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for(int i = startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        } else {
            return endIndexExclusive - startIndex;//sequence does not contain any states + gaps
        }
    }

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }
        //otherwise the bits we're looking for span multiple ints.
        assert startingIntIndex == finishIntIndex-1;
        // finishBit & 31 is the last bit used in the second int, so adding 1 gives how many low
        // bits come from it.
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt)-1);

        // A value that straddles two ints keeps its high-order bits at the top of the first int
        // and its low-order bits at the bottom of the next, and this shift joins them. With 3 bits
        // per char starting at bit 31, bit 31 of the first int becomes bit 2 and the low 2 bits of
        // the next int fill bits 0-1.
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Returns the int created from the bit representation starting at bit offset startingBit (from the start of this allocations bit storage) and consisting
     * of numberOfBits bits
     * @param startingBit the offset from the start of the bits where the data starts.
     * @param numberOfBits the number of bits of data
     * @return an int built from the numberOfBits bits starting at offset startingBit.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }
        //otherwise the bits we're looking for span multiple ints.
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    public int length() {
        if(hasEndGaps()) {
            // The length includes end gaps only when this class has them.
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
        if(c == '-' && hasEndGaps()) {
            return true; // TODO check that gap is in character set too?
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters beyond the lookup table cannot be in the character set.
        if( c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return false;
            }
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false; //todo would it be faster to getData then check each character?
        } else {
            return false;
        }
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // The end gaps are added here. Internal '-' characters are counted below only if '-'
            // is in the character set.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if( c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return count;
            }
            int length = getInternalSequenceLength();
            for(int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        } else {
            return count;
        }
    }

    /**
     * Returns the length of data not including leading or trailing gaps or trim sites.  This is the real length of this sequence.
     * @return the length of the sequence ignoring leading or trailing gaps and trim sites.
     */
    @Override
    public int getInternalSequenceLength() {
        // The internal length is in the low bits of int 2 when there are end gaps and a
        // per-instance total, of int 1 when there are end gaps and a shared total, and of int 0
        // otherwise. The mask drops the character bits that share that int.
        int storedIntLength = getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1 : 0) & getLengthMask();//2 is for the length storage
        return storedIntLength;
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the leading gap count as a full 32-bit value.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what is left of the total after the leading gaps and the internal
        // sequence.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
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
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * @param index the index of the quality value to return, including end gaps
     * @return the quality value at the given index, or {@link Integer#MIN_VALUE} if the index is an end gap
     * @throws IndexOutOfBoundsException if index is less than 0 or not less than the length of the sequence
     * @throws UnsupportedOperationException if this sequence does not contain sequence quality values.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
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
            // hasSequenceQualities() is false here, so internal positions throw
            // UnsupportedOperationException while end-gap positions return Integer.MIN_VALUE.
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the sequence quality value for this NucleotideSequenceDocument without taking account of any end gaps included in the sequence.  
     * This method does not do range checking and so may not throw an index out of bounds exception--and may return some invalid data--if the index 
     * is outside the range including end gaps, but within the range excluding end gaps.  Use this method if you know the sequence does not contain 
     * sequence quality values, or if you know you will not be fetching quality values outside the internal sequence.
     * @param index the index of the quality value to return
     * @return the quality vale at the given index.  If the index is out of bounds no guarantees are made.
     * @throws IndexOutOfBoundsException if the index is definitely out of bounds
     * @throws UnsupportedOperationException if this sequence does not support sequence quality values
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return (data)/getStates().length;
    }

    /**
     * @param characterIndex the index of the character to fetch from the sequence.  There is no range checking, so if the index is not in the range
     * (including taking into account end gaps) then the results are undefined, but it's not guaranteed to throw an exception.
     * @return an int containing both the character and the quality value.  the character is contained in the lowest 8 bits and the quality (as an integer from 0-255) in the
     * next 8 bits.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        // This is never true for this class, so the result holds only the character in its low
        // bits.
        if(hasSequenceQualities()) {
            int quality = (data)/statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * Returns true if the character at this index is an end gap.
     * @param index the index of the character to be checked
     * @return true if this character is a leading or trailing gap, false otherwise.
     * @throws IndexOutOfBoundsException if this index is less than 0 or not less than length()
     */
    @Override
    public boolean isEndGap(int index) {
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
