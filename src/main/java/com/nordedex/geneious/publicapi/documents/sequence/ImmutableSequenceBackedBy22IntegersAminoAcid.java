/*
 * Holds one amino-acid sequence packed as bits across 22 int fields per instance, while the layout
 * parameters (length-field width, end-gap and trim flags, fixed total length, character set, bits
 * per character, name pattern and constructor accessor) live in static fields that every instance
 * of the class shares. The static setters must set those parameters before any instance is
 * decoded, because every offset for character, trim and name data is computed from them. Reads go
 * through getInt, which maps an index to a field. Character lookups multiply an index by the bits
 * per character, add the character data offset and extract bits that may straddle two ints. End
 * gaps are not stored as characters; they are derived from a stored leading count and a total
 * length, and the index-based accessors translate outer indices to inner ones.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * This stores the state using a fixed number of integers. It is intended for use with long sequences of
 * AMINO ACIDS, and all instances of it should share the same meta data instances - i.e.
 * getNamePatternObject(),
 * getStates(),
 * getCharacterSet(),
 * getBitsPerCharIncludingQuality()
 * should return identical outputs across all instances.
 */
class ImmutableSequenceBackedBy22IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The 22 fields give each instance 704 bits of storage, addressed by bit position through
     * getInt and setInt with field dataN at index N-1; everything in the layout comment below must
     * fit inside them.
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


    /**
     * Static, so this width and the mask and offset derived from it apply to every instance at
     * once; changing it reinterprets the bits already stored in all of them.
     */
    private static int numberOfBitsUsedToStoreLength;

    public ImmutableSequenceBackedBy22IntegersAminoAcid() {
    }
    /*
     * Storage layout, from bit 0 (the LSB of the first int):
     * - optionally, when there are end gaps, the number of leading gaps as a whole int.
     * - optionally, when the total length including end gaps varies per instance, that length as a whole int.
     * - the internal sequence length in getNumberOfBitsUsedToStoreLength() bits.
     * - the character data
     * - optionally the number of leading and trailing trims, getNumberOfBitsUsedToStoreLength() bits each
     * - the name data
     * Name pattern, quality scores and character set information is stored in one instance of the static members.
     */
    public int getInt(int index) {
        // Plain fields are used instead of an array, so index-to-field mapping is a switch; any
        // index outside 0..21 is rejected rather than wrapping.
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 22");
        }
    }

    public void setInt(int index, int data) {
        // Must mirror getInt exactly, so that index N writes the same field getInt reads for N.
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
            case 10:
                data11 = data;
                break;
            case 11:
                data12 = data;
                break;
            case 12:
                data13 = data;
                break;
            case 13:
                data14 = data;
                break;
            case 14:
                data15 = data;
                break;
            case 15:
                data16 = data;
                break;
            case 16:
                data17 = data;
                break;
            case 17:
                data18 = data;
                break;
            case 18:
                data19 = data;
                break;
            case 19:
                data20 = data;
                break;
            case 20:
                data21 = data;
                break;
            case 21:
                data22 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 22");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        // Fixed at 22 because the storage is 22 fields; bit offsets past 704 cannot be read.
        return 22;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The field count is part of this class's shape, so resizing is refused instead of
        // ignored.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // In this class quality is reported as absent, so getData takes its no-quality branch and
        // getSequenceQualityIgnoringEndGaps throws.
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        // Width of the internal length field and of each trim field.
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Low-bit mask of numberOfBitsUsedToStoreLength ones, rebuilt whenever that width is set; for
     * example a width of 10 gives 1023.
     */
    private static int lengthMask;

    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * Bit position where character data begins, cached because charAt and getData need it on every
     * call; it is recomputed by both the length-width setter and the end-gap setter.
     */
    private static int charDataBitOffset;

    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Encodes three cases: 0 means none is recorded, -1 means each instance stores its own total
     * in int 1, and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        // A zero shared total is returned as is, without reading instance storage.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        // -1 marks a per-instance total, kept in the second int right after the leading-gap count.
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        // Otherwise every instance has the same total, so no per-instance storage is spent on it.
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static code (0, -1 or a shared total) without resolving -1 to this
        // instance's value.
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

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    private static int bitsPerCharIncludingQuality;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        // Static, so one name pattern object serves all instances.
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The character array is cached next to the set so lookups index it directly instead of
        // going through the set on each character.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Built by shifting in one bit per iteration: width 3 gives 1, 3, 7.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Each end-gap int costs 32 bits (2 * 16) before the length field: the leading-gap count
        // whenever there are end gaps, plus the total length when it is per-instance (-1). With
        // width 20 and both present, the offset is 20 + 32 + 32 = 84. Both this setter and
        // setHasEndGapsStatic recompute it, so the result is right whichever of the two runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 2 * 16 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 2 * 16 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, using the width already set;
        // if that width is set later, it recomputes the offset again.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 2 * 16 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 2 * 16 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // Size of the character block; for example 5 bits per char times 100 characters gives 500
        // bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        // Without end gaps, outer and inner indices are the same.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        // With 3 leading gaps and 10 inner characters, index 2 gives '-', index 5 maps to inner
        // index 2, and index 13 or more falls into trailing gaps and gives '-'.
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

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        } else {
            // A stored value at or past the state count carries extra high-order information, so
            // the modulo recovers the state; for example with 25 states a value of 130 gives state
            // 5.
            return states[data % states.length];
        }
    }

    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning early for zero requested characters skips the first getInt read, which could
        // otherwise be out of range at the end of the data.
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts an inner character index to a bit position; for example index 10 with 5 bits
        // per char and offset 20 gives bit 70, which is int 2 at bit offset 6.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5; // >> 5 is the same as divide by 32;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int currentData;
        // Mask with bitsPerChar low ones, used to cut one character's bits from the current int.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // Qualities are zero-filled from index 0 for sizeOfDataToGet entries, not from
            // offsetIntoDataArrays.
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                // currentInteger is kept shifted so that its low bits are always the next unread
                // character bits, and currentBitsLeft counts how many of them remain.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    currentData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two ints: for example 3 bits left and 5 bits per
                    // char gives bitsFromSecondInt 2, so the 3 remaining bits are shifted up by 2
                    // and the low 2 bits of the next int fill the bottom.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    currentData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    currentData = currentData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[currentData];
            }
        } else { // has Sequence qualities
            // quality is stored in the high order bits
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // When the state count is a power of two listed here, the state is the low stateBits
            // bits and the quality is everything above them, so a mask and shift replace division.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0xf;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            int quality;
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    currentData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    currentData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    currentData = currentData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[currentData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(currentData >>> stateBits);
                    }
                } else {
                    quality = 0;
                    // For other state counts the value is state plus quality times the state
                    // count; for example 25 states and value 130 give quality 5 and state 5. The
                    // quality is capped at 255 so it fits the byte array.
                    if (currentData >= statesLength) {
                        quality = currentData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        // Reduced only after the quality is taken, because the division needs the
                        // full value.
                        currentData = currentData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[currentData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }


    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same bit-position rule as getData, for a single character; finishBit is the last bit it
        // occupies.
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5; // >> 5 is the same as divide by 32;
        int finishIntIndex = finishBit >>> 5; // >> 5 is the same as divide by 32;
        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        // If the whole character sits in one int, a shift and mask are enough.
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert (startingIntIndex == finishIntIndex - 1);

        // Number of the character's bits that fall in the second int; for example a finishBit of
        // 65 gives 2 bits from int 2.
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        // The first int's bits are placed above the second int's bits, matching how getData
        // assembles straddling characters.
        return (data1 << bitsFromSecondInt) + data2;
    }


    /**
     * Same extraction as getDataForCharAt but with an explicit bit position and width, used for
     * the trim fields that follow the character data.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5; // >> 5 is the same as divide by 32;
        int finishIntIndex = finishBit >>> 5; // >> 5 is the same as divide by 32;
        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert (startingIntIndex == finishIntIndex - 1);

        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;

    }

    @Override
    public int getTrimDataBitOffset() {
        // The trims follow the character block directly; for example offset 20 plus 500 character
        // bits puts them at bit 520.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim fields (leading then trailing), each of length-field width, are skipped only
        // when trims are enabled; names start after them.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0); 
    }

    public int length() {
        if (hasEndGaps()) {
            // With end gaps the reported length is the total including them, not just the stored
            // characters.
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }


    public int getTrailingGapsStartIndex() {
        // First index past the inner characters; for example 3 leading gaps and 10 inner
        // characters give 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // A '-' query is answered true from the static end-gap flag alone, without checking this
        // instance's gap counts.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
         // ignore searching for end gaps
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or one marked negative in it, cannot be
        // stored, so the scan of inner characters is skipped.
        if (!(c >= 0 && c < indexByCharacter.length)) {
            return false;
        }
        if (indexByCharacter[c] < 0) { // invalid character code.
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


    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds the end-gap positions as gaps; for example a total of 15 with 10 inner
            // characters adds 5 before inner '-' characters are counted.
            count = count + (length() - getInternalSequenceLength());
        }
         // ignore searching for end gaps
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (!(c >= 0 && c < indexByCharacter.length)) {
            return count;
        }
        if (indexByCharacter[c] < 0) { // invalid character code.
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

    public int getInternalSequenceLength() {
        /*
        The bits above the length field belong to the character data - so we need to mask them off.
         */
        int internalSequenceAccounting = 0;
        // The length field lives in int 0 without end gaps, int 1 with end gaps and a shared
        // total, or int 2 when the total is also stored per instance.
        if (hasEndGaps()) {
            internalSequenceAccounting++;
            if (lengthOfSequenceIncludingEndGaps == -1) { // the total length including end gaps takes an extra int
                internalSequenceAccounting++;
            }
        }
        // The int holding the length also holds the first character bits above the length field,
        // hence the mask.
        int data = getInt(internalSequenceAccounting);
        return data & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count takes the whole of int 0 whenever end gaps are enabled.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are derived rather than stored: a total of 15, 3 leading and 10 inner give
        // 2.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim is the first field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim sits one length-field width after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length(); // may include endgaps
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checked against the length including end gaps, so any index from 0 up to length() - 1
        // passes.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE instead of throwing.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Does not take into account any leading or trailing gaps.
     *
     *
     * @param index index of the character at which to retrieve the quality for
     * @return the quality
     * @throws IndexOutOfBoundsException
     * @throws UnsupportedOperationException
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checked before any bits are read, so without qualities no storage is touched.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the stored value divided by the state count, the inverse of the state plus
        // quality times state count packing.
        return data / getStates().length;
    }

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
            // Packs the character in the low bits and the quality from bit 8 up; for example 'A'
            // (65) with quality 3 gives 65 + 768 = 833.
            result = result + (quality << 8);
        }

        return result;

    }

    /**
     * Returns the number of "gaps" between startIndex (inclusive) and endIndexExclusive (exclusive). Gaps at the
     * start/end of sequence are counted.
     *
     *
     * @param startIndex     index of the first base to measure for a gap
     * @param endIndexExclusive index after the last base to measure for a gap
     * @return the number of gaps in between
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // The scan runs only when the range reaches the inner region; a range lying entirely in
        // end-gap territory returns its full width as gaps, for example 0 to 2 with 3 leading gaps
        // gives 2.
        if (endIndexExclusive >= getLeadingGapsLength() && startIndex < getTrailingGapsStartIndex()) {
            if (startIndex < getLeadingGapsLength()) {
                gapCount = gapCount + (getLeadingGapsLength() - startIndex);
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount = gapCount + (endIndexExclusive - getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Inner positions are scanned for '-' only if the character set can store '-';
            // otherwise only the end-gap portions are counted.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount = gapCount + 1;
                    }
                }
            }
            return gapCount;
        }
        // Also reached when there are no end gaps and the range is empty or reversed, so the
        // difference can be zero or negative.
        return endIndexExclusive - startIndex;
    }

    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        // Bounds are checked only inside the end-gap regions: a negative index falls under the
        // leading branch, and one at or past length() under the trailing branch.
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            // Indices between the trailing start and length() are trailing gaps; anything beyond
            // is rejected.
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The short-circuit means charAt is not reached for end-gap positions.
        return isEndGap(index) || charAt(index) == '-';
    }

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Static, so one accessor is shared by every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
