/*
 * Stores one nucleotide sequence with per-residue qualities packed as a bit stream across four int
 * fields, while the layout of that stream lives in static fields that every instance of the class
 * reads. The static setters fix the layout: bits per length, bits per character, end gaps, trims,
 * character set and name pattern; the two that affect where character data starts each recompute
 * that offset, so they can be called in either order. The stream holds, in order, an optional
 * leading-gap int, an optional per-instance total-length int, the internal length, the packed
 * characters, an optional pair of trim lengths, and then name data. Readers decode single values
 * through getDataForCharAt or whole runs through getData, and each value is split into a state
 * index and a quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy4IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * The four words of per-instance storage; getInt and setInt address them as indexes 0 to 3, so
     * the whole layout must fit in 128 bits.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;

    /**
     * Static layout settings: every instance of this class is decoded with these same values.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no shared total is returned, -1 means each instance stores its own total in int 1,
     * and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * The states array of characterSet; a packed value modulo its length gives the index of the
     * character.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    /**
     * Name pattern shared by all instances, set only through setCompactNamePatternStatic.
     */
    private static Object namePattern;

    public ImmutableSequenceBackedBy4IntegersNucleotideGraph(){}

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Shared accessor for constructing instances; stored and returned unchanged by the two
     * accessor methods.
     */
    private static ConstructorAccessor constructorAccessor;


    /**
     * Maps index 0 to 3 onto the four fields; any other index throws, so a bit offset past bit 127
     * fails here.
     */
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
        }
    }

    public void setInt(int index, int data) {
        switch (index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 4");
        }
    }

    /**
     * Storage is fixed at four ints, so the setter below always rejects a change.
     */
    public int getNumberOfIntegersOfStorage() {
        return 4;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is stored: value and position lookups throw, the has-methods return
     * false and the length is 0.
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
     * The shared value is used directly unless it is the -1 marker, in which case the total is
     * read from int 1 of this instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw shared setting, including the 0 and -1 markers, unlike the method above.
     */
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

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        //initialise the mask
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts after the length bits, plus 32 bits for the leading-gap int when
        // there are end gaps, plus another 32 for the per-instance total when the total marker is
        // -1.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps =_hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in the length setter, so the offset is correct whichever of the two is
        // called last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Every character, including its quality, takes the same number of bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps and at or after leading plus internal length read as '-';
     * the rest map onto internal positions.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * A value below the states count has no quality bits; otherwise the modulo strips the quality
     * and leaves the state index.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }


    /**
     * Decodes a run of values into caller arrays by keeping the current int shifted right and
     * counting how many of its bits are still unread, rather than recomputing the offset per
     * character; characters here is the output byte array, not the static states array.
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {

        // Returning early also avoids reading an int at the start position when nothing is
        // requested.
        if (sizeOfDataToGet == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // Dividing by 32 picks the int and the low five bits give the bit within it, e.g. starting
        // bit 70 is int 2, bit 6.
        int currentIntegerIndex = (startingBit >> 5);
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        final int dataMask = (1 << bitsPerChar) - 1;


        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        // Without qualities, each raw value is used directly as the state index, and any qualities
        // array gets zeros.
        if (!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);

                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A value that spans two ints takes its high part from the bits left in the
                    // current int and its low part from the lowest bits of the next, the same
                    // order getDataForCharAt uses.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states the state index is the low 2, 3 or 4 bits and the quality is
            // the rest, which matches the divide and modulo used below.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else  if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);

                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    // Other state counts split by division, e.g. 5 states and value 23 give
                    // quality 4 and state 3; the quality is capped at 255 to fit a byte.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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
     * Reads the value of internal position index, which spans at most two ints; e.g. 6 bits
     * starting at bit 30 take 2 bits from int 0 as the high part and the low 4 bits of int 1 as
     * the low part.
     */
    int getDataForCharAt(int index) {

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar -1;
        final int startingIntIndex = (startingBit >>> 5);
        final int finishIntIndex = (finishBit >>> 5);
        final int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        // Holds because a value is never wider than 32 bits, so it cannot touch three ints.
        assert(startingIntIndex == finishIntIndex -1);
        final int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << (bitsFromSecondInt)) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for an arbitrary bit position and width;
     * used for the trim lengths.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {

        final int finishBit = startingBit + numberOfBits -1;
        final int startingIntIndex = (startingBit >>> 5);
        final int finishIntIndex = (finishBit >>> 5);
        final int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex -1);
        final int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << (bitsFromSecondInt)) + data2;
    }


    /**
     * Trim data follows the last packed character.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each as wide as the stored length, or directly
        // follows the characters when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps, the length includes leading and trailing gaps.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps always read as '-', so they count as containing it without a scan.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        // A character outside the index table or with a negative index is not in the set, so it
        // cannot occur in the internal residues and the scan is skipped.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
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
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // Every end-gap position counts as one '-', in addition to any internal '-' found by the
        // scan below.
        if (c == '-' && hasEndGaps()) {
           count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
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
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length shares its int with the start of character data, so the mask keeps
        // only its low bits; it lives in int 0 without end gaps, int 1 with a shared total and int
        // 2 with a per-instance total.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count, unmasked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Whatever the total has beyond the leading gaps and the internal residues is the trailing
        // gap.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim comes first in the trim data and the trailing trim directly after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }

    /**
     * End-gap positions have no quality and return Integer.MIN_VALUE instead of throwing.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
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

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the part of the value above the state index, e.g. 4 states and value 13
        // give quality 3.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;

        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range that lies wholly inside the leading gaps or the trailing-gap region is all gaps,
        // so its width is returned directly.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Clips the range to the internal residues while adding the end-gap part, e.g. leading 3,
        // internal 10 and range 1 to 15 add 2 and 2, leaving 3 to 13 to scan.
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Internal gaps can only be present when '-' belongs to the character set, so otherwise
        // the scan is skipped.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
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
        // Bounds are checked only on the two end-gap sides; a negative or too-large index throws
        // there, while internal indexes return false unchecked.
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
        }
        return false;
    }

    public boolean isGap(int index) {
        // Gaps inside the residues are found by their '-' character; end gaps by position.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
