package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence implementation whose data is stored in a single integer field rather than an array.
 */
class ImmutableSequenceBackedBy1IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    
    private int data1;
    /**
     * Fields are packed from bit 0 in this order: with end gaps, a 32-bit leading gap length, then
     * an optional 32-bit total length; then the internal length, the character data, two trim
     * lengths when trimmed, and the name data.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static  SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy1IntegersNucleotide() {
    }

    public int getInt(int index) {
        // Storage is a single int, so only index 0 is valid.
        assert index == 0;
        return data1;
    }

    public void setInt(int index, int data) {
        assert index==0;
        data1 = data;
    }

    public int getNumberOfIntegersOfStorage() {
        return 1;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage size is fixed at one int, so this always throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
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
     * fetches the full length of the sequence from the second integer if required.
     * @return the full length of the sequence
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        // 0 means a zero total length, -1 means each instance stores its own total in int 1, and
        // any other value is a total shared by all instances.
        if(lengthOfSequenceIncludingEndGaps==0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps==-1) {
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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // Each of the two setters recomputes charDataBitOffset from the current values of both, so
        // whichever is called last leaves the correct offset.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits, e.g. n=5 gives 31; n=32 gives -1 (all bits), where
        // (1<<32)-1 would give 0 because Java masks shift distances to 5 bits.
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Example: 10 length bits, end gaps and a per-instance total (-1) give 10+32+32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0) + (hasEndGaps&&(lengthOfSequenceIncludingEndGaps==-1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0) + (hasEndGaps&&(lengthOfSequenceIncludingEndGaps==-1) ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    /**
     * @return the bit offset at which the character sequence data starts
     */
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // Example: 4 bits per char and 6 characters give 24 bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * returns a character at a particular location in the sequence. Takes into account characters = '-' if the start of the sequence and length of the sequence.
     * @param index overall index into the sequence
     * @return char at the index requested
     */
     public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
         // Indexes before the leading gaps or past the internal characters are end gaps and read
         // as '-' without touching stored data.
         if(index<leadingGapsLength) {
             return '-';
         }
         int realIndex = index-leadingGapsLength;
         int internalLength = getInternalSequenceLength();
         if(realIndex<internalLength) {
             return charAtIgnoringEndGaps(realIndex);
         }
        return '-';
    }

    /**
     * returns a character at a particular location in the sequence. Ignores any end gaps that may be part of the sequence.
     * @param characterIndex index into the sequence, ignoring end gaps
     * @return char at the index requested
     */
    public char charAtIgnoringEndGaps(int characterIndex) {
        final int data = getDataForCharAt(characterIndex);
        final char[] states = characters;
        // A stored value holds the state index plus the quality times the state count; the modulo
        // recovers the state, e.g. 4 states and value 13 give state 1. The comparison skips the
        // division when there is no quality part.
        if(data<states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Fills arrays of characters and qualities with the next sizeOfDataToGet characters in the sequence,
     * starting at internalStartIndex
     * only populates the qualities array if qualities!=null
     * offsetIntoDataArrays is the offset into the characters and qualities arrays.
     * Characters before offsetIntoDataArrays and after offsetIntoDataArrays+sizeOfDataToGet will not be touched.
     * @param internalStartIndex index into sequence (ignoring any gaps at the start and end, as when calling charAt(intenalStartIndex))
     * @param sizeOfDataToGet how many characters should be retrieved
     * @param characters characters array
     * @param qualities quality array, can be null; filled with zeros if sequence does not have qualities (see hasSequenceQualities())
     * @param offsetIntoDataArrays index into characters and qualities arrays to start writing data from
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before reading storage, because the start bit of an empty request may lie past
        // the stored data.
        if(sizeOfDataToGet==0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        // >>5 gives the int index and &0x1f the bit within it; e.g. start index 3, 4 bits per char
        // and a data offset of 10 give bit 22 of int 0, leaving 10 bits in that int.
        int currentIntegerIndex = startingBit>>5;
        final int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        final int dataMask = (1<<bitsPerChar)-1;
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities!=null) {
                Arrays.fill(qualities,offsetIntoDataArrays,offsetIntoDataArrays+sizeOfDataToGet, (byte)0);
            }
            // Without qualities, each stored value is used directly as a state index.
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis>=0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // The character spans two ints: the bits left in the current int become the
                    // high part, and the low bitsFromSecondInt bits of the next int are added
                    // below them.
                    int bitsFromSecondInt = - bitsLeftAfterThis;
                    thisData = (currentInteger << (bitsFromSecondInt));
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            // when the number of states is a power of two, split state and quality by masking and shifting
            boolean useStateMask=false;
            int stateMask=0;
            int stateBits=0;
            // With 4, 8 or 16 states the state sits in the low bits and the quality above it, e.g.
            // 8 states and value 45 give state 5 and quality 5.
            if(statesLength==4) { useStateMask = true; stateMask = 3; stateBits=2; }
            else if(statesLength==8) { useStateMask = true; stateMask = 7;stateBits=3; }
            else if(statesLength==16) { useStateMask = true; stateMask = 15;stateBits=4; }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis>=0) {
                    thisData = (currentInteger & dataMask);
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = - bitsLeftAfterThis;
                    thisData = (currentInteger << (bitsFromSecondInt));
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // Other state counts need division, e.g. 5 states and value 23 give quality 4
                    // and state 3; the quality is capped at 255 to fit a byte.
                    if(thisData>=statesLength) {
                        quality = thisData / statesLength;
                        if(quality>255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }

                }
                offsetIntoDataArrays++;
            }
        }

    }

    /**
     * Returns an integer comprised of the bits holding the character (and quality) data at the given internal index.
     * These bits may span two consecutive integers.
     * @param index character index, ignoring end gaps
     * @return bit rep of information required for the character
     */
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit+bitsPerChar-1;
        // startingBit>>>5 selects the int and &0x1f the bit within it; bitsPerChar is assumed to
        // be at most 32, so a value spans at most two ints.
        final int startingIntIndex = startingBit>>>5;
        final int finishIntIndex = finishBit>>>5;
        final int startingBitOffset = startingBit&0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex==finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        }
        // now we need the start of the next integer
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit&0x1f)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt)-1;
        // The unmasked high part needs no mask: after the shift it has exactly
        // 32-startingBitOffset bits, and the shift left restores a total of bitsPerChar bits.
        return (data1 << bitsFromSecondInt) + data2;
    }

     /**
      * Same bit extraction as getDataForCharAt but for any width; used to read the trim lengths.
      */
     private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit+numberOfBits-1;
        final int startingIntIndex = startingBit>>>5;
        final int finishIntIndex = finishBit>>>5;
        final int startingBitOffset = startingBit&0x1f;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex==finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        }
        // now we need the start of the next integer
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit&0x1f)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt)-1;
        return (data1 << bitsFromSecondInt) + data2;
    }


    /* Which bit does the leading trim start on */
    public int getTrimDataBitOffset() {
        // The trims follow directly after the last character.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two trim lengths (leading, then trailing) of numberOfBitsUsedToStoreLength bits each
        // come before the name data.
        return getTrimDataBitOffset() +(hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }
    /**
     * returns the length of this sequence, including any leading and trailing ends. Does not include any trims.
     * @return number of characters in the sequence.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    public boolean contains(char c) {
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the character set cannot occur among the stored states, so the scan
        // is skipped.
        if(c<0 || c>=indexByCharacter.length || indexByCharacter[c] < 0) { // optimization: quickly skip over characters known to not be in character set
            return false;
        }

        int internalLength = getInternalSequenceLength();
        for(int i=0; i<internalLength; i++) {
            if(charAtIgnoringEndGaps(i)==c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c=='-' && hasEndGaps()) {
           // Every end gap position counts as '-', e.g. a total length of 100 with 80 internal
           // characters adds 20.
           count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacter.length || indexByCharacter[c] < 0) { // optimization: quickly skip over characters known to not be in character set
            return count;
        }

        int internalLength = getInternalSequenceLength();
        for(int i=0; i<internalLength; i++) {
            if(charAtIgnoringEndGaps(i)==c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length is in the low bits of int 0 without end gaps, of int 1 after the
        // leading gap length, or of int 2 when a per-instance total also comes first.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask();
    }



    /**
     * gets the length of any gaps leading on the start of this sequence
     * @return the length of any gaps leading on the start of this sequence
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * gets the length of any gaps trailing on the end of this sequence
     * @return the length of any gaps trailing on the end of this sequence
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a total of 100, 10 leading gaps and 80 internal characters give 10 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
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
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Gets the quality, from 0 to SequenceQuality.MAX_QUALITY, of the sequence at the specified index.  If the
     * quality is undefined (e.g. for end gaps) then a quality value of Integer.MIN_VALUE is returned.
     * @param index the position of the character in quality should be retrieved.
     * @return the quality, from 0 to SequenceQuality.MAX_QUALITY, of the sequence at the specified index or
     * Integer.MIN_VALUE if the quality is undefined.
     * @throws IndexOutOfBoundsException if the index is not inside the bounds of the sequence.
     * @throws UnsupportedOperationException if this sequence does not have any quality implemented.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index<0 || index>=length()) {
            throw new IndexOutOfBoundsException("Index "+index + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
         if(index<leadingGapsLength) {
             // End gaps have no stored quality and report Integer.MIN_VALUE.
             return Integer.MIN_VALUE;
         }
         int realIndex = index-leadingGapsLength;
         int internalLength = getInternalSequenceLength();
         if(realIndex<internalLength) {
             return getSequenceQualityIgnoringEndGaps(realIndex);
         }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        final int data = getDataForCharAt(index);
        // The quality is the part of the stored value above the state index.
        return data / getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        final int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength=states.length;
        int result;
        if(data<statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Packs the character into the low 8 bits and the quality above it, e.g. 'A' (65) with
            // quality 30 gives 65 + 30*256 = 7745.
            result += (quality<<8);
        }
        return result;
    }

    /**
     * count the number of gap characters from startIndex inclusive to endIndexExclusive exclusive.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        
        // A range lying wholly inside the leading or trailing gaps is all gaps.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Parts of the range in the end gaps are counted and cut off, so the loop below only
        // visits internal characters.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // If '-' is not in the character set, no internal position can be a gap.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-']<0) {
            return gapCount;
        }
        for(int i=startIndex; i<endIndexExclusive; i++) {
            if(charAt(i)=='-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * @return true if leading or trailing gap, otherwise (e.g. with -'s in the middle of the sequence) returns false
     */
    public boolean isEndGap(int characterIndex) {
        if(!hasEndGaps()) {
            return false;
        }
        else if(characterIndex<getLeadingGapsLength()) {
            // Indexes are bounds-checked only here and in the trailing branch; an index inside the
            // internal characters returns false without a check.
            if(characterIndex<0) {
                throwIndexOutOfBoundsException(characterIndex);
            }
            return true;
        }
        else if(characterIndex>=getTrailingGapsStartIndex()) {
            if(characterIndex >= length()) {
                throwIndexOutOfBoundsException(characterIndex);
            }
            return true;
        }
        return false;
    }

    /**
     * @return true if the character at characterIndex is a '-' or an end gap
     */
    public boolean isGap(int characterIndex) {
        return isEndGap(characterIndex) || charAt(characterIndex)=='-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;

    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
