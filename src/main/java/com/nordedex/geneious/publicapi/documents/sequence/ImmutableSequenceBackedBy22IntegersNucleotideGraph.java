package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide graph sequence whose data is stored in 22 integer fields.
 */
class ImmutableSequenceBackedBy22IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22;
    /**
     * These are static, and the ...Static setters write them through this, so every instance of
     * this class shares one layout. Changing any of them changes how all instances decode their 22
     * ints.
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
    public ImmutableSequenceBackedBy22IntegersNucleotideGraph() {}


    /**
     * @return Returns an integer from the sequence's storage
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
            default:  throw new IllegalArgumentException("invalid index "+index+". Expected less than 22");
        }
    }

    /**
     * Stores an integer
     *
     * @param index which integer to store
     * @param data The data to store
     */
    public void setInt(int index, int data) {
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
            default:  throw new IllegalArgumentException("invalid index "+index+". Expected less than 22");
        }
    }

    /**
     * @return The number of integers needed for the sequence in its current form (i.e. 1 for compact sequences or more for extended or bulk sequences).  This number will be 1 or more as there is always at least one int of data in a sequence.
     */
    public int getNumberOfIntegersOfStorage() {
        // Storage is fixed at 22 ints; getInt and setInt reject indexes outside 0 to 21.
        return 22;
    }

    /**
     * Sets the number of integers required to store this sequence.  This sequence is not array backed, so this always throws.
     * @param numberOfIntegers ignored
     * @throws IllegalArgumentException always
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The field count can't change, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * @return Whether this sequence has qualities
     */
    public boolean hasSequenceQualities() {
        return true;
    }


    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    /**
     * Not supported as this sequence has no chromatogram.
     *
     * @throws UnsupportedOperationException always
     */
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns whether we found a mapping in the supplied chromatogram to indices in the sequence.
     */
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    /**
     * @return the length of the embedded chromatogram.
     */
    public int getChromatogramLength() {
        return 0;
    }

    /**
     * @return number of bits used to store the sequence length
     */
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * @return Whether this sequence has any end gaps
     */
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    /**
     * @return The length of the sequence including end gaps
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // 0 and any positive value are shared by all instances. -1 means each instance stores its
        // own total in int 1.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * @return A cached value for what {@link #getLengthOfSequenceIncludingEndGaps()} would return.  If this returns
     * -1 then the actual length of this sequence should be retrieved dynamically via {@link #getInt(int)}
     */
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * @return The number of bits used to store the characters and quality scores for a single character.
     */
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    /**
     * Used internally
     */
    public char[] getStates() {
        return characters;
    }

    /**
     * @return The {@link SequenceCharacterSets.CharacterSet} for this sequence.
     */
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    /**
     * @return The static name pattern object for this sequence.
     */
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        // Writes the static field, so the name pattern is shared by all instances.
        this.namePattern = _namePattern;
    }

    /**
     * Sets the static character set and the number of bits used per character including quality.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        this.characterSet = _characters;
        // The state array is cached from the character set; decoding uses stored values as indexes
        // into it.
        this.characters = _characters.getCharacterSet();
        this.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Helper method to set the number of bits used to store the length of the sequence
     * 
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        this.lengthMask = 0;
        // Builds a mask with the low n bits set, so 20 bits give 1048575. Unlike (1<<n)-1, this
        // still sets all bits when n is 32.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask *= 2;
            lengthMask++;
        }
        // Character data starts after the length bits. With end gaps, 32 more bits hold the
        // leading gap count at int 0. When the cached total is -1, another 32 bits hold a
        // per-instance total at int 1. Example: 20 length bits with both give 84, so characters
        // begin at int 2, bit 20, right after the internal length in that int's low bits.
        this.charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        this.hasEndGaps = _hasEndGaps;
        this.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Recomputed here too so the offset is right whichever of the two setters runs last.
        this.charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }
    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        this.hasTrims = _hasTrims;
    }
    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    /**
     * @return Whether this sequence has any trims
     */
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * @param index The index into the sequence (including end gaps)
     * @return The correct character for the given index
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End gap positions are not stored in the bits; they read as '-'.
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
     * @param index The index in the sequence (NOT including end gaps)
     * @return The character at the given index ignoring end gaps.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Values at or above the state count carry a quality: data is quality times the state
        // count plus the state index. Example: 4 states and data 27 give state 3 with quality 6.
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    /**
     * Extracts data from the array, acting as if end gaps are not present
     *
     * @param internalStartIndex The index in the sequence (NOT including end gaps) to start reading data from
     * @param sizeOfDataToGet The size of the region of data to get
     * @param outputCharacters Where to write the characters to
     * @param outputQualities Where to write associated quality scores to.  This array can be null to ignore qualities
     * @param offsetIntoDataArrays The offset to start writing to the data arrays
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] outputCharacters, byte[] outputQualities, int offsetIntoDataArrays) {
        // Returns before reading storage, so an empty request never calls getInt.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        //first calculate the actual int containing the first bits of data.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;//divide by 32 - which int in the data array to use
        int startBitOffset = startingBit & 31;//which bit offset of the int to use
        //ok so we have identified the first bit in the first int that we will extract data from.
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift so the high bits read as zero before masking.
        currentInteger = currentInteger>>>startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // bitsPerChar must be below 32. Java uses only the low five bits of a shift count, so
        // 1<<32 is 1 and the mask would be 0.
        int dataMask = (1<<bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(outputQualities != null) {
                Arrays.fill(outputQualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                //next get the bits offset into the second integer that we need to grab 
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;//i.e. the number of bits we have left to gather from the second integer
                    // A value that crosses an int boundary takes its high bits from the end of the
                    // earlier int and its low bits from the start of the next. Example: 3 bits
                    // left at 8 bits per char put those 3 bits at positions 5 to 7 and take 5 low
                    // bits from the next int. getDataForCharAt joins them the same way.
                    thisData = (currentInteger<<bitsFromSecondInt);//this takes care of the extra bits stolen from the first integer
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                }
                int ch = states[thisData];

                outputCharacters[offsetIntoDataArrays++] = (byte)ch;
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            //power of two state counts let the character and quality be split with a mask and a shift
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if(statesLength == 8){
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
            for (int i = 0; i < sizeOfDataToGet; i++) {
                //next get the bits offset into the second integer that we need to grab
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;//i.e. the number of bits we have left to gather from the second integer
                    thisData = (currentInteger<<bitsFromSecondInt);//this takes care of the extra bits stolen from the first integer
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                }
                int quality;
                if(useStateMask) {
                    // With 4, 8 or 16 states, masking and shifting give the same state and quality
                    // as the remainder and division used elsewhere: 27 & 3 is 3 and 27 >>> 2 is 6.
                    outputCharacters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    quality = thisData>>>stateBits;
                    if(outputQualities != null) {
                        outputQualities[offsetIntoDataArrays] = (byte) quality;
                    }
                } else {
                    quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        // Quality is written as a byte, so it is capped at 255 here.
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
                    }
                    outputCharacters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(outputQualities != null) {
                        outputQualities[offsetIntoDataArrays] = (byte)quality;
                    }
                    
                }
                offsetIntoDataArrays++;//one counter indexes both arrays
            }
        }
    }
            
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        //first calculate the actual int containing the first bit of data.
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        // finishBit is inclusive. Example: 6 bits per char starting at bit 60 end at bit 65, so 4
        // bits come from int 1 at offset 28 and 2 bits from int 2.
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit>>>5;//divide by 32 - which int in the data array to use
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit & 31;//which bit offset of the int to use
        //ok so we have identified the first bit in the first int that we will extract data from.
        int data1 = getInt(startingIntIndex);
        data1 = data1>>>startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        /*Otherwise, the data for this character spans two integers
        In this case, the next integer will be the same as this one + 1 and therefore
        doesn't need to be searched for
        */
        assert startingIntIndex == finishIntIndex-1;

        //next get the bits offset into the second integer that we need to grab
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1<<bitsFromSecondInt)-1);
        //return the combination of the bits we wanted from int1 and int2
        return (data1 << bitsFromSecondInt) + data2;
    }
    /**
     * @param startingBit NOT taking the bit data offset into account
     * @param numberOfBits The number of bits to get
     * @return An int containing the first x bits from startingBit
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // startingBit is an absolute bit index into the 22 ints, so callers pass offsets that
        // already include the character data offset.
        int finishBit = startingBit+(numberOfBits-1);
        int startingIntIndex = startingBit>>>5;//divide by 32 - which int in the data array to use
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit & 31;//which bit offset of the int to use
        //ok so we have identified the first bit in the first int that we will extract data from.
        int data1 = getInt(startingIntIndex);
        data1 = data1>>>startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        /*Otherwise, the data spans two integers
        In this case, the next integer will be the same as this one + 1 and therefore
        doesn't need to be searched for
        */
        assert startingIntIndex == finishIntIndex-1;

        //next get the bits offset into the second integer that we need to grab
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1<<bitsFromSecondInt)-1);
        //return the combination of the bits we wanted from int1 and int2
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * @return The zero based bit index of the start of the storage of the trims in the data array.  Storage will start with leading trims.
     */
    public int getTrimDataBitOffset() {
        // Trim lengths follow the last character. Example: a data offset of 20 and 100 characters
        // at 6 bits put the leading trim at bit 620.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
    public int getNameDataBitOffset() {
        // Names follow the leading and trailing trim lengths, each numberOfBitsUsedToStoreLength
        // bits wide. Continuing the example with 20 length bits, names start at bit 660.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1)  : 0);
    }

    /**
     * Returns the residue count of the sequence being represented by this CharSequence object.  If this CharSequence
     * was set to have end gaps then this number will be the length of the represented sequence INCLUDING the trailing
     * end gaps
     *
     * @return the number of residues represented by this CharSequence (including trailing end gaps).
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * @return The start index of the trailing end gap region.  Will return the end of the sequence if no end gaps present
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Equivalent of calling <code>{@link #indexOf(char)} != -1</code> but possibly more efficient
     *
     * @param c token to find
     * @return boolean
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set can't be stored, so the scan is skipped.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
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

    /**
     * Counts the occurrences of a character, including end gaps when counting '-'
     *
     * @param c token to count
     * @return the number of occurrences of c
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Length minus internal length is the leading plus trailing end gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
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

    /**
     * @return The length of the sequence IGNORING end gaps
     */
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps. With end gaps it is
        // in int 1 when the total is shared, or int 2 when int 1 holds the total. The mask drops
        // character bits stored above it in the same int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * @return The number of end gaps that come at the end of the sequence.  This will be {@link #length()}-{@link #getTrailingGapsStartIndex()}
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 120 with 5 leading gaps and 100 residues leaves 15 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * @return The length of the leading trim section (will be 0 if no trims)
     */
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
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    /**
     * Returns the residue count of the sequence being represented by this CharSequence object.  If this CharSequence
     * was set to have end gaps then this number will be the length of the represented sequence INCLUDING the trailing
     * end gaps
     *
     * @return the number of residues represented by this CharSequence (including trailing end gaps).
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the sequence quality value of the character at index
     * @param index The index into the sequence
     * @return An integer corresponding to the sequence quality value for the sequence character at the given index or
     * Integer.MIN_VALUE if the index is in an end gap.
     * @throws IndexOutOfBoundsException if index is not in the range 0-length
     * @throws UnsupportedOperationException if does not support sequence qualities
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses length(), which includes end gaps.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End gap positions have no stored quality.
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
        // The quotient by the state count is the quality; the remainder is the state.
        return data / getStates().length;
    }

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
        boolean hasQuality = hasSequenceQualities();
        if(hasQuality) {
            // The character goes in the low 8 bits and the quality above them, so 'G' with quality
            // 30 gives 71 + 30*256 = 7751.
            int quality = (data / statesLength);
            result += (quality << 8);
        }
        return result;
    }

    /**
     * @return The number of gaps, including end gaps, between startIndex and endIndexExclusive
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps, so its length is
        // returned without reading any data.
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
        // If '-' is not in the character set, the internal region can hold no gap characters, so
        // only the end gaps counted above matter.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        //now only need to search for gaps in the range where there is definitely actual characters that may be gaps
        for(int i = startIndex; i < endIndexExclusive; i++) {
            // charAt takes indexes that include end gaps. The range has been clamped to the
            // internal region, so each call reads stored data.
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        // Without end gaps this returns false and does no bounds check.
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

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Static, so one accessor serves all instances.
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
