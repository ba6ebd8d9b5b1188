/*
 * Stores a nucleotide sequence packed bit by bit into three int fields, and decodes characters,
 * lengths, end gaps and trims from those bits on demand. Every layout setting lives in static
 * fields, so all instances of this class share one layout, and each setter ending in Static
 * changes it for all of them at once. Bits are numbered from the least significant end of int 0
 * upward: first the length header, preceded by whole ints for the leading gap count and possibly
 * the total length when end gaps are enabled; then bitsPerCharIncludingQuality bits per character;
 * then optional leading and trailing trim lengths; then the region at getNameDataBitOffset.
 * getDataForCharAt, getIntegerFromBits and getData do the bit extraction that charAt, the counting
 * methods and the quality methods build on.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy3IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Raw storage: bit n of the packed layout is bit n & 31 of the field chosen by n >> 5, so the
     * three fields give 96 bits in total.
     */
    private int data1;
    private int data2;
    private int data3;


    /**
     * Width in bits of every stored length, meaning the internal length and each trim length.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; it is derived in
     * setNumberOfBitsUsedToStoreLengthStatic and never set on its own.
     */
    private static int lengthMask;
    /**
     * Bit position where character data begins; both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic recompute it, so it matches whichever of them ran last.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * A value of 0 means the total length is 0, -1 means each instance stores its own total in int
     * 1, and any other value is the total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Cached from characterSet; a decoded value v maps to characters[v % characters.length].
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy3IntegersNucleotide() {}

    /**
     * Maps a packed-int index to its field; any index past 2 throws, which also stops bit reads
     * that run beyond the 96 stored bits.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            default:    throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }

    /**
     * Stores a raw packed int without checking the layout it carries; indexes outside 0..2 throw.
     */
    public void setInt(int index, int data) {
        switch(index) {
            case 0: data1 = data;break;
            case 1: data2 = data;break;
            case 2: data3 = data;break;
            default:    throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }


    @Override
    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so the quality-dependent paths below either throw or return the character
     * alone.
     */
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
     * Resolves the static setting: 0 gives 0, -1 reads the per-instance total from int 1 (int 0
     * holds the leading gap count), and any other value is returned as the shared total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1){
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw setting, including the -1 marker, without reading any instance data.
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
     * Changes the alphabet and the character width for every instance at once; the packed ints are
     * not touched or re-encoded.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }


    /**
     * Builds lengthMask as 2^n - 1 by shifting in ones, e.g. n = 5 gives 1, 3, 7, 15, 31; for n =
     * 32 the int wraps to -1, which has all bits set.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++)
        {
            lengthMask = (lengthMask*2)+1;
        }
        // Character data follows the length field. With end gaps, a 32-bit leading-gap int comes
        // first, and when the total is stored per instance, a second 32-bit int comes before the
        // length too. E.g. 12 length bits with a per-instance total give 12 + 32 + 32 = 76, so
        // characters start at bit 12 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 8*4 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 8*4 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Uses the current length width, so the order of this call and
        // setNumberOfBitsUsedToStoreLengthStatic does not matter once both have run.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 8*4 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 8*4 : 0);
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
     * Counts bits for the internal characters only; end gaps take no storage.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }


    /**
     * Positions before the internal sequence and after it read as '-'. E.g. with 3 leading gaps
     * and internal length 10, index 5 reads stored character 2 and index 13 returns '-'.
     */
    public char charAt(int index)
    {
        if (!hasEndGaps())
        {
            return charAtIgnoringEndGaps(index);
        }
        else
        {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength)
            {
                return '-';
            }
            else
            {
                index = index-leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength)
                {
                    return charAtIgnoringEndGaps(index);
                }
                else
                {
                    return '-';
                }
            }
        }

    }

    /**
     * A decoded value at or above the alphabet size carries a quality above the state, so the
     * remainder recovers the state; e.g. with 4 states, value 22 maps to states[2].
     */
    public char charAtIgnoringEndGaps(int index)
    {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length)
        {
            return states[data];
        }
        else
        {
            return states[data%states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet consecutive characters from internal index internalStartIndex, where
     * end gaps are not counted. It streams through the ints instead of locating each value again
     * as getDataForCharAt does. Output goes into the byte arrays from offsetIntoDataArrays onward,
     * and qualities may be null.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 2 bits per character, a data offset of 10 and start index 15 give bit 40, which
        // is bit 8 of int 1.
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;//divide by 32
        int startBitOffset = startingBit & 0x1F;//mod 32

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift zero-fills from the top, so from here on currentInteger holds only
        // its currentBitsLeft unread bits.
        currentInteger = currentInteger >>> startBitOffset; //Discard the lower set bits as these correspond to data before the first data in our range.

        int currentBitsLeft = 32-startBitOffset;
        int dataMask = (1 << bitsPerChar)-1;

        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality){
            // With no stored qualities, the quality output is zeroed for the requested count.
            if(qualities != null) {
                Arrays.fill(qualities,0,sizeOfDataToGet,(byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                // A value that straddles two ints takes its high bits from what is left of the
                // current int and its low bits from the bottom of the next one, the same order
                // getDataForCharAt uses; e.g. 2 bits left and 3 needed give (left << 1) plus the
                // lowest bit of the next int.
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0){
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);

                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Casting the state char to byte keeps only its low 8 bits.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];

            }
        } else {

            boolean useStateMask;
            int stateMask, stateBits;

            // For alphabets of 4, 8 or 16 states, the state is the low log2(size) bits and the
            // quality is the bits above them, which equals % and / without dividing; e.g. 4 states
            // and value 22 give state 2 and quality 5.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0F;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            int thisData;
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    // Same two-int read as in the loop without qualities.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);

                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }


                if (useStateMask) {
                    //optimized for 2, 3 or 4 bit sequence quality
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // For other alphabet sizes, value = quality * size + state is decoded by
                    // division, and the quality is capped at 255 so it fits the output byte.
                    int quality = 0;
                    if(thisData >= statesLength){
                        quality  = thisData/statesLength;
                        if(quality > 255){
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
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
     * Random-access read of one packed value; a value may cross at most one int boundary, which
     * the assert checks.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        //make sure they are both in the same int
        int startingIntIndex = startingBit >>> 5;//divide by 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }
        //otherwise they span ints so break the data request up
        assert startingIntIndex == finishIntIndex-1;
        //make sure that the bits come after data1's rightHandBits

        int bitsFromSecondInt = (finishBit & 0x1F)+1;
        // Example: 3 bits per character starting at bit 30 end at bit 32, so 2 high bits come from
        // int 0 and bitsFromSecondInt = (32 & 31) + 1 = 1 low bit comes from int 1.
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt)-1);
        // data1 was shifted without sign, so it holds only the first int's bits and can sit
        // directly above the second int's bits.
        return (data1 << bitsFromSecondInt)+data2;
    }

    /**
     * Same bit extraction as getDataForCharAt but with any start and width; the trim lengths are
     * read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        //make sure they are both in the same int
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;//divide by 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }
        //otherwise they span ints so break the data request up
        assert startingIntIndex == finishIntIndex-1;
        //make sure that the bits come after data1's rightHandBits

        int bitsFromSecondInt = (finishBit & 0x1F)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt)-1);
        return (data1 << bitsFromSecondInt)+data2;
    }

    /**
     * The trim lengths sit right after the character data, so their position depends on this
     * instance's internal length.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * Two trim fields of numberOfBitsUsedToStoreLength bits each are skipped only when trims are
     * enabled.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    public int length()
    {
        if (hasEndGaps())
        {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else
        {
            return getInternalSequenceLength();
        }
    }

    /**
     * With no trailing gaps, or with end gaps disabled, this equals the internal length.
     */
    public int getTrailingGapsStartIndex()
    {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }


    /**
     * Detects gaps at either end of the sequence and (just like "charAt") translates these positions to '-'.
     * The default implementation iterates over the whole sequence so overrides should implement this much more efficiently
     * @param c The character to search for
     * @return True iff the character is found in the sequence
     */
    public boolean contains(char c)
    {
        // Any layout with end gaps answers true for '-' without reading the gap counts.
        if (c == '-' && hasEndGaps())
        {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the alphabet's lookup table, or mapped to a negative index, cannot
        // be stored, so the scan is skipped.
        if (c >= 0 && c < indexByCharacter.length)
        {
            if (indexByCharacter[c] < 0)
            {
                return false;
            }
        } else {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
        {
            char atI = charAtIgnoringEndGaps(i);
            if (atI == c)
            {
                return true;
            }
        }
        return false;
    }

    public int count(char c)
    {
        int count = 0;
        if (c == '-' && hasEndGaps())
        {
            // End gaps add the total minus the internal length, e.g. 100 - 80 = 20, before the
            // internal characters are scanned.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length)
        {
            if (indexByCharacter[c] < 0)
            {
                return count;
            }
        } else {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
        {
            char atI = charAtIgnoringEndGaps(i);
            if (atI == c)
            {
                count++;
            }
        }
        return count;
    }


    public int getInternalSequenceLength()
    {
        // The length lives in int 0 without end gaps, in int 1 after the leading-gap int, or in
        // int 2 when int 1 holds the per-instance total. Only the low
        // numberOfBitsUsedToStoreLength bits are length, and the bits above them belong to
        // character data.
        int data = getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0);
        return data&getLengthMask();
    }

    public int getLeadingGapsLength()
    {
        if (!hasEndGaps())
        {
            return 0;
        }
        // The leading gap count takes all 32 bits of int 0.
        return getInt(0);
    }

    public int getTrailingGapsLength()
    {
        if (!hasEndGaps())
        {
            return 0;
        }
        else
        {
            // Example: a total of 100, 10 leading gaps and internal length 80 leave 10 trailing
            // gaps.
            return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength()
    {
        if (!hasTrims())
        {
            return 0;
        }
        int bitOffset = getTrimDataBitOffset();
        // The leading trim comes first in the trim area, and the trailing trim follows it
        // directly.
        return getIntegerFromBits(bitOffset, getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength()
    {
        if (!hasTrims())
        {
            return 0;
        }
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        int bitOffset = getTrimDataBitOffset()+numberOfBitsUsedToStoreLength;
        return getIntegerFromBits(bitOffset, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index)
            throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        // Bounds are checked against the length including end gaps, and end-gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+ " is not in the range 0->"+length());
        } else if (!hasEndGaps())
        {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else
        {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength)
            {
                return Integer.MIN_VALUE;
            }
            else
            {
                index = index-leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength)
                {
                    return getSequenceQualityIgnoringEndGaps(index);
                }
                else
                {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    /**
     * Because hasSequenceQualities is false in this class, this always throws
     * UnsupportedOperationException; if it were true, the quality would be the value divided by
     * the alphabet size.
     */
    int getSequenceQualityIgnoringEndGaps(int index)
            throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        } else {
            int data = getDataForCharAt(index);
            int quality = data/getStates().length;
            return quality;
        }
    }

    /**
     * Puts the state character in the low bits and, when qualities exist, the quality shifted left
     * by 8; e.g. 'A' (65) with quality 30 gives 65 + 7680 = 7745. Qualities are absent here, so
     * only the character is returned.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength)
        {
            result = states[data];
        }
        else
        {
            result = states[data%statesLength];
        }
        if (hasSequenceQualities())
        {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }


    /**
     * The default implementation calls "charAt" until "endIndexExclusive" or "trailingGapsStartIndex".  Since we know the
     * gaps only have a single representation we can drop out early using that knowledge.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A region lying wholly inside the leading or trailing gaps is all gaps; e.g. with 5
        // leading gaps, the range [0,4) returns 4.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
        {
            return endIndexExclusive - startIndex;//the region lies entirely within the end gaps
        }
        // Otherwise the gaps at each end are counted arithmetically and the range is clipped to
        // the internal sequence; e.g. with 5 leading gaps and trailing gaps from 25, the range
        // [3,28) adds 2 + 3 and scans only [5,25).
        if (startIndex < getLeadingGapsLength())
        {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex())
        {
            gapCount += endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // The interior is scanned only if '-' belongs to the alphabet, since otherwise no internal
        // character can be a gap.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0)
        {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-'){
                    gapCount++;
                }
            }
        }
        return gapCount;
    }


    /**
     * Indexes out of range reach throwIndexOutOfBoundsException only when end gaps are enabled and
     * the index falls on the end-gap side; without end gaps no bounds check is made here.
     */
    public boolean isEndGap(int index)
    {
        if (!hasEndGaps())
        {
            return false;
        }
        else
        {
            if (index < getLeadingGapsLength())
            {
                if (index < 0)
                {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
            else if (index >= getTrailingGapsStartIndex())
            {
                if (index >= length())
                {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
            return false;
        }
    }

    public boolean isGap(int index)
    {
        // The end-gap test runs first, so end positions are answered without decoding and indexes
        // out of range reach the bounds check in isEndGap.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Sets one class-wide accessor shared by every instance; getConstructorAccessorStatic returns
     * that same object.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor)
    {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic()
    {
        return constructorAccessor;
    }

}
