/*
 * Stores an immutable nucleotide sequence with per-residue quality in two 32-bit ints, with the
 * layout settings held in static fields shared by every instance. Bits are addressed across both
 * ints as one stream: an optional 32-bit leading-gap count, an optional 32-bit total length, the
 * internal length, then one packed code per residue, then optional trim lengths. The static
 * setters configure bit widths, the character set and end-gap and trim flags, and they recompute
 * the shared offset where character data begins. Readers such as charAt, getData and
 * getSequenceQuality turn an index into a bit position, pull out the packed code and split it into
 * a state index and a quality. No chromatogram data is held.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy2IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The two 32-bit words holding every packed bit of this sequence: bits 0 to 31 sit in data1
     * and bits 32 to 63 in data2, because bit positions are mapped to words with bit >> 5.
     */
    private int data1;
    private int data2;

    /**
     * Static, so all instances share one layout; it must be set through the *Static setters before
     * any instance is read.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * A value of 0 gives a total length of 0, -1 means each instance stores its total length in
     * its own bits, and any other value is the total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy2IntegersNucleotideGraph() {}

    /**
     * @return The integer at the specified index within the integers used to store this
     *         sequence.  This implementation stores the data in 2 integers, accessed with
     *         index 0 and index 1 respectively.
     */
    @Override
    public int getInt(int index) {
        // The index is checked only by the assert; with assertions off, any index other than 0
        // returns data2.
        assert (index == 0 || index == 1);
        return (index == 0) ? data1 : data2;
    }

    /**
     * Sets the integer at the specified index
     */
    @Override
    public void setInt(int index, int data) {
        // The index is checked only by the assert; with assertions off, any index other than 0
        // writes data2.
        assert (index == 0 || index == 1);
        if (index == 0) {
            this.data1 = data;
        } else {
            this.data2 = data;
        }
    }

    /**
     * @return the number of integers of storage.  This number multiplied by 32 is
     *         the number of bits available for storage.  Always 2 for this implementation.
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 2;
    }

    /**
     * Internal method intended for use when changing the size of this.
     *
     * @param numberOfIntegers The number.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at the two fields, so every call throws whatever number is asked for.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram traces are held: the has-queries report false and the length is 0, while the
     * value and position getters throw UnsupportedOperationException.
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
        // A shared length of 0 returns 0 and -1 reads the per-instance length from int 1, so only
        // other values come straight from the static field.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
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

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // Each pass appends one set bit, so n bits give 2^n - 1 (10 bits give 1023); at 32 bits
        // the arithmetic wraps to -1, which is all bits set.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }

        // The same formula appears in setHasEndGapsStatic, and each setter reads the other's
        // current values, so either call order ends with the same offset. Example: 10 length bits
        // with end gaps and a per-instance total give 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
        // The number of bits taken by the residue codes; trim data starts right after them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Example with 3 leading gaps and 5 internal residues: index 2 gives '-', index 4 maps to
        // internal index 1, and index 8 gives '-'.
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

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // A code of at least the state count carries quality above the state index; taking the
        // remainder drops the quality, so with 4 states, 13 gives states[1].
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning here avoids reading any int when nothing is asked for.
        if (sizeOfDataToGet == 0)
            return;

        int bitsPerChar = getBitsPerCharIncludingQuality();

        // The starting bit of the first character
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Bit positions map to words by dividing by 32 (shift by 5) and to positions in a word by
        // the low 5 bits, e.g. bit 37 is bit 5 of int 1.
        int currentIntegerIndex = startingBit >> 5;      // Integer containing the start of the data
        int startBitOffset = startingBit & 0x1F;          // The offset into that integer

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift fills from the top with zeros, so the bits above the remaining data
        // are always clear.
        currentInteger >>>= startBitOffset;               // Equivalent of shifting the current integer back to bit 0
        int currentBitsLeft = 32 - startBitOffset;        // The number of bits remaining in the current integer

        // Mask for a single data item (character and quality)
        int dataMask = (1 << bitsPerChar) - 1;

        // Instead of checking if a quality is needed for each character, we use a fast special-case loop for the case
        // where there are no qualities.

        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;

                // A negative value means the code runs past the end of the current int, so the
                // rest of it has to come from the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The data item spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The remaining bits of this int become the high part of the code, and the
                    // next int supplies the low bitsFromSecondInt bits.
                    thisData = currentInteger << bitsFromSecondInt;

                    // Get an extra integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else {
            // 2, 3 and 4 bit state types can use the faster specialised version

            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With a power-of-two state count, the low bits hold the state and the higher bits
            // hold the quality. A mask and a shift give the same result as the remainder and
            // division used in the general branch, e.g. code 13 with 4 states gives state 1 and
            // quality 3.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }


            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;

                // The bit-extraction steps match the loop without qualities; only the split of
                // each code into state and quality differs.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The data item spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    // Get an extra integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        // The quality is cast to a byte with no clamp, so values above 255 keep
                        // only their low 8 bits.
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // For other state counts, the code is quality * statesLength + state. The
                    // quality is capped at 255 so it fits the byte it is written to.
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Example with 5 bits per residue and a 10-bit length field: index 4 starts at bit 30 and ends
     * at bit 34. The top 2 bits of int 0 become the high part, shifted left by 3, and the low 3
     * bits of int 1 are added as the low part.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A code of at most 32 bits can span at most two adjacent ints.
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Uses the same two-int extraction as getDataForCharAt, but for any bit position and width;
     * the trim lengths are read this way.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * @return the bit offset in the int array at which the trim lengths are stored.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * @return the bit offset in the int array at which the name is stored;
     */
    @Override
    public int getNameDataBitOffset() {
        // When trims are present, the trim area holds two lengths (leading, then trailing), each
        // numberOfBitsUsedToStoreLength bits wide, so the name comes after both.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {

        // With end gaps, the total length includes the leading and trailing gaps; without them, it
        // is just the residues stored.
        if (hasEndGaps()) {

            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {

        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported as present without checking how many end gaps
        // there are.
        if (c == '-' && hasEndGaps()) {

            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the character set's index table can never have been encoded, so the
        // scan is skipped.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {

            return false;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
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
            // The end gaps are counted here as the total length minus the internal length; gaps
            // stored in the body are counted by the scan below.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {

            return count;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length word is int 0 without end gaps, int 1 after the leading-gap count,
        // or int 2 when a per-instance total comes first; only its low bits, selected by the mask,
        // hold the length.
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }

        // Whatever is not leading gap or residue is trailing gap, e.g. total 10, leading 2 and
        // internal 5 give 3.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Only implemented on sequences that have ends trims
     *
     * @return the length of the sequence that has been trimmed from the left hand side of this sequence.
     */
    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim occupies the first length-sized field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * Only implemented on sequences that have ends trims
     *
     * @return the length of the sequence that has been trimmed from the right hand side of this sequence.
     */
    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim occupies the second length-sized field, right after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {

        // Bounds are checked against the full length, end gaps included.
        if (index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End-gap positions have no quality and return Integer.MIN_VALUE.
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
        // Dividing by the state count removes the state index and leaves the quality, e.g. code 13
        // with 4 states gives 3.
        return data / getStates().length;
    }

    /**
     * Returns both the character and the quality codes (if present) at a specific index.
     *
     * @param characterIndex The position at which to get data
     * @return An integer which has the low order 8 bits containing the character code, and the
     *         bits above those containing the quality code if the sequence has qualities
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = (int) states[data];
        }
        else {
            result = (int) states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            // Example with 4 states and code 13: the result is the code of states[1] plus 3 << 8.
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // Example with 2 leading gaps, 5 residues (trailing gaps start at 7) and length 10:
        // countGaps(0, 9) adds 2 leading gaps, narrows the range to 2..6, adds 2 trailing gaps and
        // then scans residues 2 to 6 for '-'.
        if (endIndexExclusive >= getLeadingGapsLength() && startIndex < getTrailingGapsStartIndex()) {       // Does the region overlap with the body of the sequence?
            if (startIndex < getLeadingGapsLength()) {                                // Is the region partially or entirely contained in the leading gaps?
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {                       // Is the region partially or entirely contained in the trailing gaps?
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // If '-' is not in the character set, the body cannot contain gaps, so the scan is
            // skipped.
            int theGapIndex = getCharacterSet().getIndexByCharacterCaseSensitive()['-'];
            if (theGapIndex >= 0) {                                                                 // If there are gap characters in the body
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        else {
            // A region lying wholly in the leading or trailing gaps is all gaps.
            gapCount = endIndexExclusive - startIndex;              // All gaps in this region
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this returns false with no bounds check.
        if (!hasEndGaps()) {
            return false;
        }
        else if (index < getLeadingGapsLength()) {
            if (index < 0) {
                // A negative index is rejected only here, while the trailing branch rejects
                // indices at or past the length.
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Short-circuits, so end-gap positions never reach charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored in a static field, so one accessor is shared by every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
