/*
 * Stores a nucleotide sequence bit-packed into twelve int fields: lengths and end-gap counts sit
 * at the front, then character states, then optional trim lengths. Layout settings that are the
 * same for every instance, such as the bit widths, the state alphabet and the end-gap mode, live
 * in static fields that the *Static setters fill. The length and end-gap setters must both run
 * before any read, because together they set the bit offset where character data starts. Readers
 * then turn a character index into a bit position and decode the packed value against the state
 * array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The instance holds 12 × 32 = 384 bits in total; every layout decision is made by the static
 * configuration, so all instances of this class must share one encoding.
 */
class ImmutableSequenceBackedBy12IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * Bits are numbered from bit 0 of data1 upward; bit n sits in field n >> 5, at position n & 31
     * within it.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12;

    /**
     * Width of each packed length field; it also marks where character data starts in the word
     * that holds the internal length.
     */
    private static int numberOfBitsUsedToStoreLength;
    // The number of bits used per character, including any quality bits
    private static int bitsPerCharIncludingQuality;
    /**
     * Low-bit mask with numberOfBitsUsedToStoreLength ones, used to pull the internal length out
     * of a shared int.
     */
    private static int lengthMask;
    /**
     * First bit of packed character data, after any gap words and the length field.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * 0 and -1 are special: -1 means each instance stores its own full length in int 1. Any other
     * value is one full length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy12IntegersNucleotide() {
    }

    /**
     * Indexed access to the twelve fields; any index outside 0..11 throws.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            case 3: return data4;
            case 4: return data5;
            case 5: return data6;
            case 6: return data7;
            case 7: return data8;
            case 8: return data9;
            case 9: return data10;
            case 10: return data11;
            case 11: return data12;
            default:
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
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
            default:
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
    }

    public int getNumberOfIntegersOfStorage() {
        return 12;
    }

    /**
     * The storage size is fixed at twelve fields, so resizing is always rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Because this always returns false, the quality-decoding branches below are never taken for
     * this class.
     */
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

    /**
     * With -1 the per-instance length is read from int 1; otherwise the shared static value is
     * returned.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw configured value, including the -1 marker, unlike
     * getLengthOfSequenceIncludingEndGaps.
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
     * Writes static state through `this`, so the call reconfigures every instance of the class at
     * once.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        this.characterSet = _characters;
        this.characters = _characters.getCharacterSet();
        this.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds 2^n - 1 by shifting in ones; for example n = 5 gives 31. With n = 32 the int
        // overflows to -1, which is all bits set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask *= 2;
            lengthMask +=1;
        }
        // The offset adds one 32-bit word for the leading-gap count, plus one more when the full
        // length is stored per instance. For example, 20 length bits with per-instance length give
        // 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                    + (hasEndGaps ? 32 : 0)
                    + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * Recomputes the character-data offset, so either setter can run last and the offset still
     * reflects both.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                    + (hasEndGaps ? 32 : 0)
                    + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps or past the internal sequence read as '-'; anything
     * between is shifted down to an internal index.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return '-';
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    /**
     * A packed value may hold quality × states.length + state, so the modulo recovers the state
     * when the value is larger than the alphabet.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        char[] states = characters;
        if(data < states.length)
            return states[data];
        return states[data % states.length];
    }

    /**
     * Decodes a run of characters with a streaming bit reader instead of calling getDataForCharAt
     * per character, keeping the current word and how many of its bits are unread.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Worked example: start index 10, 3 bits per char, offset 20 gives bit 50, which is word
        // 1, bit offset 18.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();


        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Mask with bitsPerChar ones; 3 bits gives 7.
        int dataMask = (1 << bitsPerChar) - 1;


        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Without stored qualities, the caller's quality slots are zeroed for the requested
            // count starting at index 0, not at offsetIntoDataArrays.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The value straddles two words, and the leftover bits of the first word
                    // become its high part. For example, with 2 bits left and 3 per char, thisData
                    // = leftover << 1 plus bit 0 of the next word.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)(states[thisData]);
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;

            // For 4, 8 or 16 states the state sits in the low bits and the quality in the bits
            // above it, so a mask and shift split them.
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

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)(states[thisData & stateMask]);
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // For other alphabet sizes the value is quality × statesLength + state, with
                    // quality capped at 255 to fit a byte. For example, 5 states and value 23 give
                    // quality 4 and state 3.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)(states[thisData]);
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Random-access decoder for one character's packed value. It uses the same cross-word rule as
     * getData: the bits from the first word form the high part of the result.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;


        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;


        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        // A value never spans more than two words, as the assertion below relies on, so at most
        // one extra word is read.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        // need to glue together data from the two integers.
        int bitsFromSecondInt = finishBit & 31;
        bitsFromSecondInt++;

        
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);

        // Example: bitsFromSecondInt = 1 shifts the first-word bits left by one and appends bit 0
        // of the next word.
        return (data1 << bitsFromSecondInt) + data2;
    }
    /**
     * Same decoding as getDataForCharAt, but for an arbitrary bit position and width; trim lengths
     * are read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;


        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;


        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        // need to glue together data from the two integers.
        int bitsFromSecondInt = finishBit & 31;
        bitsFromSecondInt++;


        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }


    /**
     * Trim lengths follow the character data directly; for example, offset 20 with 10 chars of 3
     * bits puts them at bit 50.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }


    /**
     * Name data follows the two trim-length fields when trims exist, or starts right at the trim
     * offset when they don't.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length includes leading and trailing gaps; otherwise it is just the packed
     * character count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' counts as present whenever end gaps exist, even if no internal character is a gap.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        
        // Characters outside the alphabet's lookup table, or mapped to a negative index, can't
        // occur, so the scan is skipped.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        // Leading plus trailing gap positions all read as '-', so they are added before the
        // internal scan.
        if(c == '-' && hasEndGaps()) {
            count += (this.length() - getInternalSequenceLength());
        }
        
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return  count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The internal length sits in word 0 with no end gaps, word 1 with a shared full length, or
     * word 2 when word 1 holds a per-instance full length.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * Word 0 holds the full 32-bit leading-gap count whenever end gaps are enabled.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps())
            return 0;
        return getInt(0);
    }

    /**
     * Trailing gaps are whatever remains of the full length after the leading gaps and the
     * internal characters.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps())
            return 0;
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first of two length-width fields stored after the character data.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim field comes right after the leading one.
     */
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
     * End-gap positions have no quality and report Integer.MIN_VALUE rather than throwing.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return Integer.MIN_VALUE;
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the packed value divided by the alphabet size. Since this class reports no
     * qualities, the call always throws.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return (data / getStates().length);
    }

    /**
     * Packs the state character into the low bits and any quality from bit 8 upward; for example,
     * 'A' with quality 30 gives 65 + 7680.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength)
            result = states[data];
        else
            result = states[data % statesLength];

        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Counts '-' positions in a half-open range, adding end gaps arithmetically before scanning
     * only the internal part.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps, so its width is
        // returned directly.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        
        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        

        // Internal characters are scanned only when '-' is a state in this alphabet; otherwise
        // only end gaps count.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Bounds are checked only on positions that fall in the gap regions; internal indices return
     * false without a range check.
     */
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
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * End gaps short-circuit, so charAt is read only for positions that are not end gaps.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stored statically, so a single accessor serves every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
