/*
 * Represents an immutable nucleotide sequence with per-residue quality, whose stored lengths,
 * optional end-gap counts, residue codes and trim lengths are bit-packed into eleven int fields
 * per instance. All layout parameters (length width, bits per residue, character set, end-gap and
 * trim flags, a shared total length) are static, so every instance of this class shares one
 * layout, and the static setters must run before any instance is read. Reads go through getInt,
 * which maps indexes 0 to 10 onto the fields. charAt, getData and the quality getters start at
 * getCharSequenceDataBitOffset and decode each residue value as quality times the state count plus
 * the state index. End-gap positions are answered from the leading-gap count and internal length,
 * without touching the packed residues.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy11IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The eleven ints give 352 bits; bit n lives in int n>>5 at position n&31, and how those bits
     * are laid out depends on the static settings below.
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

    /**
     * Width of each stored length; trim lengths use the same width.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;  //used for masking off length data
    /**
     * Start of residue data, e.g. 10 length bits with end gaps and a per-instance total gives
     * 10+32+32 = 74, which is int 2, bit 10.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * When -1 each instance keeps its total in int 1; when 0 the total reported is 0; any other
     * value is the total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy11IntegersNucleotideGraph() {
    }


    /**
     * Any index outside 0 to 10 throws, so a bit offset past 351 fails here rather than reading
     * other data.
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
            case 7: return data8;



            case 8: return data9;
            case 9: return data10;



            case 10: return data11;


            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 11");
        }
    }

    public void setInt(int index, int data) {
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


            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 11");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 11;
    }

    /**
     * Storage is fixed at eleven fields, so resizing is refused.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so every decoder here splits each residue value into a state index and a
     * quality.
     */
    public boolean hasSequenceQualities() {

        return true;
    }


    /**
     * No chromatogram data is stored; the chromatogram getters either throw or report absence and
     * zero length.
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
        // A shared total of 0 is reported as 0 unchanged.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            // A total of -1 means this instance's own total is read from int 1.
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

    protected void setCompactNamePatternStatic(Object _namePattern) {


        namePattern = _namePattern;
    }

    /**
     * bitsPerCharIncludingQuality must be wide enough for the largest quality times the state
     * count plus the largest state index.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }


    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i< numberOfBitsUsedToStoreLength; i++) {
            // Appends a 1 bit on each pass, e.g. 10 bits gives 1023.
            lengthMask = (lengthMask * 2) + 1;
        }
        // Both this setter and setHasEndGapsStatic recompute the offset, so whichever runs last
        // sees the other's value and the offset is right once both have been called.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0)  + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ?32:0);
    }


    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {

        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0)  + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ?32:0);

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
     * Total bits taken by the internal residues, used to find where the trim data starts.
     */
    private int getTotalCharSequenceBits() {
        return (getBitsPerCharIncludingQuality() * getInternalSequenceLength());
    }

    /**
     * Returns the character of the Sequence at index
     */
    public char charAt(int index){
        //please keep charAt() in synch with charAtIgnoringEndGaps().
        if (!hasEndGaps()) {
            return  charAtIgnoringEndGaps(index);
        }
        // Example: with 3 leading gaps and 5 internal residues, indexes 0 to 2 give '-', 3 to 7
        // map to internal 0 to 4, and 8 onward give '-'.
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

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Values at or past the state count carry a quality in their high part, so the remainder
        // picks the state.
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

      /**
       * Decodes sizeOfDataToGet consecutive internal residues, starting at internalStartIndex,
       * into characters and, when given, qualities, writing from offsetIntoDataArrays; it walks
       * the packed ints once instead of calling getDataForCharAt per residue.
       */
      public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Example: 5 bits per char at offset 74, index 3, gives bit 89, which is int 2 at bit
        // offset 25.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;

        int startBitOffset = startingBit & 0x1f;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves the next residue in the low bits, with zeros above the
        // currentBitsLeft remaining bits.
        currentInteger = currentInteger >>> startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;



        int thisData;
        int bitsFromSecondInt;
        int dataMask;

        // Low-bit mask for one residue value, e.g. 5 bits gives 31.
        dataMask = ((1 << bitsPerChar)-1);
        char[] states = getStates();

        int statesLength = states.length;


        boolean hasQuality = hasSequenceQualities();


        if(!hasQuality) {
            // Without qualities, any qualities array is zeroed and each value indexes the states
            // directly.
            if(qualities != null) {
                java.util.Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {

                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    thisData = (currentInteger & dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //getting bits from second int
                    bitsFromSecondInt = -bitsLeftAfterThis;

                    // A value split across two ints keeps the first int's remaining bits as its
                    // high part, matching getDataForCharAt; e.g. 5 bits with 3 left takes those 3
                    // bits shifted up by 2, then adds the next int's low 2 bits.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }


                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            //we either have a power of two, and can do bitwise ands, or we have to do slow divide and modulo
            boolean useStateMask = false;
            int stateMask=0;
            int stateBits=0;

            // For 4, 8 or 16 states, the state is the low bits and the quality is the rest, so a
            // mask and a shift replace division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;

            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {

                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    thisData = (currentInteger & dataMask);
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //getting bits from second int
                    bitsFromSecondInt = -bitsLeftAfterThis;

                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt)-1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    // Example: with 4 states a value of 22 gives state 22&3 = 2 and quality 22>>>2
                    // = 5.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                 } else {
                    int quality = 0;

                    // Values below the state count have quality 0; larger ones are split by
                    // division and the quality is capped at 255 before the byte cast.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }

        }
    }

     /**
      * Reads the raw value of internal residue index, combining two adjacent ints when the value
      * crosses an int boundary; no bounds check is made against the sequence length.
      */
     int getDataForCharAt(int index){
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }

        // A value may span at most two ints, which needs bitsPerChar to be no more than 32.
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        int mask = ((1 << bitsFromSecondInt) - 1);
        data2 &= mask;

        // Example: 6 bits at bit 60 ends at bit 65; the 4 bits from int 1 are shifted left by 2
        // and the low 2 bits of int 2 are added.
        return  (data1 << bitsFromSecondInt) + data2;

    }


    /**
     * Same decoding as getDataForCharAt for an arbitrary bit position and width; the trim getters
     * use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }

        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;
        int data2 = getInt(finishIntIndex);
        int mask = ((1 << bitsFromSecondInt) - 1);
        data2 &= mask;

        return  (data1 << bitsFromSecondInt) + data2;

    }



    /**
     * Trim data starts immediately after the last residue bit.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim lengths when trims are present, or sits right after the
     * residues when they are not.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * @return Returns the length of the Sequence, including end gaps.
     */
    public int length(){
        // With end gaps the reported length is the total including them; otherwise it is the
        // internal length read from int 0.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * @return the index, from 0-based left of start of trailing gaps within the sequence
     * (ie same as the index one place further than the last index of the internal sequence);
     * convenience method.  Note that it does not depend on whether trimmed status is
     * respected or not.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Returns true if the Sequence contains character c, else false.
     */
    public boolean contains(char c){
        // Every end gap is '-', so this answers without scanning.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        // A character with no index in the set cannot be stored, so the scan over the internal
        // residues is skipped.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] >= 0) {
                int length = getInternalSequenceLength();
                for (int i = 0; i < length; i++) {
                    if (charAtIgnoringEndGaps(i) == c) {
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Returns the number of occurances of character c in the Sequence
     */
    public int count(char c){
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // End gaps all count as '-': total length minus internal length.
            count+=length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] >= 0) {
                int length = getInternalSequenceLength();
                for (int i = 0; i < length; i++) {
                    if (charAtIgnoringEndGaps(i) == c) {
                        count++;
                    }
                }
            }
        }
        return count;
    }


    /**
     * Returns the length of the sequence, excluding end gap.
     */
    public int getInternalSequenceLength() {
        //we know that the data is not gapped if there are no end gaps.  No need to read it from the correct place.
        return getInt(this.hasEndGaps()?(lengthOfSequenceIncludingEndGaps == -1)?2:1:0) & getLengthMask();
    }
    public int getLeadingGapsLength() {
        if (!this.hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the whole leading-gap count.
        return this.getInt(0);
    }
    public int getTrailingGapsLength() {
        if (!this.hasEndGaps()) {
            return 0;
        }
        // Example: total 20, leading 3 and internal 12 leave 5 trailing gaps.
        return this.getLengthOfSequenceIncludingEndGaps()-this.getInt(0) -this.getInternalSequenceLength();

    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }

        // The leading trim is the first of two stored lengths after the residue data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim directly.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }


    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Unlike charAt, this checks the index against the full length first.
        if (index <0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        //please keep getSequenceQuality() in synch with charAtIgnoringEndGaps()
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();

        if (index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();

        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;

    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(
            index);
        // The quality is the high part of the value, e.g. 22 with 4 states gives 5.
        return data / getStates().length;
    }

    //note, doesn't check if index is valid within the sequence - it will return a valid value for negative indexes, and valid values for indexes more than the length of the sequence.
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = ((int)states[data]);
        } else {
            result = ((int)states[data % statesLength]);
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // The character code is added to the quality shifted up 8 bits, e.g. 'C' (67) with
            // quality 30 gives 67 + 7680 = 7747.
            result += (((int)quality) << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps, so its length is
        // returned without scanning.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        } else {
            if (startIndex < getLeadingGapsLength()) {
                gapCount+=getLeadingGapsLength()-startIndex;
                startIndex = getLeadingGapsLength();
            }
            if (endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount+=endIndexExclusive-getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Parts in end gaps are counted arithmetically; the rest is scanned only if '-' can
            // occur in the set. Example: 3 leading gaps, trailing gaps from 13, range 1 to 15: 2
            // leading, 2 trailing, then indexes 3 to 12 are scanned.
            if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for (int i = startIndex; i < endIndexExclusive; i++) {
                    if (charAt(i) == '-') {
                        gapCount++;
                    }
                }
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }

        // Bounds are checked only for indexes that fall in the end-gap regions; other indexes
        // return false unchecked.
        if (index < getLeadingGapsLength()) {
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
        // The short circuit answers end gaps without decoding a residue.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Like the other static setters, this affects every instance of the class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }


    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
