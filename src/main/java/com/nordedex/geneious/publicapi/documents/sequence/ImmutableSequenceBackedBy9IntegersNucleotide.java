/*
 * Holds one nucleotide sequence packed into nine int fields, while the bit layout that reads them
 * lives in static fields shared by every instance of the class. Static setters fix that layout
 * (length bits, bits per character, end-gap mode, trims, character set) and must run before any
 * read. The readers then derive bit offsets from the layout and pull bits through getInt. Data
 * runs from a length header, through the packed characters, to optional trim lengths and then name
 * data, each offset built on the previous one. End gaps are not stored; they are returned as '-'
 * from counts kept in the header.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy9IntegersNucleotide extends ImmutableSequenceImplementation implements com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument {

    /**
     * Bits count up from the low end of data1, so bit b lives in int b>>5 at position b&31, and
     * one value may straddle two adjacent ints.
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

    /**
     * These are static, so all instances share one layout; changing any of them through the
     * setters changes how every existing instance is read.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit where packed characters start: the length bits, plus 32 for the leading-gap int when end
     * gaps are on, plus another 32 when the total length is stored per instance (the -1 flag).
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means the total is 0, -1 means each instance keeps its own total in int 1, and any other
     * value is the shared total.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    //Should never have fields that need to be initialized!!
    public ImmutableSequenceBackedBy9IntegersNucleotide() {
    }

    /**
     * Maps index 0 to 8 onto data1 to data9; any other index, negatives included, throws
     * IllegalArgumentException, so a bit offset past 287 fails here.
     */
    public int getInt(int index) {
        switch(index){
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            case 3: return data4;
            case 4: return data5;
            case 5: return data6;
            case 6: return data7;
            case 7: return data8;
            case 8: return data9;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 9");
        }
    }

    public void setInt(int index, int data) {
        switch(index){
            case 0: data1 = data; return;
            case 1: data2 = data; return;
            case 2: data3 = data; return;
            case 3: data4 = data; return;
            case 4: data5 = data; return;
            case 5: data6 = data; return;
            case 6: data7 = data; return;
            case 7: data8 = data; return;
            case 8: data9 = data; return;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 9");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    /**
     * Storage is fixed at nine fields, so resizing is always rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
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
        if(lengthOfSequenceIncludingEndGaps == 0) return 0;
        if(lengthOfSequenceIncludingEndGaps == -1) return getInt(1);
        return lengthOfSequenceIncludingEndGaps;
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

    /**
     * Caches the set's character array next to the set so reads can index states directly;
     * _characters must be non-null.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds the mask one bit at a time, so 3 bits give 1, 3, then 7. For 32 bits this yields
        // all ones, where (1 << 32) - 1 would give 0 because Java masks the shift count.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset from whatever the other
        // last stored, so it is right once both have run, in either order. Example: 20 length
        // bits, end gaps and a per-instance total give 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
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

    private int getTotalCharSequenceBits(){
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps, or at and after leading plus internal length, return '-';
     * only the middle is read from packed data, shifted by the leading-gap count. There is no
     * bounds check, so with end gaps any index past length() also gives '-'.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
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
        // Stored values at or above the state count carry a quality multiple on top of the state,
        // and modulo recovers the state: with 4 states, data 13 gives state 1.
        if(data < states.length) return states[data];
        return  states[data % states.length];
    }

    /**
     * Decodes sizeOfDataToGet consecutive internal characters in one pass, walking the ints in
     * order instead of recomputing the offset for each character as getDataForCharAt does. Output
     * goes into characters, and into qualities when it is non-null, starting at
     * offsetIntoDataArrays.
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Shifting by 5 picks the int and masking with 31 picks the bit inside it: bit 70 is int
        // 2, offset 6.
        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit&31;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift moves the unread bits to the bottom with zero fill; currentBitsLeft
        // counts how many of them are still real data.
        currentInteger = currentInteger >>> startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;


        final char[] states = getStates();
        final int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //need to read next int for this data item
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // A straddling value takes its high part from the bits left in this int and
                    // its low bitsFromSecondInt bits from the next one. With 3 bits per char and 2
                    // left, bitsFromSecondInt is 1, so the two leftover bits move up one place and
                    // bit 0 of the next int fills the bottom.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                // In this branch thisData is used directly as a state index, so it must be below
                // the state count.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, the state sits in the low stateBits bits and the quality in
            // the bits above it; other counts fall back to division below.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //need to read next int for this data item
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    int quality = 0;
                    if (thisData >= statesLength) {
                        // Here the value is quality * statesLength + state: with 5 states, 17
                        // gives quality 3 and state 2. Quality is clamped to 255 before the byte
                        // cast.
                        quality = thisData / statesLength;
                        if (quality > 255) quality = 255;
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;
                }

                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads the raw bitsPerChar-wide value at an internal index, quality part included. The value
     * either fits in one int, and is masked down, or spans exactly two, as asserted below.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;


        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex  = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        int dataMask;

        if(startingIntIndex == finishIntIndex) {
            dataMask = (1 << bitsPerChar) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        assert startingIntIndex == finishIntIndex - 1;

        //basically we want the finishBit avoiding the 100 (32) and later
        int bitsFromSecondInt = (finishBit&31) + 1;

        int data2 = getInt(finishIntIndex);
        dataMask = (1 << bitsFromSecondInt) - 1;
        data2 = data2 & dataMask;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same extraction as getDataForCharAt, but for any start bit and width; here it reads the trim
     * lengths.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;


        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex  = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        int dataMask;

        if(startingIntIndex == finishIntIndex) {
            dataMask = (1 << numberOfBits) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        assert startingIntIndex == finishIntIndex - 1;

        //basically we want the finishBit avoiding the 100 (32) and later
        int bitsFromSecondInt = (finishBit&31) + 1;

        int data2 = getInt(finishIntIndex);
        dataMask = (1 << bitsFromSecondInt) - 1;
        data2 = data2 & dataMask;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim lengths start directly after the last packed character.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows two trim lengths, each numberOfBitsUsedToStoreLength wide, or starts at
     * the trim offset when there are no trims.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' counts as present whenever end gaps exist. Any other character outside the set's
     * lookup table, or with a negative index in it, returns false without a scan.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) return false;
            int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // End gaps add length minus internal length, which covers both the leading and the
            // trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) return count;
            int length = getInternalSequenceLength();
            for(int i=0; i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in the low mask bits of int 0 without end gaps, of int 1 with
        // end gaps and a shared total, and of int 2 when the total is kept per instance.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) return 0;
        // With end gaps, all of int 0 is the leading-gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) return 0;
        // Leading trim is the first length-wide field after the characters; trailing trim is the
        // second.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * End-gap positions report Integer.MIN_VALUE instead of a quality. Other positions go to
     * getSequenceQualityIgnoringEndGaps, which throws UnsupportedOperationException here because
     * hasSequenceQualities returns false.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) return getSequenceQualityIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index-= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division drops the state index and leaves the quality multiple.
        return data / getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;
        int result = data < statesLength ? (int)states[data] : (int)states[data % statesLength];
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Packs the character into the low 8 bits and, only when qualities exist, the quality
            // above them.
            result = result + (quality << 8);
        }
        return result;
    }

    /**
     * A range that lies wholly inside the leading or trailing end gaps is all gaps, so its span is
     * returned directly. Otherwise overlap with the end gaps is counted by arithmetic, and the
     * internal part is scanned only when '-' is in the character set.
     */
    public int countGaps(final int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        int startIndex1 = startIndex;
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex1 = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex1; i<endIndexExclusive; i++) {
                if(charAt(i) == '-') gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * With end gaps, negative indexes and indexes at or past length() throw; without end gaps,
     * every index returns false with no check.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) return false;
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

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The holder is static, so one accessor serves every instance of the class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
