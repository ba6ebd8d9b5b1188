/*
 * Packs one nucleotide sequence into seventeen int fields, read as a single little-endian bit
 * stream in which bit b lives in int b>>5 at position b&31. The layout settings (length field
 * width, bits per character, character set, end-gap and trim flags) sit in static fields shared by
 * every instance, so the static setters must run before any instance is read. A read starts at the
 * length or gap header, continues into the packed character codes at charDataBitOffset, and then
 * reaches the trim lengths and the name data. getDataForCharAt and getIntegerFromBits pull values
 * out of that stream, and charAt, getData, the counting methods and the quality methods build on
 * them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * This class represents a nucleotide sequence whose data is stored in 17 java int primitive fields.
 * Settings shared by all instances of this class (lengths, character set, offsets) are held in static fields.
 */
class ImmutableSequenceBackedBy17IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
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

    /**
     * Width in bits of each stored length: the internal length and each of the two trim lengths.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Bits per stored character code; with qualities a code is quality*statesLength + stateIndex.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask; //Basically store (1 << numberOfBitsUsedToStoreLength) -1
    /**
     * First bit of the character data, kept in step with the length width and end-gap settings by
     * both setters that compute it.
     */
    private static int charDataBitOffset;


    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * 0 means no stored total, -1 means each instance keeps its own total in int 1, and any other
     * value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char [] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy17IntegersNucleotide() {
    }

    /**
     * Maps a storage index 0..16 onto the matching field, so the bit-extraction code can treat the
     * fields like an array.
     */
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
            case 13 : return data14;
            case 14 : return data15;
            case 15 : return data16;
            case 16 : return data17;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
    }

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
            case 13 : data14 = data; return;
            case 14 : data15 = data; return;
            case 15 : data16 = data; return;
            case 16 : data17 = data; return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
    }

    public int getNumberOfIntegersOfStorage() {
        return 17;
    }

    /**
     * The storage size is fixed by the seventeen fields, so it can't be resized.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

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
     * With the -1 setting the total comes from int 1; otherwise the static value serves every
     * instance, and 0 is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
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

    /**
     * Caches the character array of the set, because charAt and getData index into it for every
     * character.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds a mask of n low one bits, for example 5 bits gives 31, and 32 bits gives -1 (all bits
     * set). The offset is then recomputed from the current end-gap setting, so with the setter
     * below either call order yields the right offset once both have run.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Length bits, plus 32 for the leading-gap int, plus another 32 when each instance stores
        // its own total; for example 20 length bits with -1 gives 84.
        charDataBitOffset =   getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        // Assigns the shared static field even though the call goes through an instance.
        this.hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset =   getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
     * Size of the packed character block, which places the trim data directly after it.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps or past the internal sequence read as '-'; the rest is
     * shifted back by the leading gap count before it is decoded.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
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

    /**
     * A code at or above the state count also carries a quality, and the modulo removes it; with 4
     * states, code 6 decodes to states[2].
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];

    }

    /**
     * Decodes a run of characters in one pass, reusing the current int across characters instead
     * of locating each bit again. The byte[] characters parameter hides the static char array, so
     * the output goes to the caller's array. Values must be read low bit first, matching
     * getDataForCharAt.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // Divides by 32 to find the int holding the first bit; the &31 gives its bit position
        // inside that int.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift keeps the bits above those still unread at zero, so masking and the
        // later left shift see only real data.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        int thisData;
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i =0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two ints. Its bits from the current int become the
                    // high part, and the low bitsFromSecondInt bits of the next int fill the low
                    // part, the same order used by getDataForCharAt.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            //optimise common path
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // Power-of-two state counts let a mask and a shift replace division; with 4 states,
            // code 22 splits into state 2 and quality 5.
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
            for(int i =0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // General case: the code is split by division, and the quality is capped at
                    // 255 so that it fits the byte array.
                    if(thisData >= statesLength) {
                        quality = (thisData/statesLength);
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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

    /**
     * Returns the raw code for the internal index. For example, with 3 bits per char starting at
     * bit 30, the top two bits of int 0 are shifted up by one and the low bit of int 1 is added. A
     * code may cross at most one int boundary, which holds while bitsPerChar stays at or below 32.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar -1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }else{
            assert startingIntIndex == finishIntIndex -1;

            // Counts the bits of the code held in the second int; finishBit 32 gives 1.
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2 ;
        }
    }

    /**
     * Same extraction as getDataForCharAt, but for any width at any bit position; it reads the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits -1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }else{
            assert startingIntIndex == finishIntIndex -1;

            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2 ;
        }
    }

    /**
     * The trim data sits right after the character block: first the leading trim, then the
     * trailing trim, each of the length-field width.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // The name data starts after the two trim fields when trims are stored, which is why the
        // width is doubled.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    /**
     * With end gaps this is the total including gaps; without them it is just the stored character
     * count.
     */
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

    /**
     * A '-' counts as present whenever end gaps are enabled, even if both gap regions are empty.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character missing from the set can't be stored, so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false; //impossible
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
            // length minus the internal length equals the leading plus the trailing gap count.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count; //impossible
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count ++;
            }
        }
        return count;
    }

    /**
     * The internal length is in int 0 without end gaps, in int 1 after the leading-gap int, or in
     * int 2 when int 1 holds the per-instance total. The mask drops any character bits that share
     * that int.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask();
    }

   public int getLeadingGapsLength() {
       if(!hasEndGaps()) {
           return 0;
       }

       // With end gaps the whole of int 0 holds the leading gap count.
       return getInt(0);
   }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 100 with 10 leading and 80 internal characters leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is read from the first length-width field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * @return The length of the current sequence that has been trimmed on the
     *         3' end.
     */
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading one, one length width further along.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    /**
     * Returns the length of the sequence.
     *
     * @return The length of the sequence.
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the 'quality' value associated with the given
     * sequence character, or {@link Integer#MIN_VALUE} for an end gap.
     * <p>
     * Throws {@link IndexOutOfBoundsException} if the index is below zero or
     * above the last index in the sequence. <br>
     * Throws {@link UnsupportedOperationException} if the sequence does not have quality scores.
     * <p>
     * See also: {@link #hasSequenceQualities()}
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the full length, so end-gap positions are valid and give
        // Integer.MIN_VALUE.
        if(index<0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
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
        int data = getDataForCharAt(index);
        // Division by the state count removes the state index and leaves the quality part of the
        // code.
        return data / getStates().length;

    }

    /**
     * Packs the character into the low bits and the quality into bits 8 and up; for 'A' (65) with
     * quality 30 the result is 65 + 7680 = 7745. The fields stay separate only while the character
     * code is below 256.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result= states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = (data/statesLength);
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or the trailing gap region is all gaps and needs no
        // scan.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // Overlap with the end-gap regions is counted arithmetically and clipped off. For leading
        // 5, trailing start 20 and range 3..25, this adds 2 + 5 and then scans only 5..19.
        if(startIndex < getLeadingGapsLength()) {
            gapCount  += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Stored '-' characters are scanned for only when the character set can encode '-'.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i<endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount ++;
                }
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Bounds are checked only inside the end-gap branches; without end gaps any index returns
        // false.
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
        // Positions outside the end gaps are checked for a stored '-' through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stores the accessor in a static field, so every instance shares it.
        this.constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
