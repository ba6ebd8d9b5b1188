/*
 * Holds a nucleotide sequence with per-residue quality in seventeen int fields that together act
 * as one packed 544-bit store, and decodes residues, qualities, end gaps and trims from it. Every
 * read goes through getInt, and getDataForCharAt, getIntegerFromBits and getData pull out bit
 * fields that may straddle two ints. The layout is held in static fields, so all instances share
 * one configuration, which the static setters must fill in before any instance is decoded. The
 * store holds, in order: optional end-gap header ints, a length field, packed characters, two
 * optional trim lengths, then name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each residue is packed as quality times the number of states plus the state index, in
 * getBitsPerCharIncludingQuality bits. Chromatogram queries report no data, and
 * getChromatogramValue and getChromatogramPositionForResidue throw UnsupportedOperationException.
 */
@SuppressWarnings("ALL")
class ImmutableSequenceBackedBy17IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Storage words 0 to 16, in getInt order; bit fields fill each int from its low bit upward and
     * continue into the next int.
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
    /**
     * Layout shared by every instance of this class; the static setters below write it and the
     * instance methods only read it.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero makes getLengthOfSequenceIncludingEndGaps report 0, and -1 means each instance stores
     * its own total in int 1. Any other value is a total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy17IntegersNucleotideGraph() {
    }

    @Override
    public int getInt(int index) {
        // Maps index 0 to 16 onto data1 to data17; any other index, including a negative one,
        // throws.
        switch(index)  {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Same mapping as getInt, so a value written at index i is read back by getInt(i).
        switch(index)  {
            case 0:
                this.data1 = data;
                return;
            case 1:
                this.data2 = data;
                return;
            case 2:
                this.data3 = data;
                return;
            case 3:
                this.data4 = data;
                return;
            case 4:
                this.data5 = data;
                return;
            case 5:
                this.data6 = data;
                return;
            case 6:
                this.data7 = data;
                return;
            case 7:
                this.data8 = data;
                return;
            case 8:
                this.data9 = data;
                return;
            case 9:
                this.data10 = data;
                return;
            case 10:
                this.data11 = data;
                return;
            case 11:
                this.data12 = data;
                return;
            case 12:
                this.data13 = data;
                return;
            case 13:
                this.data14 = data;
                return;
            case 14:
                this.data15 = data;
                return;
            case 15:
                this.data16 = data;
                return;
            case 16:
                this.data17 = data;
               return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 17;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The storage size is fixed at 17 ints, so resizing is always refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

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
        // Example: a static value of 250 is returned for every instance, while -1 makes each
        // instance return its own int 1.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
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
        // Caches the state array, which charAtIgnoringEndGaps indexes with the decoded value or
        // that value modulo the array length.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of numberOfBitsUsedToStoreLength low one bits; for 10 bits the loop yields
        // 1, 3, 7 and so on up to 1023.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Characters start after the length field, plus one header int when end gaps are present,
        // plus a second when the total length is stored per instance. For 10 length bits in that
        // mode: 10 + 32 + 32 = 74, which is bit 10 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both this method and setNumberOfBitsUsedToStoreLengthStatic recompute the offset from
        // the current value of the other setting, so the offset is only final once both have been
        // called.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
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
        // Width of the packed character block, for example 6 bits times 20 residues = 120 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();

    }

    @Override
    public char charAt(int index) {
        // Positions before getLeadingGapsLength and at or after the end of the internal residues
        // read as '-'; other positions are shifted back by the leading gap count.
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
        // A value below the state count has zero quality; a larger value is reduced modulo the
        // state count, which drops the quality part.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @SuppressWarnings({"PointlessArithmeticExpression"})
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning early also skips the getInt call below, which would otherwise read the word
        // holding the first character even when nothing is requested.
        if(sizeOfDataToGet == 0) {  //a length-zero sequence is theoretically allowed
            return;
        }
        
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, start index 5 with 6 bits per char and offset 74 gives bit 104, which is
        // bit 8 of int 3. The first word is pre-shifted so that its next field sits in the low
        // bits.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);

        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        int dataMask = (1 << bitsPerChar)-1; 
        // The byte array parameter named characters shadows the static state table, so the states
        // are taken from getStates().
        char[] states = getStates();

        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i < sizeOfDataToGet; i++) {                
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++]=(byte) states[thisData];
            }
        }
        else {
            // space optimisations for when we have sequence quality
            boolean useStateMask;
            int stateMask;
            int stateBits;
            if(statesLength == 4){
                useStateMask = true;
                stateMask = 0x03; // mask to find nucleotide from bits
                stateBits = 2; // how many bits to shift to find quality
            }
            else if(statesLength == 8){
                useStateMask = true;
                stateMask = 0x07; // mask to find nucleotide from bits
                stateBits = 3; // how many bits to shift to find quality
            }
            else if(statesLength == 16){
                useStateMask = true;
                stateMask = 0x0F; // mask to find nucleotide from bits
                stateBits = 4; // how many bits to shift to find quality
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                // A field that does not fit the bits left in the current word takes its high part
                // from those leftover bits and its low part from the next word. With 4 bits left
                // and 6 bits per char, bitsFromSecondInt is 2, and 30 bits of the next word remain
                // afterwards.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {
                    // Example with 4 states: a value of 46 gives state 46 & 3 = 2 and quality 46
                    // >>> 2 = 11, the same as 46 % 4 and 46 / 4.
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // For other state counts the quality is found by division and capped at 255 so
                    // it fits the byte array; with 5 states a value of 23 gives quality 4 and
                    // state 3.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays]=(byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays]=(byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: index 3 with 6 bits per char and offset 10 gives bits 28 to 33. That is four
        // bits from the top of int 0 placed high, and bitsFromSecondInt = (33 & 31) + 1 = 2 low
        // bits from int 1.
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = (startingBit) & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 = data1 & dataMask;
            return data1;
        }

        // A field is at most 32 bits wide here, so it spans at most two consecutive words.
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // Works the same as getDataForCharAt, but on any bit position and width; it is used to
        // read the two trim lengths.
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 = data1 & dataMask;
            return data1;
        }

        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt)-1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the character block directly, for example 74 + 120 = 194.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two trim lengths of getNumberOfBitsUsedToStoreLength bits each come before the name
        // data, so with 10-bit lengths the name starts 20 bits later.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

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

    @Override
    public boolean contains(char c) {
        // With end gaps present, '-' is always reported even if the internal residues contain no
        // gap character.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        // Characters outside the set's case-sensitive lookup table, or mapped to a negative index,
        // cannot be stored, so the residue scan is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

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
            // End-gap positions count as '-', and '-' characters inside the internal residues are
            // added by the scan below when the set contains '-'.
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

        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }


    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low getLengthMask bits of int 0, or of int 1 or 2 after
        // the end-gap header; the character data shares the rest of that word.
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }

        // With end gaps present, the whole of int 0 holds the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 30 with 3 leading gaps and 20 internal residues leaves 7 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset, and the trailing
        // trim is the field right after it.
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
        // Indices are checked against the length including end gaps; end-gap positions report
        // Integer.MIN_VALUE rather than a quality.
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
        // Integer division by the state count strips the state index and leaves the quality, for
        // example 46 / 4 = 11.
        return data / (getStates().length);
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);

        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // The character fills the low bits and the quality is shifted up by 8, so 'G' with
            // quality 11 gives 'G' + 11 * 256.
            result += (quality << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that lies wholly in the leading or trailing gaps is all gaps. Otherwise the
        // end-gap parts are counted, and the range is clipped to the internal residues before they
        // are scanned.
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

        // The scan runs only when '-' is in the character set; the loop uses padded coordinates,
        // which charAt maps back to internal ones.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }
    
    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps())
            return false;

        if (index < getLeadingGapsLength()) {
            // A position is an end gap if it is below the leading gap count or at or after
            // getTrailingGapsStartIndex. Negative indices and indices at or beyond length() are
            // passed to throwIndexOutOfBoundsException.
            if (index < 0)
                throwIndexOutOfBoundsException(index);
            return true;
        }

        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length())
                throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        if (isEndGap(index))
            return true;

        // A position that is not an end gap is a gap only if its stored character is '-'.
        return charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // The accessor is static, so one accessor serves every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
