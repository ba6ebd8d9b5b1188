/*
 * Stores one nucleotide sequence as a packed bit stream in twenty int fields, while the layout is
 * kept in static fields shared by every instance of this class: length bit width, bits per
 * character, end-gap and trim flags, character set and name pattern. getInt and setInt map indexes
 * 0 to 19 onto those fields, and every decoder turns a bit position into an int index and a bit
 * offset within it. The stream holds, in order, the gap and length header, the character codes,
 * two trim lengths when trims are on, then the name data. Each of the two setters that change the
 * header recomputes charDataBitOffset from the current static values, so the offset is right once
 * both have run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy20IntegersNucleotide
        extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Twenty ints form a 640-bit store; stream bit b lives at bit (b & 31) of the int returned by
     * getInt(b >> 5), so getInt(0) is data1.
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

    /**
     * Static, so every instance of this class decodes with the same bit widths; the setters change
     * them for all instances at once.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All ones in the low numberOfBitsUsedToStoreLength bits, used to cut the internal length out
     * of an int whose upper bits may already hold character codes.
     */
    private static int lengthMask;

    /**
     * Bit index of the first character code, cached by the two setters that affect the header
     * size.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * 0 means no total length is kept, -1 means each instance stores its own in getInt(1), and any
     * other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Decoded states; a stored code indexes this array, with any quality folded in as code =
     * quality * states.length + state.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    /**
     * All twenty ints start at zero, so before setInt is called the decoded internal length and
     * leading gap count are both 0.
     */
    public ImmutableSequenceBackedBy20IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // Any index outside 0 to 19 falls through to the exception below, which is also what a bit
        // read past bit 639 runs into.
        switch (index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            case 5 : return data6;
            case 6 : return data7;
            case 7 : return data8;
            case 8 : return data9;
            case 9 : return data10;
            case 10 : return data11;
            case 11 : return data12;
            case 12 : return data13;
            case 13 : return data14;
            case 14 : return data15;
            case 15 : return data16;
            case 16 : return data17;
            case 17 : return data18;
            case 18 : return data19;
            case 19 : return data20;
        }
        throw new IllegalArgumentException("invalid index " + index +". Expected less than 20");
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0 : data1 = data;return;
            case 1 : data2 = data;return;
            case 2 : data3 = data;return;
            case 3 : data4 = data;return;
            case 4 : data5 = data;return;
            case 5 : data6 = data;return;
            case 6 : data7 = data;return;
            case 7 : data8 = data;return;
            case 8 : data9 = data;return;
            case 9 : data10 = data;return;
            case 10 : data11 = data;return;
            case 11 : data12 = data;return;
            case 12 : data13 = data;return;
            case 13 : data14 = data;return;
            case 14 : data15 = data;return;
            case 15 : data16 = data;return;
            case 16 : data17 = data;return;
            case 17 : data18 = data;return;
            case 18 : data19 = data;return;
            case 19 : data20 = data;return;
        }
        throw new IllegalArgumentException("invalid index " + index +". Expected less than 20");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // Storage is fixed at twenty ints, so the header, codes, trims and name data must fit in
        // 640 bits.
        return 20;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // With no qualities here, getData zero-fills the qualities array and
        // getSequenceQualityIgnoringEndGaps throws.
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
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            // the length is stored per instance in the second integer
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
        // The state array is cached here so decoders can index it without asking the character set
        // each time.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Each pass shifts in another one bit: for 3 bits the mask goes 0, 1, 3, 7; for 32 the int
        // wraps to all ones.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2  + 1;
        }
        // Header size: the length bits, plus 32 for the leading gap int, plus 32 more when the
        // total length is kept per instance; for 10 length bits and a per-instance total the codes
        // start at bit 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +(hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +(hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        // For 4 bits per character and an internal length of 30, the codes take 120 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // With 3 leading gaps and an internal length of 10, index 2 gives '-', index 5 reads
        // internal code 2, and index 13 gives '-' as a trailing gap.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes at or above the state count carry a quality; the remainder drops it, so with 4
        // states code 13 gives state 1.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0)  {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Codes sit back to back after the header, so with 74 header bits and 4 bits per character
        // index 3 starts at bit 86.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Shifting by 5 divides by 32 to pick the int, and masking with 31 gives the bit offset
        // inside it, for 86 that is int 2, bit 22.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops the bits before the start and keeps zeros above, so
        // currentInteger always has its next unread bit at bit 0.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // Mask of bitsPerChar ones, 7 for 3 bits, which cuts one code from the low bits.
        int dataMask = ((1 << bitsPerChar) - 1);
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0 , sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                // A negative result means the code spills into the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // With 4 bits per character and 2 bits left, 2 bits come from the next int:
                    // the remaining bits of this int become the high part, the low 2 bits of the
                    // next int are added below them, and 30 bits remain.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger  & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, masking and shifting by the state bit count equal the
            // remainder and quotient, so code 13 with 4 states splits into state 13 & 3 = 1 and
            // quality 13 >>> 2 = 3.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger  & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }


                if(useStateMask) {
                    //statesLength == 4, 8, or 16
                    //qualities can be calculated using bit shift
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        // The byte cast keeps only the low 8 bits of the quality.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    //do the normal thing
                    int quality = 0;
                    // Other state counts use division; quality is clamped to 255 to fit the byte
                    // array, and the remainder picks the state.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same bit arithmetic as getData, but for a single code without keeping a running cursor.
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = ((1 << bitsPerChar) - 1);
            data1 = data1 & dataMask;
            return data1;
        }
        // A code of at most 32 bits can span at most two ints, so the finish int is the next one.
        assert startingIntIndex == finishIntIndex - 1;
        // For a 4-bit code starting at bit 30, the finish bit is 33, so 2 bits come from int 1 and
        // the result is (int0 >>> 30) << 2 plus (int1 & 3).
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int read as getDataForCharAt for an arbitrary bit position and width, used for the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = ((1 << numberOfBits) - 1);
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow straight after the last code; 74 header bits plus 120 code bits put
        // them at bit 194.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths of numberOfBitsUsedToStoreLength bits each, hence the doubling; with 10
        // length bits the name data starts 20 bits after the trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            // With end gaps the full length covers leading gaps, internal characters and trailing
            // gaps.
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

	@Override
    public int getTrailingGapsStartIndex() {
        // With 3 leading gaps and 10 internal characters, trailing gaps start at index 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
	}

    @Override
    public boolean contains(char c) {
        // With end gaps, '-' is reported without reading the gap counts or the codes.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters outside the character set are rejected by lookup before the linear scan over
        // the codes.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            // The character is not part of this sequence's character set.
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

    @Override
    public int count(char c) {
        int count = 0;

        if(c == '-' && hasEndGaps()) {
            // length() minus the internal length is the leading plus trailing gap count, for
            // example 20 - 12 = 8.
            count+=length() - getInternalSequenceLength(); //counts leading and trailing gaps
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            // The character is not part of this sequence's character set.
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

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps, int 1 after the
        // leading gap int, or int 2 when int 1 holds a per-instance total; the mask strips the
        // code bits stored above it.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count takes the whole first int, so no mask is applied.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For a total of 20, 3 leading gaps and 12 internal characters, this gives 5 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two fields, the trailing trim starts
        // numberOfBitsUsedToStoreLength bits later.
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

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds use the full length, end gaps included; end-gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quotient strips the state, so with 4 states code 13 gives quality 3.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            // The quality is shifted into bits 8 and up and added to the character code, so 'C'
            // (67) with quality 30 gives 67 + 7680 = 7747.
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range that ends before the leading gaps finish or starts inside the trailing gaps is
        // counted as gaps throughout.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Clipping example: with 3 leading gaps and trailing gaps from index 10, the range 1 to 12
        // counts 2 leading and 2 trailing gaps, then scans indexes 3 to 9.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // The scan over internal characters only runs when '-' belongs to the character set, since
        // otherwise no code can decode to it.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Determines if a character is a gap within the leading or trailing gaps.
     *
     * @param index Character location in sequence.
     * @return If this character is a gap and is within the leading or trailing gaps sections.
     * @throws IndexOutOfBoundsException if the sequence has end gaps and index < 0 or index >= the length of the sequence.
     * @see #isGap(int)
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Negative indexes pass the leading-gap test, so the range check sits inside this
            // branch.
            if(index < 0) throwIndexOutOfBoundsException(index);
            return true;
        }

        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    /**
     * Method for determining if a character is a gap.
     *
     * @param index Character location in sequence.
     * @return If this character is a gap (leading or trailing or the sequence contains '-' internally).
     * @throws IndexOutOfBoundsException if index < 0 or index >= the length of the sequence.
     * @see #isEndGap(int) isEndGap(int)
     */
    @Override
    public boolean isGap(int index) {
        // Short-circuits on end gaps, so charAt is only consulted for positions that are not end
        // gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Shared by every instance of this class, like the other static layout fields.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
