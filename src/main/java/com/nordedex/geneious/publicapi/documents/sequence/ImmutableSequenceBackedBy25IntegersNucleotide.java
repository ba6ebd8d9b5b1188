/*
 * Stores an immutable nucleotide sequence as a bit-packed record in 25 int fields, while every
 * layout setting (length field width, bits per character, end gap mode, trims, character set, name
 * pattern, constructor accessor) lives in static fields shared by all instances of this class. The
 * slots are reached only through getInt and setInt. Readers turn a character index into a bit
 * position by adding getCharSequenceDataBitOffset to index times bits per character, then take
 * that many bits from one or two slots. Slots hold a header (sequence length, or leading gap count
 * and length fields when end gaps are on), then packed character codes, then two trim lengths when
 * trims are on, then name data. The static setters must run before instances are read;
 * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic each recompute the character
 * offset, so it is consistent once both have run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy25IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * The 25 slots, 800 bits in all, are indexed 0 to 24 through getInt and setInt; bit positions
     * count from the lowest bit of slot 0 upward, so bit 32 is the lowest bit of slot 1.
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

    /**
     * Width of each stored length field, shared by the internal length and both trim lengths; also
     * the first bit of character data when there are no end gaps.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * All ones in the low numberOfBitsUsedToStoreLength bits, used to separate the length from
     * character data packed into the same slot.
     */
    private static int lengthMask;
    /**
     * First bit of character data, cached by the two setters that change the header size so
     * per-character reads avoid recomputing it.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means no fixed total, -1 means each instance keeps its total length in slot 1, and any
     * other value is one total length for every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Instances start with all slots zero and are filled through setInt after reflective
     * construction.
     */
    @SuppressWarnings("unused") //via reflection
    public ImmutableSequenceBackedBy25IntegersNucleotide() {
    }


    @Override
    public int getInt(int index) {
        // Maps a zero-based index to a field; index 0 is data1, so index 24 is the last slot.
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
        }
        // Reached only when no case returned, so any index outside 0 to 24, including negatives,
        // fails here.
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
    }

    @Override
    public void setInt(int index, int data) {
        // Mirrors getInt, so setInt(i, v) followed by getInt(i) returns v for every valid i.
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
            case 22:
                data23 = data;
                break;
            case 23:
                data24 = data;
                break;
            case 24:
                data25 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 25;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is the fixed set of 25 fields, so the slot count cannot be resized.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Because this is always false, getData never takes its quality branch and
        // getSequenceQualityIgnoringEndGaps always throws for this class.
        return false;//this implementation stores no qualities
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     *
     * @return a mask representing all the bits used to store the length.  All other values will have been masked out.
     */
    public int getLengthMask() {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Zero is also returned when end gaps are off, so callers check hasEndGaps before trusting
        // this value.
        if(lengthOfSequenceIncludingEndGaps == 0) { //no end gaps
            return 0;
        }
        // With the -1 marker the total is per instance, taken from the whole of slot 1 with no
        // masking.
        if(lengthOfSequenceIncludingEndGaps == -1) { //read length from seq data
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared marker (0, -1 or a fixed length) without resolving -1 through
        // slot 1 as getLengthOfSequenceIncludingEndGaps does.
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
    protected void setCompactNamePatternStatic(Object pattern) {
        namePattern = pattern;
    }


    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet newCharacterSet, int bitsPerChar) {
        characterSet = newCharacterSet;
        // The state array is cached apart from the set so decoding can index it directly; a code's
        // value is its index into this array.
        characters = newCharacterSet.getCharacterSet();
        bitsPerCharIncludingQuality = bitsPerChar;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBits) {
        numberOfBitsUsedToStoreLength = numberOfBits;
        // Builds the mask one bit at a time: for 3 bits the loop gives 0, 1, 3, 7, so the mask is
        // binary 111.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // The header is the length bits plus a 32-bit leading gap slot when end gaps are on, plus
        // a 32-bit total length slot under the -1 marker; for 10 length bits with both, the offset
        // is 10 + 32 + 32 = 74, so characters begin at bit 10 of slot 2.
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0); //update offset
    }

    @Override
    public void setHasEndGapsStatic(boolean endGaps, int lengthIncludingEndGaps) {
        hasEndGaps = endGaps;
        lengthOfSequenceIncludingEndGaps = lengthIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so the offset is right
        // whichever of the two setters runs last.
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0); //update offset
    }

    @Override
    protected void setHasTrimsStatic(boolean trims) {
        hasTrims = trims;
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
        // Size of the character block, used to find where trim and name data start.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index maps straight onto stored data and no gap bounds are read.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // End gaps are not stored per character: with 3 leading gaps and internal length 10, index
        // 2 gives '-', index 5 reads stored character 2, and index 13 gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // The code comes from getDataForCharAt, which assembles characters that cross a slot
        // boundary.
        int data = getDataForCharAt(index);
        //integer codes go from lowest bits first.  
        char[] states = ImmutableSequenceBackedBy25IntegersNucleotide.characters;
        if(data < states.length) {
            return states[data];
        }
        // Codes past the state array carry quality above the state, so the remainder picks the
        // state: with 4 states, code 6 gives states[2].
        return states[data % states.length];
    }


    /**
     * Extracts character and quality data (if present) for a number of positions in the sequence.
     * Parameters must be within range or result is undefined.  No checks are performed.
     * For ease of implementation only non-end gap data may be returned with this method.
     *
     *  @param internalStartIndex the index, in terms of indexes only within the non-end gap part of the sequence,
     * @param sizeOfDataToGet the number of indexes to fetch the character data for
     * @param characters an array to collect the character data into, the byte at position [n] will be the character at
 * position [internalStartIndex + n] or undefined %255.  No character encoding is specified or performed.  This must be
 * large enough to hold all the characters
     * @param qualities an array to collect the quality data into, the byte at position [n] will be the quality for
 * the character at position [internalStartIndex + n] or 0.  If there is no quality present this will be 0s.
 * If null then the quality data will be ignored.
     * @param offsetIntoDataArrays the number of positions into the characters and qualities array to begin placing the characters
*/
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        // Returning early avoids reading a slot for an empty request, which could lie beyond slot
        // 24 at the end of the data.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Bit position of the first wanted code; shifting right by 5 gives the slot and masking
        // with 31 gives the bit within it, so bit 74 is slot 2, bit 10.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        // The current slot is kept shifted so its next unread bits are always the lowest;
        // currentBitsLeft counts how many of them remain.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                // Quality bytes are zeroed so callers supplying an array see 0 for every position
                // when no qualities are stored.
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte)0);
            }
            //general case
            for (int i = 0; i < sizeOfDataToGet; i++) {
                // A negative result means the code needs more bits than remain in the current
                // slot.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {//the character spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits still in the current slot become the high part of the code and the
                    // low bits of the next slot fill the lower part, the same order used by
                    // getDataForCharAt.
                    thisData =  currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    // The bits just taken from the new slot are consumed, so only the rest count
                    // as available for later codes.
                    currentBitsLeft =  32 - bitsFromSecondInt;
                    int mask = (1 << bitsFromSecondInt) - 1;
                    thisData += currentInteger & mask;
                    currentInteger >>>= bitsFromSecondInt;
                }
                // The code is used as a direct index into the state array and the state is
                // narrowed to one byte.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else { //fast paths for 4, 8 or 16 states with quality data
                int stateMask;
                int stateBits;
                boolean useStateMask;
            // With 4, 8 or 16 states the state occupies the low 2, 3 or 4 bits of each code and
            // quality sits above it, so bit masks replace division.
            if(statesLength == 4) {
                stateMask = 3;
                stateBits = 2;
                useStateMask = true;
            }
            else if(statesLength == 8) {
                stateMask = 7;
                stateBits = 3;
                useStateMask = true;
            }
            else if(statesLength == 16) {
                stateMask = 15;
                stateBits = 4;
                useStateMask = true;
            }
            else {
                stateMask = 0;
                stateBits = 0;
                useStateMask = false;
            }
            // Same bit walk as the branch without qualities; only the split of each code into
            // state and quality differs.
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {//the character spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData =  currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft =  32 - bitsFromSecondInt;
                    int mask = (1 << bitsFromSecondInt) - 1;
                    thisData += currentInteger & mask;
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    //state count is a power of two, so state and quality are separate bit fields
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        // The unsigned shift keeps only the bits above the state: with 4 states,
                        // code 14 (binary 1110) gives state 2 and quality 3.
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {//general case: split the code into state and quality by division
                    // Codes below the state count carry quality 0; otherwise code equals quality
                    // times state count plus state, so with 5 states code 13 gives quality 2 and
                    // state 3.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // Capped at 255 so the value fits the byte stored in the qualities array.
                        if(quality > 255) {
                            quality = 255;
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

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Inclusive first and last bits of the code; with 3 bits per character, offset 10 and
        // index 7, these are bits 31 and 33.
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        // When both ends fall in one slot, masking drops bits of later characters that the shift
        // left above the code.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;//get rid of high data if there is an extra bit there
        }
        else {
            // Codes are never wider than 32 bits, so a code can span at most two adjacent slots.
            assert startingIntIndex == finishIntIndex - 1;
            // Number of bits taken from the second slot; in the bits 31 to 33 example this is 2,
            // so the single bit from slot 0 becomes the high bit and slot 1's two low bits fill
            // the rest.
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            data1 <<= bitsFromSecondInt;
            data1 += data2;
        }
        return data1;
    }

    /**
     * Extracts an int from the {numberOfBits} bits starting at startingBit.
     * Will break if startingBit + numberOfBits is above the number of bits permitted by the memory allocated.  No checks performed.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // Same two-slot extraction as getDataForCharAt, but for an arbitrary bit position and
        // width, used for the trim length fields.
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;//get rid of high data if there is an extra bit there
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            data1 <<= bitsFromSecondInt;
            data1 += data2;
        }
        return data1;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths follow directly after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths, leading then trailing, each getNumberOfBitsUsedToStoreLength wide; the
        // shift left by one doubles that width.
        return getTrimDataBitOffset() + (hasTrims()  ? getNumberOfBitsUsedToStoreLength() << 1 : 0);//length bits for each of leading trim and trailing trim
    }

    public int length() {
        // With end gaps the reported length includes leading and trailing gaps, not only stored
        // characters.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap: 5 leading gaps and 90 stored characters put it at 95.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // Any sequence with end gaps contains '-' without scanning stored data.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the lookup table or missing from the character set cannot be stored,
        // so the linear scan is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        // Scans only stored characters, since end gaps were handled above.
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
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
            // Every end gap counts as '-', so the count starts at total length minus internal
            // length before stored gaps are added.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        // A linear scan over stored characters, so the cost grows with internal length.
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        //either use data[0], data[1] or data[2] to read the sequence length...
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, slot 0 holds only the leading gap count, so it is read unmasked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what remains of the total: total 100, 5 leading and 90 stored gives 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim length occupies the first length field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength =  getNumberOfBitsUsedToStoreLength();
        // The trailing trim field follows the leading one, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length, end gaps included, before any position is
        // mapped.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End gap positions carry no quality and return Integer.MIN_VALUE instead of throwing.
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
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the code divided by the state count, the inverse of code equals quality times
        // state count plus state.
        return data / getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {

        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int result;
        // The state is chosen as in charAtIgnoringEndGaps.
        if(data < states.length) {
            result = states[data];
        }
        else {
            result = states[data % states.length];
        }

        if(hasSequenceQualities()) {
            int quality = data / states.length;
            // Quality is placed from bit 8 upward above the character value; since this class
            // stores no qualities, only the character is returned.
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range lying wholly inside the leading or trailing gaps consists only of gaps, so its
        // length is the count.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        //start or end is in end gaps
        if(startIndex < getLeadingGapsLength()) {
            // Parts of the range inside end gaps are counted directly and the range is clipped to
            // stored data.
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //now we just have internal sequence that needs to be counted
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for (int i=startIndex; i < endIndexExclusive; i++) {
            // The indices are full sequence positions, so charAt is used rather than
            // charAtIgnoringEndGaps.
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if (hasEndGaps()) {
            if (index < getLeadingGapsLength()) {
                // Bounds are checked only for indices that fall in the gap regions; negatives go
                // to throwIndexOutOfBoundsException.
                if (index < 0) throwIndexOutOfBoundsException(index);
                return true;
            } else if (index >= getTrailingGapsStartIndex()) {
                if (index >= length()) throwIndexOutOfBoundsException(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are tested first, so indices in the gap regions do not reach charAt.
        return isEndGap(index)|| charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor accessor) {
        // Shared by all instances of this class, like the other static settings.
        constructorAccessor = accessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
