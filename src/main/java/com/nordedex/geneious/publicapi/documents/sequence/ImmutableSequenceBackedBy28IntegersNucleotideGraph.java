/*
 * Packs one nucleotide sequence with per-residue qualities into 28 int fields, 896 bits in all,
 * and decodes characters, qualities, end gaps and trims from those bits on demand. The layout
 * settings are static: the width of each length field, bits per residue, the state alphabet,
 * whether end gaps and trims exist, and the bit offsets derived from them. Every instance of this
 * class therefore shares one layout, and the static setters change decoding for all instances at
 * once. Each bit-level read goes through getInt and starts from getCharSequenceDataBitOffset,
 * stepping bitsPerChar per residue, with trim fields and then name data after the residue bits. A
 * residue value holds quality * statesLength + state index, and chromatogram queries report none.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/*
 * An implementation of NucleotideGraphSequenceDocument whose sequence data is packed into 28 integer fields.
 * It has qualities but no chromatogram values or chromatogram positions.
 */

class ImmutableSequenceBackedBy28IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * With end gaps, int 0 holds the whole leading gap count. When the static total length is -1,
     * int 1 holds this instance's total length and the low bits of int 2 hold the internal length;
     * otherwise the internal length is in the low bits of int 1. Without end gaps, the internal
     * length is in the low bits of int 0 and residue bits start right above it.
     */
    private int data1; //length data, then character data, then trim data, then name data.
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


    /**
     * Set through setNumberOfBitsUsedToStoreLengthStatic, which also derives lengthMask and
     * charDataBitOffset from it.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Must be wide enough for a state index plus quality times the number of states, since both
     * share one packed value per residue.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Recomputed by both setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic from the
     * current value of the other setting, so the two setters can be called in either order.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means a total length of 0, -1 means each instance keeps its own total in int 1, and any
     * other value is the total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Indexed by the decoded state value, so the order of this array decides which value means
     * which character.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy28IntegersNucleotideGraph() {
    }

    /**
     * Bit position p lies in getInt(p >> 5) at bit p & 31; every decoder below addresses the 28
     * fields this way.
     */
    @Override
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
            case 21: return data22;
            case 22: return data23;
            case 23: return data24;
            case 24: return data25;
            case 25: return data26;
            case 26: return data27;
            case 27: return data28;
            default : throw new IllegalArgumentException("invalid index "+index+". Expected less than 28");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Uses the same index mapping as getInt; an index outside 0..27 throws
        // IllegalArgumentException, so packed data cannot go past bit 895.
        switch(index) {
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
            case 21: data22 = data; return;
            case 22: data23 = data; return;
            case 23: data24 = data; return;
            case 24: data25 = data; return;
            case 25: data26 = data; return;
            case 26: data27 = data; return;
            case 27: data28 = data; return;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 28");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
            return 28;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at 28 fields, so any resize request throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

   @Override
   public boolean hasSequenceQualities() {
       // Always true here, so quality reads decode the part of each packed value above the state
       // index.
       return true;
   }
/* Chromatogram information: this implementation has none*/

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        // Chromatogram data is not stored, so value and position lookups throw, the has-methods
        // report false and the length is 0.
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
    /* Implementation of the compact sequence information*/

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
        // Resolves the static setting: 0 returns 0, -1 reads this instance's total from int 1, and
        // any other value is returned as is, e.g. a static 120 gives 120 for every instance.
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
		// Returns the raw static value, including the -1 marker, without reading int 1.
		return lengthOfSequenceIncludingEndGaps;
	}

    /*Get/set methods for static compact sequence information*/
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
        // Builds lengthMask as n one bits by doubling and adding one, e.g. n = 10 gives 1023, then
        // recomputes the residue offset with the current end-gap settings.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++)  {
            lengthMask = lengthMask * 2 + 1;
        }
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        // With end gaps the offset gains one int for the leading gap count, and a second int when
        // the total is -1. For example, 10 length bits with end gaps and a total of -1 put residue
        // data at bit 74.
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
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

    //methods for returning bits of data

    private int getTotalCharSequenceBits() {
        // Counts only the stored internal residues; end gaps are implied by the counts and take no
        // bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index goes straight to the packed data. Otherwise, indices before
        // the leading gaps and after the internal residues read as '-'. For example, with 3
        // leading gaps and 10 residues, index 5 reads residue 2 and index 13 reads '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) { //we're in the leading gaps
            return '-';
        }
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // A value at or above the number of states carries a quality, and the modulo strips it,
        // e.g. 4 states and value 13 give state index 1.
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Decodes a run of internal residues in one pass, keeping a cursor into the current int
        // instead of calling getDataForCharAt for each residue. An empty request returns before
        // any storage is read.
        if(sizeOfDataToGet == 0) {
          return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops the bits before the first residue and fills with zeros, so
        // currentInteger holds exactly currentBitsLeft meaningful low bits from here on.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) { //we're happy withing the same int...
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis; //this many bits need to come from the next int
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            // For example, 4 states and value 13 (binary 1101) split into state 1 and quality 3,
            // which matches 13 % 4 and 13 / 4.
            boolean useStateMask;
            int stateMask;
            int stateBits;
            //with 4, 8 or 16 states the state and quality can be split with a mask and a shift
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
                // A negative result means this residue straddles the boundary into the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) { //we're happy withing the same int...
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The bits left in the earlier int become the high part and the lowest
                    // bitsFromSecondInt bits of the next int become the low part, the same order
                    // getDataForCharAt uses. For example, 6 bits per residue with 2 bits left
                    // takes 4 bits from the next int and leaves 28 there.
                    int bitsFromSecondInt = -bitsLeftAfterThis; //this many bits need to come from the next int
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        // Quality is whatever lies above the state bits, and the byte cast keeps
                        // its low 8 bits.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // Other state counts are split with division and modulo, and quality is capped
                    // at 255, e.g. 5 states and value 23 give quality 4 and state 3.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }    
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads the bitsPerChar-wide packed value of an internal residue. When its last bit falls in
     * the next int, the bits left in the first int form the high part. For example, with 10 length
     * bits, no end gaps and 6 bits per residue, index 3 starts at bit 28, so bits 28-31 of int 0
     * are shifted left by 2 and bits 0-1 of int 1 are added.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1 ;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-int read as getDataForCharAt but for any width; the trim length fields are read
     * with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1 ;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow the last internal residue, e.g. residue data at bit 10 with 20
        // residues of 6 bits puts the trims at bit 130.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the leading and trailing trim fields, each one length field wide, so
        // with 10-bit lengths it moves from bit 130 to bit 150 when trims exist.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // End gaps count toward the length only when the layout has them; otherwise the length is
        // the number of stored residues.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap; without end gaps this equals the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

     @Override
     public boolean contains(char c) {
        // A character missing from the character set's case-sensitive lookup cannot be stored, so
        // it returns false without scanning the residues.
        if(c == '-' && hasEndGaps()) {//it contains gaps....
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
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
        // End-gap positions count toward '-'. When the character set includes '-', any '-' stored
        // among the internal residues is counted on top.
        if(c == '-' && hasEndGaps()) {//it contains gaps....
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
        // Chooses the int that holds the internal length from the layout (0 without end gaps, 1 or
        // 2 with them) and masks off the higher bits, which belong to residue data.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count fills all of int 0 whenever end gaps exist.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 100 with 5 leading gaps and 80 internal residues gives 15.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-wide field at the trim offset; the trailing trim is
        // the field right after it.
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
        // Bounds are checked against the length including end gaps, and end-gap positions have no
        // quality, so they return Integer.MIN_VALUE.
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
        index = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index counts internal residues only. Quality is the packed value divided by the
        // number of states, e.g. value 13 with 4 states gives 3.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // Returns the character code plus the quality shifted left by 8, e.g. 'G' (71) with
        // quality 30 gives 71 + 7680 = 7751.
        int data = getDataForCharAt(characterIndex);
        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result = result + (quality << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        // A range wholly inside the leading or trailing gaps counts in full. Otherwise the parts
        // that overlap end gaps are counted and clipped off, and the internal span is scanned only
        // if the character set can hold '-'. For example, 5 leading gaps, 10 residues and range
        // 3..18 add 2 and 3, then scan 5..14.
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
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for(int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps it returns false with no bounds check. Otherwise, only indices below
        // zero, or at or beyond length() past the trailing start, reach
        // throwIndexOutOfBoundsException.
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

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first; charAt then covers any '-' stored among the internal
        // residues.
        return isEndGap(index) || charAt(index) == '-';
    }

     @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored statically, so one accessor serves every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
