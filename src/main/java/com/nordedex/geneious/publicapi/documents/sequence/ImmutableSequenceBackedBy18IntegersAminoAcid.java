/*
 * Stores one immutable amino acid sequence as bits packed into eighteen int fields, while every
 * layout setting lives in static fields shared by all instances of the class. With end gaps, int 0
 * holds the leading gap count and int 1 may hold the full aligned length; then comes a length
 * field, the packed character codes, optional trim lengths and, from getNameDataBitOffset on, name
 * data. The static setters must run before any instance is read, because the bit offsets used by
 * getData, charAt and the trim getters are computed from them. Reads work on alignment indices by
 * adding '-' for positions outside the stored run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings("unchecked")
class ImmutableSequenceBackedBy18IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{

    /**
     * The eighteen ints are the whole per-instance storage, 576 bits in all, and are reached only
     * through getInt and setInt by index 0 to 17.
     */
    private int data1 = 0;
    private int data2 = 0;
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
    

    //*******These are set on the class not the instance, so don't set them yourself***********

    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;  //this is really bitsPerChar if no quality information
    /**
     * All ones in the low numberOfBitsUsedToStoreLength bits, used to cut the stored length out of
     * the int that also holds the first character bits.
     */
    private static int lengthMask;
    /**
     * Bit position of the first packed character, counted from bit 0 of data1; it is rebuilt by
     * both setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no length is recorded, -1 means each instance stores its own total length in int 1,
     * and any other value is one length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * The state table: a decoded character code is an index into this array.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;


    public ImmutableSequenceBackedBy18IntegersAminoAcid() {
    }

    /**
     * Maps a storage index to its field; any index outside 0 to 17 throws, which also stops a bit
     * read that runs past the 576 stored bits.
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
            case 17 : return data18;
            
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 18");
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
            case 17 : data18 = data; return;

        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 18");
    }

    /**
     * Fixed capacity, so the layout set by the static setters must fit in 18 ints.
     */
    public int getNumberOfIntegersOfStorage() {
        return 18;
    }

    /**
     * Storage size is fixed by the eighteen fields, so this always throws.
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
     * With -1 the length differs per instance and is read from int 1. Any other value is returned
     * as it is, and 0 also returns 0.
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

    @Override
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
     * Builds the mask by shifting in one 1 bit per loop, so 10 bits gives 1023. The offset is
     * recomputed from the current end-gap settings, so it comes out right whichever of this and
     * setHasEndGapsStatic runs last. Example: 10 length bits with end gaps and a per-instance
     * length gives 10+32+32 = 74.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;

        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Recomputes the character offset using the current length bit count, for the same reason
     * given above.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * Number of bits taken by all packed characters. The trim data begins where they end.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Alignment index to stored index: with 3 leading gaps and 10 stored characters, index 2 gives
     * '-', index 5 reads stored character 2 and index 13 gives '-'. Indices below 0 or at or past
     * length() are not checked here.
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
     * A code at or past the end of the state table wraps around by modulo, so a code of 25 in a
     * 20-state table reads states[5].
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The bit position splits into an int index (bit divided by 32) and an offset within that
        // int (bit mod 32). Example: 5 bits per char, offset 10 and start index 4 give bit 30, so
        // int 0 with offset 30.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        // Counts the bits of currentInteger still unread. The unsigned shift above filled the top
        // with zeros, so only these bits remain.
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // When there is no quality data the qualities are reported as zero, starting at index
            // 0 of the array and not at offsetIntoDataArrays.
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            //common fast code path
            for (int i=0; i < sizeOfDataToGet; i++) { //hot loop
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                // Enough unread bits remain in this int, so the code is taken from the low bits
                // and consumed.
                if(bitsLeftAfterThis >= 0) {
                    //common carry
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //exceptional carry
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex); //exceptional get
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Here the code indexes the state table directly, without the modulo wrap used by
                // charAtIgnoringEndGaps.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];

            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            }
            else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            }
            else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0xF;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for (int i=0; i < sizeOfDataToGet; i++) { //hot loop
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int quality;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //common carry
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //exceptional carry
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex); //exceptional get
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    quality  = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads one packed code by its stored index. If the first and last bits fall in the same int,
     * a shift and a mask are enough. Otherwise the high part comes from the first int and the low
     * part from the next. Example: 5 bits, offset 10 and index 4 cover bits 30 to 34. This gives
     * (int0 >>> 30) << 3 plus (int1 & 7).
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * The same two-int split as getDataForCharAt, but for any bit position and width. It is used
     * for the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim data comes right after the characters. Example: offset 10 and 20 characters of 5 bits
     * give bit 110.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * Name data comes after two trim lengths of numberOfBitsUsedToStoreLength bits each, so the
     * trims from the last example with 10-bit lengths put it at bit 130.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims()?getNumberOfBitsUsedToStoreLength()<<1:0);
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
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * With end gaps, '-' counts as present without looking at the gap counts. A character outside
     * the set's index table, or with a negative index in it, returns false before the stored
     * characters are scanned.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        else {
            int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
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
    }

    /**
     * End gaps add length() minus the stored length to the count of '-'. The block below still
     * runs for '-', so a '-' stored inside the sequence is counted as well when the set contains
     * it.
     */
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            count += (length() - getInternalSequenceLength());
        }
        {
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
    }

    /**
     * The stored length sits in the low bits of the first int after the end-gap ints: int 0, 1 or
     * 2. The mask drops the character bits that share that int.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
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
        // Whatever remains of the total once the leading gaps and the stored characters are taken
        // off. Example: 30 total, 3 leading and 20 stored gives 7.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two length-width fields at the trim offset, and the
        // trailing trim is the second.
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
     * Leading and trailing end-gap positions have no quality and return Integer.MIN_VALUE. Stored
     * positions go through getSequenceQualityIgnoringEndGaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index
                    + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the code divided by the state count, the part that charAtIgnoringEndGaps drops by
     * modulo. Without quality data this throws.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return  data/ getStates().length;
    }

    /**
     * The character code fills the low bits, and quality, when present, is added shifted up by 8.
     * Example with 20 states and quality data: code 45 gives states[5] plus 2<<8. Here
     * hasSequenceQualities returns false, so only the character is returned.
     */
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
            int quality =  data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * A range lying wholly before the stored run, or starting at or after its end, is all gaps and
     * returns its width. Otherwise the end-gap parts are counted and trimmed off the range.
     * Example: 3 leading and 10 stored, with range 0 to 15, gives 3 + 2 and then scans 3 to 13.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount+=endIndexExclusive- getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Stored characters are scanned for '-' only when the character set has an index for '-'.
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
     * Negative indices and indices at or past length() are passed to
     * throwIndexOutOfBoundsException, but only within the matching end-gap branch, and not when
     * the sequence has no end gaps.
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

    public boolean isGap(int index) {
        // Checks end gaps first, so charAt reads stored data only for indices that are not end
        // gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stored on the class like the layout settings, so it is shared by all instances of this
     * class.
     */
    private static ConstructorAccessor constructorAccessor;
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
}
