/*
 * Packs an amino-acid sequence into 28 int fields, which are read and written by index through
 * getInt and setInt, with every character taking bitsPerCharIncludingQuality bits. The layout is
 * described by static fields shared by every instance of this class, so the static setters must
 * run before any instance is read. With end gaps, int 0 holds the leading gap count, and int 1
 * holds the total length when the static total is -1. The internal length sits in the low bits of
 * the next int, and character data follows immediately after it. Trim lengths follow the character
 * bits, and name data follows the trims.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy28IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{

    /**
     * The 28 fields give 896 bits of storage; getInt index i maps to field data(i+1), so index 0
     * is data1 and index 27 is data28.
     */
    private int data1,data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13,
                data14, data15, data16, data17, data18, data19, data20, data21, data22, data23,
                data24, data25, data26, data27, data28;

    public ImmutableSequenceBackedBy28IntegersAminoAcid(){

    }

    /**
     * Any index outside 0..27 throws IllegalArgumentException, so a bit offset that runs past bit
     * 895 fails here rather than wrapping around.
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
    	case 9:
    		return data10;
    	case 10:
    		return data11;
    	case 11:
    		return data12;
    	case 12:
    		return data13;
    	case 13:
    		return data14;
    	case 14:
    		return data15;
    	case 15:
    		return data16;
    	case 16:
    		return data17;
    	case 17:
    		return data18;
    	case 18:
    		return data19;
    	case 19:
    		return data20;
    	case 20:
    		return data21;
    	case 21:
    		return data22;
    	case 22:
    		return data23;
    	case 23:
    		return data24;
    	case 24:
    		return data25;
    	case 25:
    		return data26;
    	case 26:
    		return data27;
    	case 27:
    		return data28;
    	default:
    		throw new IllegalArgumentException("invalid index " + index + ". Expected less than 28");
    	}
    }
    /**
     * Uses the same index-to-field mapping and the same range rule as getInt.
     */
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
    	case 9:
    		data10 = data;
    		return;
    	case 10:
    		data11 = data;
    		return;
    	case 11:
    		data12 = data;
    		return;
    	case 12:
    		data13 = data;
    		return;
    	case 13:
    		data14 = data;
    		return;
    	case 14:
    		data15 = data;
    		return;
    	case 15:
    		data16 = data;
    		return;
    	case 16:
    		data17 = data;
    		return;
    	case 17:
    		data18 = data;
    		return;
    	case 18:
    		data19 = data;
    		return;
    	case 19:
    		data20 = data;
    		return;
    	case 20:
    		data21 = data;
    		return;
    	case 21:
    		data22 = data;
    		return;
    	case 22:
    		data23 = data;
    		return;
    	case 23:
    		data24 = data;
    		return;
    	case 24:
    		data25 = data;
    		return;
    	case 25:
    		data26 = data;
    		return;
    	case 26:
    		data27 = data;
    		return;
    	case 27:
    		data28 = data;
    		return;
    	default:
    		throw new IllegalArgumentException("invalid index " + index + ". Expected less than 28");
    	}
    }
	/**
	 * Fixed by the number of declared fields, matching the range getInt accepts.
	 */
	public int getNumberOfIntegersOfStorage() {
		return 28;
	}

	@Override
	public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
		// The storage is a fixed set of fields, so its size cannot change.
		throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
	}

	@Override
	public boolean hasSequenceQualities() {
		// Because this returns false, getData always takes its no-quality branch and
		// getCharAndQualityAtIgnoringEndGaps never adds a quality.
		return false;
	}

	/** {@inheritDoc} */
	public int getNumberOfBitsUsedToStoreLength(){
    	return numberOfBitsUsedToStoreLength;
    }
    /**
     * These fields are static, so every instance of this class shares one layout and one character
     * set.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps(){
        return hasEndGaps;
    }

    /**
     * {@inheritDoc}
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared total of 0 means no length, and -1 means each instance stores its own total in
        // int 1; any other value is the shared total for every instance.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw shared value, which may be the -1 marker rather than a usable length.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality(){
        return bitsPerCharIncludingQuality;
    }


    public char[] getStates() {
        // Returns the shared static array itself, so callers see the same array across all
        // instances.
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
     * This must be called before this type can be used.
     */
    @Override
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // The character set and the bits per character decide how the packed values in
        // getDataForCharAt map to characters.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    @Override
	public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength){
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // The loop builds a mask with the low numberOfBitsUsedToStoreLength bits set; for example,
        // 5 bits gives 0b11111, which is 31.
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask << 1) + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from the current statics,
        // so the last call decides it. For example, 20 length bits with end gaps and a
        // per-instance total give 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
	public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps){
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Recomputed here as well so the offset stays consistent whichever setter runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
	protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    /**
     * @return the bit offset where character information is stored.
     */
    @Override
	protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * @return the total number of bits dedicated to encoding character information
     */
    private int getTotalCharSequenceBits() {
        // Counts only internal characters; end gaps take no storage bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * With 3 leading gaps and an internal length of 5, indices 0 to 2 give '-', indices 3 to 7
     * read stored characters 0 to 4, and index 8 or above gives '-'. No upper bound is checked.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index){
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A value at or above the state count also encodes a quality, as quality * states.length +
        // state, so the modulo recovers the state.
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Decodes sizeOfDataToGet consecutive internal characters, starting at internalStartIndex,
     * into the byte arrays at offsetIntoDataArrays. It streams through the ints, keeping a shifted
     * current int and a count of its unread bits, instead of recomputing each position as
     * getDataForCharAt does.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays){
         // Returning early also skips the getInt call below, which could throw when the start lies
         // at the end of the storage.
         if(sizeOfDataToGet == 0) {
            return;// automatically pick up the case where we have no data.
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();


        int currentIntegerIndex = startingBit >> 5;//5 being log2 of 32
        int startBitOffset = startingBit & 31;// get the last 5 bits: 31 is 11111 in binary
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops the bits before the start and fills with zeros, so the unread
        // bits always sit at the bottom of currentInteger.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality){
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                // The char from the state table is narrowed to its low 8 bits.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;

            // With 4, 8 or 16 states the state is the low bits and the quality is the rest. For
            // example, with 4 states the value 11 (0b1011) gives state 3 and quality 2, the same
            // as 11 % 4 and 11 / 4.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;//b0000011
                stateBits = 2;
            }else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;//b0000111
                stateBits = 3;
            }else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;//b0001111
                stateBits = 4;
            }else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] =  (byte)(thisData >>> stateBits);
                    }
                }else {
                    // With other state counts, division and modulo split the value; for example,
                    // 20 states and the value 47 give quality 2 and state 7. The quality is capped
                    // at 255 before the byte cast.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] =  (byte)quality;
                    }
                }


                ++offsetIntoDataArrays;
            }
        }
    }

	/**
     * @param index
     * @return The character data stored in the given index excluding any gaps. e.g. index 0 refers to the first character
     * after any leading gaps.  To get the proper character see charAt()
     */
    int getDataForCharAt(int index) {
        // Finds the character's bit range and reads either one int or two adjacent ints. For
        // example, with 5 bits per char and offset 84, index 10 covers bits 134 to 138, all inside
        // int 4, at shift 6.
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;// get the last 5 bits: 31 is 11111 in binary
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;//remove any data before startingBit;

        // Index 8 would span bits 124 to 128, so it starts in int 3 and ends in int 4 with one bit
        // taken from the second int.
        if(startingIntIndex == finishIntIndex) {
            //we only have to get the bottom few bits from this integer
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);

            data2 &= (1 << bitsFromSecondInt) - 1;
            // The first int's bits are the high part of the value, so the layout puts earlier bits
            // above later bits when a value straddles ints.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Uses the same two-int read as getDataForCharAt but takes any start bit and width; the trim
     * lengths are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;// get the last 5 bits: 31 is 11111 in binary
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;//remove any data before startingBit;

        if(startingIntIndex == finishIntIndex) {
            //we only have to get the bottom few bits from this integer
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim lengths begin right after the last internal character's bits.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Trims occupy two length-sized fields, leading and then trailing, hence the shift by one;
        // without trims, name data starts where trim data would.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the length includes them, otherwise it is only the stored characters.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * For 3 leading gaps and 5 internal characters, trailing gaps start at index 8.
     */
    public int getTrailingGapsStartIndex(){
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c){
        // With end gaps enabled, '-' counts as present without the gap counts being checked.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot be
        // stored, so the scan is skipped.
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if (indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c){
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // End gaps add length minus internal length, that is, the leading plus the trailing
            // gaps.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if (indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length lives in int 0 without end gaps, in int 1 with a shared total, and
        // in int 2 with a per-instance total. The mask keeps only its bits, since character data
        // may start in the same int.
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1)) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The leading gap count takes the whole of int 0 whenever end gaps are enabled.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For a total of 12, 3 leading gaps and 5 internal characters, this gives 12 - 3 - 5 = 4
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /** {@inheritDoc} */
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /** {@inheritDoc} */
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored right after the leading trim, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checks the full length, including end gaps, before any end-gap handling.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // Gap positions have no quality and return Integer.MIN_VALUE rather than throwing.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
           return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);

        // The quality is the stored value divided by the state count, the inverse of quality *
        // states.length + state.
        return data / getStates().length;
    }

    /**
     * Returns the character in the low 8 bits, with any quality shifted above them. For example,
     * 'A' (65) with quality 30 gives 30 << 8 + 65 = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        }else{
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += quality << 8;//quality is stored above the low 8 bits holding the character
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that ends before the leading gaps finish, or starts at or after the trailing
        // gaps, is counted entirely as gaps.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;//all gaps
        }else {
            // Otherwise the parts overlapping the end gaps are counted and clipped off, leaving
            // only internal positions to scan.
            if (startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;//Non internal gaps
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();//Non internal gaps
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Internal '-' characters are scanned for only when the character set can store '-'.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        }
    }

    /**
     * Out-of-range indices throw only when end gaps are enabled and the index falls on the end-gap
     * side. Without end gaps, any index returns false.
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
        return false;//not an end gap
    }

    public boolean isGap(int index) {
        // Checks end gaps first, so charAt is reached only for indices that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

	/** {@inheritDoc} */
	public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
		constructorAccessor = _constructor;
	}

	/** {@inheritDoc} */
	public ConstructorAccessor getConstructorAccessorStatic() {
		return constructorAccessor;
	}
}
