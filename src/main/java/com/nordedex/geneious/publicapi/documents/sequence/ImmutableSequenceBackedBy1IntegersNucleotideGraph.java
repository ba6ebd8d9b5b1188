/*
 * Stores a nucleotide sequence with per-base qualities packed into a single 32-bit integer, with
 * the packing layout held in static fields shared by every instance of the class. Static setters
 * configure the layout: the width of the length field, whether a leading gap count and a total
 * length come before it, the bits per character, and whether trim lengths follow the character
 * data. Each setter recomputes derived values such as the length mask and the bit offset of the
 * character data. Readers such as charAt, getData and the quality getters turn an index into a bit
 * position, pull the packed value out across integer boundaries, and split it into a state index
 * and a quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy1IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * The only instance storage. Every packed field (gap count, lengths, characters with
     * qualities, trims) is read and written through getInt and setInt on this integer.
     */
    private int data1;

    //<editor-fold defaultstate="collapsed" desc="static fields">
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit position where character data starts: the length bits, plus 32 when a leading gap
     * integer precedes them, plus another 32 when the total length is also stored per instance.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means no total is kept. -1 means the total is stored per instance in an integer after
     * the leading gap count. Any other value is the total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;    //Can store a compact string
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
    //</editor-fold>

    public ImmutableSequenceBackedBy1IntegersNucleotideGraph() { }

    @Override
    public int getInt(int index) {
        // The index must be zero because a single integer backs this instance.
        assert index == 0;
        return data1;
    }

    @Override
    public void setInt(int index, int data) {
        assert index == 0;
        data1 = data;
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 1;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at one integer, so resizing is always rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true, so every reader below treats the bits above the state index as a quality.
        return true;
    }

    /**
     * No chromatogram data is kept. These methods report none, return zero or throw.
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
        // Zero means no total is configured, so zero is returned without consulting instance data.
        if (lengthOfSequenceIncludingEndGaps == 0) { return 0; }
        // -1 means the total length is stored per instance in the second integer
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
        // Caches the state array so per-character lookups do not go through the character set each
        // time.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits, one bit at a time. For n = 5 it goes 1, 3, 7, 15, 31.
        for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // This offset is recomputed here and in setHasEndGapsStatic, so it reflects both settings
        // whichever setter runs last. Example: 10 length bits with end gaps and a per-instance
        // total give 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1  ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1  ? 32 : 0);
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
     * Used to get the total number of bits the character sequence uses including qualities
     * @return  The total number of bits used by the character sequence
     */
    private int getTotalCharSequenceBits() {
        // The trim and name offsets are derived from this product.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index maps straight to stored data. Otherwise the index is shifted
        // past the leading gaps, and anything outside the internal range reads as '-'. Example:
        // with 2 leading gaps and internal length 4, index 3 reads stored character 1 and index 6
        // reads '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Values at or above the state count carry a quality in their upper part, and the modulo
        // strips it to leave the state index.
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning early avoids reading an integer for an empty request.
        if (sizeOfDataToGet == 0) { return; }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 6 bits per character, a data offset of 10 and start index 4 give bit 34, which
        // is integer 1 at bit offset 2.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        // Shifting puts the first wanted bit at bit 0. currentBitsLeft tracks how many unread bits
        // remain in the current integer.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1<<bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for (int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;    //First bits are the integer
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two integers. The remaining bits of this integer
                    // become the upper part, and the low bitsFromSecondInt bits of the next
                    // integer fill the lower part. Example: 4 bits left with 6 bits per character
                    // takes 2 bits from the next integer.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);   //masks off all but the last bitsFromSecondInt bits

                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state index fills the low bits exactly, so a mask and a
            // shift split state from quality, giving the same result as modulo and division by the
            // state count. Example: 4 states and value 46 give state 46 & 3 = 2 and quality 46 >>>
            // 2 = 11.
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

            for (int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;    //First bits are the integer (state and quality together)
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);   //masks off all but the last bitsFromSecondInt bits
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // Other state counts pack value = quality * stateCount + state. Example: 5
                    // states and value 23 give quality 4 and state 3. The quality is capped at 255
                    // before the byte cast.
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
                // The shared offset advances once per character for both output arrays.
                offsetIntoDataArrays++;
            }
        }
    }


    /**
     * Returns the raw packed value (state and quality) of an internal character index. The
     * assertion below requires a character to span at most two integers.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        //At this point we have a special case that occurs when startingIntIndex == finishIntIndex - 1
        //because some of the bits are in the current integer and some are in the subsequent integer

        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1>>>=startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1&=dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;

        // This is the number of bits taken from the second integer, and the first integer's bits
        // become the high part. Example: a character at bits 30..35 takes 2 bits from the first
        // integer and (35 & 31) + 1 = 4 from the second, giving (first << 4) + the second's low 4
        // bits.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Get an integer made up of numberOfBits bits, starting at startingBit.
     * The LSB being bit 0.  bits can span multiple integers.
     *
     * @param startingBit   The bit number counting the LSB as bit 0
     * @param numberOfBits  The number of bits
     * @return  The integer made up of that number of bits.  Will be in the range 0..2^(number of bits)-1
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // Uses the same two-integer split as getDataForCharAt but with an arbitrary field width.
        // The trim length getters read through it.
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        //At this point we have a special case that occurs when startingIntIndex == finishIntIndex - 1
        //because some of the bits are in the current integer and some are in the subsequent integer

        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1>>>=startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1&=dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;

        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data sits directly after the last character's bits.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims are present, name data follows the two trim length fields, each as wide as
        // the length field.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1: 0);
    }

    // <editor-fold defaultstate="collapsed" desc="BasicNucleotideGraph interface methods">

    public int length() {
        // Returns the total including end gaps when end gaps are enabled, otherwise only the
        // stored characters.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }


    //Example - for the sequence
    // ACGT--

    //Expected results are
    //internal length: 4
    //leading gaps length: 0
    //trailing gaps length: 2
    //total length: 6

    @Override
    public int getTrailingGapsStartIndex() {
        // Using the example above: 0 + 4 = 4, which is the first trailing gap index.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' is reported as soon as end gaps are enabled, without checking whether any gap count
        // is nonzero.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character missing from the set's lookup table cannot be stored, so the scan is
        // skipped.
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }

        if (indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i=0; i<length; i++) {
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
            // The end gap count is the total length minus the internal length. Stored '-'
            // characters are counted below only when '-' is in the set.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] >= 0) {
                int length = getInternalSequenceLength();
                for (int i = 0; i < length; i++) {
                    if (charAtIgnoringEndGaps(i) == c) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NucleotideGraph interface methods">

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of integer 0 without end gaps, in integer 1
        // after the leading gap count, or in integer 2 when the total length also precedes it. The
        // mask drops the character bits that share that integer.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }


    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        } else {
            // With end gaps, integer 0 holds the leading gap count in full.
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Example for ACGT--: 6 - 0 - 4 = 2.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="NucleotideSequenceDocument methods">

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the character data, and the
        // trailing trim follows directly after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds check uses the length including end gaps.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End gap positions have no quality, which is signalled by Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index = index - leadingGapsLength;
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
        // The quality is the quotient of the packed value by the state count. Example: 4 states
        // and value 46 give 11.
        return data / getStates().length;
    }

    @Override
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
            // Puts the quality above the character's low 8 bits. Example: states A, C, G, T and
            // value 46 give 'G' (71) + (11 << 8) = 2887.
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range lying wholly in one gap region counts every position as a gap.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) { return endIndexExclusive - startIndex; }

        // Example: 3 leading gaps and 4 internal characters (trailing gaps from 7) with range 1..9
        // add 2 leading and 2 trailing gaps, then scan positions 3..6.
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }

        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Stored '-' characters are scanned for only when the character set can encode '-'.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i=startIndex; i<endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps every index returns false. Indexes below zero or at or past length()
        // throw only through the gap branches, while internal indexes return false without a
        // bounds check.
        if (!hasEndGaps()) { return false; }
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // A stored '-' inside the sequence also counts as a gap, and it is checked only when the
        // index is not an end gap.
        return isEndGap(index) || (charAt(index) == '-');
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Implementation specific methods">

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is shared by all instances, like the layout fields.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
    //</editor-fold>

}
