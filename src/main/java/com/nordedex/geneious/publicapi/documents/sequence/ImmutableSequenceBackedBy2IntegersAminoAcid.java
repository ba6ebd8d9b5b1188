/*
 * Decodes an amino acid sequence that is bit-packed into two per-instance ints, while the layout
 * that says how to read those bits is held in static fields shared by every instance of this
 * class. The static setters must run before any reads: they fix the length field width, the
 * end-gap mode, the alphabet and the bits per residue, and two of them recompute where the residue
 * data begins. Reads go through getInt, either one residue at a time via getDataForCharAt or as a
 * run through the bit cursor in getData. Bit regions follow one another in a fixed chain: optional
 * gap and length ints, the length field, residue codes, optional trim fields, then name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Bits are numbered from 0 at the least significant bit of data1 and continue into data2 from bit
 * 32; all offsets computed below use that numbering.
 */
class ImmutableSequenceBackedBy2IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * The only per-instance state; every packed field of this sequence lives in these two ints.
     */
    private int data1;
    private int data2;
    /**
     * Static layout settings are shared by all instances, so changing one through a static setter
     * changes how every existing instance of this class is decoded.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Holds the low numberOfBitsUsedToStoreLength bits set; it extracts the internal length from
     * the int that holds it.
     */
    private static int lengthMask;
    /**
     * First bit of residue data, cached by the setters so that each character read skips the
     * arithmetic.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means no end gaps, -1 means each instance stores its own total in int 1, and any other
     * value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    // Constructor for this class and the accessor for it.
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * Held statically alongside the layout and exposed only through the static-style setter and
     * getter at the end of the class.
     */
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy2IntegersAminoAcid(){
    }

    /**
     * Index 0 selects data1; with assertions disabled, any other index reads data2.
     */
    public int getInt(int index){
        assert index == 0 || index == 1;
        return index == 0 ? data1 : data2;
    }

    /**
     * Same index rule as getInt: 0 writes data1, anything else writes data2.
     */
    public void setInt(int index, int data){
        assert index == 0 || index == 1;
        if(index == 0){
            data1 = data;
        }
        else{
            data2 = data;
        }
    }

    /**
     * Storage is fixed at the two fields, which is why the matching setter below refuses to change
     * it.
     */
    public int getNumberOfIntegersOfStorage() {
        return 2;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * When this is false, getData takes its quality-free loop and
     * getSequenceQualityIgnoringEndGaps throws.
     */
    public boolean hasSequenceQualities(){
        return false;
    }
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }
    public int getLengthMask() {
        return lengthMask;
    }
    public boolean hasEndGaps(){
        return hasEndGaps;
    }
    public int getLengthOfSequenceIncludingEndGaps(){
        // The -1 sentinel sends the lookup to the per-instance total in the second int, and 0
        // reports zero.
        if(lengthOfSequenceIncludingEndGaps == 0){
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGaps == -1){
            return getInt(1);
        }
        else{
            return lengthOfSequenceIncludingEndGaps;
        }
    }
    /**
     * Returns the raw static setting, so the caller sees the -1 sentinel rather than the resolved
     * total.
     */
    public int getLengthOfSequenceIncludingEndGapsStatic(){
        return lengthOfSequenceIncludingEndGaps;
    }
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }
    public char[] getStates() {
        return characters;
    }
    public SequenceCharacterSets.CharacterSet getCharacterSet(){
        return characterSet;
    }
    public Object getNamePatternObject(){
        return namePattern;
    }
    protected void setCompactNamePatternStatic(Object _namePattern){
        namePattern = _namePattern;
    }

    /**
     * Caches the character array so that decoding can index it directly; residue codes are
     * positions in this array.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Sets the length field width and rebuilds the mask and the residue data offset from the
     * current end-gap settings.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds the mask as n low one-bits, for example 10 gives 1023; for 32 it yields all ones,
        // where (1<<32)-1 would give 0 because Java masks shift counts.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++){
            lengthMask = ((lengthMask*2)+1);
        }
        // Skips the length bits plus one int for the leading-gap count and, for the -1 sentinel, a
        // second int for the total; for example 10 bits with end gaps and -1 gives 10+32+32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                            + (hasEndGaps ? 32 : 0)
                            + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    /**
     * Recomputes the offset the same way as the length setter, so the two setters may be called in
     * either order.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                                    + (hasEndGaps ? 32 : 0)
                                    + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset(){
        return charDataBitOffset;
    }

    public boolean hasTrims(){
        return hasTrims;
    }

    /**
     * Residue region size in bits, for example 5 bits per character times 6 characters gives 30.
     */
    private int getTotalCharSequenceBits(){
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps end, and any position past the internal residues, read as
     * '-' without a range check; only the middle part is decoded.
     */
    public char charAt(int index) {
        if(!hasEndGaps()){
            return charAtIgnoringEndGaps(index);
        }
        else{
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength){
                return '-';
            }
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength){
                return charAtIgnoringEndGaps(index);
            }
            else{
                //must be in a trailing gap
                return '-';
            }
        }
    }

    /**
     * A code beyond the alphabet carries quality as multiples of the alphabet size, so the modulo
     * recovers the state; for example 13 with 4 states gives state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);

        char[] states = characters;
        if(data < states.length){
            return states[data];
        }
        else{
            return states[data % states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet residues starting at internalStartIndex (end gaps excluded) into
     * byte arrays at offsetIntoDataArrays, walking a single bit cursor rather than recomputing the
     * offset for each character.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays){

        if(sizeOfDataToGet == 0){
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        //get bit number where data starts
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        //now work out where within the integer we need to start
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The cursor always keeps the next unread bit at position 0 of currentInteger, with
        // currentBitsLeft counting how many remain.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        // Mask of bitsPerChar low bits, for example 5 gives 31.
        int dataMask = (1<<bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;

        //two almost identical loops follow; they differ only in whether quality data is read out of the char data.
        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality){
            // With no quality bits, the quality entries up to sizeOfDataToGet are zeroed so
            // callers still get a value.
            if(qualities != null){
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for(int i = 0; i < sizeOfDataToGet; i++){
                int thisData;

                // A negative remainder means this code straddles into the next int.
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    //we have all the data we need
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    //now need to include bits from the end of the next int
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    // The remaining low-order bits come from the bottom of the next int, after
                    // which the cursor discards them.
                    thisData += currentInteger & ((1<<bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;

                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else{
            //alphabets that have sizes as powers of 2 can split state and quality with a mask
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, masking and shifting give the same state and quality as
            // modulo and division, for example 13 with 4 states gives state 13&3 = 1 and quality
            // 13>>>2 = 3.
            if(statesLength == 4){
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8){
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16){
                useStateMask   = true;
                stateMask = 15;
                stateBits = 4;
            }
            else{
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++){
                int thisData;

                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis >= 0){
                    //we have all the data we need
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    int bitsFromSecondInt = -bitsLeftAfterThis;

                    //now need to include bits from the end of the next int
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;

                }

                // In this branch the quality is cast to a byte directly; the other branch clamps
                // it first.
                if(useStateMask){
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null){
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else{
                    int quality = 0;
                    // Codes below the alphabet size carry quality 0; larger codes split into
                    // quality = code / size and state = code % size.
                    if(thisData >= statesLength){
                        quality = thisData/statesLength;
                        // Capped at 255 so that the value fits the unsigned range of the byte
                        // written below.
                        if(quality > 255){
                            quality = 255;
                        }
                        thisData %= statesLength;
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

    /**
     * Random-access decode of one residue code; for example 5 bits per char at offset 10, index 4
     * starts at bit 30 and ends at bit 34, so it spans ints 0 and 1.
     */
    int getDataForCharAt(int index){
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        //bit numbers started at 0
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        
        //whether the data spans 2 integers or not
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        // When both ends fall in one int, a shift and a mask are enough.
        if(startingIntIndex == finishIntIndex){
            //Special case that is fast
            int dataMask = (1<<bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        else{
            assert (startingIntIndex == finishIntIndex-1);
            //need 2ints
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            // After the unsigned shift, data1 holds only the 32 - offset top bits, so no mask is
            // needed before joining.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for any bit position and width; the trim
     * fields are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits){
        int finishBit = startingBit + numberOfBits - 1;
        //bit numbers started at 0
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        //whether the data spans 2 integers or not
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex){
            //Special case that is fast
            int dataMask = (1<<numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        else{
            assert (startingIntIndex == finishIntIndex-1);
            //need 2ints
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim fields follow the residue codes; for example offset 10 plus 30 residue bits puts them
     * at bit 40.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim fields, each as wide as the length field, so with 10-bit
     * lengths it starts 20 bits after the trim offset.
     */
    public int getNameDataBitOffset(){
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    // SequenceDocument interface methods ////////////////////////////////////////

    public int length() {
        // With end gaps, the length covers leading gaps, residues and trailing gaps; without them,
        // it is just the internal count.
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        else{
            return getInternalSequenceLength();
        }
    }
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }
    /**
     * A '-' counts as present whenever end gaps exist; characters outside the case-sensitive index
     * table or mapped to a negative index can never be stored, so they return false before any
     * scan.
     */
    public boolean contains(char c){
        if(c == '-' && hasEndGaps()){
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if((c < 0) || (c >= indexByCharacter.length)){
            return false;
        }
        if(indexByCharacter[c] < 0){
            return false;
        }
        // Only the internal residues are scanned, because end gaps hold no stored codes.
        int length = getInternalSequenceLength();
        for(int i =0; i < length; i++){
            if(charAtIgnoringEndGaps(i) == c){
                return true;
            }
        }
        return false;
    }

    public int count(char c) {

        int count = 0;
        // End-gap positions are added first, as total length minus internal length, and are not
        // stored in the residue bits.
        if(c == '-' && hasEndGaps()){
            //these are beyond the current sequence, so we should count them
            count += (length()-getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if((c < 0) || (c >= indexByCharacter.length)){
            return count;
        }
        if(indexByCharacter[c] < 0){
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i =0; i < length; i++){
            if(charAtIgnoringEndGaps(i) == c){
                count++;
            }
        }
        return count;

    }

    /**
     * The length field sits in the low bits of int 0 without end gaps, int 1 with a shared total,
     * or int 2 with the -1 sentinel, and is masked to its configured width.
     */
    public int getInternalSequenceLength() {
        int lengthIn = getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
        return lengthIn;
    }

    public int getLeadingGapsLength(){
        if(!hasEndGaps()){
            return 0;
        }
        else{
            return getInt(0);
        }
    }

    /**
     * Derived rather than stored: total minus leading minus internal, for example 20 - 3 - 10 = 7.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()){
            return 0;
        }
        else{
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    /**
     * The leading trim occupies the first length-width field at the trim offset, and the trailing
     * trim occupies the next one.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        else{
            return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()){
            return 0;
        }
        else{
            int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
        }
    }

    public int getSequenceLength() {
        return length();
    }


    /**
     * Positions in either end gap return Integer.MIN_VALUE, not a quality; out-of-range indexes
     * throw before any decoding.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()){
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
        }

        if(!hasEndGaps()){
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else{
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength){
                return Integer.MIN_VALUE;
            }
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength){
                return getSequenceQualityIgnoringEndGaps(index);
            }
            else{
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Quality is the multiple of the alphabet size in the stored code, for example code 13 with 4
     * states gives 3.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()){
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);

        return data/getStates().length;
    }


    /**
     * Packs the state character in the low bits and the quality from bit 8 upward, for example 'A'
     * (65) with quality 3 gives 65 + 768 = 833; the character must be below 256 to keep the two
     * apart.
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

        if(hasSequenceQualities()){
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Counts '-' positions in [startIndex, endIndexExclusive) by taking end-gap overlaps
     * arithmetically and scanning only the internal part.
     */
    public int countGaps(int startIndex, int endIndexExclusive){
        int gapCount = 0;

        // A range lying wholly in the leading gaps or wholly in the trailing gaps is all gaps, so
        // its width is the answer.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()){
            return endIndexExclusive - startIndex;
        }
        
        // Clipping example with 3 leading gaps and trailing gaps from 13: range [1,15) adds 2 at
        // the front, 2 at the back, and leaves [3,13) to scan.
        if(startIndex < getLeadingGapsLength()){
            //startIndex is before the start of sequence, so add what we want
            gapCount += (getLeadingGapsLength() - startIndex);
            //reduce start to point at start of sequence
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()){
            //endIndexExclusive is after the end of sequence, so add what we want
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            //reduce end to point at end of sequence
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //now just count the ones between startIndex and endIndexExclusive in the affected area
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0){
            // This scan runs only when the alphabet's index table maps '-' to a non-negative
            // index, since otherwise no internal residue can be a gap.
            for(int i = startIndex; i < endIndexExclusive; i++){
                if(charAt(i) == '-'){
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps, every index reports false with no range check; with them, only indexes
     * beyond the ends reach throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()){
            return false;
        }
        if(index < getLeadingGapsLength()){
            if(index < 0){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()){
            if (index >= length()){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * The short-circuit answers end-gap positions without decoding, and charAt decodes only
     * internal positions.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stores the accessor statically, so it is shared by every instance just like the layout
     * settings.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor){
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic(){
        return constructorAccessor;
    }
}
