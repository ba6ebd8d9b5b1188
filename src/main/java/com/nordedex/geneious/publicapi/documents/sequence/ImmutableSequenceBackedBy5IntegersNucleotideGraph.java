/*
 * Stores a nucleotide sequence with per-residue qualities packed into five int fields (160 bits),
 * while the layout parameters that all instances share live in static fields set through the
 * *Static setters. The bit stream starts with length fields, then holds each residue as one
 * bitsPerCharIncludingQuality-wide value, filled from the low bits of each int upward, then two
 * optional trim lengths, then name data from getNameDataBitOffset. getInt and setInt are the only
 * accessors of the five ints, and every decoder (getDataForCharAt, getIntegerFromBits, getData)
 * splits a bit position into an int index (bit>>5) and an offset (bit&31). Each packed value is
 * quality*states.length + state index, so the character is the remainder and the quality the
 * quotient. Positions inside the leading or trailing end gaps read as '-' and are not stored.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy5IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The five ints form one 160-bit store indexed 0-4 by getInt and setInt; bit n lives in int
     * n>>5 at offset n&31.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;

    //The below static variables are used to store the cached information about this sub-class.

    static private int numberOfBitsUsedToStoreLength;
    static private int bitsPerCharIncludingQuality;
    static private int lengthMask;
    /**
     * Bit where the first residue begins: the length-field width, plus 32 for the leading-gap int
     * when there are end gaps, plus 32 more for a stored total length when
     * lengthOfSequenceIncludingEndGaps is -1. Example: width 10 with end gaps and -1 gives 74.
     */
    static private int charDataBitOffset;
    static private boolean hasEndGaps;
    static private boolean hasTrims;
    /**
     * -1 means each instance keeps its total length in int 1, which pushes the residues 32 bits
     * further on; any other value is returned as the total for every instance.
     */
    static private int lengthOfSequenceIncludingEndGaps;
    static private char[] characters;
    static private SequenceCharacterSets.CharacterSet characterSet;
    static private Object namePattern;


    //Fields used to create instances of the class
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Held per class rather than per instance, and only written and read through
     * setConstructorAccessorStatic and getConstructorAccessorStatic.
     */
    private static ConstructorAccessor constructorAccessor;

    /**
     * Leaves all five ints at zero; their contents are filled afterwards through setInt.
     */
    public ImmutableSequenceBackedBy5IntegersNucleotideGraph() {
    }

    /**
     * Maps an index to one of the five fields; a negative index or one of 5 or more throws, so any
     * bit position beyond 159 fails here.
     */
    public int getInt(int index) {
        switch (index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 5");
        }
    }

    public void setInt(int index, int data) {
        switch (index) {
            case 0 : data1 = data;break;
            case 1 : data2 = data;break;
            case 2 : data3 = data;break;
            case 3 : data4 = data;break;
            case 4 : data5 = data;break;
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than 5");
        }
    }

    /**
     * Fixed at five because the storage is five named fields rather than an array, which is also
     * why setNumberOfIntegersOfStorage always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 5;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so every packed value carries a quality above its state index.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram traces are stored: the has* queries return false, these getters throw
     * UnsupportedOperationException and the chromatogram length is 0.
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

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) return 0;
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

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

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    /**
     * Keeps both the set and its char array; the array index is the state number decoded from
     * packed values, so the array length is the divisor that splits state from quality.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits; for n = 3 it goes 1, 3, 7. For n = 32 it ends as -1,
        // with all bits set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Recomputed in both this setter and setHasEndGapsStatic so the offset is right whichever
        // of the two is called last.
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset =  getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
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
     * Bits taken by all stored residues; end gaps are not counted because they are not stored.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Maps a full-length index to a stored one by subtracting the leading gaps. Example: 3 leading
     * gaps and internal length 5: index 2 gives '-', index 4 gives stored residue 1, index 8 gives
     * '-'.
     */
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

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // The packed value includes the quality, so the state is the value modulo states.length;
        // values below the length skip the division. Example: 4 states and value 46 give
        // states[2].
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

    /**
     * Decodes a run of stored residues in one pass, keeping the current int and its count of
     * unread bits instead of recomputing each position as getDataForCharAt does. Characters and
     * qualities are written from offsetIntoDataArrays on; qualities may be null.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // Unsigned shifts bring the next unread bits to the bottom; once all 32 are consumed the
        // register is 0, so the split branch below takes nothing from it before loading the next
        // int.
        currentInteger = currentInteger>>>startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) -1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0;i < sizeOfDataToGet;i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    // A value split across two ints takes its high bits from the rest of the
                    // current int and its low bits from the bottom of the next. Example: 6 bits
                    // per char with 2 bits left: those 2 bits are shifted up by 4 and the next
                    // int's low 4 bits are added.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, modulo and division by the state count equal masking and
            // shifting. Example: 4 states and value 46 give state 46&3 = 2 and quality 46>>>2 =
            // 11, the same as 46%4 and 46/4.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            }else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            }else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0xF;
                stateBits = 4;
            }else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            // Same bit extraction as the loop above; only the split of each value into state and
            // quality differs.
            for(int i = 0;i < sizeOfDataToGet;i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                }else {
                    int quality = 0;
                    // For other state counts, values at or above the count carry a quality, found
                    // by division and capped at 255 before the byte store; the remainder is the
                    // state.
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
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

    /**
     * Method that will work for sequences with or without quality
     */
    int getDataForCharAt(int index) {
        // Reads one stored residue's packed value from its bit position, assuming it spans at most
        // two ints. Example: 6 bits per char at startingBit 30: bits 30-31 of int 0 become the
        // high 2 bits, shifted left 4, plus the low 4 bits of int 1.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;

        int startingBitOffset = startingBit&31;
        int data1 = getInt(startingIntIndex);
        // The unsigned shift leaves only the 32 - offset bits above the start, so when the value
        // crosses into the next int this part needs no mask.
        data1 = data1>>>startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) -1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex -1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        //&gets rid of the bits that are ahead of us
        data2 = data2 & (( 1<<bitsFromSecondInt)-1);
        return (data1<<bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt but for any bit position and width; used to read
     * the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;

        int startingBitOffset = startingBit&31;
        int data1 = getInt(startingIntIndex);
        data1 = data1>>>startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) -1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex -1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        //&gets rid of the bits that are ahead of us
        data2 = data2 & (( 1<<bitsFromSecondInt)-1);
        return (data1<<bitsFromSecondInt) + data2;
    }





    /**
     * Trim lengths follow the last residue. Example: length width 10, no end gaps, 6 bits per char
     * and 20 residues: residues start at bit 10, trims at 130, and with trims the name data at
     * 150.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * The two length-width trim fields are skipped only when hasTrims is true.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }else {
            return getInternalSequenceLength();
        }
    }
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * Returns true for '-' whenever end gaps are enabled, without checking their lengths;
     * characters absent from the set are rejected before scanning, since no stored residue can
     * decode to them.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0;i < length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps count as '-': total length minus stored length, that is leading plus
            // trailing gaps.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0;i < length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length sits in int 0 without end gaps, int 1 with end gaps and a shared total, and
        // int 2 when int 1 holds the total; the mask drops residue bits packed above it in the
        // same int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)&getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        // With end gaps int 0 holds the whole leading gap count, unmasked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 100, 10 leading gaps and 60 stored residues leave 30 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps()-getInt(0) -getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim sits right after the leading trim field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);

    }


    public int getSequenceLength() {
        return length();
    }

    /**
     * Indexes run over the full length; end-gap positions return Integer.MIN_VALUE instead of a
     * quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        // The quality is the quotient of the packed value by the state count; value 46 with 4
        // states gives 11.
        return data/getStates().length;
    }

    /**
     * Packs character and quality into one int as the character value plus the quality shifted
     * left 8. Example: 4 states and value 46 give states[2] + (11 << 8).
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }else {
            result = states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * A range lying inside the leading or trailing gaps is all gaps; otherwise the end-gap parts
     * are counted and cut off before scanning. Example: 3 leading gaps, 5 stored residues, range
     * 1-10: 2 leading and 2 trailing gaps are counted, then indexes 3-7 are scanned.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }

        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set no stored residue can be a gap, so the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for(int i = startIndex;i < endIndexExclusive;i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Out-of-range indexes reach throwIndexOutOfBoundsException only on the end-gap paths; without
     * end gaps any index returns false.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }else {
            if(index < getLeadingGapsLength()) {
                if(index < 0) {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }else if(index >= getTrailingGapsStartIndex()) {
                if(index >= length()) {
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
        }
        return false;
    }

    public boolean isGap(int index) {
        // isEndGap runs first, so end-gap positions never reach charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stored in a static field, so the value set here is shared by every instance.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
