/*
 * Stores one nucleotide sequence with per-residue quality values in fourteen int fields, read as
 * one 448-bit string, while the layout settings live in static fields shared by every instance of
 * the class. The static setters fix the layout: how many bits hold a length, whether end-gap and
 * trim fields exist, and the character set with its bits per residue. The bit string holds, in
 * order, the length fields, one packed code per residue, optional leading and trailing trim
 * lengths, then name data. Every reader (charAt, getData, quality and trim getters) turns a bit
 * offset into a getInt index and masks out the wanted bits.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings({"SuspiciousNameCombination", "MagicConstant"})
class ImmutableSequenceBackedBy14IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    // Bits are read from bit 0 of data1 upward, and data14 holds bits 416 to 447; getInt and
    // setInt map indexes 0 to 13 onto these fields.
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

    // The static fields below hold the layout for all instances, so every instance of this class
    // is decoded with the same settings.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    // Bit where the first residue code starts; recomputed by both
    // setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so it is correct once both
    // have run, in either order.
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // Zero makes the total length 0; -1 means each instance stores its total length in int 1; any
    // other value is the total length shared by every instance.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy14IntegersNucleotideGraph() {

    }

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
        }
        // Reached for any index outside 0 to 13, including a bit offset that runs past the last of
        // the fourteen fields.
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 14");
    }

    public void setInt(int index, int data) {
        switch (index) {
            case 0: data1 = data; break;
            case 1: data2 = data; break;
            case 2: data3 = data; break;
            case 3: data4 = data; break;
            case 4: data5 = data; break;
            case 5: data6 = data; break;
            case 6: data7 = data; break;
            case 7: data8 = data; break;
            case 8: data9 = data; break;
            case 9: data10 = data; break;
            case 10: data11 = data; break;
            case 11: data12 = data; break;
            case 12: data13 = data; break;
            case 13: data14 = data; break;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 14");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 14;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The number of storage ints is fixed by the fourteen fields, so it cannot be changed.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

    // No chromatogram data is stored; the chromatogram methods below report none or throw.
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
        // The three cases follow the static value: 0, the -1 marker that reads int 1, or the
        // shared fixed length.
        if(lengthOfSequenceIncludingEndGaps  == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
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
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality){
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // Builds a mask of the low n bits: for example, 10 bits gives 1023, and 32 bits wraps
        // round to -1, which has every bit set.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i =0; i< numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Residue codes follow the length bits plus 32 bits for the leading-gap count, plus
        // another 32 when the total length is stored per instance; with 10 length bits and a
        // shared total the codes start at bit 42.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? (32 + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0)) : 0);
    }

    @Override
    public void setHasEndGapsStatic(final boolean _hasEndGaps, final int _lengthOfSequenceIncludingEndGaps) {
        ImmutableSequenceBackedBy14IntegersNucleotideGraph.hasEndGaps = _hasEndGaps;
        ImmutableSequenceBackedBy14IntegersNucleotideGraph.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? (32 + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0)) : 0);
    }

    @Override
    protected void setHasTrimsStatic(final boolean _hasTrims) {
        ImmutableSequenceBackedBy14IntegersNucleotideGraph.hasTrims = _hasTrims;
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

    // With end gaps, indexes before the leading gaps or past the internal residues read as '-';
    // other indexes are shifted back by the leading-gap count before decoding.
    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength){
                return charAtIgnoringEndGaps(index);
            }
            else {
                return '-';
            }
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A code packs quality times the state count plus the state index, so the remainder picks
        // the character: with 4 states, code 22 gives index 2.
        if (data < states.length){
            return states[data];
        }
        else {
            return states[data %states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns at once for an empty request, so no storage int is read.
        if(sizeOfDataToGet == 0) {
            return;
        }
        
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;//divide by 32
        int startBitOffset = startingBit&0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        // Drops the bits before the first code, so the next code always sits in the low bits of
        // currentInteger and currentBitsLeft counts what remains.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        final int dataMask = (1<<bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // With no quality data, the quality array is zero-filled and each code is used
            // directly as a state index.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i =0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {//simple case. One int contains all the data
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // A code split across two ints takes its high part from the bits left in this
                    // int and its low part from the low bits of the next int, the same order used
                    // by getDataForCharAt.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData= currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states the state index is the low log2(n) bits of the code and the
            // quality is the rest, which matches the division and remainder used for other state
            // counts.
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
                useStateMask = false;
                stateBits = 0;
                stateMask = 0;
            }

            for(int i =0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {//simple case. One int contains all the data
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData= currentInteger << bitsFromSecondInt;

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        // Quality is the code shifted right by the state bits and cast to a byte,
                        // with no clamping in this branch.
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // Codes below the state count carry quality 0; larger quality values are
                    // capped at 255 before the cast to byte.
                    if(thisData >= statesLength) {
                        quality = thisData /statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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

    // Decodes the raw code of internal residue index, which ignores end gaps. With 6 bits per code
    // and an offset of 10, index 3 starts at bit 28 and ends at bit 33, so it takes 4 high bits
    // from int 0 and the 2 low bits of int 1.
    int getDataForCharAt(int index){

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex ) {
            //no second integer
            int dataMask = (1<<bitsPerChar)-1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            // A code is never wider than 32 bits, so it spans at most two adjacent ints.
            assert startingIntIndex == finishIntIndex - 1 ;
            int bitsFromSecondInt = (finishBit & 0x1f)+1;

            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    // Reads numberOfBits bits starting at startingBit, using the same two-int rule as
    // getDataForCharAt; the trim getters use it for their length fields.
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&0x1F;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex ) {
            //no second integer
            int dataMask = (1<<numberOfBits)-1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1 ;
            int bitsFromSecondInt = (finishBit & 0x1f)+1;

            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths come straight after the last residue code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each as wide as a length field, or directly
        // follows the residues when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() * 2 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    // Without end gaps, '-' is found only if it occurs among the residues. A character with no
    // valid index in the character set cannot be stored, so it returns false without a scan.
    public boolean contains(char c) {
        if(c == '-') {
            if(hasEndGaps()) {
                return true;
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] >= 0) {
                int length = getInternalSequenceLength();
                for(int i=0;i<length;i++) {
                    if(charAtIgnoringEndGaps(i) == c) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-') {
            if(hasEndGaps()) {
                // Each end-gap position counts as one '-', added to any '-' found among the
                // internal residues.
                count+=length() - getInternalSequenceLength();
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] >= 0) {
                int length = getInternalSequenceLength();
                for(int i=0;i<length;i++) {
                    if(charAtIgnoringEndGaps(i) == c) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in int 0 without end gaps, in int 1 when the total length is
        // shared, and in int 2 when int 1 holds the total length; masking keeps only the length
        // bits, because residue codes share the rest of that int.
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
        // Trailing gaps are whatever part of the total length is not leading gaps or residues.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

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
        // The trailing trim length is stored straight after the leading trim length, in a field of
        // the same width.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    /**
     * @return the length of the sequence graph
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * Get the quality value for the specified residue.
     *
     * @param index residue index.
     * @throws java.lang.IndexOutOfBoundsException if the index is not between 0 and the length of the sequence minus 1
     * @throws UnsupportedOperationException       if there are no sequence qualities
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the total length, end gaps included; end-gap positions
        // return Integer.MIN_VALUE instead of a quality.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if (index < internalLength){
                return getSequenceQualityIgnoringEndGaps(index);
            }
            else {
                return Integer.MIN_VALUE;
            }
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the code divided by the state count: with 4 states, code 22 gives 5.
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength){
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        // Packs the character in the low bits and the quality from bit 8 up: with 4 states, code
        // 22 gives states[2] plus 5 shifted left by 8, which is 1280.
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that ends before the residues, or starts at or past the trailing gaps, is all
        // gaps, so its length is returned.
        if(endIndexExclusive<getLeadingGapsLength()) {
            return endIndexExclusive-startIndex;
        }
        if(startIndex>=getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }
        // Otherwise the end-gap parts are counted and cut off. With 3 leading gaps and 5 residues,
        // countGaps(1, 10) adds 2 and 2, then scans indexes 3 to 7.
        if(startIndex<getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive>getTrailingGapsStartIndex()) {
            gapCount+=endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive=getTrailingGapsStartIndex();
        }
        //otherwise
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int index=startIndex;index<endIndexExclusive;index++) {
                if(charAt(index) == '-') {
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
        // Bounds are checked only inside the gap regions, for a negative index or one at or past
        // the total length.
        if(index<getLeadingGapsLength()) {
            if(index<0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index>=getTrailingGapsStartIndex()) {
            if(index>=length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The short-circuit skips charAt for end gaps, which isEndGap already bounds-checks.
        return isEndGap(index) || charAt(index)=='-';

    }


    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is kept in a static field, so one value serves every instance of this
        // class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
