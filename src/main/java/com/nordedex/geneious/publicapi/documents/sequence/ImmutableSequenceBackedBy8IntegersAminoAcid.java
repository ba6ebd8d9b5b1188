/*
 * Stores an amino-acid sequence in eight int fields (256 bits) and decodes characters, end gaps,
 * trims and name data by bit offset. The layout parameters (bits per length, bits per character,
 * end-gap mode, trims and character set) live in static fields shared by every instance. The
 * static setters must therefore run before any instance is read, and changing them changes how
 * every existing instance decodes. Each int is read from its low bit upward, in this order:
 * end-gap ints, then the internal length, then packed character codes, then two trim lengths, then
 * name data. Most queries reach the bits through getInternalSequenceLength, getLeadingGapsLength
 * and getDataForCharAt, all of which read through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy8IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument  {

    public ImmutableSequenceBackedBy8IntegersAminoAcid() {}

    /**
     * Maps a storage index 0 to 7 onto the fields data1 to data8, so index n holds bits 32n to
     * 32n+31 of the packed layout. Any other index, including a negative one, throws
     * IllegalArgumentException.
     */
    @Override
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    /**
     * Writes one of the eight storage ints with the same index mapping as getInt. Only indexes 0
     * to 7 are accepted; anything else throws.
     */
    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0:
                this.data1 = data;
                return;
            case 1:
                this.data2 = data;
                return;
            case 2:
                this.data3 = data;
                return;
            case 3:
                this.data4 = data;
                return;
            case 4:
                this.data5 = data;
                return;
            case 5:
                this.data6 = data;
                return;
            case 6:
                this.data7 = data;
                return;
            case 7:
                this.data8 = data;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 8;
    }

    /**
     * Storage is fixed at eight fields, so resizing always fails.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false here, so getData takes its no-quality path and
     * getSequenceQualityIgnoringEndGaps always throws.
     */
    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

    // Static variables
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of the packed character codes; the position of a character is its index times this
     * value plus charDataBitOffset.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Low-bit mask of numberOfBitsUsedToStoreLength bits, built by
     * setNumberOfBitsUsedToStoreLengthStatic and used to take the internal length out of its int.
     */
    private static int lengthMask;
    /**
     * Cached first bit of character data, recomputed by both setters that change its inputs, so
     * those two setters may be called in either order.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means no total length, -1 means each instance stores its total length in int 1, and any
     * other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    // Instance variables
    private int data1;
    /**
     * The eight ints are the whole per-instance state; everything else about the layout comes from
     * the static fields.
     */
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    private int data8;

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

    /**
     * Takes the total length from the static value unless that value is -1, in which case it reads
     * the per-instance total from int 1, behind the leading-gap count in int 0.
     */
    @Override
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

    /**
     * Builds the mask by appending a 1 bit once per length bit, so 12 bits gives 4095. The
     * character offset is then the length bits plus one int for leading gaps and one more for a
     * per-instance total. For example, 12 bits with end gaps and a total of -1 gives 12 + 32 + 32
     * = 76.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)
                + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);

    }

    /**
     * The offset is recomputed here with the same formula because end-gap mode moves the length
     * and character fields.
     */
    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)
                + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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

    /**
     * Bit span of all stored characters; the trim data starts right after it.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }



    /**
     * Maps a full-length index onto stored data. Indexes before the leading gaps or past the
     * stored characters return '-' without reading bits. For example, with 3 leading gaps index 5
     * reads stored character 2.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if( index < leadingGapsLength) {
            return '-';
        }

        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if( index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }

        return '-';
    }

    /**
     * Folds codes at or above the state count back into range with modulo, so with 25 states a
     * code of 53 gives states[3].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {

        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }



    /**
     * Decodes sizeOfDataToGet characters from internalStartIndex into the byte arrays at
     * offsetIntoDataArrays. It streams through the ints instead of calling getDataForCharAt per
     * character, which keeps a shifted copy of the current int and the count of its unread bits.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Establish where the data starts within the integers and the mask to use
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Mask of bitsPerChar low bits; for example, 5 bits gives 31.
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            // No quality is stored, so the first sizeOfDataToGet entries of qualities are set to
            // zero.
            if(qualities != null) {
                // Fill all quality values with 0
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis;
                int thisData;
                if((bitsLeftAfterThis = currentBitsLeft - bitsPerChar) >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Spanning integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // When a code straddles two ints, the remaining high bits of the current int
                    // become the upper part of the value and the low bits of the next int fill the
                    // rest. This matches how getDataForCharAt joins a straddling code.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];

            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits = -1;
            // For 4, 8 or 16 states the character sits in the low 2, 3 or 4 bits and the quality
            // in the bits above them, so masks and shifts replace division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = (1 << 2) - 1;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = (1 << 3) - 1;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = (1 << 4) - 1;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis;
                int thisData;
                if((bitsLeftAfterThis = currentBitsLeft - bitsPerChar) >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Spanning integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                int quality;
                if(useStateMask) {
                    characters[offsetIntoDataArrays]  = (byte)states[thisData & stateMask];

                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }

                }
                else {
                    // For other state counts the code is quality times the state count plus the
                    // state index. Quality is capped at 255 to fit a byte. For example, with 25
                    // states a code of 53 gives state 3 and quality 2.
                    if(thisData >= statesLength ) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    else {
                        quality = 0;
                    }

                    characters[offsetIntoDataArrays]  = (byte)states[thisData];

                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }

                }
                offsetIntoDataArrays++;


            }
        }
    }

    /**
     * Returns the raw code of stored character index, combining two ints when the code crosses an
     * int boundary. For example, with 6 bits per character and offset 12, index 3 spans bits 30 to
     * 35. The code is then 2 bits from int 0, shifted left by 4, plus the low 4 bits of int 1.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        // Establish where the data starts and stops within the integers
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        // If this data fits within one integer get it and return
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }

        // At this point we know we span 2 integers so read the second integer and we won't have to deal with loops
        assert startingIntIndex == finishIntIndex - 1;
        // finishBit's offset within its int plus one is how many low bits come from the second
        // int.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;

    }

    /**
     * Same two-int bit extraction as getDataForCharAt, but for an arbitrary start bit and width,
     * used to read trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        // Establish where the data starts and stops within the integers
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        // If this data fits within one integer get it and return
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }

        // At this point we know we span 2 integers so read the second integer and we won't have to deal with loops
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }





    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows two trim lengths of numberOfBitsUsedToStoreLength bits each, present only
     * when trims are set.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Returns true for '-' whenever end gaps are enabled. A character missing from the character
     * set's index table cannot be stored, so it returns false without scanning the stored data.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length ) {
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

    /**
     * When end gaps are enabled, a '-' count starts with all end-gap positions, then adds any '-'
     * codes among the stored characters.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length ) {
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
     * The internal length sits in the low bits of int 0 with no end gaps. With end gaps it sits in
     * int 1, or in int 2 when int 1 holds the per-instance total.
     */
    @Override
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ?
                (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * With end gaps, int 0 holds the whole leading-gap count.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Trailing gaps are whatever remains of the total after the leading gaps and the stored
     * characters.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first at the trim offset; the trailing trim follows it
        // directly.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }


    /**
     * Checks the index against the full length first. End-gap positions return Integer.MIN_VALUE,
     * and stored positions go to getSequenceQualityIgnoringEndGaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
            if (index < 0 || index >= length()) {
                throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
            }

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if( index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }

        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if( index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        return Integer.MIN_VALUE;


    }

    /**
     * Quality is the raw code divided by the state count, the counterpart of the modulo used to
     * get the character.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * The lowest 8 bits hold the character; when the sequence has qualities,
     * the quality is stored in the bits above them.
     */

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // For example, with 25 states a code of 53 gives states[3] plus quality 2 shifted left by
        // 8. The quality part is added only when hasSequenceQualities is true.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;

        int result;
        if(data < statesLength) {
            result =  states[data];
        }
        else {
            result = states[data % statesLength];
        }

        if (hasSequenceQualities()) {
            int quality =  data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * A range that lies wholly in the leading or trailing gaps counts in full. Otherwise the
     * end-gap parts of the range are counted and clipped off before scanning. For example, with 3
     * leading gaps and trailing gaps from 13, the range [1, 15) adds 2 + 2 and then scans 3 to 12.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // If '-' has no index in the character set, no stored character can be a gap, so the scan
        // is skipped.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }

        for(int i=startIndex; i<endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Bounds are checked only inside the end-gap regions: a negative index or one at or past
     * length throws there. Other indexes return false without a check.
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        int leadingGapsLength = getLeadingGapsLength();
        if( index < leadingGapsLength) {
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
     * End gaps are decided from the counts alone; other positions are checked by decoding the
     * character.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is stored statically, so one value serves every instance of this class.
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
