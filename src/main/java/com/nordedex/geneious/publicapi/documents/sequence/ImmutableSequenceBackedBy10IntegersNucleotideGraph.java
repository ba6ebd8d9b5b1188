/*
 * Stores one nucleotide sequence with per-base quality in ten int fields that together form a
 * 320-bit stream, read from the low bit of each int upward. The layout of that stream is described
 * by static fields, so every instance of this class shares one character set, bits-per-character
 * width, length width, end-gap setting and trim flag, and the Static setters change it for all of
 * them. Reads go from getInt through getDataForCharAt or getIntegerFromBits, which pull a bit
 * field out of the stream, and then into charAt, the quality getters and the bulk getData. The
 * stream holds the length words first, then one packed value per internal base, then optional trim
 * lengths.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * 10 integer implementation of sequence.
 */
class ImmutableSequenceBackedBy10IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Ten ints of packed bit-stream storage; getInt and setInt map indexes 0 to 9 onto them.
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

    /**
     * Layout shared by every instance of this class; one of these setters changes how every
     * existing instance decodes its bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero makes the total length zero, and -1 means each instance stores its own total length in
     * int 1; any other value is that fixed total length for all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy10IntegersNucleotideGraph() {
        super();
    }

    /**
     * Maps an index from 0 to 9 onto the matching field; any other index throws, so callers that
     * read past the char data at bit 320 fail here.
     */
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
            case 8:
                return data9;
            case 9:
                return data10;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 10");
        }
    }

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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 10");
        }
    }

    /**
     * The storage size is fixed at ten ints, so the setter below rejects every call.
     */
    public int getNumberOfIntegersOfStorage() {
        return 10;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Every packed value here includes a quality: value = state index + quality * number of
     * states.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * This class holds no chromatogram traces, so the trace queries report none and the value
     * lookups throw.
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

    /**
     * Resolves the total length, including end gaps, from the shared setting; -1 defers to the
     * per-instance total held in int 1.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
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

    /**
     * Builds a mask of n low one bits, for example n = 10 gives 1023, then recomputes the char
     * data offset from the current end-gap settings.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The char data starts after the length bits, plus 32 for a leading-gap word, plus another
        // 32 for a per-instance total-length word, so n = 10 with end gaps and -1 gives 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Recomputes the same offset as the length-width setter, so the two may be called in either
     * order.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Number of bits the packed characters take up, which fixes where the trim data begins.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions before the leading gaps or past the internal bases read as '-'; the rest are
        // shifted into internal coordinates.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return '-';

        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // The value carries the quality above the state, so reducing it modulo the state count
        // recovers the base; with 4 states, a value of 9 gives states[1].
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        // Turns the internal start index into an absolute bit position and then into an int index
        // (bit >> 5) and an offset inside that int (bit & 31).
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        // An unsigned shift drops the bits already consumed and leaves zeros above, so
        // currentBitsLeft tracks how many real bits remain.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Mask for one packed value, for example 6 bits per char gives 63.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null)
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            for(int i = 0; i < sizeOfDataToGet; i ++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex ++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states the state sits in the low 2, 3 or 4 bits and the quality sits
            // above it, so masking and shifting replace division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0F;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            // Streams the values one after another and carries the current int across iterations,
            // so each int is read at most once.
            for(int i = 0; i < sizeOfDataToGet; i ++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A value that straddles two ints keeps its high part in the top bits of the
                    // current int and its low part in the low bits of the next one; the high part
                    // is shifted up and the low part is added in.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex ++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                // With 4 states, a value of 13 (binary 1101) gives state 1 and quality 3.
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null)
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                } else {
                    // Other state counts fall back to division; quality is capped at 255 so it
                    // fits the byte array, and the remainder picks the base.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = (thisData) / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null)
                        qualities[offsetIntoDataArrays] = (byte) quality;
                }
                offsetIntoDataArrays ++;
            }
        }
    }

    /**
     * Reads the packed state-plus-quality value of one internal base; the value may span at most
     * two ints, which the assertion checks.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        // When the whole value lies in one int, the shifted int still holds the following bits, so
        // it is masked down to bitsPerChar.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }

        assert  startingIntIndex == finishIntIndex - 1;
        // For example, with startingBit 28 and 10 bits per char, finishBit is 37: four bits come
        // from the top of int 0, and (37 & 31) + 1 = 6 bits come from the bottom of int 1, giving
        // (high << 6) + low.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for any start bit and width; the trim
     * lengths are read through it.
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

        assert  startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim data follows directly after the last packed character.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the trims, which take two length-width fields when present, or nothing
     * when they are absent.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * An end gap already counts as a '-', so with end gaps a gap query succeeds before any scan.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters outside the set's index table, or mapped to a negative index, cannot be
        // stored, so the linear scan over internal bases is skipped for them.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // length() minus the internal length is the leading plus the trailing gaps, each of
            // which is a '-'.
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
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count ++;
            }
        }
        return count;
    }

    /**
     * The internal length sits in the low bits of int 0 when there are no end gaps, in int 1 after
     * the leading-gap word, or in int 2 when int 1 holds the total length; the mask strips any
     * char data that shares that int.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Whatever is left of the total length after the leading gaps and the internal bases.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first length-width field after the char data, and the trailing trim
     * is the one right after it.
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
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

     public int getSequenceLength() {
        return length();
    }

    /**
     * The index is in gapped coordinates; end-gap positions report Integer.MIN_VALUE instead of a
     * quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }

        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    /**
     * The quotient of the packed value by the state count is the quality, for example 13 / 4 = 3.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * This is a specialised method for NucleotideGraph that combines char (the lowest byte of the return) and quality (bits 15-8 of the return)
     * It (along with calls to it) has all end gap checking removed
     *
     * @param index the index to get information on
     * @return a combination of char and quality
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        // With 4 states and a packed value of 13, the result is states[1] + (3 << 8).
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * Counts gaps in the range [startIndex, endIndexExclusive), clipping off the end-gap parts and
     * adding them directly.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        //add edge gaps
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex() ) {
            return endIndexExclusive - startIndex;
        }
        // For example, with 3 leading gaps, 5 internal bases and the range [1,10), the leading
        // part adds 2, the trailing part adds 2, and then only positions 3 to 7 are scanned.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        SequenceCharacterSets.CharacterSet characterSet = getCharacterSet();
        // Internal bases are scanned for '-' only when the character set can encode a gap.
        if(characterSet.getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount ++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }

        // Negative indexes and indexes at or past length() reach throwIndexOutOfBoundsException,
        // but only when end gaps are in use.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * End gaps are checked first, so only internal positions need to be decoded.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Class-wide slot for a reflective constructor accessor, set and read through this pair.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
