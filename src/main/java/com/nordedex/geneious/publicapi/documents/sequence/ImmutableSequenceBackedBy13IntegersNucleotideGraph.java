package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy13IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph{

    /**
     * These 13 ints are the whole packed record: optional gap and length ints, then characters
     * with qualities, then optional trims, then name data. Any read past bit 416 fails in getInt.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13;

    //Static variables for character index data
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

    public ImmutableSequenceBackedBy13IntegersNucleotideGraph() {
    }
    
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
			default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 13");
		}
    }


	@Override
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
			default:
				throw new IllegalArgumentException("invalid index " + index + ". Expected less than 13");
		}
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 13;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at the 13 fields above, so the int count cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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

    public int getLengthOfSequenceIncludingEndGaps() {
        // A shared value of 0 means zero, and -1 means each instance keeps its own total length in
        // int 1. Any other value is the total length shared by every instance.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }


    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        //make lengthMask
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            // This builds a mask of numberOfBitsUsedToStoreLength one-bits. For example, 10 bits
            // give 1023, and 32 bits give -1, which is all ones.
            lengthMask = lengthMask*2 + 1;
        }

        // The character data starts after the length bits, one whole int of leading gaps when
        // there are end gaps, and one more whole int for a per-instance total length when that
        // length is -1. For example, 10 length bits with end gaps and a shared total length give
        // an offset of 32 + 10 = 42. Both static setters recompute this, so the value is right
        // once both have been called, in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }


    public char charAt(int index) {
        if(!hasEndGaps()) {
            return (char)charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // Indexes before the leading gaps end and from the end of the internal sequence onward
            // are end gaps.
            return '-';
        }
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return (char)charAtIgnoringEndGaps(index);
        }

        return '-';

    }

    /**
     * Get the character that is at the specified character index, ignoring any sequence start or
     * end gaps.
     * @param index The character index of the character to return.
     * @return the character that is at the specified character index.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            // Values at or above the state count carry a quality in their upper part. The modulo
            // drops it, leaving the state index.
            return states[data%states.length];
        }
    }

    /**
     * put data from specified local start index into the two arrays.
     * @param internalStartIndex Starting index
     * @param sizeOfDataToGet  Amount to get
     * @param characters byte array to put the characters into
     * @param qualities byte array to put the qualities into
     * @param offsetIntoDataArrays starting offset for writing the data into the characters
     * array and quality array.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // This returns before any getInt call, so an empty request whose start lies past the 13
        // stored ints does not throw.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        //This function first sets up the starting bit and integer indexes for the data.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;//divide by 32
        int startBitOffset = startingBit & 0x1F;//mod 32
        int currentInteger = getInt(currentIntegerIndex);

        //Depending on the starting bit offset the current integer may
        //only contain a few bits of data. This integer will be part of the
        //data. Shift the application those bits of data and then increment the
        //integer index. We also must record how many bits are left from this initial
        //shifting. This number can be used to detect when we need to get new data from
        //the next integer in the array.
        currentInteger >>>= startBitOffset;
        // This counts the unread bits still held in currentInteger. When it runs out, the next int
        // is loaded.
        int currentBitsLeft = 32 - startBitOffset;

        // bitsPerChar must be 1..31. In Java, 1 << 32 is 1, so 32 bits per char would give a mask
        // of 0.
        int dataMask = (1 << bitsPerChar) - 1;


        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        //There are two ways of performing the data extraction,
        //either faster without quality or slower with quality.
        //I'm opting to perform the test for quality here, outside
        //of the loop
        if(!hasQuality) {

            //If there are no qualities then the quality
            //byte array should be filled with zeros
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            //get all the data for each char from the packed data
            for(int i=0; i<sizeOfDataToGet; i++) {
                // A negative value means this char's bits run into the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //get just this int's data.

                    //extract only the bits that we need for this data
                    thisData = (currentInteger & dataMask);
                    //shift the current integer forwards
                    currentInteger >>>= bitsPerChar;//trucating right-side shift
                    //update the bits left
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {

                    //we need to join data from at least two integers into
                    //one

                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    // The bits still unread in currentInteger become the high part of the value.
                    // Because every shift is unsigned, no other bits remain above them, so no mask
                    // is needed.
                    thisData = currentInteger << bitsFromSecondInt;
                    //we don't need to shift on this final data
                    currentIntegerIndex++;
                    //get the next integer
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;//trucating right-side shift
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {

            boolean useStateMask;
            int stateMask;
            int stateBits;

            if(statesLength == 4) {
                //progressive extraction with a mask
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                //progressive extraction with a mask
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                //progressive extraction with a mask
                useStateMask = true;
                stateMask = 0x0F;
                stateBits = 4;
            }
            else {
                //keep dividing
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }


            //get all the data for each char from the packed data
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //get just this int's data.

                    //extract only the bits that we need for this data
                    thisData = (currentInteger & dataMask);
                    //shift the current integer forwards
                    currentInteger >>>= bitsPerChar;//trucating right-side shift
                    //update the bits left
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {

                    //we need to join data from at least two integers into
                    //one

                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = currentInteger << bitsFromSecondInt;
                    //we don't need to shift on this final data
                    currentIntegerIndex++;
                    //get the next integer
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;//trucating right-side shift
                }



                if(useStateMask) {
                    // When the state count is a power of two, a packed value is quality *
                    // statesLength + state. The state is in the low stateBits and the quality in
                    // the bits above. For example, 4 states and a value of 45 give state 1 and
                    // quality 11.
                    characters[offsetIntoDataArrays] = (byte)states[(thisData & stateMask)];//character is in the low state bits
                    if(qualities != null) {
                        // The qualities array may be null. In that case only characters are
                        // written.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);//quality is in the remaining high bits
                    }

                }
                else  {

                    int quality = 0;
                    // For other state counts the same packing is undone by division. Quality is
                    // capped at 255 so that it fits the byte array.
                    if(thisData >= statesLength) {
                        //there is a quality value
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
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

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        //This function first sets up the starting bit and integer indexes for the data.
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();

        //note: make sure no bits from the next integer are included
        int finishBit = startingBit + bitsPerChar - 1;


        // The unsigned shift turns a negative bit position into a huge index, so getInt throws
        // instead of reading int 0.
        int startingIntIndex = startingBit >>> 5;//divide by 32 (use unsigned operator so that negative bits walk outside of the int range)
        int finishIntIndex = finishBit >>> 5;//divide by 32  (use unsigned operator so that negative bits walk outside of the int range)

        int startingBitOffset = startingBit & 0x1F;//mod 32
		int data1 = getInt(startingIntIndex);

        //Depending on the starting bit offset the current integer may
        //only contain a few bits of data. This integer will be part of the
        //data. Shift the application those bits of data and then increment the
        //integer index. We also must record how many bits are left from this initial
        //shifting. This number can be used to detect when we need to get new data from
        //the next integer in the array.
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            //if we can get the data from just one int then it is easy

			// eliminate unneeded bits
			int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;

            return data1;
        }
        else {
            //there is one more int to be extracted.

            assert startingIntIndex == finishIntIndex - 1;

            // Here finishBit is in the next int, and its low (finishBit mod 32) + 1 bits finish
            // the value. For example, 6 bits per char starting at bit 28 end at bit 33, so 2 bits
            // come from int 1 and 4 bits from int 0.
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;

            int data2 = getInt(finishIntIndex);

			// eliminate unneeded bits
			data2 &= (1 << bitsFromSecondInt) - 1;
			
            
			//join the data together: data1 is of form XXXX, data2 is of form YYYY,
			//joined data is of form XXXXYYYY
			return (data1 << bitsFromSecondInt) + data2;
        }

    }
    
    private int getIntegerFromBits(int startingBit, int numberOfBits) {

        //note: make sure no bits from the next integer are included
        int finishBit = startingBit + numberOfBits - 1;


        int startingIntIndex = startingBit >>> 5;//divide by 32 (use unsigned operator so that negative bits walk outside of the int range)
        int finishIntIndex = finishBit >>> 5;//divide by 32  (use unsigned operator so that negative bits walk outside of the int range)

        int startingBitOffset = startingBit & 0x1F;//mod 32
        int data1 = getInt(startingIntIndex);

        //Depending on the starting bit offset the current integer may
        //only contain a few bits of data. This integer will be part of the
        //data. Shift the application those bits of data and then increment the
        //integer index. We also must record how many bits are left from this initial
        //shifting. This number can be used to detect when we need to get new data from
        //the next integer in the array.
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            //if we can get the data from just one int then it is easy

            // eliminate unneeded bits
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;

            return data1;
        }
        else {
            //there is one more int to be extracted.

            assert startingIntIndex == finishIntIndex - 1;

            int bitsFromSecondInt = (finishBit & 0x1F) + 1;

            int data2 = getInt(finishIntIndex);

            // eliminate unneeded bits
            data2 &= (1 << bitsFromSecondInt) - 1;


            //join the data together
            return (data1 << bitsFromSecondInt) + data2;
            
        }

    }

	public int getTrimDataBitOffset() {
		return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
	}


	public int getNameDataBitOffset() {
		// Trims take two fields of numberOfBitsUsedToStoreLength bits each, leading then trailing.
		// Name data begins after them.
		return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
	}

	public int length() {
		if(hasEndGaps()) {
			return getLengthOfSequenceIncludingEndGaps();
		}
		else {
			return getInternalSequenceLength();
		}
	}

	public int getTrailingGapsStartIndex() {
		return getLeadingGapsLength() + getInternalSequenceLength();
	}

    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the character set can never be stored, so the scan is skipped for
        // them.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // For '-', this adds the leading plus trailing end gaps. Internal '-' characters are
            // counted by the scan below.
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
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

	public int getInternalSequenceLength() {
		// The length sits in the low bits of int 0 with no end gaps, of int 1 with end gaps, and
		// of int 2 when int 1 also holds the total length. The mask is needed because character
		// data follows in the higher bits of the same int.
		return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)
                & getLengthMask();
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
        // The trailing gaps are whatever remains of the total length after the leading gaps and
        // the internal sequence.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
	}

    public int getLeadingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
		if(!hasTrims()) {
			return 0;
		}
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored directly after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE.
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
        // Packed values are quality * statesLength + state, so integer division leaves the
        // quality.
        return data/getStates().length;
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
            result = states[data%statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data/statesLength;
            // The character is kept in the low 8 bits and the quality from bit 8 up. For example,
            // 'C' (67) with quality 11 gives 67 + 11*256 = 2883. Decoding with & 0xFF only works
            // for state chars below 256.
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying entirely inside the leading or trailing gaps consists only of gaps. The
        // range is then clipped to the internal sequence, with the cut-off parts counted as gaps.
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
        // Internal positions are scanned only when '-' is a state of the character set. Otherwise
        // no internal position can be a gap.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }

            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Bounds are checked only inside the end-gap regions. An index in the internal region
        // returns false without a check.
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
        else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // isEndGap is tested first, so charAt is reached only for indexes outside the end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }    
}
