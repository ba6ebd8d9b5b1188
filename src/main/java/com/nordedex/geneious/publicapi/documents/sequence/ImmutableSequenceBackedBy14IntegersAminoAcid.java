/*
 * Stores one immutable amino acid sequence in fourteen int fields (448 bits) and decodes it on
 * demand. Every layout setting lives in static fields shared by all instances of the class: bits
 * per length field, bits per character, end-gap mode, trims, character set and name pattern. The
 * static setters must run before instances are read, since each read derives its bit offsets from
 * them. An instance's bits hold, in order, an optional leading-gap count and total length in whole
 * ints, then the internal length, the packed characters, two optional trim lengths and then name
 * data. Reads go through getInt, which maps indexes 0 to 13 onto the fields.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is fixed: a read past bit 447 reaches getInt with index 14 and throws.
 */
class ImmutableSequenceBackedBy14IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Storage words in order: getInt/setInt index 0 maps to data1 and index 13 to data14. Bit 0 of
     * a word is its least significant bit.
     */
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
    
    /**
     * Leaves all fourteen words at zero. Contents are written later through setInt, and the layout
     * comes from the static setters.
     */
    public ImmutableSequenceBackedBy14IntegersAminoAcid() {
        
    }
    
    @Override
    public int getInt(int index) {
        // An index outside 0..13 throws IllegalArgumentException, which is what a bit offset
        // beyond the 448 stored bits produces.
        switch (index) {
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 14");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Uses the same index mapping as getInt. Each case returns at once, so no write falls
        // through into the next field.
        switch (index) {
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 14");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 14;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Capacity is fixed by the fourteen fields, so resizing is rejected for any argument.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so getData takes the quality-free path and
        // getSequenceQualityIgnoringEndGaps throws UnsupportedOperationException.
        return false;
    }

    /**
     * These fields are static, so every instance of this class shares one layout. Changing a
     * static through a setter changes how all existing instances decode their bits.
     */
    static private int numberOfBitsUsedToStoreLength;

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Width of one packed character field. When qualities are stored, a field value at or above
     * the state count carries a quality too, which is why decoders take the remainder by the state
     * count.
     */
    static private int bitsPerCharIncludingQuality;
    /**
     * All-ones mask of numberOfBitsUsedToStoreLength bits, built in
     * setNumberOfBitsUsedToStoreLengthStatic.
     */
    static private int lengthMask;
    /**
     * Bit where character data begins: the length-field width, plus 32 for the leading-gap word,
     * plus 32 more when the total length is stored per instance.
     */
    static private int charDataBitOffset;
    static private boolean hasEndGaps;
    static private boolean hasTrims;

    /**
     * 0 means length 0. -1 means each instance stores its own total length in word 1. Any other
     * value is the shared total length of every instance.
     */
    static private int lengthOfSequenceIncludingEndGaps;
    static private char[] characters;
    static private SequenceCharacterSets.CharacterSet characterSet;
    static private Object namePattern;
    static private Constructor<? extends ImmutableSequenceImplementation> constructor;
    static private ConstructorAccessor constructorAccessor;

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
        // This is the per-instance total, which is why the internal length then moves to word 2.
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared value, so callers see the -1 marker instead of a length.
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
        // Caches the state array so decoding reads it without going through the character set each
        // time.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy14IntegersAminoAcid.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of n low one-bits by shifting in ones; for n = 10 the loop yields 1023. n
        // = 0 leaves 0, which makes every stored length read as zero.
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // This setter and setHasEndGapsStatic each recompute the offset from the other's current
        // values, so once both have run the offset is right whatever their order. Example: 10
        // length bits, with end gaps and a per-instance total, give 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && ImmutableSequenceBackedBy14IntegersAminoAcid.lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy14IntegersAminoAcid.hasEndGaps = _hasEndGaps;
        ImmutableSequenceBackedBy14IntegersAminoAcid.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && ImmutableSequenceBackedBy14IntegersAminoAcid.lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        // Bits occupied by all packed characters. End gaps are never stored per position, so they
        // take no bits here.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }
    
    @Override
    public char charAt(int index) {
        // Without end gaps the index is already an index into the stored characters.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        
        // Positions before the leading gaps, and those at or past leading + internal length,
        // report '-' without reading stored bits. An index beyond length() also yields '-' rather
        // than throwing.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength) {
                return charAtIgnoringEndGaps(index);
            }
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A value below the state count is a plain state index. A larger value also carries a
        // quality, and the remainder recovers the state: with 20 states, 47 gives states[7].
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

    /**
     * The characters parameter shadows the static state array. Inside this method, characters is
     * the output buffer and states holds the state table; output bytes are written from
     * offsetIntoDataArrays onward, one per position.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {

        // A zero-length request returns before reading any word.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Locates the first character: word index is startingBit / 32 and in-word offset is
        // startingBit % 32. For example, index 3 at 5 bits per char with offset 42 gives bit 57,
        // which is word 1, offset 25.
        int startingBit = (internalStartIndex*bitsPerChar)+getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit&'\u001f';
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops the bits below the start, so the first character sits at bit 0.
        // currentBitsLeft counts the word's bits not yet consumed.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        int dataMask = (1<<bitsPerChar)-1;

        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) { // we don't mind overflowing here so we don't need to use isEndGap

                // When the field fits in the current word it is masked off the low bits. Otherwise
                // the word's remaining bits become the high part and the next word's low
                // bitsFromSecondInt bits the low part, matching getDataForCharAt. Example: with 2
                // bits left and 5 per char, those 2 bits shift left by 3, and 3 bits come from the
                // next word.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;

                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;

                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData = thisData + (currentInteger&((1<<bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                // Without qualities, every stored value is a state index, so it indexes states
                // directly with no remainder.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];

            }

        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // A state count of 4, 8 or 16 is a power of two, so state and quality split by mask
            // and shift: the low stateBits bits give the state and the rest the quality.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;  // these get used to avoid Java flagging these as uninitialized out here even though that's not the case. Otherwise it complains
                stateBits = 0;
            }
            for(int i=0; i<sizeOfDataToGet; i++) { // we don't mind overflowing here so we don't need to use isEndGap

                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;

                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;

                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData = thisData + (currentInteger&((1<<bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // Other state counts split by division: with 20 states, value 47 gives quality
                    // 2 and state 7. Quality is capped at 255 so it fits one unsigned byte.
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

    /**
     * Reads one character's raw field value. Example with 5 bits per char and offset 10: index 4
     * runs from bit 30 to 34, spanning words 0 and 1. The 2 bits left in word 0 after the shift
     * become the high bits, and the low 3 bits of word 1 the low bits. The assert requires a field
     * to span at most two words.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index*bitsPerChar)+getCharSequenceDataBitOffset();

        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex-1);
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1<<bitsFromSecondInt)-1);
        return (data1<<bitsFromSecondInt) + data2;
    }

    /**
     * Same two-word read as getDataForCharAt, but for any bit position and width; the trim lengths
     * are read this way.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex-1);
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1<<bitsFromSecondInt)-1);
        return (data1<<bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last packed character.
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two length-width fields (leading, then trailing) sit before the name
        // data, hence the doubled width.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the length covers leading and trailing gaps; otherwise it is just the
        // stored characters.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Example: 3 leading gaps and 10 stored characters put trailing gaps from index 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps are not stored characters, so '-' is found from the flag alone. This returns
        // true even when both gap counts are zero.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        // A character with no index in the set's lookup table cannot be stored, so the scan is
        // skipped for it.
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


    @Override
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds the leading plus trailing gap count, i.e. the total length minus the stored
            // length.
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

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in word 0 without end gaps, in word 1 after the leading-gap word,
        // or in word 2 when word 1 holds the per-instance total. Masking keeps only the length
        // bits, because character data shares the rest of that word.
        return getInt((hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // With end gaps on, word 0 holds the leading-gap count in all 32 bits.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 20, leading 3 and internal 10 leave 7 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second length-width field, right after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length, gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }

        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE rather than throwing.
            return Integer.MIN_VALUE;
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength) {
                return getSequenceQualityIgnoringEndGaps(index);
            }
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);

        // Quality is the field value divided by the state count, the counterpart of the remainder
        // that gives the state.
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char nextChar;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            nextChar = states[data];
        }
        else {
            nextChar = states[data%statesLength];
        }
        // Packs the character into the low bits and the quality from bit 8 up. For example, 20
        // states and value 47 give states[7] + (2 << 8).
        int result = nextChar;
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += ((quality)<<8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) { // assumes indices in alignment coordinates
        int gapCount = 0;
        // A range lying wholly within end gaps counts every position. Example: with 3 leading
        // gaps, 10 stored characters and range [1, 15), 2 leading and 2 trailing gaps are counted,
        // then positions 3 to 12 are scanned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {  // no overlap with internal region
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // If '-' has no index in the set it cannot be stored, so the internal region needs no
        // scan.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) { // effectively an optimisation
            for(int i = startIndex; i<endIndexExclusive; i++) {
                // charAt takes alignment coordinates and subtracts the leading gaps itself.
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
        // Only indexes that fall in a gap region are bounds-checked. Internal indexes return false
        // without a check, and without end gaps nothing is checked.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >=getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps short-circuit, so only internal positions are decoded to test for a stored '-'.
        return isEndGap(index)||charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Kept in a static field, so one accessor serves every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
