/*
 * Stores an immutable nucleotide sequence with per-base qualities as a packed bit string spread
 * over 25 int fields, and decodes characters, qualities, end gaps and trim lengths from it. getInt
 * and setInt map indices 0 to 24 onto the fields, and every reader turns a bit position into an
 * int index plus an offset, pulling from one or two consecutive ints. The layout (optional end-gap
 * ints, a length field, fixed-width per-character codes, optional trim lengths, then name data) is
 * described by static fields shared by every instance of this class. Those fields are filled
 * through the ...Static setters, which must run before any instance is read. Chromatogram queries
 * always report that no trace data exists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Capacity is 25 * 32 = 800 bits, so the length field, character codes, trims and name data
 * together must fit in it; a read past the last int reaches getInt with an index of 25 or more and
 * throws IllegalArgumentException.
 */
class ImmutableSequenceBackedBy25IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * data1 holds bits 0 to 31 of the packed string, data2 bits 32 to 63, and so on; values are
     * taken from the low-order end of each int upward.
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
     * These static fields describe one layout for the whole class, so every instance must be
     * encoded with the same length width, alphabet, bits per character and end-gap and trim
     * settings.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set; it strips the length out of an int whose
     * upper bits may already hold character data.
     */
    private static int lengthMask;
    /**
     * Bit position where the first character code starts; derived in both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 and positive values are a total length shared by all instances, while -1 means each
     * instance stores its own total in int 1.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Alphabet indexed by the state part of each character code.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
    
    public ImmutableSequenceBackedBy25IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int index) {
        // Maps a storage index to its field; indices outside 0 to 24 throw.
        switch (index) {
            case 0: {
                return data1;
            }
            case 1: {
                return data2;
            }
            case 2: {
                return data3;
            }
            case 3: {
                return data4;
            }
            case 4: {
                return data5;
            }
            case 5: {
                return data6;
            }
            case 6: {
                return data7;
            }
            case 7: {
                return data8;
            }
            case 8: {
                return data9;
            }
            case 9: {
                return data10;
            }
            case 10: {
                return data11;
            }
            case 11: {
                return data12;
            }
            case 12: {
                return data13;
            }
            case 13: {
                return data14;
            }
            case 14: {
                return data15;
            }
            case 15: {
                return data16;
            }
            case 16: {
                return data17;
            }
            case 17: {
                return data18;
            }
            case 18: {
                return data19;
            }
            case 19: {
                return data20;
            }
            case 20: {
                return data21;
            }
            case 21: {
                return data22;
            }
            case 22: {
                return data23;
            }
            case 23: {
                return data24;
            }
            case 24: {
                return data25;
            }
            default: {
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
            }
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0: {
                data1 = data;
                break;
            }
            case 1: {
                data2 = data;
                break;
            }
            case 2: {
                data3 = data;
                break;
            }
            case 3: {
                data4 = data;
                break;
            }
            case 4: {
                data5 = data;
                break;
            }
            case 5: {
                data6 = data;
                break;
            }
            case 6: {
                data7 = data;
                break;
            }
            case 7: {
                data8 = data;
                break;
            }
            case 8: {
                data9 = data;
                break;
            }
            case 9: {
                data10 = data;
                break;
            }
            case 10: {
                data11 = data;
                break;
            }
            case 11: {
                data12 = data;
                break;
            }
            case 12: {
                data13 = data;
                break;
            }
            case 13: {
                data14 = data;
                break;
            }
            case 14: {
                data15 = data;
                break;
            }
            case 15: {
                data16 = data;
                break;
            }
            case 16: {
                data17 = data;
                break;
            }
            case 17: {
                data18 = data;
                break;
            }
            case 18: {
                data19 = data;
                break;
            }
            case 19: {
                data20 = data;
                break;
            }
            case 20: {
                data21 = data;
                break;
            }
            case 21: {
                data22 = data;
                break;
            }
            case 22: {
                data23 = data;
                break;
            }
            case 23: {
                data24 = data;
                break;
            }
            case 24: {
                data25 = data;
                break;
            }
            default: {
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 25");
            }
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 25;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The storage size is fixed at 25 fields, so resizing is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Because this always returns true, every character code carries a quality as well: code =
        // quality * statesLength + state index.
        return true;
    }

    /**
     * No trace data is held, so positions and values are unsupported and getChromatogramLength
     * returns 0.
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        // -1 means the total is stored per instance in int 1; any other static value is shared by
        // all instances.
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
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
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of ones by doubling and adding one; for 5 bits this gives 1, 3, 7, 15, 31.
        for (int i=0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Length bits, plus 32 for the leading-gap int when end gaps exist, plus 32 more when the
        // total length is stored per instance. Example: 20 length bits, end gaps and a total of -1
        // give 84, so characters start at bit 20 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Repeats the offset formula so that the result is the same whichever of the two setters
        // runs last.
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
        // Number of bits taken by all character codes; the trim and name data sit right after
        // them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Example with 3 leading gaps and 5 internal characters: indices 0 to 2 give '-', indices
        // 3 to 7 give internal characters 0 to 4, and higher indices give '-' again.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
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
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes below the alphabet size are bare states; larger ones carry a quality, which the
        // modulo removes. Example with 4 states: code 22 gives state 22 % 4 = 2.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the character index to an absolute bit position, then splits it into an int
        // index (divide by 32) and a bit offset within that int.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = (startingBit >> 5); //find current int to look at
        int startBitOffset = (startingBit & 0x1f);   //mod 32
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // Selects the low bitsPerChar bits; for 6 bits per character this is 63.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        // Characters without qualities report quality 0 for the requested count.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //It all fits in currentInteger
                    //mask out this data
                    thisData = currentInteger & dataMask;
                    //move to next character.
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //It doesn't all fit so we need to take part of the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // A code that crosses an int boundary keeps the leftover top bits of the
                    // current int as its high part and takes its low part from the next int.
                    // Example with 6 bits and 2 left: bitsFromSecondInt is 4, so the code is
                    // (leftover << 4) + (next & 15).
                    thisData = (currentInteger << bitsFromSecondInt);
                    //get the next integer
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    //get the remaining bits from the next integer.
                    int keep = (1 << bitsFromSecondInt) - 1;
                    thisData+= (currentInteger & keep);
                    //set current int to the remaining part of the current int.
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                //Set the data in the data array.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state index is the low 2, 3 or 4 bits of the code and the
            // quality is the rest, so a mask and a shift give the same result as modulo and
            // division.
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
            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //It all fits in currentInteger
                    //mask out this data
                    thisData = currentInteger & dataMask;
                    //move to next character.
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //It doesn't all fit so we need to take part of the next integer
                    int bitsFromSecondInt = (-bitsLeftAfterThis);
                    thisData = (currentInteger << bitsFromSecondInt);
                    //get the next integer
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    //get the remaining bits from the next integer.
                    int keep = (1 << bitsFromSecondInt) - 1;
                    thisData+= (currentInteger & keep);
                    //set current int to the remaining part of the current int.
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    // Example with 4 states and code 22 (binary 10110): the state is 22 & 3 = 2
                    // and the quality is 22 >>> 2 = 5.
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // Other alphabet sizes use division and modulo; the quality is capped at 0xFF
                    // before it is narrowed to a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 0xFF) {
                            quality = 0xFF;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                ++offsetIntoDataArrays;
            }
        }
    }

    /**
     * Returns the raw code (state plus quality) at an internal index. Example with 7 bits per
     * character and offset 20: index 1 runs from bit 27 to bit 33, so the 5 top bits of int 0
     * become the high part and the low 2 bits of int 1 are appended, giving (int0 >>> 27 << 2) +
     * (int1 & 3).
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = (startingBit >>> 5); //find current int to look at
        int finishIntIndex = (finishBit >>> 5); //find int containing end bit
        int startingBitOffset = (startingBit & 0x1f);   //mod 32 (i.e. in range 0-31 inclusive)
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        // A code of at most 32 bits can span at most two adjacent ints.
        assert startingIntIndex == finishIntIndex - 1;  //the data can span at most two ints
        //It doesn't all fit so we need to take part of the next integer
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        int keep = (1 << bitsFromSecondInt) - 1;
        data2 = (data2 & keep);
        return (data1 << bitsFromSecondInt)+data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt but for any start and width; used to read the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = (startingBit >>> 5); //find current int to look at
        int finishIntIndex = (finishBit >>> 5); //find int containing end bit
        int startingBitOffset = (startingBit & 0x1f);   //mod 32 (i.e. in range 0-31 inclusive)
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;  //the data can span at most two ints
        //It doesn't all fit so we need to take part of the next integer
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        int keep = (1 << bitsFromSecondInt) - 1;
        data2 = (data2 & keep);
        return (data1 << bitsFromSecondInt)+data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths start right after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two length-wide fields (leading, then trailing) come before the name
        // data.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the visible length includes the gaps on both sides; otherwise it is just
        // the stored characters.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }
    
    @Override
    public int getTrailingGapsStartIndex() {
        // First index after the leading gaps and the internal characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // When end gaps are enabled '-' is reported as present without checking the gap counts.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character with no index in the alphabet (out of the table or a negative entry) cannot
        // be encoded, so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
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

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
           // End gaps add every position outside the internal characters, which is leading plus
           // trailing gaps.
           count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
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

    @Override
    public int getInternalSequenceLength() {
        // The length sits in int 0 without end gaps, in int 1 after the leading-gap int, or in int
        // 2 when int 1 also holds a per-instance total; masking removes any character bits stored
        // above it.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1 : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps the whole of int 0 is the leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 20, 3 leading gaps and 12 internal characters give 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-wide field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim immediately and has the same width.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the visible length, so end-gap positions are valid and return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->" + length() );
        }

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
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division drops the state index and leaves the quality; with 4 states code 22
        // gives 5.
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
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // The character fills the low 8 bits and the quality sits above them. Example: 'G'
            // (71) with quality 30 gives 71 + 7680 = 7751.
            result = result + (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that lies entirely inside the leading gaps or the trailing gaps is all gap.
        // Example: with 5 leading gaps, range [1, 4) returns 3.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Counts and removes the parts of the range that overlap the end gaps, so the loop below
        // scans only internal positions.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
         if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal '-' characters are possible only when the alphabet encodes '-'; otherwise the
        // scan is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex;i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }        
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Only indices that land in a gap region are checked for range: negative indices and those
        // at or past length() are handed to throwIndexOutOfBoundsException.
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

    @Override
    public boolean isGap(int index) {
        // End gaps are tested first; otherwise the decoded character decides.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is stored in a static field, so it is shared by every instance of this
        // class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
