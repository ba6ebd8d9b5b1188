package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy15IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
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

    /**
     * All layout fields are static, so every instance of this class shares one layout, and the
     * Static setters change it for all of them.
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

    public ImmutableSequenceBackedBy15IntegersNucleotideGraph() {
    }

    public int getInt(int index) {
        // Indexes 0..14 map to data1..data15, and bit offsets must stay below 15*32 = 480 or
        // getInt throws.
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 15");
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 15");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is always exactly the fifteen fields, so it cannot be resized.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * Callers must check hasChromatogramValues first, which is always false here.
     */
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
        // 0 means the total length is 0 for every instance, and -1 means each instance stores its
        // own total in int 1. Any other value is one total shared by every instance.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared value, so -1 here means "per instance", not a length.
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
        lengthMask = 0;
        // Builds a mask of the low n bits. For example, n = 20 gives 0xFFFFF (1048575).
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }

        // Char data starts right after the length field: the length bits, plus 32 for the
        // leading-gap int when there are end gaps, plus another 32 when each instance stores its
        // own total length. For example, 20 length bits with a per-instance total give 20+32+32 =
        // 84, which is bit 20 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // Both setters recompute the offset from the current statics, so the result is right
        // whichever of the two is called last.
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
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /** Gets the character at the specified index, allowing for end gaps.
     *
     * @param index see <code>CharSequence.charAt()</code>
     *
     * @return the character at the specified index, accounting for end gaps.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            // Positions before the leading gaps end, and from the internal length onward, are end
            // gaps shown as '-'.
            if(index < leadingGapsLength) {
                return '-';
            }
            index -= leadingGapsLength;

            int internalLength = getInternalSequenceLength();
            if(index < internalLength) {
                return charAtIgnoringEndGaps(index);
            } else {
                return '-';
            }
        }
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        char[] states = characters;

        // If state number is bigger than array length assume quality is stored at higher bits
        if(data < states.length) {
            return states[data];
        } else {
            // The remainder drops any quality stored above the state.
            return states[data % states.length];
        }
    }

    /** Gets the characters and qualities for a contiguous region into byte arrays.
     * 
     * <p>
     *   The sequence data and qualities are from the internal sequence (ignoring end gaps), and do not account for 
     *   trims.
     * </p>
     *
     * <p>The quality array can be null.  In this case only the character array will be populated.</p>
     * 
     * @param internalStartIndex the index in the internal sequence to start returning data for
     * @param sizeOfDataToGet the number of characters to return
     * @param characters an array to write the character data into. Must be at least be of length-offset long
     * @param qualities an array to write the quality data into.  Can be null.  Must be at least be of length-offset long
     * @param offsetIntoDataArrays the index in the quality and characters array to start writing to
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning early avoids reading an int that may lie past index 14 when the request is
        // empty.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        /* See getDataForCharAt for description of algorithm for getting this data */

        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit&31;
        int currentInteger = getInt(currentIntegerIndex);

        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1<<bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger&dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // need to get extra data from the next int
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            // With 4, 8 or 16 states the quality is stored in the bits above the state bits
            boolean useStateMask;
            int stateMask;
            int stateBits;

            switch(statesLength) {
                case 4:
                    useStateMask = true;
                    stateMask = 3;
                    stateBits = 2;
                    break;
                case 8:
                    useStateMask = true;
                    stateMask = 7;
                    stateBits = 3;
                    break;
                case 16:
                    useStateMask = true;
                    stateMask = 15;
                    stateBits = 4;
                    break;
                default:
                    useStateMask = false;
                    stateMask = 0;
                    stateBits = 0;
                    break;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger&dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // need to get extra data from the next int
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // If state number is bigger than array length assume quality is stored at higher bits
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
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

    /** Gets the data for the specified character.
     * 
     * <p>How this works:
     * <ul>
     * <li>The first int is grabbed, and shifted over so that the start bit is stored in the low bit
     * <li>If the second int is needed:
     *     <ol>
     *     <li>The remaining bits are grabbed from the low bits of the second int, the rest is thrown away
     *     <li>This is added to the data from the first int shifted left by the number of bits taken from the second int
     *     </ol>
     * <li>The end result is a single integer, with the low number of bits being the result of this bit offset, etc
     * </ul>
     *
     *
     * @param index the index in the internal sequence of the char to get the value of
     *
     * @return the value
     */
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();

        // Bit layout is little-end-first: bit b lives in int b/32 at position b%32. With 8 bits
        // per char, an offset of 84 and index 5, the char covers bits 124..131, so the top 4 bits
        // of int 3 and the low 4 bits of int 4 are joined as (high << 4) + low.
        final int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;

        final int startingIntIndex = startingBit>>>5;
        final int finishIntIndex = finishBit>>>5;

        final int startingBitOffset = startingBit & 31;

        /* At this point, the first 32 bit int has the bits we want at the bottom. However, this can include
         * bits after the last required bit.  So we need to cut these out */
        int data1 = getInt(startingIntIndex);
        // The unsigned shift leaves only the bits above the start offset, so no mask is needed
        // before shifting left to join them with the second int.
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            // The mask needs fewer than 32 bits per char, since 1<<32 is 1 in Java and would give
            // a mask of 0.
            int dataMask = (1<<bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;   // If there is nothing spilling into the next integer, we are done
        }

        // A char spans at most two ints, which holds while bits per char stays at or below 32.
        assert startingIntIndex == finishIntIndex - 1;

        // Get the number of bits we need from the second int
        int bitsFromSecondInt = (finishBit&31) + 1;

        int data2 = getInt(finishIntIndex);
        data2 &= ((1<<bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;

        final int startingIntIndex = startingBit>>>5;
        final int finishIntIndex = finishBit>>>5;

        final int startingBitOffset = startingBit & 31;

        /* At this point, the first 32 bit int has the bits we want at the bottom. However, this can include
         * bits after the last required bit.  So we need to cut these out */
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits) - 1;
            data1 &= dataMask;
            return data1;   // If there is nothing spilling into the next integer, we are done
        }

        assert startingIntIndex == finishIntIndex - 1;

        // Get the number of bits we need from the second int
        int bitsFromSecondInt = (finishBit&31) + 1;

        int data2 = getInt(finishIntIndex);
        data2 &= ((1<<bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    public int getTrimDataBitOffset() {
        return  getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // After the char data come the leading and trailing trim lengths, each
        // numberOfBitsUsedToStoreLength bits wide, and then the name data. For example, an offset
        // of 84 with 40 chars of 8 bits puts the trims at 404, and with 20-bit lengths the name
        // starts at 444.
        return getTrimDataBitOffset() + (hasTrims() ? 2*getNumberOfBitsUsedToStoreLength() : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // Handle end gaps
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A char outside the lookup table, or mapped to a negative index, cannot be stored, so the
        // scan is skipped.
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                // this char is not in the alphabet
                return false;
            }
            final int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;

        // Handle end gaps
        if(c == '-' && hasEndGaps()) {
            // Each end-gap position counts as one '-'.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                // this char is not in the alphabet
                return count;
            }
            final int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length shares its int with the start of the char data, so only the low
        // length bits are kept. It sits in int 0 without end gaps, in int 1 after the leading-gap
        // int, or in int 2 when int 1 holds the per-instance total.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)&getLengthMask();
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
        // Trailing gaps are the total minus the leading gaps minus the internal length.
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
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds check uses the full length including end gaps, so indexes inside end gaps are
        // valid.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }

        // Handle end gaps
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                // End-gap positions have no quality and return Integer.MIN_VALUE.
                return Integer.MIN_VALUE;
            }
            index -= leadingGapsLength;
            
            int internalLength = getInternalSequenceLength();
            if(index < internalLength) {
                return getSequenceQualityIgnoringEndGaps(index);
            } else {
                return Integer.MIN_VALUE;
            }
        }
    }
    
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        final int data = getDataForCharAt(index);

        // The quotient is the quality, and the remainder, which is the state, is dropped.
        return data/getStates().length;
    }

    /** Gets the character and quality at the given index.
     * <p>
     *   The quality is contained in the top three bytes, and the character in the low byte.
     * </p>
     * @param characterIndex the index of the character in the sequence to get the character and quality for
     *
     * @return an integer storing the character and quality at this point.  See description for more info
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        final int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;

        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality<<8);
        }
        return result;
    }    

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range lying wholly inside one end-gap region is all gaps. Otherwise the parts that
        // overlap end gaps are counted first and the range is clipped to the internal sequence.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            gapCount = endIndexExclusive - startIndex;
        } else {
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            int[] characters = getCharacterSet().getIndexByCharacterCaseSensitive();
            // The interior is scanned only when '-' belongs to the alphabet, since otherwise it
            // cannot be stored.
            if(characters['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) { // get the gaps inside the sequence
                    if(charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // The range check is made only once the index falls in an end-gap region.
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else {
            if(index >= getTrailingGapsStartIndex()) {
                if(index >= length()) {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
            return false;
        }
    }

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
