/*
 * Stores an amino-acid sequence packed into the single int field `data1`. Layout settings are
 * static and shared by every instance of the class: bit widths, end-gap and trim modes, the
 * character set and a name pattern. They are set through the `*Static` setters. Character reads
 * (`charAt`, `getData`, `count`, `contains`, quality lookups) turn a character index into a bit
 * position past `charDataBitOffset`, then pull out a `bitsPerCharIncludingQuality`-wide code,
 * which may span two words. `setHasEndGapsStatic` and `setNumberOfBitsUsedToStoreLengthStatic`
 * each recompute `charDataBitOffset` from the other's current static values, so the offset only
 * reflects both settings once both have been called.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy1IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The only storage word; `getInt(0)` and `setInt(0, ...)` read and write it, and every length,
     * gap, character and trim bit is taken from it.
     */
    private int data1;

    /**
     * Static, so one configuration describes how every instance of this class packs its data.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low `numberOfBitsUsedToStoreLength` bits set, e.g. 5 bits gives 31.
     */
    private static int lengthMask;
    /**
     * Bit position of the first character code, derived from the length width and the end-gap
     * settings.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    //0 means no end gaps length, -1 means the length is stored per instance in the integer data
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Held statically, so a single accessor serves all instances; only the two accessor methods at
     * the end read or write it.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy1IntegersAminoAcid() {
    }

    @Override
    public int getInt(int index) {
        // The single field acts as word 0; with assertions disabled, any index reads or writes
        // this same field.
        assert index == 0;
        return data1;
    }

    @Override
    public void setInt(int index, int data) {
        assert index == 0;
        this.data1 = data;
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 1;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at one int, so any attempt to resize it is rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so `getData` takes its no-quality branch and
        // `getSequenceQualityIgnoringEndGaps` throws.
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
        // 0 means no stored total and returns 0; -1 means the total is read from word 1; any other
        // value is the shared static total.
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
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Reset before rebuilding so that a second call does not reuse the old mask.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            // Appends one set bit per step, e.g. a width of 3 gives 1, 3, 7.
            lengthMask = lengthMask * 2 + 1;
        }
        // Skips the length bits, plus 32 bits when there are end gaps, plus 32 more when the total
        // length is stored per instance; e.g. 10 length bits with end gaps and -1 gives 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in the length-width setter, so the offset is right whichever of the two
        // setters runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0) +
                (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        // For example, 5 bits per character times 4 characters gives 20 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // With 2 leading gaps and 3 internal characters: index 1 gives '-', index 3 maps to
        // internal index 1, and index 5 falls past the end and gives the trailing '-'.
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
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes at or above the number of states wrap by modulo, which folds away any quality
        // multiple; e.g. with 20 states, code 45 gives `states[5]`.
        if (data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, final int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before any word is read, so an empty request touches no storage.
        if (sizeOfDataToGet == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Find the word holding the first code and shift off the bits below it; `currentBitsLeft`
        // counts the unread bits still held in `currentInteger`.
        int currentIntegerIndex = startingBit >> 5; //equivalent to startingBit / 32
        final int startBitOffset = startingBit & 0x1f; //equivalent to startingBit % 32
        int currentInteger = getInt(currentIntegerIndex);

        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        final int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        int thisData;
        if (!hasQuality) {
            if (qualities != null) {
                // No quality data is stored, so the requested span of `qualities` is zeroed rather
                // than left stale.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                // The code fits in the bits that remain in the current word, so take the low
                // `bitsPerChar` bits.
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The code spans two words. The leftover bits become the high part and the low
                    // `bitsFromSecondInt` bits of the next word become the low part; e.g. with 5
                    // bits per character and 3 left, 2 bits come from the next word.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                // No modulo is applied here, so each code must be below the number of states.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            //Some common character sets have more efficient quality/modular arithmetic
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, the low `stateBits` bits are the state index and the higher
            // bits are the quality, which replaces `%` and `/` with a mask and a shift.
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

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    // With 4 states, code 13 gives `states[1]` and quality 3.
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // General case: the quality is the code divided by the number of states,
                    // capped at 255 to fit a byte, and the state is the remainder; e.g. with 20
                    // states, code 65 gives quality 3 and state 5.
                    if (thisData >= statesLength) {
                        quality = (thisData / statesLength);
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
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
     * Returns the raw code, with any quality, of an internal character. With 5 bits per character
     * and offset 30, index 0 covers bits 30 to 34: two bits come from word 0 and are shifted left
     * by 3, then the low 3 bits of word 1 are added.
     */
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5; //equivalent to startingBit / 32
        int finishIntIndex = finishBit >>> 5; //equivalent to finishBit / 32
        final int startingBitOffset = startingBit & 0x1f; //equivalent to startingBit % 32
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // Assumes one code spans at most two adjacent words.
        assert startingIntIndex == finishIntIndex - 1;
        final int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-word extraction as `getDataForCharAt`, but for any bit position and width; the trim
     * lengths are read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5; //equivalent to startingBit / 32
        int finishIntIndex = finishBit >>> 5; //equivalent to finishBit / 32
        final int startingBitOffset = startingBit & 0x1f; //equivalent to startingBit % 32
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        final int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two trim lengths of length-bit width each (hence `<< 1`) come before
        // the name data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        // With end gaps the reported length includes them; otherwise it is just the packed
        // characters.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Trailing gaps start after the leading gaps and all internal characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // In an end-gap layout, '-' is reported as present without checking whether either gap
        // length is nonzero.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the case-sensitive index table, or with a negative index, is not in
        // the set and cannot be stored, so the scan is skipped.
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
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;

        if (c == '-' && hasEndGaps()) {
            // Every end-gap position counts as a '-': the total length minus the internal
            // characters.
            count += length() - getInternalSequenceLength();
        }
        
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0) {
                // Returns the count so far, keeping any end gaps already added.
                return count;
            }
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is read from word 0 without end gaps, word 1 with a shared total,
        // and word 2 with a per-instance total, then masked to the length width.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The whole of word 0 is the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 20 with 3 leading gaps and 12 internal characters gives 5
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim directly follows the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds cover the full length, end gaps included.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // `Integer.MIN_VALUE` marks end-gap positions, which have no quality.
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
        // The quality is the code's multiple of the number of states; e.g. with 20 states, code 65
        // gives 3.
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
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // Early exit if the entire query consists of end gaps
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // Count leading gaps
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        // Count trailing gaps
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // The internal characters are scanned only when '-' is in the character set; otherwise
        // none of them can be a gap.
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
        if (index < getLeadingGapsLength()) {
            // Bounds are checked only inside the end-gap branches, where a negative index or one
            // past `length()` would otherwise be reported as a gap.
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
        // Short-circuits, so `charAt` runs only for non-end-gap positions, and internal '-'
        // characters still count as gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(final ConstructorAccessor _constructor) {
        // Stored in a static field, so setting it on one instance changes it for all.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }  
}
