/*
 * Stores one nucleotide sequence with per-residue quality values, packed into seven int fields
 * (224 bits), and decodes residues, qualities, end gaps and trims from those bits. The layout is
 * described by static fields shared by every instance of the class, set through the methods ending
 * in Static, so all instances share one layout and it must be set before any instance is read. The
 * bits hold the length fields first, then residue codes packed from the low bit of each int
 * upward, then optional leading and trailing trim lengths, then name data. All reads go through
 * getInt. getDataForCharAt and getData pull out raw residue codes, and charAt, the quality getters
 * and the counting methods split each code into a state index and a quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy7IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The seven ints of storage; getInt and setInt map index 0 to data1 through index 6 to data7.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    
    /**
     * Width in bits of the stored internal sequence length; each trim length uses the same width.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of each packed residue code, which holds both the state index and the quality.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means no end gaps, -1 means each instance stores its own total length in int 1, and any
     * other value is the total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy7IntegersNucleotideGraph() {
       
    }

    /**
     * Any index outside 0 to 6 throws, so bit offsets computed from the static layout must stay
     * below 224.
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
           default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    public void setInt(int index, int data) {
        switch(index) {
           case 0:  data1 = data; return;
           case 1:  data2 = data; return;
           case 2:  data3 = data; return;
           case 3:  data4 = data; return;
           case 4:  data5 = data; return;
           case 5:  data6 = data; return;
           case 6:  data7 = data; return;
           default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
        }
    }

    /**
     * @see ImmutableSequenceImplementation#getCharSequenceDataBitOffset()
     * @see ImmutableSequenceImplementation#getTrimDataBitOffset()
     */
    public int getNumberOfIntegersOfStorage() {
        // Seven ints give 224 bits, which must hold the length fields, all residue codes, the trim
        // lengths and the name data.
        return 7;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The storage size is fixed by the seven fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is kept, so the chromatogram methods report none, return zero or throw.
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

    /**
     * Returns 0 when there are no end gaps, reads the per-instance total from int 1 when the
     * static value is -1, and otherwise returns the shared static total.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        //if no end gaps, then lengthOfSequenceIncludingEndGaps will be zero
        if(lengthOfSequenceIncludingEndGaps==0) {
            return 0;
        }
        //if sequenceLengthIncludingEndGaps isn't available from static fields, then we need to read it
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw static value, including the 0 and -1 markers that
     * getLengthOfSequenceIncludingEndGaps resolves.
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
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.namePattern = _namePattern;
    }

    /**
     * The state array comes from the character set, and its length decides how getData and the
     * quality getters split each residue code.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.characterSet = _characters;
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.characters = _characters.getCharacterSet();
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of n low one bits; for n = 20 the loop gives 0xFFFFF (1048575).
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        //addition of variable length int here is necessary as if end gaps are fixed length, then we won't set sequence length including end gaps, whereas if end gaps aren't fixed length
        //then we will
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                            (hasEndGaps ? 32 : 0) +
                            (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    /**
     * The second argument follows the same 0 and -1 convention as
     * lengthOfSequenceIncludingEndGaps.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.hasEndGaps = _hasEndGaps;
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        //addition of variable length int here is necessary as if end gaps are fixed length, then we won't set sequence length including end gaps, whereas if end gaps aren't fixed length
        //then we will
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                            (hasEndGaps ? 32 : 0) +
                            (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.hasTrims = _hasTrims;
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
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions inside the end gaps are '-' without reading storage. With 3 leading gaps, 10
     * internal residues and a total of 16, index 5 reads internal residue 2 and index 14 returns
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
        // values at or above the number of states also carry a quality value
        if (data < states.length) {
            return states[data];
        }
        else {
            // The code is quality times the state count plus the state index, so with 4 states a
            // code of 46 gives state 2 (46 % 4).
            return states[data % states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet consecutive residues starting at an internal index, which does not
     * count leading gaps, into the byte arrays from offsetIntoDataArrays. It walks the bits once
     * instead of calling getDataForCharAt per residue, and qualities may be null.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) return;

        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // Bit position divided by 32 picks the int, and the low five bits give the offset within
        // it.
        int currentIntegerIndex = (startingBit) >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shifts keep the next unread code in the low bits, and currentBitsLeft
        // counts how many valid bits remain.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1<<bitsPerChar)-1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {//only one integer is needed for this data
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {//two integers are needed for this data
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits left in this int form the high part of the code, and the low
                    // bitsFromSecondInt bits of the next int are added below them. When no bits
                    // are left, currentInteger is already zero and the whole code comes from the
                    // next int.
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For power-of-two state counts, a mask and a shift split the code. With 4 states,
            // code 46 (binary 101110) gives state 2 and quality 11.
            if(statesLength == 4) {//state is in the low 2 bits, quality in the bits above
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {//state is in the low 3 bits, quality in the bits above
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16) {//state is in the low 4 bits, quality in the bits above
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
                if (bitsLeftAfterThis >= 0) {//only one integer is needed for this data
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {//two integers are needed for this data
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // For other state counts, the code is split by division. The quality is capped
                    // at 255 before it is narrowed to a byte.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads one residue code by its internal index. With 7 bits per code and an offset of 20,
     * index 1 spans bits 27 to 33: five bits come from the top of int 0 and two from the bottom of
     * int 1, and the result is (int0 >>> 27) << 2 plus (int1 & 3).
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {//data is in one integer
            int dataMask = (1<<bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }
        else {//data is in two integers
            assert startingIntIndex == finishIntIndex - 1;
            // The finish bit's position within its int, plus one, is how many low bits come from
            // the second int.
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Does the same two-int extraction as getDataForCharAt for a given start bit and width; the
     * trim getters use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {//data is in one integer
            int dataMask = (1<<numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }
        else {//data is in two integers
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }
    
    /**
     * Trim lengths follow straight after the last residue code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
    /**
     * When trims are present, two length-width fields come before the name data.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps, the length includes the leading and trailing gaps; without them, it is just
     * the stored residue count.
     */
    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * With end gaps, '-' is always present. A character with no index in the character set cannot
     * be stored, so it returns false without scanning the residues.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        } else if (indexByCharacter[c] < 0) {
            return false;
        } else {
            int length = getInternalSequenceLength();
            for(int i=0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts end gaps toward '-' as total length minus internal length, then scans the stored
     * residues only if the character set has an index for c.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        } else if (indexByCharacter[c] < 0) {
            return count;
        } else {
            int length = getInternalSequenceLength();
            for(int i=0; i < length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
    }

    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 with a shared total, or in
        // int 2 when int 1 holds the total; only its low lengthMask bits are used.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1 : 0 ) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With a total of 16, 3 leading gaps and 10 internal residues, this gives 3 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim length is the first length-width field after the residue codes.
     */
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
        // The trailing trim length follows the leading one, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions inside the end gaps have no quality and return Integer.MIN_VALUE; the range check
     * uses the full length, including gaps.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the residue code divided by the state count, matching the split in
        // getData.
        return data / getStates().length;
    }

    /**
     * Packs the character into the low bits and the quality shifted left by 8; 'G' (71) with
     * quality 30 gives 71 + 7680 = 7751.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if (data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result = result + (quality << 8);
        }
        return result;
    }

    /**
     * A range lying entirely within the leading or trailing gaps counts as all gaps. Otherwise,
     * the parts inside the end gaps are counted arithmetically and the range is clipped to the
     * stored residues. With 3 leading gaps and trailing gaps from 13, the range 1 to 15 adds 2 + 2
     * and then scans 3 to 12.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // If the character set has no index for '-', no stored residue can be a gap, so the scan
        // is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }

        for (int i = startIndex; i < endIndexExclusive; i++) {
            // charAt takes full indices, so the clipped range still maps through the leading gaps.
            if (charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Out-of-range indices are reported only when they fall on the gap side of a boundary,
     * negative or at least length(); indices between the end gaps just return false.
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

    /**
     * End gaps are checked first, so charAt is called only for positions outside them.
     */
    public boolean isGap(int index) {
        return (isEndGap(index) || charAt(index) == '-');
    }

    /**
     * The accessor is kept in a static field, so all instances share it.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        ImmutableSequenceBackedBy7IntegersNucleotideGraph.constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
