/*
 * Holds one amino acid sequence as a bit-packed record spread over 25 int fields, 800 bits in all,
 * read through getInt and written through setInt. The static fields describe the layout, and every
 * instance of this class shares them. That layout is the length-field width, bits per character,
 * the end-gap and trim flags, the alphabet, the name pattern and a constructor accessor. The words
 * may start with a leading-gap count and a per-instance total length, then comes the internal
 * length. After that come the character codes, then two optional trim lengths, then name data.
 * Each reader finds its field by adding up offsets from these static settings.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Storage for an immutable amino acid sequence. This implementation uses 25 integers of storage.
 */
class ImmutableSequenceBackedBy25IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Packed sequence words; index i of getInt/setInt maps to data(i+1), and bits are read from
     * low to high within each word.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22, data23, data24, data25;

    /**
     * Class-wide layout settings, written only by the *Static setters, so changing one reshapes
     * how every instance of this class is read.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no total length is stored, -1 means each instance stores its own total in word 1,
     * and any other value is the shared total including end gaps.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    /**
     * Kept with the layout so instances of this class can be built reflectively;
     * jdk.internal.reflect requires access to that internal JDK package.
     */
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy25IntegersAminoAcid() {
    }

    /**
     * Storage is fixed at 25 fields, so indexes 0 to 24 map onto them and any other index,
     * including a negative one, throws.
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
            case 12: return data13;
            case 13: return data14;
            case 14: return data15;
            case 15: return data16;
            case 16: return data17;
            case 17: return data18;
            case 18: return data19;
            case 19: return data20;
            case 20: return data21;
            case 21: return data22;
            case 22: return data23;
            case 23: return data24;
            case 24: return data25;

        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
    }

    public void setInt(int index, int data) {
        switch(index) {
            case 0: data1 = data;return;
            case 1: data2 = data;return;
            case 2: data3 = data;return;
            case 3: data4 = data;return;
            case 4: data5 = data;return;
            case 5: data6 = data;return;
            case 6: data7 = data;return;
            case 7: data8 = data;return;
            case 8: data9 = data;return;
            case 9: data10 = data;return;
            case 10: data11 = data;return;
            case 11: data12 = data;return;
            case 12: data13 = data;return;
            case 13: data14 = data;return;
            case 14: data15 = data;return;
            case 15: data16 = data;return;
            case 16: data17 = data;return;
            case 17: data18 = data;return;
            case 18: data19 = data;return;
            case 19: data20 = data;return;
            case 20: data21 = data;return;
            case 21: data22 = data;return;
            case 22: data23 = data;return;
            case 23: data24 = data;return;
            case 24: data25 = data;return;

        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
    }

    public int getNumberOfIntegersOfStorage() {
        return 25;
    }

    /**
     * Storage size is fixed by the field count, so resizing is always rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * No qualities are packed here, so each char code is just an index into the alphabet.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {return lengthMask;}

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            // -1 means the length differs per instance and is stored in the second integer
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw setting, including the -1 marker, unlike the per-instance getter above.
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
     * Caches the alphabet's char array so per-character lookups avoid calling getCharacterSet each
     * time.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;

        // Builds a mask of n low one-bits; for n = 10 the loop yields 1, 3, 7 … 1023.
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }

        // Char data starts just after the length bits, plus 32 bits for the leading-gap word and
        // 32 more for a per-instance total. For example, 10 length bits with end gaps and total -1
        // gives an offset of 74. Both setters recompute this, so it is right after whichever of
        // them runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
     * Bits occupied by the internal characters, used to locate the trim fields that follow them.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Positions are alignment indexes: leading gaps first, then internal characters, then trailing
     * gaps, all of which return '-'.
     */
    public char charAt(int index) {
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
        } else {
            return '-';
        }
    }

    /**
     * A code at or past the alphabet size has a quality folded in as a multiple of the size, so
     * the modulo recovers the state; with 25 states, code 53 gives state 3.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data<states.length) {
            return states[data];
        }
        else {
            return states[data%states.length];
        }
    }

    /**
     * Decodes a run of characters sequentially, keeping one shifted word and a count of its unread
     * bits instead of recomputing offsets per character. Returns at once when the size is zero, so
     * getInt is not called.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, 5 bits per char and offset 74 puts internal index 10 at bit 124, which is
        // word 3 (124 >> 5) at bit offset 28 (124 & 31).
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        // Shifting out the bits below the start leaves exactly currentBitsLeft valid bits in the
        // low end.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        // Without stored qualities, a supplied quality array gets zeros in its first
        // sizeOfDataToGet entries.
        if(!hasQuality) {
            if(qualities!=null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis>=0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The code straddles two words: the bits left in the current word become the
                    // high part, and the low bitsFromSecondInt bits of the next word become the
                    // low part. This matches getDataForCharAt. For example, 2 bits left and 5 bits
                    // per char takes 3 bits from the next word.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            // With 4, 8 or 16 states the code is quality times states plus state, so masking and
            // shifting split it; for 8 states, code 43 gives state 43&7 = 3 and quality 43>>>3 =
            // 5.
            int stateMask = 0;
            int stateBits = 0;
            boolean useStateMask = false;
            if(statesLength==4) {
                useStateMask = true;
                stateMask = 3;
                stateBits=2;
            }
            else if(statesLength==8) {
                useStateMask = true;
                stateMask = 7;
                stateBits=3;
            }
            else if(statesLength==16) {
                useStateMask = true;
                stateMask = 15;
                stateBits=4;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {

                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis>=0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                }
                else {
                    // For other alphabet sizes the split uses division, and the quality is capped
                    // at 255 so it fits the byte array.
                    int quality = 0;
                    if(thisData>=statesLength) {
                        quality = (thisData/statesLength);
                        if(quality>255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Random-access decode of one internal character code, which may span two adjacent words. The
     * first word supplies the high-order part.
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
        // In the single-word case the mask removes the following characters' bits that remain
        // above this code.
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            // For example, a 5-bit code starting at bit 30 ends at bit 34: 2 bits come from word 0
            // and (34 & 31) + 1 = 3 bits from word 1, and the result is (high << 3) + low.
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            data1 = (data1 << bitsFromSecondInt) + data2;
        }
        return data1;
    }

    /**
     * Same word-spanning extraction as getDataForCharAt, but for any bit position and width; used
     * for the trim lengths.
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
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            data1 = (data1 << bitsFromSecondInt) + data2;
        }
        return data1;
    }

    /**
     * The trims start right after the last character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim lengths, each numberOfBitsUsedToStoreLength wide, when trims
     * are present.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length is the stored total, otherwise only the internal characters count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * With end gaps, '-' is always present. Any other character outside the alphabet's index
     * table, or not in the alphabet, returns false without scanning the characters.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) return true;
        
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) return true;
        }
        return false;
    }

    /**
     * End-gap positions count as '-' first, then the internal characters are scanned, but only
     * when c can be encoded in the alphabet.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += (length() - getInternalSequenceLength());
        }
        
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) count++;
        }
        return count;
    }

    /**
     * The length sits in the low bits of word 0, 1 or 2, depending on how many whole words the
     * end-gap fields take before it.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * @return The number of gap characters before the start of the internal sequence
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // The leading-gap count uses all of word 0.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // For example, a total of 100, 10 leading gaps and 80 internal characters leaves 10
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()  - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        } else {
            // The leading trim comes first in the trim data, and the trailing trim follows it at
            // the same width.
            return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        } else {
            int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
        }
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indexes outside 0..length()-1 throw, and end-gap positions report Integer.MIN_VALUE instead
     * of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }

        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Throws UnsupportedOperationException here, since this class reports no qualities.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    /**
     * Returns the character, plus the quality shifted left by 8 when qualities are stored.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if(data<statesLength) {
            result= states[data];
        }
        else {
            result= states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * Counts '-' over an alignment range. Parts in the end gaps are counted by arithmetic, and
     * only the internal part is scanned. The scan runs only when '-' is in the alphabet.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // For example, with 5 leading gaps and trailing gaps starting at 50, the range [60, 70)
        // returns 10 straight away.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {//the region lies entirely within the end gaps
            return endIndexExclusive - startIndex;
        }
        // For example, the range [2, 60) adds 3 leading and 10 trailing gaps, then scans only 5 to
        // 50.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount += 1;
                }
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps this returns false with no bounds check. Otherwise, an index below 0 or at
     * or past length() that falls in an end-gap region goes to throwIndexOutOfBoundsException.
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
     * isEndGap runs first, so end gaps are answered without decoding, and charAt only decodes
     * positions inside the internal sequence.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stores the accessor for the whole class, like the other *Static setters.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
