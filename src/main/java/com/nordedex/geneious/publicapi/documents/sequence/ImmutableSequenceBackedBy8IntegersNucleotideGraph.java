/*
 * Holds one immutable nucleotide sequence, with a quality for each residue, packed as a bit record
 * in eight int fields. The layout settings live in static fields that all instances share, and the
 * *Static setters fill them in: bits per length field, bits per character, end-gap mode, trims,
 * character set and name pattern. The record is laid out in this order: optional leading-gap count
 * and total-length ints, the internal length, the characters, optional leading and trailing trim
 * lengths, then name data. Each character is stored as one value that combines a state index and a
 * quality. getDataForCharAt and getData decode these values through getInt, and the char, quality,
 * counting and gap methods build on them. End gaps are not stored; they are made up as '-' from
 * the gap counts.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Every instance holds exactly 256 bits. Everything needed to read those bits is static, so every
 * instance of this class must be written with the same layout.
 */
class ImmutableSequenceBackedBy8IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph{
    
    /**
     * Bit n of the record is bit (n & 31) of the (n >> 5)th field in getInt order, so bit 0 is the
     * lowest bit of data1.
     */
    private int data1,data2,data3,data4,data5,data6,data7,data8;
    //None of the data below this line will be serialized.
    private static int numberOfBitsUsedToStoreLength, bitsPerCharIncludingQuality, lengthMask, charDataBitOffset;
    private static boolean hasEndGaps, hasTrims; 
    /**
     * A value of zero means there is no total length. Minus one means each instance keeps its own
     * total in the second int. Any other value is one total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * The accessor setter and getter are the only code here that reads or writes this field.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy8IntegersNucleotideGraph() {
    }
    
    @Override
    public int getInt(int index) {
        // Maps indexes 0 to 7 onto the eight fields; any other index throws, since storage never
        // grows.
        switch(index) {
            case 0: return data1;
            case 1: return data2;
            case 2: return data3;
            case 3: return data4;
            case 4: return data5;
            case 5: return data6;
            case 6: return data7;
            case 7: return data8;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
        }
    }
    
    
    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0: data1 = data; break;
            case 1: data2 = data; break;
            case 2: data3 = data; break;
            case 3: data4 = data; break;
            case 4: data5 = data; break;
            case 5: data6 = data; break;
            case 6: data7 = data; break;
            case 7: data8 = data; break;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 8");
        }
    }
    
    @Override
    public int getNumberOfIntegersOfStorage() {
        return 8;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
    
    @Override
    public boolean hasSequenceQualities() {
        return true;
    }
    
    /**
     * No trace data is held. The two chromatogram lookups throw UnsupportedOperationException, the
     * has-checks return false and the length is zero.
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition)
            throws IndexOutOfBoundsException {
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
        // Zero returns zero. Minus one reads the per-instance total from the second int. Any other
        // value is returned as the shared total.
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
        // Caches the state array so that readers can index it directly.
        characters = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of all ones; for example, 5 bits gives 1, 3, 7, 15, 31. Zero bits leaves
        // the mask at 0.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Both this method and setHasEndGapsStatic recompute the offset from the current values,
        // so they work in either order as long as both run before any read. Example: with 16
        // length bits, end gaps and minus one, the offset is 16+32+32=80. Int 0 holds the leading
        // gaps, int 1 the total, the low 16 bits of int 2 the internal length, and characters
        // start at bit 80.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0);
    }
    
    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Uses the same formula as the length-bits setter, so the offset reflects whichever of the
        // two ran last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0);
    }
    
    @Override
    protected void  setHasTrimsStatic(boolean _hasTrims) {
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
     * Only internal characters take space; end gaps cost no bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }
    
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }
    
    @Override
    public char charAtIgnoringEndGaps(int index) {
        // A stored value is stateIndex + quality * states.length. Values below the state count
        // have quality zero; otherwise the modulo strips the quality. With 4 states, value 9 gives
        // state 1.
        final int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }
    
    
    
    @Override
    public void getData (int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte [] qualities, int offsetIntoDataArrays) {
        // Returning here before any read means the start index is never checked for an empty
        // request.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        
        // The int index is the starting bit divided by 32. Shifting by the offset within that int
        // puts the next character's bits at the bottom, and currentBitsLeft counts the bits still
        // unread in that int.
        int currentIntegerIndex = startingBit >> 5;
        
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        
        
        // For example, 6 bits per character gives a mask of 63.
        int dataMask = (1 << bitsPerChar) - 1;
        
        char[] states = getStates();
        final int statesLength = states.length;
        
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for(int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                final int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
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
            // Any state count other than 4, 8 or 16 falls back to division and modulo. For powers
            // of two, masking and shifting give the same result.
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            //with a power-of-two state count the state and quality can be split by mask and shift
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
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                final int bitsLeftAfterThis = (currentBitsLeft - bitsPerChar);
                // The whole value fits in what is left of the current int: take the low bits, then
                // shift them away.
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The value straddles two ints. With 6 bits per character and 2 bits left,
                    // bitsFromSecondInt is 4: the 2 leftover bits become the high bits and the low
                    // 4 bits of the next int fill in below. This matches getDataForCharAt.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    // With 4 states, the value 46 gives state 46 & 3 = 2 and quality 46 >>> 2 =
                    // 11.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // With 5 states, the value 47 gives quality 9 and state 2. The quality is
                    // capped at 255 so it fits in the byte array.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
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
                // One increment per character keeps the characters and qualities aligned in both
                // arrays.
                offsetIntoDataArrays++;
            }
        }
    }
    
    /**
     * Random access to one stored value by internal index, which excludes end gaps. The value
     * spans at most two ints.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) -1;
            data1 &= dataMask;
            return data1;
        }
        // A width of 32 bits or fewer can cross at most one int boundary.
        assert(startingIntIndex == (finishIntIndex - 1));
        // Example: starting at bit 30 with 6 bits, the finish bit is 35, so 4 bits come from the
        // second int.
        final int bitsFromSecondInt = (finishBit & 31) + 1;

        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        // The remaining bits of the first int form the high part of the value and the second int's
        // low bits form the low part.
        return (data1 << bitsFromSecondInt) + data2;
    }
    
    /**
     * Uses the same two-int extraction as getDataForCharAt but with any width; the trim lengths
     * are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) -1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == (finishIntIndex - 1));
        final int bitsFromSecondInt = (finishBit & 31) + 1;

        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }
    
    
    @Override
    public int getTrimDataBitOffset() {
        // Trims follow the characters. With an offset of 16, 6 bits per character and 10
        // characters, trims start at bit 76.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
    
    @Override
    public int getNameDataBitOffset() {
        // When trims are present, two length-width fields come first. With 16 length bits, name
        // data starts at 76+32=108.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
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
        // This is the first index after the stored characters in gapped coordinates.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps on, '-' counts as present even if both gap counts are zero.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        // A character with no index in the set can never be stored, so the scan is skipped.
        if(indexByCharacter[c] < 0) {
            return false;
        }
        // Scans internal characters only; end gaps were handled above.
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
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
            // The total minus the internal length equals the number of leading plus trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 with no end gaps, int 1 with a shared
        // total, or int 2 with a per-instance total.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0)&getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count fills all of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are the total minus the leading gaps minus the internal length.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim comes first and the trailing trim immediately follows it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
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
        // Bounds are checked against the gapped length. End-gap positions have no quality and
        // return Integer.MIN_VALUE.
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
        index-=leadingGapsLength;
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
        // Dividing by the state count drops the state index. With 4 states, the value 46 gives
        // quality 11.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // Packs the character into the low 8 bits and the quality above them. 'C' with quality 20
        // gives 67 + 20*256 = 5187.
        int data = getDataForCharAt(characterIndex);
        int result;
        char[] states = getStates();
        final int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // Example: 3 leading gaps, 5 internal characters and a total of 10. countGaps(1,9) adds 2
        // leading gaps, sets the start to 3, adds 1 trailing gap, sets the end to 8, then scans 3
        // to 7. A range lying wholly in one gap region returns its full width.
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

        // Internal positions can be '-' only if '-' is a state in the set; otherwise the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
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

        // Bounds are checked only inside the gap regions; indexes in the stored region are not
        // checked here.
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
        // End gaps are found from the counts, without decoding. Otherwise the stored character is
        // tested for '-'.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }
    
    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
