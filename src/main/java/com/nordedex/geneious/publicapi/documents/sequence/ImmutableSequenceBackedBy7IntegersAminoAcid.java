/*
 * Stores one amino acid sequence as a packed bit string spread over seven int fields, while every
 * layout setting (length bit width, bits per character, end-gap mode, fixed total length,
 * character set, name pattern) lives in static fields shared by all instances. Readers turn a
 * character index into a bit position by adding getCharSequenceDataBitOffset, then split it into
 * an int index (bit >> 5) and a bit offset (bit & 31) and pull the bits through getInt. The layout
 * runs: optional leading-gap int, optional total-length int, internal length in the low bits of
 * the next int, character codes, two optional trim-length fields, then name data. Because the
 * layout is static, the static setters must run before any instance is read, and changing them
 * changes how every existing instance decodes.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * This class is an implementation of AminoAcidSequenceDocument immutable sequences.
 * This is an implementation that uses 7 integers of storage, a single character set and no qualities.
 */
@SuppressWarnings("UnusedDeclaration")
class ImmutableSequenceBackedBy7IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Width of each length field and of each trim field; character data starts this many bits into
     * the int that holds the internal length.
     */
    private static int numberOfBitsUsedToStoreLength;

    /**
     * Bits per stored character code; each code indexes into characters, so 5 bits allow codes 0
     * to 31.
     */
    private static int bitsPerCharIncludingQuality;

    /**
     * Mask of numberOfBitsUsedToStoreLength low one-bits, applied when reading the internal length
     * out of its int.
     */
    private static int lengthMask;

    /**
     * Absolute bit position of character 0 within the 224-bit store; recomputed by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
     */
    private static int charDataBitOffset;

    private static boolean hasEndGaps;

    private static boolean hasTrims;

    /**
     * Either 0, -1 or a fixed total shared by every instance; with -1 each instance keeps its own
     * total in int 1.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    /**
     * State characters of characterSet; a decoded code is used directly as an index into this
     * array.
     */
    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    /**
     * The seven ints give 224 bits of storage per instance, reached only through getInt and
     * setInt.
     */
    private int data1;

    private int data2;

    private int data3;

    private int data4;

    private int data5;

    private int data6;

    private int data7;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    private static ConstructorAccessor constructorAccessor;

    // must have a trivial non-init constructor
    public ImmutableSequenceBackedBy7IntegersAminoAcid() {
    }

    /**
     * Maps indices 0 to 6 onto data1 to data7; any other index, such as one derived from a bit
     * position of 224 or more, throws IllegalArgumentException.
     */
    @Override
    public int getInt(int index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    /**
     * Uses the same index mapping as getInt; an index outside 0 to 6 throws before any field
     * changes.
     */
    @Override
    public void setInt(int index, int data) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 7;
    }

    /**
     * Storage is fixed at seven fields, so every call throws whatever the argument.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * No quality bits are stored in this layout; getData and getSequenceQualityIgnoringEndGaps
     * branch on this.
     */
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

        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        // -1 means the length is stored per instance
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw static setting, so -1 comes back as -1 here instead of being resolved
     * through int 1.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    /**
     * Returns the shared static array itself; writing into it would change decoding for every
     * instance.
     */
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
        // Character set and bit width are static, so this sets them for every instance at once;
        // characters caches the set's array, which charAtIgnoringEndGaps and getData index
        // directly.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // This setter and setHasEndGapsStatic each recompute charDataBitOffset from the other's
        // current value, so the offset is right once both have run, in either order. Example: 8
        // length bits with end gaps and a per-instance total give 8 + 32 + 32 = 72, bit 8 of int
        // 2.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // The loop builds the mask bit by bit: for 10 bits it yields 1, 3, 7 and so on up to 1023;
        // for 32 bits it reaches -1, all bits set.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Calculate offset that we use for accessing the start of the character data.
        // The character data is likely to start at a non-integer offset, so this is to make
        // a bit offset, not an index offset
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // The offset skips the leading-gap int when there are end gaps and the per-instance total
        // int when the total is -1; without end gaps it is just the length width, such as 8.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Size of the character block in bits, e.g. 5 bits per character times 40 characters is 200
     * bits; trim data starts right after it.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(final int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps, and those from the end of the internal sequence on,
        // read as '-'; others shift by the leading-gap count. Example: 3 leading gaps and internal
        // length 10: index 2 gives '-', index 3 reads internal 0, index 13 gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        final int index2 = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index2 < internalLength) {
            return charAtIgnoringEndGaps(index2);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(final int index) {
        int data = getDataForCharAt(index);        
        char[] states = characters;
        // A code below the state count is a plain state index; a larger one is reduced modulo the
        // count, dropping a quality stored as quality * states.length + state. Example: 20 states
        // and code 47 give state 7.
        if (data < states.length) {
            return states[data];  // return char without quality (if there is any quality at all)
        } else { // this sequence shows quality and it's set to some non-zero quality
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // A zero-length request returns before any getInt call, so it works even when the start
        // position lies beyond the seven ints.
        if (sizeOfDataToGet == 0) return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same position arithmetic as getDataForCharAt, but done once; the loop then walks forward
        // through currentInteger instead of recomputing a position per character.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;

        int currentInteger = getInt(currentIntegerIndex);
        // After the unsigned shift only the unread bits remain, with zeros above them, which the
        // split case below relies on.
        currentInteger = currentInteger >>> startBitOffset;
        // currentBitsLeft counts the unread bits still in currentInteger; the mask below keeps
        // bitsPerChar low bits, e.g. 31 for 5 bits.
        int currentBitsLeft = 32 - startBitOffset;

        // create a mask to grab the next character's bits when needed
        int dataMask = (1<<bitsPerChar)-1;

        // read sequence data from sequence's internal compressed form
        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = this.hasSequenceQualities();

        // For this class hasSequenceQualities returns false, so codes are plain state indices and
        // any supplied qualities array is zeroed for the requested count.
        if (!hasQuality) {
            // no quality
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++)
            {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    // shift the data down by bitsPerChar for the next character
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A code crossing into the next int: the bits left at the top of the current
                    // int become the high part, shifted up by bitsFromSecondInt, and the low
                    // bitsFromSecondInt bits of the next int are added below. Example: 2 bits left
                    // and 5 bits per char give bitsFromSecondInt 3.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // Grab the most significant bits from the first integer
                    thisData = currentInteger << bitsFromSecondInt;
                    // Read the next integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    // Grab the bits leftover from the next integer
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    // shift the data down by bitsFromSecondInt for the next character
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // The byte cast keeps only the low 8 bits of each state char; the write position
                // advances one per character from offsetIntoDataArrays.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];  // (hasQuality is false)
            }

        }
        else {
            // begin code for hasQuality being true
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            
            for (int i = 0; i < sizeOfDataToGet; i++)
            {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    // shift the data down by bitsPerChar for the next character
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    // Grab the most significant bits from the first integer
                    thisData = currentInteger << bitsFromSecondInt;

                    // Read the next integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    // Grab the bits leftover from the next integer
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    // shift the data down by bitsFromSecondInt for the next character
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];  // grab char without quality
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    if (thisData >= statesLength) { // thisData is representing some quality value
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }

                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * internal method to return data, NOT adjusted for end gaps, including the quality bits.
     * If hasEndGaps() == true then charAt(index) == charAtIgnoringEndGaps(index - leadingGapsLength).
     *
     * @param index char offset, relative to the internal sequence, excluding end gaps
     * @return The integer representation of the char.
     */
    int getDataForCharAt(final int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        // Example: 8 length bits, no end gaps, 5 bits per char, index 4: startingBit 28 and
        // finishBit 32 span int 0 and int 1, bitsFromSecondInt is 1, and the result is (int0 >>>
        // 28) << 1 plus bit 0 of int 1.
        int startingIntIndex = startingBit >>> 5; // Divide by 32
        int finishIntIndex = finishBit >>> 5; // Divide by 32
        int startingBitOffset = startingBit & 0x1F; // mod 32
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            // Our bits are contained within a single integer
            int dataMask = (1<<bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            // Mask off any non-important bit
            data2 &= ((1<<bitsFromSecondInt)-1);
            // Top bits of the first int form the high part and low bits of the second int the low
            // part, the same order getData and getIntegerFromBits use.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * @param startingBit The first bit within character data to grab.
     * @param numberOfBits Number of bits to grab
     * @return the data contained in the bits.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // Same two-int splitting as getDataForCharAt with an explicit width; startingBit is an
        // absolute position in the store, as getTrimDataBitOffset supplies it.
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5; // Divide by 32
        int finishIntIndex = finishBit >>> 5; // Divide by 32
        int startingBitOffset = startingBit & 0x1F; // mod 32
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            // Our bits are contained within a single integer
            int dataMask = (1<<numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            // Mask off any non-important bit
            data2 &= ((1<<bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts directly after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim fields, each numberOfBitsUsedToStoreLength wide, hence
        // the width doubled by the shift; without trims it starts where trim data would.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the reported length is the total including them; otherwise it is the
        // stored internal length.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First trailing-gap position, e.g. 3 leading gaps and internal length 10 give 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' counts as present whenever the layout has end gaps, before any character-set check.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the case-sensitive index table, or mapped to a negative index, is
        // not in the set, so false is returned without scanning.
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if (indexByCharacter[c] < 0) {
            return false;
        }
        final int length = getInternalSequenceLength();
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
            // End-gap positions count as '-': total minus internal length, e.g. 100 - 80 = 20;
            // internal '-' characters are added by the scan below.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if (indexByCharacter[c] < 0) {
            return count;
        }
        final int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }


    @Override
    public int getInternalSequenceLength() {
        // Picks the int holding the internal length: int 0 without end gaps, int 1 with a fixed
        // total, int 2 when int 1 holds a per-instance total; the mask drops character bits
        // sharing that int.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps the whole of int 0 is the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, leading 10 and internal 80 leave 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Minimizes memory usage
     * @return The amount trimmed off the start, or 0 if untrimmed
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        
        // The leading trim is the first length-wide field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * Minimizes memory usage
     * @return The amount trimmed off the end, or 0 if untrimmed
     */
    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further along.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against length(), which includes end gaps.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End-gap positions carry no quality and report Integer.MIN_VALUE; internal positions
            // shift by the leading-gap count as in charAt.
            return Integer.MIN_VALUE;
        }
        final int index2 = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index2 < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index2);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false for this class, so this throws before any decoding.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * More memory/time efficient implementation than the generic.
     *
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // Returns the state char as an int, reduced modulo the state count as in
        // charAtIgnoringEndGaps; a quality, when present, is added shifted left by 8.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int result;
        int statesLength = states.length;
        if (data < statesLength) {
            result = states[data]; // return char without quality (if there is any quality at all)
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8); // add in quality if there is quality
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A region ending before the leading gaps end, or starting at or after the trailing gaps,
        // is all gap, so its whole length is returned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) { // easy case - entire region is non-internal
            return endIndexExclusive - startIndex;
        } else {
            // Otherwise the end-gap parts at each side are counted and clipped off. Example:
            // leading 3, trailing start 13, range 1 to 15: 2 + 2 counted, then 3 to 13 scanned.
            if (startIndex < getLeadingGapsLength()) {
                gapCount += (getLeadingGapsLength() - startIndex);
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            int dash = '-';
            // Internal positions are scanned only when the character set maps '-' to an index.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()[dash] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == dash) {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps nothing is an end gap, and no bounds check is made.
        if (!hasEndGaps()) {
            return false;
        }
        // Bounds are checked only inside the gap branches: a negative index or one at or past
        // length() goes to throwIndexOutOfBoundsException, while internal indices return false
        // unchecked.
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // isEndGap runs first, so charAt is reached only for positions that are not end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is static, so one setting serves every instance of the class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
