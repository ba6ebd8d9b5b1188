/*
 * Holds one nucleotide sequence bit-packed into 23 int fields (736 bits), while the layout used to
 * decode those bits lives in static fields shared by every instance of the class. The static
 * setters fix that layout: bits per stored length, bits per character code, whether end gaps and
 * trims are present, and the character set. The bits run in order: optional end-gap ints, the
 * internal length, packed character codes, two optional trim lengths, then name data. Character
 * readers find their bits from getCharSequenceDataBitOffset and pull them through getInt, so every
 * decoded value depends on the static layout matching the stored ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy23IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Storage is addressed only by position through getInt and setInt, with index 0 mapped to
     * data1 and index 22 to data23.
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

    /**
     * Leaves all 23 storage ints at zero until setInt writes them.
     */
    public ImmutableSequenceBackedBy23IntegersNucleotide() {}

    /**
     * Maps index 0..22 onto the fields; any other index, including a bit read that runs past bit
     * 735, ends in IllegalArgumentException rather than IndexOutOfBoundsException.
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
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }
    }

    /**
     * The only writer of the packed bits, using the same index mapping as getInt.
     */
    public void setInt(int index, int data) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 23");
        }
    }

    /**
     * Capacity is fixed by the field count, which is why the setter below always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 23;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * With false here, getData takes its no-quality path and getSequenceQualityIgnoringEndGaps
     * throws.
     */
    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * Layout state is static, so one call to a Static setter changes how every instance of this
     * class decodes its ints.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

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
     * A stored static of 0 means zero length; -1 means each instance keeps its own total in int 1;
     * any other value is the shared total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0)
            return 0;
        if(lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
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
        // The mask gets one low bit per length bit, e.g. 20 bits gives 1048575; at 32 bits the int
        // arithmetic wraps to -1, all bits set.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts after the length bits plus one int for leading gaps and one more
        // when the total is stored per instance, e.g. 20 + 32 + 32 = 84, bit 20 of int 2; both
        // setters recompute this, so the final value is right in either call order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) +
                    (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) +
                    (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Total width of the packed character block, used to find where trim data begins.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Example: with 3 leading gaps and internal length 5, indexes 0..2 and 8 upward give '-',
     * while index 5 reads internal character 2; no upper bound is checked here.
     */
    public char charAt(int index) {
        if(!hasEndGaps())
            return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return '-';
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    /**
     * A code at or above the state count also carries quality, so the modulo keeps only the state,
     * e.g. 4 states and code 13 give states[1].
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length)
            return states[data];
        return states[data % states.length];
    }

    /**
     * Unpacks a run of characters by streaming through the ints once, instead of calling
     * getDataForCharAt per character.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0)
            return;
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit position of the first requested code: bit >> 5 picks the int and bit & 31
        // the offset within it.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shift so the bits left in currentInteger are always the unread ones, with zeros
        // above them.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null)
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A code split across two ints takes its high part from the bits left in the
                    // current int and its low part from the next int, e.g. 2 bits left and 3 bits
                    // per char: the 2 left bits shifted up by 1 plus the low bit of the next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            final boolean useStateMask; final int stateMask, stateBits;
            // For 4, 8 or 16 states, the state is the low stateBits bits and quality the bits
            // above, which matches the modulo and division used otherwise.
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
                stateMask = stateBits = 0; // stateMask and stateBits makes the compiler happy, it statically checks for them being assigned
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null)
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    // Other state counts split code into quality = code / states and state = code
                    // % states, e.g. 5 states and code 23 give quality 4 and state 3; quality is
                    // capped at 255 to fit in a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255)
                            quality = 255;
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null)
                        qualities[offsetIntoDataArrays] = (byte)quality;
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Example: 4 bits per char, data offset 14, index 4: bits 30..33 span ints 0 and 1, so 2 bits
     * come from int 0, shifted up by 2, plus the low 2 bits of int 1.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = (startingBit >>> 5);
        int finishIntIndex = (finishBit >>> 5);
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A code may span at most two ints, which holds only while bitsPerChar is no more than 32.
        assert (startingIntIndex == (finishIntIndex - 1));

        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for any bit position and width; used for
     * the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {

        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == (finishIntIndex - 1));

        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim data follows straight after the last packed character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * When trims exist, name data skips the leading and trailing trim values, each
     * getNumberOfBitsUsedToStoreLength bits wide.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() +  (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if( hasEndGaps() ) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Any stored end gaps count as '-' at once; a character missing from the set's index, or
     * mapped to a negative index, cannot be stored and skips the scan.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps())
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length)
            return false;
        if(indexByCharacter[(int)c] < 0)
            return false;
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++)
        {
            if(charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    /**
     * Counts the end gaps as '-', then adds any '-' codes stored inside the sequence.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps())
            count += length() - getInternalSequenceLength();
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length)
            return count;
        if(indexByCharacter[(int)c] < 0)
            return count;
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++)
        {
            if(charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length sits in the low bits of int 0 without end gaps, int 1 with shared-total end
        // gaps, or int 2 when the total is stored per instance; the mask drops the character bits
        // that share that int.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps())
            return 0;
        // Leading gap count occupies the whole of int 0.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps())
            return 0;
        // Trailing gaps are whatever remains of the total after leading gaps and stored
        // characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims())
            return 0;
        // Leading trim is the first length-sized value after the character data; the trailing trim
        // follows directly after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims())
            return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside end gaps have no quality and return Integer.MIN_VALUE; other positions are
     * checked against the full length first.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        if(!hasEndGaps())
            return getSequenceQualityIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return Integer.MIN_VALUE;
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the code divided by the state count, e.g. 4 states and code 121 give 30.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the character into the low 8 bits and, when qualities exist, the quality above them,
     * e.g. 'A' (65) with quality 30 gives 65 + 7680 = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Counts gaps in the range from start up to but not including end, with end gaps counted by
     * arithmetic and only the stored middle scanned.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() ||
                startIndex >= getTrailingGapsStartIndex()) // the range lies entirely within the end gaps
        {
            return endIndexExclusive - startIndex; // every position is a gap
        } else {
            // Example: 3 leading gaps and a range starting at 1 add 2 gaps and move the scan start
            // to 3.
            if(startIndex < getLeadingGapsLength())
            {// There are some leading end gaps
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength(); // skip end gaps in search for gaps
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                // There are some trailing end gaps
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex(); // skip end gaps in search for gaps
            }
            // Look for gaps in the sequence
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                // If '-' is an allowed character
                for(int i=startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-')
                        gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Bounds are checked only inside the end-gap regions; a negative index or one at or past
     * length() throws there.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps())
            return false;
        if(index < getLeadingGapsLength()) {
            if(index < 0)
                super.throwIndexOutOfBoundsException(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length())
                super.throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    /**
     * Short-circuits so end gaps are never decoded.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Class-wide holders set and read through the Static accessors below.
     */
    private static ConstructorAccessor constructorAccessor;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
