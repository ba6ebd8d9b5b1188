/*
 * Stores one amino acid sequence as a bit stream packed into thirty int fields. The layout
 * settings (bits per character, length field width, end-gap and trim flags, character set, name
 * pattern) sit in static fields shared by every instance of the class. getInt and setInt map a
 * storage index to a field. The bit readers getDataForCharAt, getIntegerFromBits and getData turn
 * a character index into a bit position by adding charDataBitOffset, then read across int
 * boundaries. With end gaps, int 0 holds the leading gap count and, when the shared total is -1,
 * int 1 holds the per-instance total. The internal length, packed characters, optional trim
 * lengths and name data follow, and the static setters must run before any instance is read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Holds 30 × 32 = 960 bits of storage, so the length field, end-gap ints, packed characters, trims
 * and name data together must fit in that space; a bit position past 959 leads getInt to throw.
 */
class ImmutableSequenceBackedBy30IntegersAminoAcid
        extends ImmutableSequenceImplementation
        implements AminoAcidSequenceDocument
{
    /**
     * Storage word for index 0; data2 to data30 follow for indexes 1 to 29, and within each word
     * bit 0 is read first.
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
    private int data29;
    private int data30;

    /**
     * The statics below describe the layout for the whole class, not one sequence, so changing
     * them through any instance changes how every existing instance decodes its bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Low-bit mask of numberOfBitsUsedToStoreLength ones, built in
     * setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask;
    /**
     * Bit where packed character data starts: the length field width, plus 32 when end gaps are
     * stored, plus another 32 when the total length is stored per instance.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means a total of zero, -1 means each instance stores its total in int 1, and any other
     * value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    /**
     * Name layout shared by all instances, read back through getNamePatternObject.
     */
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy30IntegersAminoAcid() {}

    /**
     * Indexes 0 to 29 select data1 to data30; any other index throws, which stops the bit readers
     * from running past the end of storage.
     */
    @Override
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
        case 28:
            return data29;
        case 29:
            return data30;
        default:
            throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    /**
     * Same index mapping as getInt; the packed layout is written one int at a time through this.
     */
    @Override
    public void setInt(int index, int data) {
        switch(index) {
        case 0:
            data1 = data; return;
        case 1:
            data2 = data; return;
        case 2:
            data3 = data; return;
        case 3:
            data4 = data; return;
        case 4:
            data5 = data; return;
        case 5:
            data6 = data; return;
        case 6:
            data7 = data; return;
        case 7:
            data8 = data; return;
        case 8:
            data9= data; return;
        case 9:
            data10 = data; return;
        case 10:
            data11 = data; return;
        case 11:
            data12 = data; return;
        case 12:
            data13 = data; return;
        case 13:
            data14 = data; return;
        case 14:
            data15 = data; return;
        case 15:
            data16 = data; return;
        case 16:
            data17 = data; return;
        case 17:
            data18 = data; return;
        case 18:
            data19 = data; return;
        case 19:
            data20 = data; return;
        case 20:
            data21 = data; return;
        case 21:
            data22 = data; return;
        case 22:
            data23 = data; return;
        case 23:
            data24 = data; return;
        case 24:
            data25 = data; return;
        case 25:
            data26 = data; return;
        case 26:
            data27 = data; return;
        case 27:
            data28 = data; return;
        case 28:
            data29 = data; return;
        case 29:
            data30 = data; return;
        default:
            throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 30;
    }

    /**
     * Storage is fixed at thirty fields, so resizing is always rejected.
     */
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

    /**
     * Example: with the static set to -1 and int 1 holding 120, this returns 120; with the static
     * set to 85, every instance returns 85 whatever its ints hold.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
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

    /**
     * Caches the set's character array so decoding indexes a plain array.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds the mask by doubling and adding one per bit, so 5 bits give 1, 3, 7, 15, 31; at 32
     * bits the int wraps to -1, which is all ones. The offset is recomputed here and in
     * setHasEndGapsStatic, each reading the other's current statics, so after both have run the
     * offset is right in either call order.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    /**
     * Also recomputes the character data offset, since end gaps add one or two 32-bit words in
     * front of the character data.
     */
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

    /**
     * Number of bits taken by the packed character data, used to find where trim data starts.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Returns the sequence character at position i, where position 0 is the lowest-numbered in
     * the sequence representation.
     *
     * @param index position in the sequence from 0 to getSequenceLength()-1
     * @return the sequence character or gap character at this index
     */
    @Override
    public char charAt(int index) {
        // Example with 3 leading gaps and 10 internal characters: index 2 gives '-', index 5 reads
        // internal index 2, and index 14 gives '-'. Indexes past length() are not rejected here
        // and also return '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        final int leadingGapsLength = getLeadingGapsLength();

        if(index < leadingGapsLength) {
            return '-';
        }

        index -= leadingGapsLength;

        final int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Values at or above the number of states carry quality folded in as state plus quality times
     * state count, so the modulo recovers the state; with 20 states a stored 45 gives states[5].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }else {
            return states[data % states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet characters starting at internalStartIndex into characters from
     * offsetIntoDataArrays on, walking the bit stream once instead of calling getDataForCharAt per
     * character. A size of zero returns before any storage read.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Divide and remainder by 32: bit 70 is int 2, bit offset 6.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift, so the next unread bit sits at bit 0 and no sign bits leak into later
        // characters; currentBitsLeft counts how many of the remaining bits are real.
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            //we have no quality data
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //everything is all packed into the current integer
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    // The character straddles two ints: the bits left in the current int become
                    // its high part and the low bitsFromSecondInt bits of the next int its low
                    // part, matching getDataForCharAt. Example: 2 bits left and 5 bits per
                    // character give bitsFromSecondInt 3 and a value of (old << 3) + (next & 7).
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                // In this branch the decoded value indexes states directly, with no modulo.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }else {
            //we need to do the quality
            boolean useStateMask;
            int stateMask;
            int stateBits;

            // For 4, 8 or 16 states the state occupies the low 2, 3 or 4 bits and the quality the
            // bits above; other state counts fall back to division and modulo.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            }else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            }else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0F;
                stateBits = 4;
            }else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //everything is all packed into the current integer
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }else {
                    // Example with 20 states and a value of 45: quality 2, state 5. Quality is
                    // capped at 255 so it fits the byte written to qualities.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 0xFF) {
                            quality = 0xFF;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads the bitsPerChar-bit value of an internal character index. With 5 bits per character
     * and offset 10, index 5 starts at bit 35, inside int 1 at offset 3, and is masked to 31.
     * Index 4 spans bits 30 to 34, so it takes 2 bits from int 0 as the high part and 3 bits from
     * int 1 as the low part.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A value is taken to span at most two ints; this is checked only when assertions are
        // enabled.
        assert(startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int read as getDataForCharAt but for any bit position and width; the trim readers
     * use it for length-width fields after the character data.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim data follows directly after the last character's bits.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the trims, which take two length-width fields when present and nothing
     * otherwise.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the total includes the gaps; otherwise it is just the stored internal length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * Index of the first trailing gap; with 3 leading gaps and 10 internal characters it is 13.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' is reported present whenever end gaps are stored, even if the internal data has none.
     * Characters outside the character set return false without scanning the sequence.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-') {
            if(hasEndGaps()) {
                return true;
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }else if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * A '-' counts every end gap position, length minus internal length, and then any '-' inside
     * the internal data if the character set has one.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-') {
            if(hasEndGaps()) {
                count += (length() - getInternalSequenceLength());
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }else if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The internal length lives in the low bits of int 0 without end gaps, int 1 with a shared
     * total, or int 2 when int 1 holds the per-instance total; the mask strips any character bits
     * sharing that int.
     */
    @Override
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Example: a total of 20 with 3 leading gaps and 10 internal characters leaves 7 trailing
     * gaps.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Reads the first length-width field at the trim offset; the trailing trim field follows
     * immediately after it.
     */
    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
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
     * End gap positions report Integer.MIN_VALUE rather than a quality; indexes outside 0 to
     * length()-1 throw.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index >= 0 && index < length()) {
            if(hasEndGaps()) {
                final int leadingGapsLength = getLeadingGapsLength();
                if(index < leadingGapsLength) {
                    return Integer.MIN_VALUE;
                }

                index -= leadingGapsLength;

                final int internalLength = getInternalSequenceLength();
                if(index < internalLength) {
                    return getSequenceQualityIgnoringEndGaps(index);
                }
                return Integer.MIN_VALUE;
            }
            return getSequenceQualityIgnoringEndGaps(index);
        }
        throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
    }

    /**
     * Quality is the stored value divided by the state count, the inverse of the folding undone in
     * charAtIgnoringEndGaps; this throws whenever hasSequenceQualities is false, as it is for this
     * class.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return (data)/getStates().length;
    }

    /**
     * Puts the state character in the low bits and, when qualities exist, the quality shifted left
     * by 8; for 'A' with quality 2 that is 65 + 512 = 577.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);

        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        }else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Counts gap positions in the half-open range, counting end gaps arithmetically and scanning
     * only the internal part. Example with 3 leading gaps and trailing start 13: range 1 to 15
     * adds 2 leading and 2 trailing, then scans 3 to 12.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range wholly inside the leading or trailing gaps is all gaps, so its size is returned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }else {
            //there is some overlap
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // If the character set has no '-' the internal part cannot hold gaps, so the scan is
            // skipped.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
                return gapCount;
            }
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }

    /**
     * Without end gaps this returns false for any index, with no bounds check; with end gaps, a
     * negative index lands in the leading branch and throws, as does an index at or past length().
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * When end gaps exist, isEndGap runs first and throws for out-of-range indexes before charAt
     * is reached.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is static, so one is shared by all instances of this class.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
