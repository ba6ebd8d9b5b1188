/*
 * Stores one amino-acid sequence as a bit stream packed into 29 int fields, while the layout
 * settings (length width, bits per char, end-gap and trim flags, character set, name pattern,
 * constructor accessor) sit in static fields that every instance of this class shares. Bit b of
 * the stream lives in int b>>5 at bit position b&31, and all reads go through getInt. The static
 * setters must describe the layout before any instance is read. Readers decode the length header
 * first, then fixed-width char values mapped through the character array. End gaps are synthesised
 * as '-' around the stored characters, and the trim and name offsets follow the char data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/** AminoAcid Sequence Storage backed by 29 Integers.
 *
 * If the sequence hasEndGaps, the first 32 bits store the length of the leading end gaps,
 * and a further 32 bits store the total length if it is not the same for every instance.
 * The internal sequence length follows, using getNumberOfBitsUsedToStoreLength() bits,
 * then the character data, the trims and the name data.
 */
class ImmutableSequenceBackedBy29IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The 29 fields give 928 bits: data1 holds stream bits 0-31, data2 bits 32-63 and so on, with
     * header words first.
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
     * Every field from here on is static, so changing one changes the layout seen by every
     * instance of this class at once.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; it cuts the internal length out of a
     * header int whose higher bits may already hold char data.
     */
    private static int lengthMask;
    /**
     * Bit where char data begins, cached by the two setters that affect it.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * -1 means each instance keeps its own total length in int 1; 0 makes
     * getLengthOfSequenceIncludingEndGaps return 0; any other value is the total shared by all
     * instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Only stored and returned by the static accessor pair at the end of the class.
     */
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy29IntegersAminoAcid() {
        super();
    }

    @Override
    public int getInt(int index) {
        // Index i returns field data(i+1), so the field numbers run one ahead of the int index.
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
            case 25: return data26;
            case 26: return data27;
            case 27: return data28;
            case 28: return data29;
            default:
                // Any bit offset past 927 maps to an index of 29 or more and fails here.
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Same index-to-field mapping as getInt.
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
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 29;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The int count is fixed by the 29 declared fields.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false, so getSequenceQualityIgnoringEndGaps throws and
        // getCharAndQualityAtIgnoringEndGaps adds no quality byte.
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
        // 0 is returned as is; -1 sends the read to int 1, which holds this instance's own total.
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
        // Returns the raw shared value, including the -1 and 0 cases that the non-static getter
        // resolves.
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
        // The char array is cached so decoding can index it without going through the character
        // set.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Each pass shifts in a one bit, so 5 length bits give 1, 3, 7, 15, then 31.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Example: 10 length bits with end gaps and a per-instance total gives 10+32+32 = 74, past
        // the leading-gap int and the total-length int.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +(hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // The same formula as in the length setter, so the offset is right once both setters have
        // run, in either order.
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

    private int getTotalCharSequenceBits() {
        // Bits taken by the char data, for example 5 bits times 12 chars gives 60.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // Example: with 3 leading gaps and 5 stored chars, indices 0-2 give '-', 3-7 read stored
        // chars 0-4, and 8 onward give '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-'; //leading gaps
        }
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }

        return '-'; //trailing gaps
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        // Values at or above the state count wrap back into range with the modulo.
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] cs, byte[] qs, int offset) {
        // Returning early avoids reading an int for an empty request.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 5 bits per char, an offset of 10 and start index 3 give bit 25, which is int 0
        // at position 25 with 7 bits left.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();

        int intIndexToLookAt = startingBit >> 5;
        int offsetInInt = startingBit & 0x1F;

        int dataInt = getInt(intIndexToLookAt);
        // The unsigned shift drops bits below the start and fills with zeros, so dataInt holds
        // only unread bits.
        dataInt >>>= offsetInInt;
        int bitsRemainingInDataInt = 32-offsetInInt;

        // With 5 bits per char the mask is 31.
        int mask = (1 << bitsPerChar)-1;

        char[] states = getStates();
        int numberOfStates = states.length;

        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qs != null) {
                // Without quality data the first sizeOfDataToGet quality bytes are zeroed from
                // index 0, not from offset.
                Arrays.fill(qs, 0, sizeOfDataToGet, (byte)0);
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int nextDataInt;

                // Continuing the example: the first char takes 5 of the 7 bits, leaving 2; the
                // next char needs 3 more, so the 2 leftover bits become its high bits and the low
                // 3 bits of int 1 are added below them.
                int remainingBits = bitsRemainingInDataInt - bitsPerChar;
                if(remainingBits >= 0) {
                    nextDataInt = dataInt & mask;
                    dataInt >>>= bitsPerChar;

                    bitsRemainingInDataInt = remainingBits;

                }
                else {
                    int bitsFromSecondInt = -remainingBits;
                    nextDataInt = dataInt << bitsFromSecondInt;

                    intIndexToLookAt++;
                    dataInt = getInt(intIndexToLookAt);

                    //will be 32 - bitsFromSecondInt - offsetInInt + offsetInInt,
                    //as bitsRemainingInDataInt = 32 - offset before the new dataInt was read
                    bitsRemainingInDataInt = 32 - bitsFromSecondInt;

                    nextDataInt += (dataInt & ((1 << bitsFromSecondInt) - 1));
                    dataInt >>>= bitsFromSecondInt;
                }

                // Here the decoded value indexes the states array directly, with no modulo.
                cs[offset++] = (byte)states[nextDataInt];
            }
        }
        else {
            //with 4, 8 or 16 char states the state and quality can be split by masking and shifting

            int stateMask;
            int numberOfBitsDataIsToShiftToReachQuality;

            boolean canUseStateMask;


            // With a power-of-two state count, the state is in the low bits and the quality in the
            // bits above it.
            if (numberOfStates == 4) {
                canUseStateMask = true;
                stateMask = 3;
                numberOfBitsDataIsToShiftToReachQuality = 2;

            } else if (numberOfStates == 8) {
                canUseStateMask = true;
                stateMask = 7;
                numberOfBitsDataIsToShiftToReachQuality = 3;

            } else if (numberOfStates == 16) {
                canUseStateMask = true;
                stateMask = 15;
                numberOfBitsDataIsToShiftToReachQuality = 4;
            } else {
                canUseStateMask = false;
                stateMask = 0;
                numberOfBitsDataIsToShiftToReachQuality = 0;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int nextDataInt;
                int remainingBits = bitsRemainingInDataInt - bitsPerChar;
                if(remainingBits >= 0) {
                    nextDataInt = dataInt & mask;
                    dataInt >>>= bitsPerChar;

                    bitsRemainingInDataInt = remainingBits;
                }
                else {
                    int bitsFromSecondInt = -remainingBits;
                    nextDataInt = dataInt << bitsFromSecondInt;

                    intIndexToLookAt++;
                    dataInt = getInt(intIndexToLookAt);

                    //will be 32 - bitsFromSecondInt - offsetInInt + offsetInInt,
                    //as bitsRemainingInDataInt = 32 - offset before the new dataInt was read
                    bitsRemainingInDataInt = 32 - bitsFromSecondInt;

                    nextDataInt += (dataInt & ((1 << bitsFromSecondInt) - 1));
                    dataInt >>>= bitsFromSecondInt;
                }

                if(canUseStateMask) {
                    // Example with 4 states: value 13 gives state 13&3 = 1 and quality 13>>>2 = 3.
                    cs[offset] = (byte)states[nextDataInt & stateMask];
                    if(qs != null) {
                        qs[offset] = (byte)(nextDataInt >>> numberOfBitsDataIsToShiftToReachQuality);
                    }
                }
                else {
                    //the quality is stored as a multiple of the number of states, capped at 255
                    int quality = 0;
                    // Example with 20 states: value 47 gives quality 2 and state 7, while any
                    // value below 20 keeps quality 0.
                    if (nextDataInt >= numberOfStates) {
                        quality = nextDataInt / numberOfStates;
                        if (quality > 255) {
                            quality = 255;
                        }

                        nextDataInt = nextDataInt % numberOfStates;
                    }

                    cs[offset] = (byte)states[nextDataInt];

                    if(qs != null) {
                        qs[offset] = (byte)quality;
                    }
                }

                // The offset advances once per char, shared by the cs and qs writes.
                offset++;
            }
        }
    }


    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Each char takes a fixed width, so its value starts at index times bitsPerChar past the
        // char data offset.
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();

        return getIntegerFromBits(startingBit, bitsPerChar);
    }

    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // The last bit of the value tells whether it crosses into the next int.
        int finishBit = startingBit+numberOfBits-1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit&0x1F;

        // The unsigned shift leaves only the bits at or above the start, with zeros above them.
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }

        assert(startingIntIndex == finishIntIndex-1); //the bits to be found must be entirely contained within at most two integers so check that the startingIntegerIndex and finishIntegerIndex are only one different

        // Example: start bit 30 with 5 bits ends at bit 34, so 2 bits come from int 0 and
        // (34&31)+1 = 3 bits from int 1.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;

        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt)-1;

        // The first int's bits become the high part: in the example, data1 shifted left by 3 plus
        // the low 3 bits of int 1.
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last char's bits.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // With trims present, two length-width fields (leading, then trailing trim) come before
        // the name data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0); //return after trimmed len data
    }

    public int length() {
        // With end gaps the length includes the gaps; otherwise it is just the stored char count.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // The first index past the stored chars, for example 3 leading gaps and 5 chars give 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' is reported present whenever the end-gap flag is set.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Chars outside the set's index table, or mapped to a negative index, cannot be stored, so
        // the scan is skipped for them.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        // Only stored chars are scanned, since end gaps were handled above.
        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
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
            // For '-' the end-gap positions are counted first; the internal scan below then adds
            // stored '-' chars if the set has one.
            count += (length()-getInternalSequenceLength());
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in int 2 when int 1 holds a per-instance total, in int 1 after
        // the leading-gap int otherwise, and in int 0 without end gaps.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 20, 3 leading gaps and 12 stored chars leave 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        // The leading trim is the first length-width field after the char data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim field.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length, including end gaps.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions have no quality and return Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        return Integer.MIN_VALUE;
    }


    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // With hasSequenceQualities returning false, this always throws.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // The quality is the whole multiple of the state count within the stored value.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;

        int result;
        // The char code is kept in the result, with a wrap by modulo for values past the state
        // count.
        if (data < statesLength) {
            result = (int) (states[data]);
        } else {
            result = (int) (states[data % statesLength]);
        }

        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Quality goes above the low 8 bits of the result.
            result += (quality << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndex) {
        int gapCount = 0;

        // The range runs from startIndex up to but not including endIndex; if it lies wholly in
        // the leading or trailing gaps, every position is a gap.
        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndex-startIndex;
        }

        // Example: 2 leading gaps and 4 chars put the trailing start at 6, so range 1 to 8 counts
        // 1 leading gap and 2 trailing gaps, then scans 2 to 6.
        if(startIndex < getLeadingGapsLength()) { //the start index overlaps with the leading gaps
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        // Trailing-gap positions are counted and cut off so the scan covers only stored chars.
        if(endIndex > getTrailingGapsStartIndex()) {
            gapCount += (endIndex-getTrailingGapsStartIndex());
            endIndex = getTrailingGapsStartIndex();
        }

        //internal gaps only need counting if the character set contains a gap
        if( getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            // charAt is given the full index, so its own leading-gap offset maps it back to the
            // stored char.
            for(int i=startIndex; i < endIndex; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps, false is returned for any index, with no bounds check.
        if(!hasEndGaps()) {
            return false;
        }

        // Bounds are checked only for indices in the end-gap regions; a negative index lands here
        // because it is below the leading-gap count.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        // An index at or past length() also reaches this branch, and it throws.
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first, and an internal '-' is then found by charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructorAccessor) {
        // Set and read only through this pair of methods.
        constructorAccessor = _constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
