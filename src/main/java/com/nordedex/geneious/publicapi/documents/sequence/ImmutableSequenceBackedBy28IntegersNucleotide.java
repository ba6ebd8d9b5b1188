/*
 * Holds an immutable nucleotide sequence as a bit stream packed into 28 int fields, while every
 * layout parameter (length field width, bits per character, end-gap and trim flags, character set,
 * name pattern, constructor accessor) sits in static fields shared by all instances of the class.
 * All reads go through getInt, which maps word index 0–27 onto a field. The stream starts with a
 * header (leading gap count, an optional per-instance total length, then the internal length in
 * the low bits of its word), followed by fixed-width character codes, then optional leading and
 * trailing trim lengths and then name data. charAt, getData, contains, count and the gap queries
 * turn an index into a bit offset from charDataBitOffset and bitsPerCharIncludingQuality and read
 * bits across word boundaries. The static setters must run before any instance is read, because
 * every offset is derived from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Storage is 28 fixed fields rather than an array, so the capacity is 28 × 32 = 896 bits and
 * cannot be resized.
 */
class ImmutableSequenceBackedBy28IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Storage words: index i passed to getInt or setInt maps to field data(i+1), so index 0 is
     * data1 and index 27 is data28.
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
    private int data15;
    private int data16;
    private int data17;
    private int data18;
    private int data19;
    private int data20;
    private int data21;
    private int data22;
    private int data23;
    private int data24;
    private int data25;
    private int data26;
    private int data27;
    private int data28;

    /**
     * Width of each length field in the header and in the trim block;
     * setNumberOfBitsUsedToStoreLengthStatic derives lengthMask from it.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of one character code; with qualities a code would be quality × number of states +
     * state index.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Low-bit mask of numberOfBitsUsedToStoreLength ones, applied to the word holding the internal
     * length so that character bits sharing that word are dropped.
     */
    private static int lengthMask;
    /**
     * Bit position where character codes start, cached so that every character read skips the
     * header without recomputing it.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means the total length is 0, -1 means each instance stores its total in word 1, and any
     * other value is one total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * Static like every other setting here, so every instance of this class shares one constructor
     * and one accessor.
     */
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    private static ConstructorAccessor constructorAccessor;

    /**
     * Leaves all 28 words at zero; the content is written afterwards through setInt.
     */
    public ImmutableSequenceBackedBy28IntegersNucleotide() {

    }

    @Override
    public int getInt(int index) {
        // Fixed switch over the 28 fields; any index outside 0–27, negative ones included, throws
        // IllegalArgumentException.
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
            case 14:
                return data15;
            case 15:
                return data16;
            case 16:
                return data17;
            case 17:
                return data18;
            case 18:
                return data19;
            case 19:
                return data20;
            case 20:
                return data21;
            case 21:
                return data22;
            case 22:
                return data23;
            case 23:
                return data24;
            case 24:
                return data25;
            case 25:
                return data26;
            case 26:
                return data27;
            case 27:
                return data28;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 28");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Same index-to-field mapping as getInt, so a value written at index i is read back from
        // the same field.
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
            case 14:
                data15 = data;
                return;
            case 15:
                data16 = data;
                return;
            case 16:
                data17 = data;
                return;
            case 17:
                data18 = data;
                return;
            case 18:
                data19 = data;
                return;
            case 19:
                data20 = data;
                return;
            case 20:
                data21 = data;
                return;
            case 21:
                data22 = data;
                return;
            case 22:
                data23 = data;
                return;
            case 23:
                data24 = data;
                return;
            case 24:
                data25 = data;
                return;
            case 25:
                data26 = data;
                return;
            case 26:
                data27 = data;
                return;
            case 27:
                data28 = data;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 28");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Fixed at 28 to match the field count; setNumberOfIntegersOfStorage cannot change it.
        return 28;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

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
        // 0 and the shared static value are returned directly; only the -1 case reads the
        // per-instance total from word 1.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, so the caller sees the -1 marker instead of a length read
        // from the words.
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
        // Caches the state array so that character decoding indexes it directly without going
        // through the character set object.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds the mask one bit at a time: 20 bits gives 2^20 − 1 = 0xFFFFF.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask << 1) + 1;
        }
        //skip the stored length and, when there are end gaps, the leading gap length and possibly the total length
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0)
                + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both header setters recompute the offset from current values, so once both have run the
        // result is the same in either order. Example: 20 length bits with end gaps and total -1
        // gives 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps ? 32 : 0)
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

    private int getTotalCharSequenceBits() {
        // Space taken by the character codes; the trim and name blocks start right after it.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Gets the character at the given position in this sequence.
     * Will return gaps after the end of the sequence if the sequence is constructed with gaps.
     *
     * @param index The index of the character you want to retrieve
     * @return The character at the given index
     */
    @Override
    public char charAt(int index) {
        // Without end gaps the external index is the internal index, so no gap arithmetic is
        // needed.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        // Shifts the index into internal coordinates: with 3 leading gaps, index 5 reads internal
        // character 2, and indexes past the internal length fall through to a trailing '-'.
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Just like {@link #charAt(int)} but doesn't do any length checking.  Assumes that the length checking has already been done.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A code at or above the state count carries quality above the state, so the remainder
        // recovers the state: 4 states and code 9 give 9 % 4 = 1, which is states[1].
        return data < states.length ? states[data] : states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before the first word is read, so a request for zero characters is valid even at
        // the end of the stream.
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // 63 >> 1 is 31, so startBitOffset is the bit position within the word; shifting the word
        // right puts the first code in the low bits.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & (63 >> 1);
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Mask of bitsPerChar ones: 3 bits gives 7.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // Entries 0 to sizeOfDataToGet of qualities are zeroed, since no quality bits are
            // decoded in this branch.
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                // The unsigned shifts keep the unused bits of currentInteger at zero, so when a
                // code straddles two words the leftover high part needs no mask. Example: 2 bits
                // left and 3 per char gives -1, so the 2 leftover bits are shifted left by 1 and
                // the low bit of the next word is added.
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt; //reuse thisData because we don't care about the difference between int and 0 extended int;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Codes here hold only a state index, so they index the state array directly.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states the state is the low bits and the quality is the bits above
            // them, which matches % and / but uses a mask and a shift: 4 states and code 22 give
            // state 2 and quality 5.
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
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                // Same straddling read as in the branch without qualities.
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt; //reuse thisData because we don't care about the difference between int and 0 extended int;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // Other state counts need real division: 5 states and code 23 give quality 4
                    // and state 3. Quality is capped at 255 so that it still fits an unsigned
                    // byte.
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
     * Reads the packed data (state and quality) stored for the character at the given internal index.
     */
    int getDataForCharAt(int index) {
        // Random-access counterpart of getData's streaming loop; it returns the full code, quality
        // included.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        // Shifting right by 5 divides by 32 and gives the word index; & 31 gives the bit position
        // within that word.
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;

            data1 = data1 & dataMask;
            return data1;
        } else {
            // A code spans at most two words. The first word supplies the high part and the next
            // word's low bits the low part: start bit 30 with 3 bits per char takes 2 bits from
            // word 0, shifts them left by 1 and adds bit 0 of word 1.
            assert startingIntIndex == (finishIntIndex - 1);
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-word read as getDataForCharAt but with any start bit and width; the trim lengths
     * are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;

            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == (finishIntIndex - 1);
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // The trim block begins immediately after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Skips the two trim fields, leading and then trailing, each numberOfBitsUsedToStoreLength
        // wide, when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps, length counts the leading and trailing gaps as well as the internal
     * characters.
     */
    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        else
            return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Example: 3 leading gaps and 5 internal characters put the first trailing gap at index 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' is reported as found whenever end gaps are enabled, before the character set is
        // checked.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the character set are rejected before the scan, so they cost no
        // decoding.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length;i++) {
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
            // Starts the count with every end gap, which is length minus the internal length, then
            // adds any '-' found inside the sequence.
            count = length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length;i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length is in word 0 without end gaps, in word 1 when the total is shared, and in
        // word 2 when word 1 holds a per-instance total. The mask drops character bits stored
        // above it, for example word 0 & 0xFFFFF with 20 length bits.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of word 0 is the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, 10 leading gaps and 80 internal characters leave 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Same as {@link ImmutableSequenceImplementation#getLeadingTrimLength} but uses cached values where possible
     */
    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims())
            return 0;
        int trimDataBitOffset = getTrimDataBitOffset();
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The leading trim is the first field of the trim block.
        return getIntegerFromBits(trimDataBitOffset, numberOfBitsUsedToStoreLength);
    }

    /**
     * Same as {@link ImmutableSequenceImplementation#getTrailingTrimLength}  but uses cached values where possible
     */
    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims())
            return 0;

        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Gets the quality score for the character at the given index, or {@link Integer#MIN_VALUE} for end gaps.
     *
     * @param index the index of the character
     * @return The quality score for the character at index
     * @throws IndexOutOfBoundsException if the index is out of bounds
     * @throws UnsupportedOperationException if the sequence has no qualities
     */
    public int getSequenceQuality (int index)
            throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Unlike charAt, this checks the index against the full length, end gaps included.
        if(index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+ length());
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End gaps have no quality, so Integer.MIN_VALUE marks them.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index)
            throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false for this class, so this method throws
        // UnsupportedOperationException.
        if(!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {

        // Packs the character into the low bits and any quality shifted left by 8: a state 'C'
        // with quality 30 returns 'C' + (30 << 8). The variable named quality holds the character
        // first.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int quality = 0;
        if (data < statesLength) {
            quality = states[data];
        } else {
            quality = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int qual = data / statesLength;
            quality += qual << 8;
        }
        return quality;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range that lies wholly before the first internal character or wholly after the last is
        // all gaps. Otherwise the end-gap parts are counted and clipped off, and the middle is
        // scanned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            gapCount = (endIndexExclusive - startIndex);
        } else {
            // Example: 3 leading gaps, trailing start 8 and range [1,10) add 2 + 2, then scan
            // indexes 3–7.
            if (startIndex < getLeadingGapsLength()) {
                gapCount += (getLeadingGapsLength() - startIndex);
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex() ) {
                gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex ();
            }
            // Internal characters are scanned only when '-' is in the character set, since
            // otherwise none can be a gap.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps())
            return false;
        if (index < getLeadingGapsLength()) {
            // A negative index is always below the leading gap count, so it can only be rejected
            // inside this branch.
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        if (index >= getTrailingGapsStartIndex()) {
            // Indexes past the end land in this branch because length is at least the trailing gap
            // start.
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        // Interior indexes are not bounds-checked here.
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Checks end gaps first, so charAt only decodes bits for interior indexes.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Replaces the one accessor shared by every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
