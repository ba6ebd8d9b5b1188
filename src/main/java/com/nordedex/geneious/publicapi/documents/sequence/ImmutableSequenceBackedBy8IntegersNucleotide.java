package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

// Sequences have 8 ints
class ImmutableSequenceBackedBy8IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
//instance
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    private int data8;
    
//static data
    private static int numberOfBitsUsedToStoreLength;
    /**
     * These static fields are shared by every instance of this class, so all sequences of this
     * class share one layout: length width, bits per char, end-gap mode, character set and name
     * pattern.
     */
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



    public ImmutableSequenceBackedBy8IntegersNucleotide() {
    }


    @Override
    public int getInt(int index) {
        switch (index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            case 5 : return data6;
            case 6 : return data7;
            case 7 : return data8;
        }
        // Only indexes 0 to 7 exist. Any other index, including a negative one, throws.
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0 : data1=data; return;
            case 1 : data2=data; return;
            case 2 : data3=data; return;
            case 3 : data4=data; return;
            case 4 : data5=data; return;
            case 5 : data6=data; return;
            case 6 : data7=data; return;
            case 7 : data8=data; return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Storage is fixed at 8 ints (256 bits). The length fields, character data, trims and name
        // data must all fit within it.
        return 8;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The int count is fixed by the eight fields and cannot be changed.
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
        if(lengthOfSequenceIncludingEndGaps == 0) {
	         return 0;
        }
        // Int 0 holds the leading gap count in this mode, so the total length is kept in int 1.
        if(lengthOfSequenceIncludingEndGaps == -1) { // length is stored per instance rather than in the static data
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, including the -1 marker for a per-instance length, unlike
        // getLengthOfSequenceIncludingEndGaps.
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
        // Builds a mask of the low n bits, e.g. 12 gives 4095. Looping keeps n = 32 correct (all
        // ones), where (1<<32)-1 would give 0 because Java masks shift counts to 5 bits.
        for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 +1;
        }
        // The data offset is recomputed here and in setHasEndGapsStatic, so the two setters can
        // run in either order. Character data starts right after the internal length field.
        // Example: 20 length bits, end gaps, per-instance total length (-1) gives 20 + 32 + 32 =
        // 84, i.e. int 2 bit 20.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)+(hasEndGaps && (lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)+(hasEndGaps && (lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
        if (index < leadingGapsLength) { //leading gap
            return '-';
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {  // internal char
            return charAtIgnoringEndGaps(index);
        }
        return '-'; //trailing gap
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        // A value beyond the state count carries extra high-order data above the state. The modulo
        // keeps only the state index.
        return states[data%states.length];
    }


    /**
     * Returns multiple characters and qualities at once.  It is more efficient to use this methods than it is to use {@link #charAt(int)} and
     *        {@link #getSequenceQuality(int)} where getting multiple characters at once will result in multiple method calls.
     *        You should benchmark your code before and after using each method to see which is faster.<br>
     *
     * @param internalStartIndex The index of the first character to get, ignoring end gaps.  If I just wanted to get the first character I would pass 0 in here.  If I wanted
     *        to get all of the characters from this sequence I would pass 0 in here.
     * @param sizeOfDataToGet The number of characters (and qualities) that you want.  If I just wanted to get the first character I would pass 1 in here.
     *        If I wanted to get all of the characters and qualities I would pass in the length of the sequence here.
     *
     * @param characters The location where the characters will be stored (must be an array of size at least <code>offsetIntoDataArrays + sizeOfDataToGet</code>). The characters will be in the order of the sequence (i.e. the letter at index 0 in this array will also be the letter at index 0 in the sequence).
     * @param qualities The location where the quality values will be stored (must be an array of size at least <code>offsetIntoDataArrays + sizeOfDataToGet</code> or null if you do not wish to receive quality information). The qualities will be in the order of the sequence (i.e. the letter at index 0 in this array will also be the quality at index 0 in the sequence).
     * @param offsetIntoDataArrays Passed in so that the data in the arrays can be combined from multiple calls to this method
     *        when retrieving characters from multiple sequences.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet==0) {
		        return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 2 bits per char, offset 20, start index 10 gives bit 40, which is int 1 (40 >>
        // 5) at offset 8 (40 & 31).
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        //set up the first int from which the data items will be read

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift, so the vacated high bits are zero and never leak into later values.
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;

        //mask is used to select bits which are less significant than the char for this pos in the sequence
        //e.g. if this char has 4 bits, then mask is 1111
        int dataMask = (1<<bitsPerChar) - 1;

        //values for the default sequence char codes
        char[] states = getStates();
        int statesLength = states.length;
        int thisData;

        boolean hasQuality = hasSequenceQualities();


        if(!hasQuality) {
            if(qualities!=null) Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            for(int i=0; i<sizeOfDataToGet; i++) {
	            // Example: 2 bits per char, 1 bit left in this int gives -1, so 1 bit comes from
	            // this int and 1 from the next.
	            int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
	            if(bitsLeftAfterThis >= 0) {
	                thisData = currentInteger & dataMask;   //get value for this position
	                currentInteger >>>= bitsPerChar;  //shift int by bits used for this position
	                currentBitsLeft = bitsLeftAfterThis; //may become zero
	            } else {
	                //take the right-most bits from the original int, and shift them left by the number of bits needed to get them to the left end of the result. This puts the "right-most" bits of the result where they should be
	                int bitsFromSecondInt = -bitsLeftAfterThis;
	                // This relies on the unsigned shifts having cleared everything above the
	                // remaining bits. When currentBitsLeft reached zero, currentInteger is already
	                // 0, so the whole value then comes from the next int.
	                thisData = currentInteger << bitsFromSecondInt;

	                //add int for next position to result
	                currentIntegerIndex++;
	                currentInteger = getInt(currentIntegerIndex);
	                currentBitsLeft = 32-bitsFromSecondInt;
	                // Same layout rule as getDataForCharAt: bits already taken from the previous
	                // int become the high part, and the next int supplies the low
	                // bitsFromSecondInt bits.
	                thisData += currentInteger & ((1<<bitsFromSecondInt) -1); //low bitsFromSecondInt bits of the next int
	                currentInteger >>>= bitsFromSecondInt;

	            }
	            //convert values for each char to their char-codes

	            characters[offsetIntoDataArrays++]=(byte)states[thisData];
            }

        } else {
            //handle quality scores and dodgy characters
            boolean useStateMask;
            int stateMask;
            int stateBits;

            if(statesLength == 4) {
                useStateMask=true;
                stateMask = 0x3; //low 2 bits hold the state, the rest is quality
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask=true;
                stateMask = 0x7; //low 3 bits hold the state, the rest is quality
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask=true;
                stateMask = 0xf; //low 4 bits hold the state, the rest is quality
                stateBits = 4;
            } else {
                useStateMask=false;
                stateMask=0;
                stateBits=0;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
	            int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
	            if(bitsLeftAfterThis >= 0)
	            {
	                thisData = currentInteger & dataMask;   //get value for this position
	                currentInteger >>>= bitsPerChar;  //shift int by bits used for this position
	                currentBitsLeft = bitsLeftAfterThis; //may become zero
	            }
	            else
	            {
	                //take the right-most bits from the original int, and shift them left by the number of bits needed to get them to the left end of the result. This puts the "right-most" bits of the result where they should be
	                int bitsFromSecondInt = -bitsLeftAfterThis;
	                thisData = currentInteger << bitsFromSecondInt;

	                //add int for next position to result
	                currentIntegerIndex++;
	                currentInteger = getInt(currentIntegerIndex);
	                currentBitsLeft = 32-bitsFromSecondInt;
	                thisData += currentInteger & ((1<<bitsFromSecondInt) -1); //low bitsFromSecondInt bits of the next int
	                currentInteger >>>= bitsFromSecondInt;

	            }
	            if(useStateMask) {
	                characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
	                if(qualities!=null) {
		                qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
	                }
	            } else {
	                int quality = 0;
	                if(thisData>=statesLength) {
		                quality = thisData/statesLength;
		                if(quality > 255) quality = 255;
		                thisData = thisData%statesLength;
	                }
	                characters[offsetIntoDataArrays] = (byte)states[thisData];
	                if(qualities!=null) {
		                qualities[offsetIntoDataArrays] = (byte)quality;
	                }
	            }
	            offsetIntoDataArrays++;
            }
        }
    }


    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar -1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;  //drop bits below the start of this character
        //if startingIntIndex==finishIntIndex then the correct bits are now lined up at right
        if(startingIntIndex==finishIntIndex) {
            // Only reached when the whole value lies in one int.
            int dataMask = (1<<bitsPerChar)-1;
            data1 &= dataMask; //delete extra bits to the left
            return data1;
        }
        // Assumes a value never spans more than two ints, which holds while bitsPerChar is at most
        // 32.
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt)-1; //keep only the bits belonging to this character
        // A value that straddles two ints takes its high-order bits from the end of the first int
        // and its low-order bits from the start of the next. Example: 4 bits at startingBit 30
        // reads bits 30-31 of int 0 as the top 2 bits and bits 0-1 of int 1 as the bottom 2.
        return (data1 << bitsFromSecondInt) + data2;
    }


    /**
     * Same two-int extraction as getDataForCharAt, but for a field of any width at any bit
     * position. It is used for the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits -1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;  //drop bits below the start of the value
        //if startingIntIndex==finishIntIndex then the correct bits are now lined up at right
        if(startingIntIndex==finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            data1 &= dataMask; //delete extra bits to the left
            return data1;
        }
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt)-1; //keep only the bits belonging to the value
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows directly after the last character's bits.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths, leading then trailing, each getNumberOfBitsUsedToStoreLength bits
        // wide, sit before the name data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

	public int length() {
        if(hasEndGaps()) {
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
        // End gaps are reported as '-' by charAt, so their presence alone answers true.
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        // A negative or missing entry means the character is not in this character set, so it
        // cannot occur in the internal data and the scan is skipped.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c>= indexByCharacterCaseSensitive.length) {
            return false;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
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

    @Override
    public int count(char c) {
        int count = 0;
        if(c=='-' && hasEndGaps()) {
            // length() minus the internal length is the leading plus trailing end-gap count.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c>= indexByCharacterCaseSensitive.length) {
            return count;
        }
        if(indexByCharacterCaseSensitive[c] < 0) {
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

    @Override
    public int getInternalSequenceLength() {
        //with end gaps, int 0 holds the leading gap count and, when the total length is stored per instance, int 1 holds that length
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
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
        // Example: total 100, leading 5, internal 80 gives 15 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first. The trailing trim follows immediately after it.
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



    /**
     * Gets the length of the sequence (may be faster than calling length() for some implementations)
     *
     * @return >=0 is the length of the sequence
     */
    public int getSequenceLength()
    {
        return length();
    }


    /**
     * Get the quality at a specific position in the sequence.  The first base in the sequence is index 0.  The last base in the sequence is at
     *  index length()-1
     *
     * @param index index of the base you wish to get the sequence of
     * @return >=0 is the quality of the base or Integer.MIN_VALUE if its location does not legitimately have a quality
     *         associated with it (e.g. it is an end gap).
     * @throws IndexOutOfBoundsException If an attempt is made to access a base outside the sequence
     * @throws UnsupportedOperationException If the sequence does not have qualities
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        // The bounds check uses length(), which includes end gaps, so gap positions are valid
        // indexes that return Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            //leading gap
            return Integer.MIN_VALUE;
        }
        index-=leadingGapsLength;
        int internalSequenceLength = getInternalSequenceLength();
        if(index < internalSequenceLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        //must be trailing gap
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Data holds state + quality * statesLength. Example: 4 states, data 29 gives quality 7
        // and state 1.
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < states.length) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data/statesLength;
            // The character occupies the low 8 bits and the quality sits above them.
            result+=(quality<<8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly inside the leading or trailing gaps is all gaps, so no decoding is
        // needed.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            //range lies entirely within the end gaps
            return endIndexExclusive-startIndex;
        }

        //the startIndex-endIndex range overlaps the internal sequence
        if(startIndex < getLeadingGapsLength()) {
            //some leading gaps
            gapCount+=getLeadingGapsLength()-startIndex;
            // Clip the range to the internal sequence after counting the overlapping end gaps.
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount+=endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // If the character set has no '-', the internal data cannot contain gaps, so only end gaps
        // count.
        if(indexByCharacterCaseSensitive['-']<0) {
            return gapCount;
        }
        for(int i=startIndex; i<endIndexExclusive; i++) {
            if(charAt(i)=='-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Returns true if the character at the specified index is not considered a part of the sequence.  This means the
     * index is in the range 0->leadingGaps or length()-trailingGaps->length()
     *
     * @param index The index to check
     * @return True if the index is part of the leading or trailing gaps.  False otherwise, or if there
     * are no end gaps present in this document
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps())
        {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Bounds are only checked inside the gap branches, so an index in the internal region
            // is not range-checked here.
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
        // isEndGap runs first, so end gaps are answered without decoding and out-of-range indexes
        // inside gap regions throw before charAt is reached.
        return isEndGap(index) || charAt(index)=='-';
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
