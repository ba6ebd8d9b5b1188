/*
 * Stores a nucleotide sequence with per-character quality as one packed bit stream spread over 21
 * int fields, which getInt and setInt expose as a 21-slot array. Layout settings live in static
 * fields shared by every instance of the class and are written through the *Static setters: length
 * bit count, bits per character, end-gap and trim flags, character set and name pattern.
 * charDataBitOffset is recomputed by both setNumberOfBitsUsedToStoreLengthStatic and
 * setHasEndGapsStatic, so either call order leaves it consistent. The stream holds an optional
 * leading-gap int, an optional per-instance total-length int, then the internal length in the low
 * bits of the next int, then the packed characters, then optional trims and name data. charAt,
 * getData, the quality methods and the gap queries all decode this layout, and positions outside
 * the internal region read as '-' end gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable nucleotide graph sequence whose packed data is stored in 21 integer fields.
 */
class ImmutableSequenceBackedBy21IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Raw storage, reached only by index through getInt and setInt, where index 0 is data1 and
     * index 20 is data21.
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private int data1,data2,data3,data4,data5,data6,data7,data8,data9,data10,data11,data12,data13,data14,data15,data16,data17,data18,data19,data20,data21;
 
    /**
     * Layout shared by all instances of this class, so every instance must be packed with the same
     * settings.
     */
    private static int
        numberOfBitsUsedToStoreLength,
        bitsPerCharIncludingQuality,
        lengthMask,
        charDataBitOffset,
        lengthOfSequenceIncludingEndGaps;
    /**
     * hasEndGaps adds the leading-gap int, and possibly a total-length int, before the length;
     * hasTrims adds two length-sized trim fields after the character data.
     */
    private static boolean
        hasEndGaps,
        hasTrims;
 
 
    /**
     * State table copied from characterSet by setCharactersAndBitsPerCharStatic; a state number is
     * an index into it.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
 
    @SuppressWarnings({"UnusedDeclaration"})
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Held once per class and written and read only through setConstructorAccessorStatic and
     * getConstructorAccessorStatic.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    private static ConstructorAccessor constructorAccessor;
 
    /**
     * All 21 ints start at zero, so content only appears once setInt has been called.
     */
    public ImmutableSequenceBackedBy21IntegersNucleotideGraph() {
    }
 
    /**
     * Any index outside 0..20, including a negative one, falls past the switch and throws.
     */
    public int getInt(int index) {
        switch (index) {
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 21");
    }
 
    public void setInt(int index, int data) {
        switch (index) {
            case 0: data1 = data; return;
            case 1: data2 = data; return;
            case 2: data3 = data; return;
            case 3: data4 = data; return;
            case 4: data5 = data; return;
            case 5: data6 = data; return;
            case 6: data7 = data; return;
            case 7: data8 = data; return;
            case 8: data9 = data; return;
            case 9: data10 = data; return;
            case 10: data11 = data; return;
            case 11: data12 = data; return;
            case 12: data13 = data; return;
            case 13: data14 = data; return;
            case 14: data15 = data; return;
            case 15: data16 = data; return;
            case 16: data17 = data; return;
            case 17: data18 = data; return;
            case 18: data19 = data; return;
            case 19: data20 = data; return;
            case 20: data21 = data; return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 21");
    }
 
    /**
     * Fixed because the storage is 21 declared fields, so setNumberOfIntegersOfStorage can only
     * throw.
     */
    public int getNumberOfIntegersOfStorage() {
        return 21;
    }
 
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
 
 
    /**
     * Always true, so getData always takes its quality branch and every packed value is read as
     * quality * states.length + state.
     */
    public boolean hasSequenceQualities() {
        return true;
    }
 
 
    /**
     * This class holds no chromatogram, so graph lookups throw, both has* checks return false and
     * the chromatogram length is 0.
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
 
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }
 
    /**
     * Get an int with 1 for each bit used to store length.
     * @return the mask to apply to an int to get only the length
     */
    public int getLengthMask() {
        return lengthMask;
    }
 
 
    public boolean hasEndGaps() {
        return hasEndGaps;
    }
 
 
    /**
     * The static value acts as a switch: 0 returns 0, -1 means each instance stores its own total
     * in int 1, and any other value such as 500 is shared by all instances.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }
 
    /**
     * Unlike getLengthOfSequenceIncludingEndGaps, this returns the static as stored, including the
     * 0 and -1 markers.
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
     * Stores the set and its character array together, so getStates and getCharacterSet always
     * describe the same table.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
 
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
 
        //calculate and store length mask
        lengthMask = 0;
        // Builds a run of low one-bits, one per length bit; for 10 bits the mask goes 1, 3, 7 and
        // ends at 1023.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
 
        // Example: with 12 length bits and end gaps whose total is stored per instance (-1), this
        // gives 12 + 32 + 32 = 76, so the first character starts at bit 12 of int 2.
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }
 
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
 
        // Recomputed here as well because the offset depends on both the end-gap settings and the
        // length bit count.
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);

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
     * Covers only the internal characters; end gaps are not stored, which is why trims begin right
     * after this span.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
 
    /**
     * Example: with 3 leading gaps and an internal length of 5, indexes 0 to 2 return '-', indexes
     * 3 to 7 decode internal positions 0 to 4, and index 8 or higher returns '-'.
     */
    @Override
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
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }
 
    /**
     * The packed value is quality * states.length + state, so the remainder gives the state; with
     * 4 states, 42 gives state 2. Values below the table size skip the division.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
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
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
 
        // Bit position 76 splits into int 2 (76 >> 5) and bit 12 within it (76 & 0x1f).
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves zeros above the unread bits, so a character that spans two
        // ints needs no extra masking of its first part.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // For 7 bits per character this is 0x7f.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
 
 
 
        boolean hasQuality = hasSequenceQualities();
        // Without qualities, any qualities array is zero-filled for the requested count and each
        // raw value is used directly as a state index.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
 
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
 
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // character spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits left in the current int become the high part. Example: with 7 bits
                    // per character and 3 bits left, 4 bits come from the next int, and
                    // currentBitsLeft then becomes 28.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] =  (byte) states[thisData];
            }
        }
        else {
 
            boolean useStateMask;
            int stateMask, stateBits;
            // When the state count is 4, 8 or 16, the state is the low bits and the quality is
            // everything above them, which matches % and / for a power of two. Example with 4
            // states: 42 = 101010b gives state 2 and quality 10.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0f;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
 
            // Same bit walk as the branch above; only the split of each value into state and
            // quality differs.
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
 
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // character spans two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
 
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    // Other state counts need a real division; the quality is capped at 0xff
                    // because it is stored in a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 0xff) {
                            quality = 0xff;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }
 
    /**
     * Gets the character data at the given index ignoring end gaps
     * @param index the index to retrieve the data from (assumed not an end gap)
     * @return the character data at the given index ignoring end gaps
     */
    int getDataForCharAt(int index) {
        // Example: with 7 bits per character and offset 12, index 3 spans bits 33 to 39, all
        // within int 1. Index 2 spans bits 26 to 32, so it takes 6 high bits from int 0 and 1 bit
        // from int 1, giving (int0 >>> 26) << 1 plus the lowest bit of int 1.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;
 
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
 
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A field of at most 32 bits can touch at most two consecutive ints.
        assert startingIntIndex == finishIntIndex - 1;   //if not the case then sequence too long for implementation
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }
 
    /**
     * Same two-int read as getDataForCharAt, but for any bit position and width; the trim lengths
     * are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
 
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;
 
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
 
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;   //if not the case then sequence too long for implementation
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }
 
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
 
    /**
     * The trims take two length-sized fields, one for the leading trim and one for the trailing
     * trim, so the name data starts 2 * numberOfBitsUsedToStoreLength bits later only when trims
     * are present.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }
 
    /**
        * @return the number of characters in this sequence including the gap symbol '-' (but not including the extended
        * characters that can be used to indicate quality).
        */
    public int length() {
        // With end gaps, the total may come from the shared static or from this instance's int 1;
        // see getLengthOfSequenceIncludingEndGaps.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }
 
    /**
     * The trailing gaps start at the index just past the last internal character.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' counts as present whenever end gaps are enabled, without checking how many there are.
     * Characters missing from the case-sensitive index return false without scanning the internal
     * characters.
     */
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c]<0) {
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

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // The end-gap count is the total length minus the internal length; internal '-'
            // characters are added by the scan below.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c]<0) {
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

    public int getInternalSequenceLength() {
        // The length int is int 0 without end gaps, int 1 after the leading-gap int, or int 2 when
        // int 1 holds this instance's total. The mask removes the character bits that share that
        // int.
        return (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The whole of int 0 is the leading-gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 20, 3 leading gaps and 12 internal characters leave 5 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first of the two fields that start at getTrimDataBitOffset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }
 
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checked against the length including end gaps, so end-gap positions pass this check.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
 
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions have no stored data, so they report Integer.MIN_VALUE rather than
            // a quality.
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
        // The integer division drops the state part: with 4 states, 42 gives quality 10.
        return data / getStates().length;
    }
 
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        
        
        char[] states = getStates();
        int numStates = states.length;
        int result = (data < numStates)
            ? states[data]
            : states[data % numStates];
        
        if (hasSequenceQualities()) {
            int quality = data / numStates;
            // The state character sits in the low bits and the quality is shifted up 8 bits; 'G'
            // (71) with quality 30 gives 71 + 7680 = 7751.
            result += (quality << 8);
        }
        return result;
    }
 
    /**
     * @param startIndex the given start index
     * @param endIndexExclusive the given end index
     * @return the number of gap characters in the version with end gaps between the start and end index
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
 
        // A range lying entirely inside the leading or trailing gaps is all gaps, so its width is
        // returned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
 
        // Example: with 3 leading gaps and trailing gaps starting at 10, the range 1 to 12 counts
        // 2 leading and 2 trailing gaps, and then only 3 to 9 is scanned.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
 
        // If '-' is not in the character set, no internal character can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) { //no characters used to indicate gap in character set
            return gapCount;
        }
 
        for(int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
 
        return gapCount;
    }
 
    /**
     * Without end gaps every index returns false, even one out of range. With end gaps, a negative
     * index or one at or past length() throws.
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
 
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        return false;
    }
 
    public boolean isGap(int index) {
        // charAt is checked only when the index is not an end gap, so internal '-' characters are
        // also counted as gaps.
        return isEndGap(index) || charAt(index) == '-';
    }
 
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }
 
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
 
}
