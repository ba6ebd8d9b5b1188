/*
 * Stores an amino-acid sequence packed into 23 int fields, while the bit layout lives in static
 * fields, so every instance of this class shares one layout and differs only in its packed words.
 * The static setters fix the length bit width, the end-gap mode, the character set and the bits
 * per character, and charDataBitOffset is derived from them. When end gaps are on, word 0 holds
 * the leading gap count and, if the static total is -1, word 1 holds the total length. Then come
 * the internal length bits, the packed characters, optional trim lengths and name data. Readers
 * such as charAt, getData and the trim getters turn a logical position into a bit offset and pull
 * bits from one or two adjacent words through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy23IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Packed storage words: index 0 maps to data1 and index 22 to data23, so the capacity is
     * always 23 ints, or 736 bits.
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

    public ImmutableSequenceBackedBy23IntegersAminoAcid() {
        super();
    }

    /**
     * Any index outside 0..22 throws IllegalArgumentException, so every bit position computed by
     * the readers below must end before bit 736.
     */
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 23");
        }
    }

    /**
     * Overwrites the whole 32-bit word at the index with no masking, and rejects the same
     * out-of-range indices as getInt.
     */
    public void setInt(int index, int data) {
        switch(index) {
            case 0: 
                data1 = data;
                break;
            case 1: 
                data2 = data;
                break;
            case 2: 
                data3 = data;
                break;
            case 3: 
                data4 = data;
                break;
            case 4: 
                data5 = data;
                break;
            case 5: 
                data6 = data;
                break;
            case 6: 
                data7 = data;
                break;
            case 7: 
                data8 = data;
                break;
            case 8: 
                data9 = data;
                break;
            case 9: 
                data10 = data;
                break;
            case 10: 
                data11 = data;
                break;
            case 11: 
                data12 = data;
                break;
            case 12: 
                data13 = data;
                break;
            case 13: 
                data14 = data;
                break;
            case 14: 
                data15 = data;
                break;
            case 15: 
                data16 = data;
                break;
            case 16: 
                data17 = data;
                break;
            case 17: 
                data18 = data;
                break;
            case 18: 
                data19 = data;
                break;
            case 19: 
                data20 = data;
                break;
            case 20: 
                data21 = data;
                break;
            case 21: 
                data22 = data;
                break;
            case 22: 
                data23 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 23");
        }
    }
    
    public int getNumberOfIntegersOfStorage() {
        return 23;
    }

    /**
     * Capacity is fixed by the 23 fields, so a resize is always rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * These are static, so a change through any ...Static setter changes how every existing
     * instance of this class decodes its words.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
	private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
	/**
	 * 0 makes the total read as 0, -1 means each instance keeps its own total in word 1, and any
	 * other value is one total shared by all instances.
	 */
	private static int lengthOfSequenceIncludingEndGaps;
	private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }


	/**
	 * @return A mask that when ANDed with the integer storing the internal length, yields that length.
	 */
	public int getLengthMask() {
		return lengthMask;
	}

    public boolean hasEndGaps(){
        return hasEndGaps;
    }

    /**
     * The length of the sequence plus the length of the two end gaps
     */
    public int getLengthOfSequenceIncludingEndGaps(){
        // Resolves the sentinel: with -1 the per-instance total is read from word 1; otherwise the
        // shared static value is returned unchanged.
        if (lengthOfSequenceIncludingEndGaps == 0)
            return 0;
        else if (lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
        else
            return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw static value, so callers may see the -1 sentinel rather than a real length.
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
     * The states array is indexed by decoded values; charAtIgnoringEndGaps wraps values at or
     * above its length by modulo.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        //the maximum length is the added number of 1 bits.
        lengthMask=0;
        // Builds a mask of the low numberOfBitsUsedToStoreLength bits; for 10 bits it ends at
        // 1023, and for 32 bits the overflow leaves -1, with all bits set.
        for(int i=0;i<numberOfBitsUsedToStoreLength; i++){
            lengthMask = lengthMask*2 + 1;
        }
        // Character data starts after the length bits, plus 32 bits for the leading gap word when
        // end gaps are on, plus 32 more for the stored total when the total is -1; for example, 10
        // length bits with both words present gives 10+32+32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // The offset is recomputed here as well, so it is correct whichever of the two setters
        // runs last; each uses the other's current static value.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Bits taken by all packed characters, for example 5 bits times 100 characters gives 500 bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and an internal length of 5, index 2 gives '-', index 4 reads internal
     * character 1, and index 8 falls past the internal part and gives '-'.
     */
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
     * A decoded value at or above the state count still carries quality in its upper part, so the
     * modulo keeps only the state; with 4 states, a value of 9 gives state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data =  getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }
    }

    /**
     * Decodes a run of characters in one pass, keeping the current word and its remaining bits
     * rather than recomputing the bit position for each character. The byte[] characters parameter
     * hides the static char[] field of the same name here, so states comes from getStates.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        // Splits the absolute bit into a word index and a bit within that word; bit 89 gives word
        // 2, bit 25.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // Keeps the low bitsPerChar bits, for example 31 for 5 bits.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                // Without qualities, the caller's quality slots are zeroed over the requested
                // count.
                Arrays.fill(qualities,0,sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The character straddles two words: the bits left in the current word form
                    // the high part, shifted up by the number still needed, and the low bits of
                    // the next word fill the rest.
                    int bitsFromSecondInt = - bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else{
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // When the state count is 4, 8 or 16, the state sits in the low 2, 3 or 4 bits and the
            // quality in the bits above, so a mask and a shift replace division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            }
            else if(statesLength == 16){
                useStateMask = true;
                stateMask = 0x0F;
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
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = - bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // For other state counts, a value is quality times state count plus state,
                    // with quality capped at 255; with 20 states, 47 gives quality 2 and state 7.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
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
    }

    /**
     * Reads one character's bits. With an offset of 74 and 5 bits per character, index 3 starts at
     * bit 89 and ends at bit 93, both in word 2, so a single shift and mask are enough.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);

        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) { //all in first int
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex-1;
            // Counts how many of the character's bits lie in the second word, which is the finish
            // bit's position in that word plus one.
            int bitsFromSecondInt = (finishBit & 0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt)-1;

            // As in getData, the earlier word supplies the high-order bits of the combined value.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }
    /**
     * Same two-word extraction as getDataForCharAt, but for any field width; the trim getters use
     * it with the length bit width.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);

        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) { //all in first int
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt)-1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim lengths start directly after the last packed character bit.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim lengths, each as wide as the length field, so 10 length bits
     * move it 20 bits further; without trims it starts where trim data would.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else{
            return getInternalSequenceLength();
        }
    }

    /**
     * Position of the first trailing gap; it equals the internal length when end gaps are off,
     * because the leading length is then 0.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();

    }

    /**
     * A '-' always counts when end gaps exist. Characters outside the case-sensitive lookup, or
     * mapped below zero, cannot be stored, so they return false without a scan.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every end-gap position counts as one '-', which is the total length minus the
            // internal length.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The mask keeps only the length bits, because character data may begin in the upper bits of
     * the same word.
     */
    public int getInternalSequenceLength() {
        // the length integer follows the leading gap length and, if stored, the total length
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
        // Trailing gaps are whatever remains of the total after the leading gaps and internal
        // characters; with a total of 12, 3 leading and 5 internal, that is 4.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim sits first in the trim data, and the trailing trim follows it one
        // length-width further on.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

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
     * End-gap positions have no quality and return Integer.MIN_VALUE; only indices inside the
     * internal part reach the decoder.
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
            return getSequenceQualityIgnoringEndGaps(index);
        }


        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException  {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the part of the value above the state count; with 4 states, a value of 9
        // gives quality 2.
        return data/getStates().length;
    }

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
            int quality = data / statesLength;
            // Packs the character into the low bits and the quality above bit 8; 'A' with quality
            // 3 gives 65 + 768 = 833.
            result += (quality << 8);
        }
        return result;
    }


    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that ends before the leading gaps finish, or starts at or after the trailing
        // gaps, is made up only of gaps, so its full width is returned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - startIndex;
        }
        else {
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Inner positions are scanned only when '-' is a member of the character set;
            // otherwise no stored character can be a gap.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for(int i=startIndex;i<endIndexExclusive; i++) {
                    if(charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    /**
     * Only a range check on the end-gap zones themselves: a negative index, or one at or beyond
     * the length, throws only when it lands in those zones.
     */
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

    /**
     * End gaps are tested first, so charAt is called only for positions outside them.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }


    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    /**
     * Static, so one accessor is kept for this class and shared by all its instances.
     */
    private static ConstructorAccessor constructorAccessor;

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
