/*
 * Holds one immutable nucleotide sequence packed into 29 int fields, while the layout it is read
 * with lives in static fields shared by every instance of the class: bits for the length field,
 * bits per character, end-gap and trim flags, and character set. The ...Static setters must run
 * before any instance is read, because every accessor decodes through those shared values. The
 * layout is optional end-gap ints, then a length field in the low bits of the next int, then the
 * characters packed back to back, then optional leading and trailing trim lengths, then name data.
 * Reads compute a bit position, fetch through getInt, and join values that straddle two ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy29IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The 29 per-instance storage words, 928 bits in all, reached only through getInt and setInt
     * using indexes 0 to 28.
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



    /**
     * These statics describe the packing for every instance of this class, so changing one changes
     * how all existing instances decode.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;

    /**
     * Bit position where character data starts: the length-field bits plus 32 for the leading-gap
     * int when end gaps exist, plus another 32 when the total length is stored per instance.
     */
    private static int charDataBitOffset;

    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means a total length of zero, -1 means each instance keeps its own total in int 1, and any
     * other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Leaves every storage int at zero; contents are written afterwards through setInt.
     */
    public ImmutableSequenceBackedBy29IntegersNucleotide() {

    }


    /**
     * Maps index 0 to data1 up to index 28 to data29; any other index, negative ones included,
     * throws IllegalArgumentException.
     */
    @Override
    public int getInt(int index) {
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
            case 28:
                return data29;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 29);
        }
    }


    /**
     * Write counterpart of getInt with the same index mapping and the same exception outside 0 to
     * 28.
     */
    @Override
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
            case 28:
                data29 = data;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 29);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 29;
    }

    /**
     * Storage is fixed at 29 fields here, so resizing always throws.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always false for this class, so every quality branch below depends on this answer.
     */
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
     * Resolves the total length from the static setting: 0 gives 0, -1 reads the per-instance
     * value, otherwise the shared static value is returned.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps==-1) {
            // Length is stored per instance in the second integer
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
     * Caches the character array from the set so charAt and getData can index it directly.
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Recomputes charDataBitOffset from the current end-gap settings; setHasEndGapsStatic does the
     * same from the current length bits, so the offset is right once both have been called, in
     * either order.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits, for example n = 10 gives 1023; with n = 32 int overflow
        // leaves every bit set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask =  (lengthMask * 2) + 1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Bits taken by the packed characters, for example 2 bits times 100 characters gives 200.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }


    /**
     * With end gaps, positions before the leading-gap count and at or after leading plus internal
     * length read as '-', and the rest shift down into the packed data; for example, with 3
     * leading gaps and 5 stored characters, index 4 reads stored character 1 and index 8 reads
     * '-'.
     */
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * Decodes the stored value and uses it to index the state table; values at or above the table
     * size carry a quality above the state, so the remainder gives the state.
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            // For example, with 4 states a stored value of 150 (quality 37, state 2) gives
            // states[2].
            return states[data % states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet consecutive characters starting at internal index
     * internalStartIndex, writing character codes and optional qualities from offsetIntoDataArrays
     * onward; inside this method characters is the output byte array, while the state table comes
     * from getStates().
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Locates the first value: the int index is the bit position divided by 32 and the bit
        // within it is the remainder; for example, bit 74 is int 2, bit 10.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit & 31;
        int currentInteger =  getInt(currentIntegerIndex);
        // The unsigned shift drops bits already passed and fills with zeros, so currentInteger
        // always holds only the unread bits of the current int.
        currentInteger = currentInteger>>>startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        // Without qualities the quality output is zeroed and only characters are written.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The value straddles two ints: the bits still in currentInteger become its
                    // high part and the low bitsFromSecondInt bits of the next int become its low
                    // part.
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    // Zero-filled high bits from the unsigned shifts keep this shift from pulling
                    // in stray bits, so no mask is needed.
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;


                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            // When the state count is 4, 8 or 16, state and quality split with a mask and a shift;
            // otherwise division and remainder are used.
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if (statesLength == 16) {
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
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                // For example, with 4 states a value of 150 gives state 150 & 3 = 2 and quality
                // 150 >>> 2 = 37.
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    // Stored values below the state count have quality 0; larger ones are quality
                    // times statesLength plus state, with quality capped at 255 to fit a byte.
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
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }




    /**
     * Returns the raw value of internal character index, including any quality bits. For example,
     * with 3 bits per char and offset 30 the value starts at bit 30 of int 0 and ends at bit 0 of
     * int 1, so two bits come from int 0 and one from int 1, with the first int's bits as the high
     * part.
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
        // The value lies within one int, so the low bitsPerChar bits of the shifted int are the
        // answer.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            // A value is expected to span at most two ints, which holds while bitsPerChar is at
            // most 32.
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same decoding as getDataForCharAt but with any start bit and width; used to read the two
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {   //code very similar to getDataForCharAt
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
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    /**
     * Trim lengths follow directly after the last packed character.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the trims, which take two length fields when present; for example, trim
     * offset 210 with 10-bit lengths puts names at 230.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ?  getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }



    /**
     * Includes end gaps when they exist; otherwise it is the stored internal length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * With end gaps '-' is always present; a char outside the set's lookup table or mapped to a
     * negative index can never be stored, so it returns false without scanning.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int indexByCharacter[] = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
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
        return false;
    }

    /**
     * End gaps count as '-' first, then the stored characters are scanned only if the set can hold
     * c.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int indexByCharacter[] = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return count;
            }
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    /**
     * The length field sits in the low bits of int 0 without end gaps, int 1 with a shared total,
     * or int 2 when int 1 holds the per-instance total.
     */
    @Override
    public int getInternalSequenceLength() {
        return  (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0); //first integer is always leading gap length
    }

    /**
     * Total length minus the leading gaps and the stored characters; for example, total 20, 3
     * leading and 12 stored gives 5.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }



    /**
     * The leading trim is the first length-sized field at the trim offset; the trailing trim is
     * the next one.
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
        return getIntegerFromBits(getTrimDataBitOffset()+ bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Checks index against the full length including end gaps, then returns Integer.MIN_VALUE for
     * end-gap positions and the stored quality otherwise.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            index = index - leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength) {
                return getSequenceQualityIgnoringEndGaps(index);
            }
            return Integer.MIN_VALUE;
        }

    }

    /**
     * Quality is the stored value divided by the number of states, for example 150 / 4 = 37.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    /**
     * Returns the character in the low 8 bits and, only when qualities exist, the quality shifted
     * up by 8.
     */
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
            result =  states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Counts '-' in startIndex to endIndexExclusive: end-gap positions count directly and the
     * stored part is scanned only if the character set contains '-'.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gap region is all gaps, so its width is
        // returned without scanning.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // Clips the range to the stored region, counting the end-gap positions removed.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] <0) {
            return gapCount;
        }
        for (int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps every index gives false; otherwise indexes in a gap region give true, and
     * only those below 0 or at or past length() throw.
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
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Short-circuits on end gaps so charAt only runs for stored positions.
     */
    @Override
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stores the accessor in a static field, so one accessor serves every instance of this class.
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
