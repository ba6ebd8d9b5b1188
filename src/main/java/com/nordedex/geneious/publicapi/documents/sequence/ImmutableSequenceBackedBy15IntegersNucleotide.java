/*
 * Stores one nucleotide sequence as packed bits in fifteen int fields, which getInt and setInt
 * expose as a single 480-bit stream where bit i is bit (i & 31) of int (i >> 5). How those bits
 * are laid out is set in static fields shared by every instance, so the static setters must run
 * before any instance is read, and changing them changes how every instance decodes. The layout
 * is: an optional leading-gap int, an optional per-instance total length int, the internal length
 * in the low bits of the next int, the packed characters, two trim lengths when trims are on, then
 * name data. Character reads turn an index into a bit position from getCharSequenceDataBitOffset
 * and the bits per character, then pull out bits that may span two ints. hasSequenceQualities
 * returns false, so every value read is treated as a plain character code.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * An Immutable Nucleotide Sequence that stores its packed bit data in 15 integer fields.
 * The layout (end gap data, length, character data, trims, name) is shared by all instances
 * through static fields.
 */
class ImmutableSequenceBackedBy15IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Fifteen ints give 480 bits in total, and all layout offsets below must stay inside that
     * range.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15;
    
    /**
     * Width in bits of the internal length and of each trim length; lengthMask is derived from it.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;

    /**
     * First bit of character data, kept in step by both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps  = false;
    private static boolean hasTrims = false;
    /**
     * 0 means a total length of zero, -1 means each instance stores its own total in int 1, and
     * any other value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps = 0;
    /**
     * State symbols indexed by the stored character code, taken from characterSet.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy15IntegersNucleotide(){

    }

    /**
     * Maps index 0 to 14 onto data1 to data15; any other index, including a negative one, throws
     * IllegalArgumentException.
     */
    public int getInt(int bitIndex) {
        switch(bitIndex) {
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
            throw new IllegalArgumentException("invalid index "+bitIndex+". Expected less than "+15);
            
        }
    }

    /**
     * Same index mapping as getInt, used to fill the packed bits; out-of-range indexes throw
     * rather than being ignored.
     */
    public void setInt(int bitIndex, int data) {
    	switch(bitIndex) {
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
        	throw new IllegalArgumentException("invalid index "+bitIndex+". Expected less than "+15);
            
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    /**
     * Always throws, because storage here is a fixed set of fields and cannot be resized.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {

         throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
    @Override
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
     * Resolves the three modes of the static total: zero, read per instance from int 1 when the
     * static is -1, or the shared static value.
     */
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
      * Returns the raw static, which may be the -1 or 0 marker rather than a real length.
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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    /**
     * Builds a mask of n low one bits by doubling and adding one, so 10 bits gives 1023. The
     * offset is recomputed because it depends on this width; with 10 bits and per-instance totals
     * it is 10+32+32 = 74.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2+1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 8*4 : 0) + (hasEndGaps&&lengthOfSequenceIncludingEndGaps==-1 ? 8*4 : 0);
    }

    /**
     * Also recomputes the character offset, so the order of this call and the length-width setter
     * does not matter once both have run.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 8*4 : 0) + (hasEndGaps&&lengthOfSequenceIncludingEndGaps==-1 ? 8*4 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
    /**
     * With 3 leading gaps and internal length 5, indexes 0 to 2 give '-', 3 to 7 give stored
     * characters 0 to 4, and 8 onward give '-'.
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
     * A stored value at or above the state count is reduced modulo that count, so with 4 states a
     * value of 13 gives states[1].
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
       return states[data%states.length];
    }

    /**
     * Decodes a run of characters in one pass, keeping the current int shifted so its next unread
     * bits are lowest, instead of recomputing bit positions for each character.
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet==0) {
            return;
        }
        // The bit position uses the internal index, so the range is read without end gaps.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex); //cache the current integer being read. We will need to read the next one when we get to the end of this one.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        int dataMask = (1 << bitsPerChar)-1;

        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities!=null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0); //user wants quality. We must set to zeros to make sure they don't get old junk left over from previous use
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                // When a character crosses an int boundary, the bits left in the current int
                // become the high bits of the value. With 3 bits per character and 2 bits left,
                // those 2 bits are shifted left by 1 and the low bit of the next int is added.
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else  {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger& ((1<< bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                // characters here is the byte array parameter, which hides the static char array,
                // so state lookups must go through the states local.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // When the state count is 4, 8 or 16, the character code sits in the low 2, 3 or 4
            // bits and the quality is in the bits above them. Any other count falls back to
            // division and modulo.
            if(statesLength==4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            }
            else if(statesLength==8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            }
            else if(statesLength==16){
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
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else  {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger& ((1<< bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {

                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities!=null)
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                }
                else {
                    // Values are treated as quality times state count plus code, so with 5 states
                    // a value of 23 gives quality 4 and code 3. Quality is clamped to 255 to fit
                    // in a byte.
                    int quality = 0;
                    if(thisData>=statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities!=null)
                        qualities[offsetIntoDataArrays] = (byte)quality;
                }

                offsetIntoDataArrays++;
            }
        }
    }


    /**
     * Extracts one character value from at most two ints. With 3 bits per character, a 10-bit
     * offset and index 7, bits 31 to 33 are read, and bit 31 of int 0 is shifted left 2 and added
     * to the low 2 bits of int 1.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);

        //move the bits we want all the way to the right

        data1 >>>= startingBitOffset;

        if(startingIntIndex==finishIntIndex) {
            //all data in one integer
            int bitsFromFirstInt = bitsPerChar;
            int dataMask = (1 << bitsFromFirstInt)-1;
            data1 &= dataMask; //this throws away the bits that are part of  the next integer
            return data1;
        }

        // A value spans at most two adjacent ints whenever the bits per character are at most 32.
        assert startingIntIndex == finishIntIndex-1;

        int bitsFromSecondInt = (finishBit & 0x1f)+1;

        int data2 = getInt(finishIntIndex);

        data2 &= (1 << bitsFromSecondInt)-1; //this throws away the bits that are part of the next integer

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for any start bit and width; used to read
     * the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);

        //move the bits we want all the way to the right

        data1 >>>= startingBitOffset;

        if(startingIntIndex==finishIntIndex) {
            //all data in one integer
            int bitsFromFirstInt = numberOfBits;
            int dataMask = (1 << bitsFromFirstInt)-1;
            data1 &= dataMask; //this throws away the bits that are part of  the next integer
            return data1;
        }

        assert startingIntIndex == finishIntIndex-1;

        int bitsFromSecondInt = (finishBit & 0x1f)+1;

        int data2 = getInt(finishIntIndex);

        data2 &= (1 << bitsFromSecondInt)-1; //this throws away the bits that are part of the next integer

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim data follows the last character, so it moves whenever the internal length changes.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Trims take two length-width fields, so with 10-bit lengths the name data starts 20 bits
     * after the trim offset.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() +  (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }
    /**
     * First index after the stored characters in the gapped coordinates; it equals length() only
     * when there are no trailing gaps.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A character missing from the set's lookup table cannot be stored, so it returns false
     * without scanning the data.
     */
    @Override
    public boolean contains(char c) {
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        else {
            int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
            if(c < 0 || c >= indexByCharacter.length) {
                return false;
            }
            if(indexByCharacter[c] < 0) {
                return false;
            }

            final int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i)==c) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * End gaps count as '-' characters, then stored characters are scanned only if c can be
     * encoded in this character set.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c=='-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        final int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i)==c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The length sits in int 0, 1 or 2 depending on how many gap ints come first; the mask keeps
     * only its low bits, because the higher bits of that int already hold character data.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0)&getLengthMask();
    }

    /**
     * With end gaps, int 0 holds the whole leading-gap count, with no mask applied.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * With a total of 20, 3 leading gaps and 12 stored characters, this gives 5 trailing gaps.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is stored straight after the leading trim, one length-width further on.
     */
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
     * Bounds are checked against the gapped length, and end-gap positions return Integer.MIN_VALUE
     * instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+ index+" is not in the range 0->"+length());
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

    /**
     * Since hasSequenceQualities is false here, this always throws UnsupportedOperationException,
     * and so does getSequenceQuality for any index that is not an end gap.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);

        char[] states = getStates();
        final int statesLength = states.length;

        int result;
        if(data < statesLength) {
            result = states[data];
        }
       else {
            result = states[data%statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }

        return result;
    }

    /**
     * With 3 leading gaps, trailing gaps from index 10 and the range 1 to 12, end gaps add 2+2.
     * Indexes 3 to 9 are then scanned for '-' only if '-' can be stored in this character set.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        //how much of the range is end gaps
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

        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i<endIndexExclusive; i++) {
                if(charAt(i)=='-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Out-of-range indexes throw only when they fall in the leading or trailing branch, and
     * without end gaps no index is checked.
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
        // Checks end gaps first, then falls back to the decoded character.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Kept in a static field, so one accessor is shared by every instance of this layout.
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
