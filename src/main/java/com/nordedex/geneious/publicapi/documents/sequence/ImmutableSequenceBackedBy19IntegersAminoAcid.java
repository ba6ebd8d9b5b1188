package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Implementation of an Amino-Acid sequence whose data is stored in 19 ints.
 * The per-instance data is held in fields; the layout meta data is held in static memory and is
 * thus shared by all documents of this class.
 */
class ImmutableSequenceBackedBy19IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The 19 ints hold 608 bits of packed layout data, read and written only through getInt and
     * setInt by index 0..18.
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
    private int data18;
    private int data19;

    //these are set statically because these values are shared across all instances of these implementations
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy19IntegersAminoAcid() {
    }

    @Override
    public int getInt(int i){
        switch(i){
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
            // Any read beyond the 19 ints, including one caused by a layout that does not fit,
            // ends here.
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 19");
        }
    }

    @Override
    public void setInt(int i, int data){
        switch(i){
            case 0: data1 = data;return;
            case 1: data2 = data;return;
            case 2: data3 = data;return;
            case 3: data4 = data;return;
            case 4: data5 = data;return;
            case 5: data6 = data;return;
            case 6: data7 = data;return;
            case 7: data8 = data;return;
            case 8: data9 = data;return;
            case 9: data10 = data;return;
            case 10: data11 = data;return;
            case 11: data12 = data;return;
            case 12: data13 = data;return;
            case 13: data14 = data;return;
            case 14: data15 = data;return;
            case 15: data16 = data;return;
            case 16: data17 = data;return;
            case 17: data18 = data;return;
            case 18: data19 = data;return;
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than 19");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 19;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at 19 fields, so the size cannot change.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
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
        //The static value is copied to a local variable so that a concurrent change cannot affect the checks below.
        int endGap = lengthOfSequenceIncludingEndGaps;
        if(endGap == 0){
            return 0;   //0 means that there are no end gaps
        }
        if(endGap == -1){
            //-1 means that the length is greater than can fit in the space available and so it has been stored separately.
            return getInt(1);
        }
        return endGap;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic(){
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char [] getStates(){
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
    protected void setCompactNamePatternStatic(Object _namePattern){
         namePattern = _namePattern;
    }

    //Do not put code in this method that sets subclass specific static values.
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality){
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength){
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++){
            // This builds a mask of n one-bits, for example 10 bits give 1023. With 32 bits the
            // int wraps to -1, which is all bits set.
            lengthMask = lengthMask * 2 + 1;
        }
        // The character data starts after the length field, plus one int for the leading gap
        // length when there are end gaps, plus one more int when the full length is stored
        // separately. For example, 16 length bits with end gaps and a full length of -1 give 16 +
        // 32 + 32 = 80, so the first character begins at bit 16 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps){
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // This repeats the offset calculation from setNumberOfBitsUsedToStoreLengthStatic because
        // the offset depends on both setters' values. Whichever setter runs last leaves the offset
        // correct.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims){
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset(){
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * Gives the total number of bits used to store the bases.
     * This does not include the end gap data offsets.
     */
    private int getTotalCharSequenceBits(){
        int i = getBitsPerCharIncludingQuality() * getInternalSequenceLength();
        return i;
    }

    @Override
    public char charAt(int index) {
        if(!hasEndGaps()){
            return charAtIgnoringEndGaps(index);
        }
        // The index is in full-sequence coordinates, so subtracting the leading gaps turns it into
        // an internal index.
        int startLength = getLeadingGapsLength();
        if(index < startLength){
            return '-';
        }
        index -= startLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength){
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char []states = characters;
        if(data < states.length){
            return states[data];
        }
        // A value at or above the state count carries a quality multiple, and the modulo recovers
        // the state.
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0){
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift puts zeros above the remaining bits, so the split-character path
        // needs no mask on the first part.
        currentInteger >>>=startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // This mask keeps one character's worth of low bits.
        final int dataMask =  (1 << bitsPerChar) - 1;
        final char [] states = getStates();
        final int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        int thisData = 0;
        if(!hasQuality){
            if(qualities != null){
                // With no stored qualities, the requested quality range is reported as zeros.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++){
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // This character straddles two ints. The bits still left in currentInteger are
                    // the high part and the low bits of the next int are the low part. For
                    // example, with 5 bits per char and 3 left, the result is (3 bits << 2) + the
                    // low 2 bits of the next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
           }
       } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state occupies the low bits and the quality the bits above
            // it, so a mask and a shift replace division.
            if(statesLength == 4){
                useStateMask = true;
                stateMask = (1<<2) - 1;
                stateBits = 2;
            } else if (statesLength == 8){
                useStateMask = true;
                stateMask = (1<<3) - 1;
                stateBits = 3;
            } else if (statesLength == 16){
                useStateMask = true;
                stateMask = (1<<4) - 1;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;  //Will never be used
                stateBits = 0;  //Will never be used
            }
            for(int i = 0; i < sizeOfDataToGet; i++){
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    int index = ++currentIntegerIndex;
                    currentInteger = getInt(index);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                    //characters
                if(useStateMask){
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    //quality
                    if(qualities != null){
                        qualities[offsetIntoDataArrays] = (byte)((thisData) >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // The stored value is quality * statesLength + state. The quality is capped at
                    // 255 because it is written into a byte.
                    if(thisData >= statesLength){
                        quality = thisData / statesLength;
                        if(quality > 255){
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null){
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    int getDataForCharAt(final int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        // Characters are packed low-bit first and may cross an int boundary but never span three
        // ints.
        if(startingIntIndex == finishIntIndex){
            //the data all lives in the 1 int
            final int dataMask =  (1 << (bitsPerChar)) - 1;//bitsPerChar is a redefined as finish - start + 1
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;  //if it wasn't then we need to load another int
        //now we know that some of the data lives in the first int and some of the data lives in the second int
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        // mask the data2 to only get the first bits needs
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Gets the integer value that corresponds to the bits after the startingBit, that are defined by the numberOfBits
     *
     * @param startingBit
     * @param numberOfBits
     * @return the value of the bits being requested.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex){
            //the data all lives in the 1 int
            final int dataMask =  (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;  //if it wasn't then we need to load another int
        //now we know that some of the data lives in the first int and some of the data lives in the second int
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        // mask the data2 to only get the first bits needs
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset(){
        // Trim data follows the character bits: a leading trim length, then a trailing trim
        // length, each getNumberOfBitsUsedToStoreLength() bits wide.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }
    @Override
    public int getNameDataBitOffset(){
        // Name data follows the two trim fields when trims are present, otherwise it follows the
        // character data directly.
        return getTrimDataBitOffset() + (hasTrims()?getNumberOfBitsUsedToStoreLength() << 1:0);
    }

    public int length() {
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * In a document that hasEndGaps() then the trailing gaps can be iterated over in the range
     * getTrailingGapsStartIndex() (inclusive) tp getSequenceLength() (exclusive)
     *
     * @return Index of first trailing gap
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // The first trailing gap index equals the leading gaps plus the internal length.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // A '-' is reported as present whenever the layout has end gaps, without scanning or
        // checking that the gap lengths are non-zero.
        if(c == '-' && hasEndGaps()){
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the character set cannot be stored, so this returns without
        // scanning.
        if(c < 0 || c >= indexByCharacter.length){
            return false;
        }
        if(indexByCharacter[c] < 0){
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++){
            if(charAtIgnoringEndGaps(i) == c){
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()){
            // End gaps count as '-' even though they are not stored as characters.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length){
            return count;
        }
        if(indexByCharacter[c] < 0){
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++){
            if(charAtIgnoringEndGaps(i) == c){
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 with no end gaps, int 1 with end gaps,
        // or int 2 when int 1 holds the full length. The mask strips the character bits packed
        // above it in the same int.
        return getInt(hasEndGaps()?(lengthOfSequenceIncludingEndGaps == -1?2:1):0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        // Trailing gaps are whatever remains of the full length after the leading gaps in int 0
        // and the internal characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        // The leading trim is the first field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim field sits directly after the leading trim field.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * The quality values are reported on a per character basis.
     *
     * @param index the index of the character for which we desire the quality.
     * @return the quality of the character, or Integer.MIN_VALUE if the index is within an end gap.
     * @throws IndexOutOfBoundsException if the index is not with in the sequence being eg    if index < 0 or index >= getSequenceLength()
     * @throws UnsupportedOperationException if this Document does not support non-zero sequence quality values
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds are checked against the full length including end gaps.
        if((index < 0) || (index >= length())){
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()){
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int startLength = getLeadingGapsLength();
        if(index < startLength){
            // End gaps have no stored quality, so this sentinel is returned instead of a value.
            return Integer.MIN_VALUE;
        }
        index -= startLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength){
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Method with no end gaps checking for speed
     *
     * @param index of char
     * @throws IndexOutOfBoundsException if the index is not with in the sequence being eg    if index < 0 or index >= getSequenceLength()
     * @throws UnsupportedOperationException if this Document does not support non-zero sequence quality values
     * @return quality value
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()){
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Division drops the state part and leaves the quality multiple.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if(data < statesLength){
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()){
            int quality = data / statesLength;
            // The character is in the low 8 bits and the quality from bit 8 up. For example, 'A'
            // (65) with quality 30 gives 65 + 7680 = 7745.
            result += (quality<<8);
        }
        return result;
    }

    /**
     * @param startIndex start index of the sequence range in which to count gaps (inclusive)
     * @param endIndexExclusive end point of the sequence range in which to count gaps (exclusive)
     * @return the number of gaps in the given range, taking into account start and end gaps
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int count = 0;
        // first check the region to make sure it actually has some gaps
        if(endIndexExclusive >= getLeadingGapsLength() && startIndex < getTrailingGapsStartIndex()){
            if(startIndex < getLeadingGapsLength()) {
                count += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                count += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Internal characters are scanned only when the character set can encode '-'.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0){
                for(int i = startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-') {
                        count++;
                    }
                }
            }
        } else {
            // The whole range lies inside the leading or trailing gap region.
            count = endIndexExclusive - startIndex; //either beyond the end or completely before the start, so it's all gaps
        }
        return count;
    }

    /**
     * @param index index to test
     * @return true iff the index is within an end gap
     */
    @Override
    public boolean isEndGap(int index){
        if(!hasEndGaps()){
            return false;
        }
        if(index < getLeadingGapsLength()){
            // A negative index is rejected only here. Inside the internal region no bounds check
            // is made.
            if(index < 0){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()){
            if(index >= length()){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps are checked first so that an index in an end gap never reaches the stored data.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructorAccessor){
        constructorAccessor = _constructorAccessor;
    }

    /**
     * Returns the constructor accessor that can be used to construct new instances of this class.
     *
     * @return the constructor accessor that can be used to construct new instances of this class.
     */
    @Override
    public ConstructorAccessor getConstructorAccessorStatic(){
        return constructorAccessor;
    }
}
