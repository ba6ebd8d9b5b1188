/*
 * Holds one sequence packed bit by bit into five int fields, while the layout for reading those
 * bits lives in static fields shared by every instance of this class: bits per character, the
 * width of a stored length, whether end gaps and trims are stored, the state alphabet and a name
 * pattern. Bit positions count upward from the low bit of int 0. The order is an optional leading
 * gap count, an optional total length, the internal length, one fixed-width code per stored
 * character, then two trim lengths, then name data. The static setters need to have run before an
 * instance is read, because charDataBitOffset is derived from both the length width and the
 * end-gap settings. charAt, getData and the counting methods decode codes into characters through
 * the shared state array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy5IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Raw bit storage. Every bit offset below is turned into an index here as bit >> 5, so valid
     * bit positions run from 0 to 159.
     */
    private int data1, data2, data3, data4, data5;
    
    /**
     * These are static, so one layout applies to all instances of this class. This one is the
     * width in bits of the internal length and of each trim length.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the lowest numberOfBitsUsedToStoreLength bits set. It is applied to the int holding the
     * internal length.
     */
    private static int lengthMask;
    /**
     * First bit of the character codes: the length width, plus 32 for the leading-gap int, plus 32
     * more when each instance stores its own total length.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means the total length is 0. -1 means each instance keeps its own total in int 1. Any
     * other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Shared holder written and read only through the *Static accessors at the end of the class.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy5IntegersAminoAcid() {
    }

    /**
     * Any index outside 0 to 4 throws, including a bit offset that runs past bit 159.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            case 3: return data4;
            case 4: return data5;
        }
        throw new IllegalArgumentException("invalid index "  + index + ". Expected less than 5");

    }

    public void setInt(int index, int data) {
        switch(index) {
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
        }
        throw new IllegalArgumentException("invalid index "  + index + ". Expected less than 5");
    }

    public int getNumberOfIntegersOfStorage() {
        return 5;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at exactly five ints, so it cannot be resized.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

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

   public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            // The per-instance total sits in int 1, right after the leading gap count in int 0.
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

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Each step appends a 1 bit, so a width of 10 gives 1023 and a width of 0 leaves the mask
        // at 0.
        for (int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Also recomputed in setHasEndGapsStatic because it depends on both settings, so whichever
        // setter runs last leaves the right value. Example: width 12, end gaps, total -1 gives
        // 12+32+32 = 76, so the first code starts at bit 12 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)  + (hasEndGaps &&  lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)  + (hasEndGaps &&  lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Only stored characters take bits. End gaps are not stored.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * End-gap positions answer '-' without reading storage, and other indexes are shifted past the
     * leading gaps. Example: with 3 leading gaps and 10 stored characters, index 2 gives '-',
     * index 5 reads stored index 2, and index 13 gives '-'.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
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
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        // Codes at or above the alphabet size fold back by modulo. For example, with 25 states a
        // code of 53 gives state 3.
        return states[data % states.length];
    }

    /**
     * Decodes sizeOfDataToGet consecutive codes starting at an internal index, with end gaps
     * excluded, into bytes from offsetIntoDataArrays on. It streams through the ints instead of
     * calling getDataForCharAt for each character.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // >> 5 picks the int and & 0x1f picks the bit inside it. Example: 5 bits per char, offset
        // 12, internal index 4 gives bit 32, which is int 1 bit 0.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        // currentInteger keeps only the unread bits at its bottom, and currentBitsLeft counts
        // them.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null) {
                // With no stored quality, the qualities are zeroed over sizeOfDataToGet entries
                // starting at array index 0.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for (int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else { //need two ints to get this
                    // The code straddles two ints. The leftover bits of the current int become the
                    // high part, shifted up by the bits still needed, and the low part comes from
                    // the next int. Example: 3 bits left and 5 per char give leftover << 2 plus
                    // the low 2 bits of the next int, leaving 30 bits.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int dataFromSecondInt = currentInteger & ((1 << bitsFromSecondInt) - 1);
                    thisData += dataFromSecondInt;
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // The code is used directly as an index into states, so here each code has to be
                // below the alphabet size.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            // Taken only when hasSequenceQualities returns true. For alphabets of 4, 8 or 16
            // states, the state sits in the low 2, 3 or 4 bits and the quality sits above it.
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = (1 << 2) - 1;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = (1 << 3) - 1;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = (1 << 4) - 1;
                stateBits = 4;
            } else {
                useStateMask=false;
                stateMask = 0;
                stateBits=0;
            }

            for (int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else { //need two ints to get this
                    // Same two-int extraction as in the branch without quality.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int dataFromSecondInt = currentInteger & ((1 << bitsFromSecondInt) - 1);
                    thisData += dataFromSecondInt;
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // For other alphabet sizes, code = quality * statesLength + state. With 20
                    // states, code 67 gives quality 3 and state 7. Quality is capped at 255 to fit
                    // in a byte.
                    int quality = 0;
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

                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Returns the raw code of a stored character. The index excludes end gaps.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            // A code spans at most two ints as long as bitsPerChar is no more than 32.
            assert startingIntIndex == finishIntIndex-1;
            // Example: 5 bits per char starting at bit 30 ends at bit 34. That takes 2 bits from
            // int 0 (data1 = int0 >>> 30) and 3 bits from int 1, and the result is data1 << 3 plus
            // int1 & 7.
            int bitsFromSecondInt = (finishBit & 0x1f) +1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1<<bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same extraction as getDataForCharAt, but for any start bit and width. It is used to read the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1f) +1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1<<bitsFromSecondInt) + data2;
        }
    }

    /**
     * The trims start right after the last stored code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two trim fields, each one length-width wide, come before the name data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }



    /**
     * With end gaps, the length includes them. Otherwise it is just the stored characters.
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


    /**
     * @param  c character to search for
     * @return   true if this Sequence contains the character c
     */
    public boolean contains(char c) {
        // Any '-' query succeeds whenever the end-gap flag is set, even if both gap lengths are 0.
        if (c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters beyond the lookup table, or not mapped in the character set, return false
        // without scanning.
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0) {
                return false;
            }
            int length = getInternalSequenceLength();
            for (int i=0; i<length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Calculates the total number of times this character appears in the sequence
     * @param c the character of interest
     * @return the number of times the character occurs
     */
    public int count(char c) {
        int count = 0;

        if (c == '-' && hasEndGaps()) {
            // End gaps are counted before the table check, so '-' is counted even when the set
            // does not map it.
            int endGapLength = length() - getInternalSequenceLength();
            count += endGapLength;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0) {
                return count;
            }
            int length = getInternalSequenceLength();
            for (int i=0; i<length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }

        }
        return count;
    }

    public int getInternalSequenceLength() {
        // Index 0 is used without end gaps. Index 1 follows the leading-gap int, and index 2 is
        // used when int 1 holds a per-instance total. The mask keeps only the low bits, because
        // the higher bits of the same int hold the first codes.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // All 32 bits of int 0 hold the leading gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // Example: total 100, 10 leading gaps and 70 stored characters give 20 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is stored immediately after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength,
                bitsUsedToStoreLength);
    }


    /**
     * @return The length of the sequence.
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Returns the quality value for the specified index, or <code>Integer.MIN_VALUE</code> if the index is an end gap.
     *
     * @param index the position to inspect; must be between 0 and <code>length()</code>
     * @return the quality value for the specified position, or <code>Integer.MIN_VALUE</code> for an end gap
     * @throws java.lang.IndexOutOfBoundsException if <code>index < 0</code> or <code>index >= length()</code>
     * @throws UnsupportedOperationException if this SequenceDocument does not support sequence quality values
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        // Here hasSequenceQualities returns false. End-gap positions therefore give
        // Integer.MIN_VALUE, and stored positions reach the UnsupportedOperationException.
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
            throw new  UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the code divided by the alphabet size, the same split that
        // charAtIgnoringEndGaps folds away with modulo.
        return  (data / getStates().length);

    }

    /**
     * The result holds the character in the low bits and the quality from bit 8 up, so a quality
     * of 3 adds 768.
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
            result += (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range ending before the leading gaps end, or starting at or after the trailing gaps,
        // is all gaps, so its whole length is returned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex() ) {
            return endIndexExclusive-startIndex;
        }
        // The range is clipped to the stored part, and the clipped ends are counted as gaps.
        // Example: 5 leading gaps, trailing gaps from 50, range 3 to 55 adds 2 and 5, then scans 5
        // to 49.
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // The stored part is scanned only if the character set maps '-'. charAt takes
        // full-sequence indexes, so the clipped bounds fit it.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i=startIndex; i< endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            // Bounds are checked only on the two gap paths. An index inside the stored part
            // returns false without a check.
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            // An index at or past length() lands in the trailing-gap test, and the check here
            // throws for it.
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps answer without decoding. Only stored positions go through charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
