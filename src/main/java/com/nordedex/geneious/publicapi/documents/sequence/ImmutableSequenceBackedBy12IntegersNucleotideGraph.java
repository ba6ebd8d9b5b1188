/*
 * Holds an immutable nucleotide sequence with per-residue qualities, packed into twelve int fields
 * (384 bits). The layout is held in static fields, so every instance shares it, and the ...Static
 * setters fix it: the bits that hold the internal length, the bits per residue, whether header
 * ints for leading gaps and for a per-instance total length come first, and whether trim lengths
 * follow the residues. Reads work out a residue's bit position after the header and pull its bits
 * through getInt, joining two ints when a value crosses a 32-bit boundary. The value is then split
 * into a state index and a quality. End-gap positions are answered as '-' from header values
 * alone, without reading residue bits.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy12IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Raw storage, reached only through getInt and setInt by index 0 to 11. Bit 0 of the layout is
     * the least significant bit of data1, and bit numbering carries on into data2 and so on.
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


    /**
     * These fields are static, so a change made through any ...Static setter applies at once to
     * every instance of this class.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Holds numberOfBitsUsedToStoreLength one-bits in the low positions, for example 1023 for 10
     * bits. setNumberOfBitsUsedToStoreLengthStatic keeps it in step.
     */
    private static int lengthMask;
    /**
     * Bit where residue data starts: the length bits, plus 32 for the leading-gap int when end
     * gaps are on, plus 32 more when each instance stores its own total length.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;

    /**
     * 0 means a total of zero. -1 means each instance keeps its own total in int 1. Any other
     * value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    /**
     * State table taken from characterSet. A stored value v decodes to characters[v % length] with
     * quality v / length.
     */
    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;

    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    /**
     * All twelve ints start at zero until they are written through setInt.
     */
    public ImmutableSequenceBackedBy12IntegersNucleotideGraph() {
    }

    /**
     * Index 0 maps to data1 and so on up to 11 for data12. Any other index, including a bit offset
     * that runs past 384 bits, throws IllegalArgumentException.
     */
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
        }
    }

    public void setInt(int index, int data) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 12");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 12;
    }

    /**
     * Storage is fixed at the twelve declared fields, so every request to change the count is
     * refused.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Qualities are always packed alongside the states here. No chromatogram data is held, so the
     * chromatogram methods below report none or throw UnsupportedOperationException.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    public int getChromatogramValue(int residueNumber, int positionNumber) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int residueNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueNumber) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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
        // When the shared value is -1, the per-instance total is read from int 1; 0 and any other
        // value are returned unchanged.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared value, including -1, whereas getLengthOfSequenceIncludingEndGaps
        // resolves -1 through int 1.
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    public char[] getStates() {
        // Returns the shared array itself, so changes to it affect every instance.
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

    public  void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // Changes the state table and the residue width for every instance. The packed ints are
        // not touched, so data already stored must suit the new width.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of n one-bits: for n = 3 the value goes 0, 1, 3, 7.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // The offset is recomputed here and in setHasEndGapsStatic, so it is right whichever
        // setter runs last. For example, 10 length bits with a per-instance total give 10 + 32 +
        // 32 = 74.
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

    private int getTotalCharSequenceBits() {
        // Bits taken up by all residues of this instance; the trim data begins straight after
        // them.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * @return the index'th character in the api. Returns gaps correctly for sequences with end gaps
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example: with 3 leading gaps and 5 residues, index 2 gives '-', index 4 reads residue 1,
        // and index 8 becomes 5, which is not below 5, so it gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * same as charAt but will not add a gaps for sequences that have end gaps
     */
    public char charAtIgnoringEndGaps(int index) {
        // The value modulo the state count drops the quality part, which sits above the state
        // index.
        int data = getDataForCharAt(index);
        char[] states = characters;
        // When the value has no quality part, it indexes the table directly and the division is
        // skipped.
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

    /**
     * @param internalStartIndex The internal start index to get the data from
     * @param sizeOfDataToGet The size of the data to get
     * @param characters  The array of characters to populate
     * @param qualities  The array of qualities to populate. May be null if we don't want qualities
     * @param offsetIntoDataArrays The array offset of the characters and qualities arrays
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The bits are walked once, with the current int shifted so its low bits are always the
        // next residue; getDataForCharAt instead works out the offset afresh for each residue.
        // Example: 6 bits per residue, data offset 42 and start index 5 give bit 72, which is int
        // 2 at bit offset 8.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;//divide by 32
        int startBitOffset = startingBit & 31; //bottom 5 bits

        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        // Mask of bitsPerChar one-bits, used when the whole value lies inside the current int.
        int dataMask = (1 << bitsPerChar) -1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, v % length equals v & (length - 1) and v / length equals v
            // >>> log2(length), so a mask and a shift replace the division.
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
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The value crosses into the next int. The bits left in the current int become
                    // its high part, and the low bitsFromSecondInt bits of the next int become its
                    // low part, the same order getDataForCharAt uses.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    // With 4 states and a value of 91, the state index is 91 & 3 = 3 and the
                    // quality is 91 >>> 2 = 22.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // Other state counts use division: for example, 5 states and a value of 23
                    // give state 3 and quality 4.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {  //so we will return a weird quality of 255 rather than overflowing to a lower quality value
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                // The same offset is used for the characters and qualities arrays, so it is
                // advanced only after both are written.
                ++offsetIntoDataArrays;
            }
        }
    }

    /**
     * @param index the index into the internal data representation (i.e. excluding any leading end gaps)
     * @return the data from the charAt method that includes the char data and sequence quality data
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        // This is the last bit of the value. When it falls in the next int, the value is split
        // across two ints.
        int finishBit = startingBit+ bitsPerChar -1;

        int startingIntIndex = startingBit >>> 5; //divide by 32
        int finishIntIndex = finishBit>>> 5;
        int startingBitOffset = startingBit&31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) -1;
            data1 &= dataMask;
            return data1;
        }
        else{
            assert startingIntIndex == finishIntIndex-1;
            // Example: 5 bits starting at bit 30 take 2 bits from int 0 after shifting by 30, and
            // (34 & 31) + 1 = 3 bits from int 1. The result is (high << 3) + low.
            int bitsFromSecondInt = (finishBit&31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Uses the same extraction as getDataForCharAt but for any field width; it reads the two trim
     * lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5; //divide by 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit&31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) -1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit&31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim data follows the residue bits directly, so its offset depends on this instance's
        // internal length.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // When trims are on, two trim lengths of numberOfBitsUsedToStoreLength bits each sit in
        // front of the name data.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * Length of sequence INCLUDING end gaps. Note that if you update this length the end gap data needs to be changed
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, found as the leading gaps plus the residues.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // '-' counts as present whenever the layout has end gaps, without a scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // A character outside the case-sensitive index table, or mapped to a negative index,
        // cannot be stored, so it is rejected before the scan.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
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

    public int count(char c) {
        int count = 0;
        
        if(c == '-' && hasEndGaps()) {
            // End gaps count as '-' here: the total length minus the residues equals the leading
            // plus the trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        
        if(indexByCharacter[c] < 0) {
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
     * Length of sequence EXCLUDING end gaps.
     */
    public int getInternalSequenceLength() {
        // The length sits in the low bits of int 0 without end gaps, of int 1 with a shared total,
        // and of int 2 when int 1 holds this instance's total. The mask strips out the residue
        // bits that share that int.
        return getInt((hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // When end gaps are on, the leading gap count fills all of int 0.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 10 with 3 leading gaps and 5 residues leaves 2 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-sized field after the residue bits, and the
        // trailing trim is the one right after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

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
        // Bounds are checked against the length including end gaps. End-gap positions return
        // Integer.MIN_VALUE in place of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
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

    /**
     * This one ignores end gaps
     * @throws UnsupportedOperationException if the sequence has no qualities
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);

        // The quality is the part of the stored value above the state index: for example, a value
        // of 91 with 4 states gives 22.
        return data / getStates().length;
    }

    /**
     * Same as charAtIgnoringEndGaps and getSequenceQualityIgnoringEndGaps but returns an int that is created by
     * concatenating the character ascii and quality value
     */
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = getStates();
        int statesLength = states.length;
        int result;

        if (data < statesLength) {
            result = states[data];
        }
        else {
            result = states[(data % statesLength)];
        }
        if (hasSequenceQualities()) {
            int quality = (data / statesLength);
            // The character code stays in the low 8 bits and the quality is shifted above them.
            // For example, a value of 91 with 4 states gives states[3] + (22 << 8), which is
            // states[3] + 5632.
            result += quality << 8;
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // A range lying wholly inside the leading gaps or the trailing gaps counts in full.
        // Otherwise both ends are clipped. Example: 3 leading gaps, 5 residues and the range
        // [1,10) count 2 + 2 end gaps, then scan 3 to 7.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - startIndex);
        }
        else {
            if (startIndex < getLeadingGapsLength()) {
                gapCount += (getLeadingGapsLength() - startIndex);
                startIndex = getLeadingGapsLength();
            }

            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex();
            }

            boolean gapInCharacterSet = getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0;
            if (gapInCharacterSet) { //internal gaps can only occur if the character set contains a gap
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    // charAt takes indexes that include the leading gaps, so the clipped range is
                    // scanned without shifting it.
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }

        return gapCount;
    }

    public boolean isEndGap(int index) {
        // Without end gaps, every index returns false and none is bounds-checked.
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            // A negative index goes to throwIndexOutOfBoundsException before any true result; an
            // index at or past length() does the same in the trailing branch.
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // Short-circuits, so end-gap positions never read residue bits.
        return isEndGap(index) || charAt(index) == '-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // One accessor is held for the whole class and shared by every instance.
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
