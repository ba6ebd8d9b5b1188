/*
 * Implements an immutable nucleotide sequence with per-residue qualities, whose packed bits live
 * in six int fields (192 bits in all). The layout is described by static fields that every
 * instance shares: the length width, bits per residue, end-gap and trim flags, and the character
 * set. In order, the bits hold optional leading-gap and total-length ints, the internal length,
 * the residue and quality values, optional trim lengths, and then name data. The two setters that
 * change the length width or the end-gap settings both recompute the shared character-data offset.
 * Once both have run, the offset is correct whichever order they were called in. Chromatograph
 * data is reported as absent.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * A sequence implementation which is backed by a packed set of 6 integers.
 * Stores nucleotide graph data as well as the sequence string itself.
 * <p/>
 * Note: all instances share one character set and length storage size.
 */
class ImmutableSequenceBackedBy6IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Bit n of the packed store is bit (n & 31) of int (n >> 5), counting from each int's least
     * significant bit.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;

    // Static fields
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of one residue value; a value encodes state index plus quality times the number of
     * states.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Low-bit mask holding numberOfBitsUsedToStoreLength ones, e.g. 10 bits gives 1023.
     */
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Either 0, -1 (the total length is stored per instance in int 1), or a fixed total shared by
     * every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
    // End of static fields

    public ImmutableSequenceBackedBy6IntegersNucleotideGraph() {
        //no arg constructor
    }

    /**
     * Maps index 0 to 5 onto data1 to data6; bit-level readers reach their packed ints through
     * this method and setInt.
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
            case 4:
                return data5;
            case 5:
                return data6;
            default:
                // Any index outside 0 to 5 is rejected, so a bit offset past bit 191 fails here.
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 6);
        }
    }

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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 6);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 6;
    }

    /**
     * The storage size is fixed at six ints, so this always throws.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return true;   //this implementation always holds char and quality data
    }


    /**
     * No chromatograph is held: value lookups throw UnsupportedOperationException, the has-checks
     * return false, and the length is 0.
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
     * Resolves the shared setting: 0 gives 0, -1 reads the per-instance total from int 1, and any
     * other value is the shared total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw shared setting (0, -1 or a fixed total) without resolving -1.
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
     * These are static, so calling this changes how every existing instance decodes its residues.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds the mask by shifting in ones, e.g. 3 bits: 0, 1, 3, 7; at 32 bits the result
        // wraps to -1, all bits set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++)
            lengthMask = lengthMask * 2 + 1;
        // Character data follows the length bits, plus one int for leading gaps and another for a
        // per-instance total. For example, 12 length bits with end gaps and -1 gives 12+32+32 =
        // 76.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so the offset is right after
        // both setters have run.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Total bits taken by residue data, e.g. 5 bits times 20 residues gives 100.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps an index that includes end gaps onto the internal data, returning '-' inside the
     * leading or trailing gap regions.
     */
    public char charAt(int index) {
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return '-';
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        final char[] states = characters;
        // Values at or above the state count carry quality in their upper part; the modulo keeps
        // only the state index.
        if (data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    /**
     * Decodes a run of residues by streaming through the packed ints, instead of locating each
     * residue from scratch. The byte[] parameter characters shadows the static char[] field of the
     * same name.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0)
            return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // The shift divides by 32 and the mask takes the remainder, giving the int index and the
        // bit within it.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift, so a set sign bit is not copied into the bits that are read.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int thisData;
        int bitsLeftAfterThis;
        int bitsFromSecondInt;
        int dataMask = (1 << bitsPerChar) - 1;
        int i;

        char[] states = getStates();
        int statesLength = states.length;

        // hasSequenceQualities returns true here, so the quality branch below is the one taken.
        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null)
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            for (i = 0; i < sizeOfDataToGet; i++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The value spans two ints. For example, 2 bits left and 5 bits per residue
                    // puts those 2 bits in the high part and takes the low 3 bits from the next
                    // int.
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            boolean useStateMask = false;
            int stateMask = 0;
            int stateBits = 0;
            // With 4, 8 or 16 states the state index is exactly the low bits, so a mask and shift
            // replace the modulo and division.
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
            }
            for (i = 0; i < sizeOfDataToGet; i++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null)
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                } else {
                    // For other state counts, quality is data divided by the state count, capped
                    // at 255. For example, 5 states and data 23 give quality 4 and state 3.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255)
                            quality = 255;
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if (qualities != null)
                        qualities[offsetIntoDataArrays] = (byte) quality;
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Returns the packed character and quality data at the given internal index, without bounds checks.
     */
    int getDataForCharAt(int index) {
        // Worked example: 6 bits per residue, offset 12, index 3 gives start bit 30 and finish bit
        // 35. The top 2 bits of int 0 become the high part, and the low 4 bits of int 1 the low
        // part. The locals data1 and data2 shadow the fields of the same name.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int bitsFromSecondInt;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            // A value is assumed to cross at most one int boundary.
            assert (startingIntIndex == finishIntIndex - 1);
            bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for any bit position and width; the
     * trim-length getters use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int bitsFromSecondInt;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert (startingIntIndex == finishIntIndex - 1);
            bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim lengths start right after the last residue value.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two trim lengths precede the name data. For example, char offset 12 plus 100 residue
        // bits puts trims at 112, and with 12-bit lengths the name starts at 136.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        else
            return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * With end gaps, '-' is always reported present, since the gap regions are counted as '-'.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps())
            return true;
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the set's case-sensitive index cannot be stored, so the scan is
        // skipped.
        if (c < 0 || c >= indexByCharacterCaseSensitive.length)
            return false;
        if (indexByCharacterCaseSensitive[c] < 0)
            return false;
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        // End-gap positions count as '-': the gapped length minus the internal length.
        if (c == '-' && hasEndGaps())
            count += length() - getInternalSequenceLength();
        final int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacterCaseSensitive.length)
            return count;
        if (indexByCharacterCaseSensitive[c] < 0)
            return count;
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps, of int 1 with a
        // fixed total, or of int 2 when int 1 holds the total. The mask strips residue bits that
        // share that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // With end gaps, int 0 holds the leading-gap count as a whole int.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps())
            return 0;
        // For example, a total of 100 with 10 leading gaps and 80 internal residues leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds use the gapped length; end-gap positions report Integer.MIN_VALUE instead of a
        // quality.
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        if (!hasEndGaps())
            return getSequenceQualityIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return Integer.MIN_VALUE;
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        // Quality is the residue value divided by the state count, e.g. 4 states and value 42 give
        // 10.
        return data / getStates().length;
    }

    /**
     * Returns the character code plus quality shifted left by 8, e.g. 'A' (65) with quality 30
     * gives 65 + 7680 = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += quality << 8;
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        //handles the fast cases of all leading or trailing gaps
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
            return endIndexExclusive - startIndex;
        if (startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal positions are scanned only when '-' is a member of the character set.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0)
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-')
                    gapCount++;
            }
        return gapCount;
    }

    /**
     * Bounds are checked only for indices falling in a gap region; indices in the internal region
     * return false unchecked.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps())
            return false;
        if (index < getLeadingGapsLength()) {
            if (index < 0)
                throwIndexOutOfBoundsException(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length())
                throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // Short-circuits, so end-gap positions are never decoded through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored statically, so one accessor serves all instances.
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
