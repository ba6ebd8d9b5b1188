/*
 * Stores one nucleotide sequence as a bit stream packed into 22 int fields, read from the low bit
 * of each int upward, with the layout settings held in static fields shared by every instance of
 * the class. With end gaps on, int 0 holds the leading gap count and, when the shared total length
 * is -1, int 1 holds this instance's total. Next come the internal length in
 * numberOfBitsUsedToStoreLength bits, then bitsPerCharIncludingQuality bits per character, then
 * two trim lengths when trims are on; getNameDataBitOffset points past those. The static setters
 * must run before any instance is read, because every offset and length getter derives positions
 * from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy22IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument{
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
    private int data20;
    private int data21;
    private int data22;

    /**
     * Every field from here on is static, so all instances share one layout, and a setter call
     * changes how every existing instance decodes its ints.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * A value of 0 makes getLengthOfSequenceIncludingEndGaps report 0, -1 means each instance
     * keeps its own total in int 1, and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
    public ImmutableSequenceBackedBy22IntegersNucleotide(){

    }

    /**
     * Maps index 0..21 onto data1..data22, so a bit offset divided by 32 lands here and any offset
     * at or past bit 704 throws IllegalArgumentException.
     */
    public int getInt(int whichInt){
        switch(whichInt){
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
            default: throw new IllegalArgumentException("invalid index "+whichInt+". Expected less than 22");
        }
    }

    public void setInt(int whichInt, int data){
        switch(whichInt){
            case 0: this.data1=data;return;
            case 1: this.data2=data;return;
            case 2: this.data3=data;return;
            case 3: this.data4=data;return;
            case 4: this.data5=data;return;
            case 5: this.data6=data;return;
            case 6: this.data7=data;return;
            case 7: this.data8=data;return;
            case 8: this.data9=data;return;
            case 9: this.data10=data;return;
            case 10: this.data11=data;return;
            case 11: this.data12=data;return;
            case 12: this.data13=data;return;
            case 13: this.data14=data;return;
            case 14: this.data15=data;return;
            case 15: this.data16=data;return;
            case 16: this.data17=data;return;
            case 17: this.data18=data;return;
            case 18: this.data19=data;return;
            case 19: this.data20=data;return;
            case 20: this.data21=data;return;
            case 21: this.data22=data;return;
            default: throw new IllegalArgumentException("invalid index "+whichInt+". Expected less than 22");
        }
    }


    public int getNumberOfIntegersOfStorage() {
        return 22;
    }
    /**
     * The storage size is fixed at 22 by the fields above, so it cannot be changed.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
         throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities(){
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
     * When the shared value is -1 the total is per instance and read from int 1; otherwise the
     * shared value is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps==0)return 0;
        if(lengthOfSequenceIncludingEndGaps==-1)return getInt(1);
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
     * Caches the character array so getStates and charAtIgnoringEndGaps read it without going
     * through the character set.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    /**
     * Builds the mask of the low length bits by shifting in one bit per loop, e.g. 3 bits gives
     * 0b111 = 7; for 32 bits the int wraps to -1, which has all bits set.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength;i++){
            lengthMask *=2;
            lengthMask ++;
        }
        // Recomputed here and in setHasEndGapsStatic because it depends on both settings, so the
        // two setters work in either order; e.g. 20 length bits with end gaps and a total of -1
        // gives 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0) ;

    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) +(hasEndGaps && lengthOfSequenceIncludingEndGaps==-1?32:0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * Bits taken by all stored characters, e.g. 3 bits per char times 100 chars is 300.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps and at or past leading plus internal length read as '-'
     * without touching the bit data.
     */
    public char charAt(int index) {
        if(!hasEndGaps())return charAtIgnoringEndGaps(index);
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength){
            return '-';
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength){
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    /**
     * A decoded value at or above the number of states is folded back with modulo, so the returned
     * char always comes from the states array.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length){
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Decodes many characters in one pass instead of calling getDataForCharAt for each:
     * currentInteger holds the unused bits of the current int shifted down so the next value sits
     * at bit 0, and currentBitsLeft counts those bits.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet==0)return;
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Example: 3 bits per char, data offset 84 and start index 10 give bit 114, which is int 3
        // at offset 18, leaving 14 bits in that int.
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        int dataMask = (1 << bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality){
            int thisData;
            // Quality bytes are zeroed for the requested range because this class stores no
            // qualities.
            if(qualities!=null)Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            for(int i=0;i<sizeOfDataToGet;i++){
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // A straddling value keeps the leftover high bits of the current int as its
                    // high part and takes its low bits from the next int, e.g. 2 bits left with 3
                    // per char takes 1 bit from the next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData+=currentInteger & ((1 << bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else{
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states the low stateBits of a value pick the state and the rest is
            // the quality; any other state count splits the value by division and caps the quality
            // at 255.
            if(statesLength==4){useStateMask=true;stateMask=3;stateBits=2;}
            else if(statesLength==8){useStateMask=true;stateMask=7;stateBits=3;}
            else if(statesLength==16){useStateMask=true;stateMask=15;stateBits=4;}
            else{useStateMask=false;stateMask=0;stateBits=0;}

            int thisData;
            for(int i=0;i<sizeOfDataToGet;i++){
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData+=currentInteger & ((1 << bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask){
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities!=null)qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                }
                else{
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255)quality = 255;
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities!=null)qualities[offsetIntoDataArrays] = (byte) quality;
                }
                offsetIntoDataArrays++;

            }
        }


    }


    /**
     * Reads the value of one character at internal index; e.g. 3 bits per char starting at bit 30
     * ends at bit 32, so the 2 high bits of int 0 are shifted up by 1 and joined with bit 0 of int
     * 1.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex==finishIntIndex){
            int dataMask = ((1 << bitsPerChar)-1);
            data1 = data1 & dataMask;
            return data1;
        }
        else{
            // Holds only while bitsPerChar is at most 32, so one value spans no more than two
            // ints.
            assert startingIntIndex == finishIntIndex-1;

            int bitsFromSecondInt = (finishBit &31)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt)+data2;
        }
    }
    /**
     * Same two-int extraction as getDataForCharAt but for any start bit and width, used to read
     * the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits){
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex==finishIntIndex){
            int dataMask = ((1 << numberOfBits)-1);
            data1 = data1 & dataMask;
            return data1;
        }
        else{
            assert startingIntIndex == finishIntIndex-1;

            int bitsFromSecondInt = (finishBit &31)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);
            return (data1 << bitsFromSecondInt)+data2;
        }
    }
    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the characters, e.g. data offset 10 plus 300 character bits puts it at
        // bit 310.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two length-sized fields follow when trims are on, e.g. 310 plus 2 × 10 gives 330.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    /**
     * With end gaps the reported length includes them; otherwise it is only the stored characters.
     */
    public int length() {
        if(hasEndGaps())return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * A character that the set cannot index is rejected before scanning, and '-' counts as present
     * whenever end gaps exist.
     */
    public boolean contains(final char c) {
        if((c=='-')  &&  hasEndGaps())return true;

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length){
            return false;
        }
        if(indexByCharacter[c] < 0)return false;
        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++){
            if(charAtIgnoringEndGaps(i)==c)return true;
        }
        return false;
    }

    public int count(final char c) {
        int count = 0;
        // End gaps add every position outside the internal data; any '-' stored inside is still
        // counted by the scan below.
        if((c=='-')  &&  hasEndGaps())count+=length()-getInternalSequenceLength();

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length){
            return count;
        }
        if(indexByCharacter[c] < 0)return count;
        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++){
            if(charAtIgnoringEndGaps(i)==c)count++;
        }
        return count;
    }

    /**
     * Reads int 0, 1 or 2 depending on the end-gap layout and masks off the higher bits, because
     * character data starts in the same int right above the length.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps())return 0;
        return getInt(0);
    }

    /**
     * Total length minus the leading count in int 0 minus the stored characters, e.g. 50 - 5 - 40
     * = 5.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps())return 0;

        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Both trim lengths use the same width as the sequence length field and are stored one after
     * the other, leading first.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims())return 0;
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims())return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * The range is checked against the length including end gaps, and end-gap positions report
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(i<0 || i>=length()){
            throw new IndexOutOfBoundsException("Index "+i+" is not in the range 0->"+length());
        }
        if(!hasEndGaps())return getSequenceQualityIgnoringEndGaps(i);
        int leadingGapsLength = getLeadingGapsLength();
        if(i<leadingGapsLength)return Integer.MIN_VALUE;
        i-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(i<internalLength)return getSequenceQualityIgnoringEndGaps(i);
        return Integer.MIN_VALUE;
    }

    /**
     * Throws UnsupportedOperationException whenever hasSequenceQualities is false; otherwise the
     * quality is the decoded value divided by the state count.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities())throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    /**
     * Packs the character in the low bits and, when qualities exist, the quality shifted up by 8
     * bits above it.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength){
            result = states[data];
        }
        else{
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()){
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * End-gap parts of the range are counted by arithmetic and clipped off, so only the internal
     * part is scanned character by character.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // Quick return when the range lies entirely within the end gaps
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }

        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) { // If this sequence can never contain a gap character
            return gapCount;
        }

        for (int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i)=='-')gapCount++;
        }
        return gapCount;
    }

    /**
     * Without end gaps this returns false with no range check; with them, a negative index or one
     * at or past length() goes to throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps())return false;
        if(index < getLeadingGapsLength()){
            if(index < 0)throwIndexOutOfBoundsException(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex()){
            if(index >= length())throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps are recognised first, so a stored '-' is only looked up for positions inside
        // the internal data.
        return isEndGap(index) || charAt(index)=='-';
    }
    /**
     * Held in a static field, so one accessor is shared by all instances of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
