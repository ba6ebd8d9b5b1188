/*
 * Packs one amino acid sequence into six int fields: length fields, a leading-gap count,
 * fixed-width character codes and optional trim lengths, laid out from bit 0 upward. Layout
 * settings (bits per character, width of length fields, end-gap mode, trims, character set, name
 * pattern, constructor accessor) live in static fields, so every instance shares one layout and
 * only the six ints differ per instance. The Static setters must all run before any read, because
 * getCharSequenceDataBitOffset, getTrimDataBitOffset and getNameDataBitOffset all derive from
 * those settings. Reads go through getInt, then getDataForCharAt or getIntegerFromBits, then the
 * character table.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Backed by 6 integers
 * this version is for amino acid sequences
 *
 * @noinspection UNUSED_SYMBOL
 */
@SuppressWarnings({"WeakerAccess"})
class ImmutableSequenceBackedBy6IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument{

    // data1 to data6 form a 192-bit store addressed as getInt(0) to getInt(5); bit b lives in int
    // b>>5 at position b&31, counted from the least significant end, which is how every extraction
    // below shifts and masks.
    private int data1;

    private int data2;

    private int data3;

    private int data4;

    private int data5;

    private int data6;

    public ImmutableSequenceBackedBy6IntegersAminoAcid()
    {
    }


    // Any index outside 0 to 5, including a read that runs past the 192th bit, ends in
    // IllegalArgumentException.
    public int getInt(int index) {
        switch(index){
            case 0:
                return  data1;

            case 1:
                return  data2;

            case 2:
                return  data3;

            case 3:
                return  data4;

            case 4:
                return  data5;

            case 5:
                return  data6;

            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than "+
                    6);
        }

    }

    // The only writer of per-instance state; indexes match getInt one to one.
    public void setInt(int index, int data) {
        switch(index){
            case 0:
                data1 = data;
                return;

            case 1:
                data2 = data;
                return;

            case 2:
                data3 = data;
                return;

            case 3:
                data4 = data;
                return;

            case 4:
                data5 = data;
                return;

            case 5:
                data6 = data;
                return;

            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than "+
                    6);
        }

    }


    public int getNumberOfIntegersOfStorage() {
        return 6;
    }


    // Storage is fixed at the six fields, so a resize is always refused.
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed"+
                                               " implementations");
    }


    public boolean hasSequenceQualities() {
        return false;
    }

    // Static width in bits of each length field and of each trim field, shared by every instance.
    private static int numberOfBitsUsedToStoreLength;

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    private static int bitsPerCharIncludingQuality;

    public int getLengthMask(){
        return lengthMask;
    }

    public boolean hasEndGaps()
    {
        return hasEndGaps;
    }

    // Static mode value: 0 makes getLengthOfSequenceIncludingEndGaps report 0, -1 makes each
    // instance keep its own total in getInt(1), and any other value is one total shared by all
    // instances.
    private static int lengthOfSequenceIncludingEndGaps;
    public int getLengthOfSequenceIncludingEndGaps()
    {
        if(lengthOfSequenceIncludingEndGaps == 0){
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps== -1){
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }


    // Unlike the method above, returns the raw mode, so -1 comes back as -1 rather than the
    // per-instance total.
    public int getLengthOfSequenceIncludingEndGapsStatic(){
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    private static char[] characters;

    public char[] getStates() {
        return characters;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }
    private static Object namePattern;

    public Object getNamePatternObject()
    {
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object compactNamePattern)
    {
        namePattern = compactNamePattern;
    }


    // The fields are static although written through this, so calling this on any instance changes
    // decoding for every instance; characters caches the array so charAtIgnoringEndGaps can index
    // it directly.
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet,
                                         int numberOfBitsPerCharIncludingQuality){
        this.characterSet = characterSet;
        this.characters = characterSet.getCharacterSet();
        bitsPerCharIncludingQuality = numberOfBitsPerCharIncludingQuality;
    }

    private static int lengthMask;

    public void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength)
    { //todo move this init code to startup
        this.numberOfBitsUsedToStoreLength = numberOfBitsUsedToStoreLength;
        // The loop builds numberOfBitsUsedToStoreLength low one-bits: for 5 bits, 0 becomes 1, 3,
        // 7, 15, 31.
        lengthMask = 0;
        for(int i = 0; i< this.numberOfBitsUsedToStoreLength; i++){
            lengthMask = lengthMask * 2 +1;
        }

        // Character data starts after the length field, plus 32 bits for the leading-gap int when
        // end gaps are on, plus 32 more when each instance stores its own total. Example: 20
        // length bits with end gaps and mode -1 gives 20+32+32 = 84, bit 20 of getInt(2).
        charDataBitOffset= getNumberOfBitsUsedToStoreLength()+(hasEndGaps()?32:0)
            +((hasEndGaps() && lengthOfSequenceIncludingEndGaps== -1)?32:0);
    }

    private static boolean hasEndGaps;

    public void setHasEndGapsStatic(boolean hasEndGaps,
                                           int
            lengthOfSequenceIncludingEndGaps)
    {
        this.hasEndGaps = hasEndGaps;
        this.lengthOfSequenceIncludingEndGaps =
            lengthOfSequenceIncludingEndGaps;

        // Both setters recompute the offset because each reads the static state set by the other,
        // so the offset only matches the layout after both have run.
        charDataBitOffset= getNumberOfBitsUsedToStoreLength()+(hasEndGaps()?32:0)
                +((hasEndGaps() && lengthOfSequenceIncludingEndGaps== -1)?32:0);
    }

    private static boolean hasTrims;

    protected void setHasTrimsStatic(boolean hasTrims)
    {
        this.hasTrims = hasTrims;
    }


    private static int charDataBitOffset;


    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }


    public boolean hasTrims() {
        return hasTrims;
    }


    /**
     * The total number of bits used to store the real character sequences (not including any end gaps)
     *
     * @return The number of bits used to store the sequence
     */
    private int getTotalCharSequenceBits(){
        // Example: 5 bits per character and 30 stored characters take 150 bits; end gaps use no
        // character bits.
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    // With end gaps, positions below the leading-gap count and at or past leading+internal length
    // return '-', and the rest shift down by the leading count: with 3 leading gaps, index 5 reads
    // stored character 2.
    public char charAt(int index) {
        if(!hasEndGaps()){
            return charAtIgnoringEndGaps(index);
        }
        else{
            int numberOfLeadingGaps = getLeadingGapsLength();
            if(index<numberOfLeadingGaps){
                return '-';
            }
            else{
                index-=numberOfLeadingGaps;
            }

            final int length = getInternalSequenceLength();

            if(index<length){
                return charAtIgnoringEndGaps(index);
            }
            else{ //must be trailing gaps. TODO - bounds check?
                return '-';
            }
        }
    }

    public char charAtIgnoringEndGaps(int index) {

        int data = getDataForCharAt(index);
        char[] states = characters;

        // A code at or past the table size carries quality above the character part; quality is
        // read as code divided by table size, so the remainder is the character: with 20 states,
        // code 47 gives states[7].
        if(data<states.length){
            return states[data];
        }
        else{
            return states[data%states.length];
        }

    }

    /**
     * Loads the given chunk (sizeOfDataToGet tokens) of characters and qualities from the sequence
     * into the specified array.
     *
     * @param internalStartIndex     the internal start index to load from (inclusive)
     * @param sizeOfDataToGet        how much data to fill
     * @param characters             the array of characters to read into
     * @param qualities              the quality to read into
     * @param offsetIntoReadDataArrays how much to offset in the characters and qualities arrays for the start of the data
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters,
                        final byte[] qualities, int offsetIntoReadDataArrays) {
        // Returning here means an empty request never calls getInt, even when the start index
        // points past the sixth int.
        if(sizeOfDataToGet == 0){
            return;
        }

        //load data into integers then read out of them as needed.

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same bit addressing as getDataForCharAt, but the integer index and remaining bits are
        // then carried forward so each token costs one shift instead of a fresh lookup.
        final int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5; //startingInt/32
        int startBitOffset =   startingBit & 31;
        // After the unsigned shift currentInteger holds only the currentBitsLeft unread bits in
        // its low end with zeros above, so a straddling token needs no extra mask on the old part.
        int currentInteger = getInt(currentIntegerIndex);
        //get rid of unwanted starting bits
        currentInteger>>>=startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        // bitsPerChar low one-bits: 5 bits per character gives 31.
        final int dataMask = ((1<<(bitsPerChar)) - 1);

        int thisData,bitsLeftAfterThis, bitsFromSecondInt;

        int stateMask, stateBits;
        boolean useStateMask;

        final char[] states = getStates();

        final int statesLength = states.length;


        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality){
            //fill with 0
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis>=0){//if >=
                    thisData = currentInteger&dataMask;
                    currentInteger>>>=bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    //get the first part of this mask
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex = currentIntegerIndex+1;
                    currentInteger =  getInt(currentIntegerIndex);

                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData+= currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger>>>=bitsFromSecondInt;
                }

                // The table character is narrowed to a byte for the output array.
                characters[offsetIntoReadDataArrays++] = (byte) states[thisData];

            }
        }
        else{

            // With 4, 8 or 16 states the character code fills exactly 2, 3 or 4 low bits, so a
            // mask gives the character and a shift gives the quality; other table sizes fall back
            // to division.
            if(statesLength == 4){
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            }
            else if(statesLength == 8){
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            }
            else if(statesLength == 16){
                useStateMask = true;
                stateMask = 0xF;
                stateBits = 4;
            }
            else{
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis>=0){//if >=
                    thisData = currentInteger&dataMask;
                    currentInteger>>>=bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else{
                    //get the first part of this mask
                    bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger<<bitsFromSecondInt;
                    currentIntegerIndex = currentIntegerIndex+1;
                    currentInteger =  getInt(currentIntegerIndex);

                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData+= currentInteger&((1<<bitsFromSecondInt)-1);
                    currentInteger>>>=bitsFromSecondInt;
                }

                if(useStateMask){
                    characters[offsetIntoReadDataArrays] = (byte) states[thisData&stateMask];
                    if(qualities != null){
                        qualities[offsetIntoReadDataArrays] = (byte) (thisData>>>stateBits);
                    }
                }
                else{
                    int quality =0; //TODO check this good
                    if(thisData>=statesLength){
                        // Example: 20 states and code 47 give quality 2 and character index 7;
                        // quality is capped at 255 so it fits the byte written below.
                        quality = thisData/statesLength;
                        if(quality>255){
                            quality = 255;
                        }
                        thisData%=statesLength;
                    }
                    characters[offsetIntoReadDataArrays] = (byte) states[thisData];

                    if(qualities != null){
                        qualities[offsetIntoReadDataArrays] = (byte) quality;
                    }
                }
                offsetIntoReadDataArrays++;

            }
        }

    }

    // Reads one character code from its own start bit. Example: 5 bits per character at start bit
    // 30 end at bit 34, so 2 bits come from int 0 and 3 from int 1; the int 0 bits become the high
    // part, shifted left 3, plus the low 3 bits of int 1.
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;

        final int startingIntIndex = startingBit >>> 5; //startingInt/32
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset =   startingBit & 31;
        int data1 = getInt(startingIntIndex);
         //get rid of unwanted starting bits
        data1>>>=startingBitOffset;
        if(startingIntIndex == finishIntIndex){

            final int dataMask = ((1<<(bitsPerChar)) - 1);
            data1 &=dataMask;
            return data1;
        }
        else{
            // A token of at most 32 bits can touch at most two consecutive ints, so only the next
            // int is read.
            assert(startingIntIndex == finishIntIndex-1);
            final int bitsFromSecondInt = (finishBit&31)+1;


            int data2 =  getInt(finishIntIndex);

            data2 &=((1<<bitsFromSecondInt)-1);
            //combine
            return (data1<<bitsFromSecondInt)+data2;
        }
    }

    // Same two-int extraction as getDataForCharAt, but for any start bit and width; the trim
    // lengths use it.
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        
        final int finishBit = startingBit + numberOfBits - 1;

        final int startingIntIndex = startingBit >>> 5; //startingInt/32
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset =   startingBit & 31;
        int data1 = getInt(startingIntIndex);
         //get rid of unwanted starting bits
        data1>>>=startingBitOffset;
        if(startingIntIndex == finishIntIndex){

            final int dataMask = ((1<<(numberOfBits)) - 1);
            data1 &=dataMask;
            return data1;
        }
        else{
            assert(startingIntIndex == finishIntIndex-1);
            final int bitsFromSecondInt = (finishBit&31)+1;


            int data2 =  getInt(finishIntIndex);

            data2 &=((1<<bitsFromSecondInt)-1);
            //combine
            return (data1<<bitsFromSecondInt)+data2;
        }
    }


    // Trim lengths start straight after the last stored character bit.
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }


    public int getNameDataBitOffset() {
        // Two trim fields of the length width sit before name data: 20 length bits add 40 bits
        // when trims are on, none otherwise.
        return getTrimDataBitOffset()+(hasTrims()?getNumberOfBitsUsedToStoreLength()<<1:0);
    }

    public int length() {
        // With end gaps the reported length includes them; otherwise it is the stored character
        // count.
        if(hasEndGaps()){
            return getLengthOfSequenceIncludingEndGaps();
        }
        else{
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex()
    {
        // First trailing-gap position: 4 leading gaps and 30 stored characters give 34.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    public boolean contains(char character)
    {
        //first see if any end gaps to account for
        if(character == '-'){
            // End gaps are not stored as codes, so the scan below could never find them; enabled
            // end gaps answer '-' directly.
            if(hasEndGaps()){
                return true;
            }
        }

        //then see if it is a valid character for the character set
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the index table, or mapped below zero, cannot be encoded, so they are
        // rejected without scanning the stored characters.
        if((character< 0) || (character >=indexByCharacter.length)){
            return false;
        }
        if(indexByCharacter[character] < 0){
            return false;
        }
        //ok now we really have to look for it
        int length = getInternalSequenceLength();

        for(int i = 0; i< length; i++){
            if(charAtIgnoringEndGaps(i)== character){
                return true;
            }
        }
        return false;
    }

    public int count(char character)
    {
        int count = 0;
        //first see if any end gaps to account for
        if(character == '-'){
            if(hasEndGaps()){
                // length() minus stored length is leading plus trailing gaps, which the scan below
                // does not see.
                count+=(length()-getInternalSequenceLength());
            }
        }

        //then see if it is a valid character for the character set
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if((character< 0) || (character >=indexByCharacter.length)){
            return count;
        }
        if(indexByCharacter[character] < 0){
            return count;
        }
        //ok now we really have to look for it
        int length = getInternalSequenceLength();

        for(int i = 0; i< length; i++){
            if(charAtIgnoringEndGaps(i)== character){
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength()
    {

        // The length field sits in int 0 without end gaps, int 1 when the total is shared, and int
        // 2 when int 1 holds this instance's total; the mask drops character bits that share that
        // int.
        return getInt(hasEndGaps()?(lengthOfSequenceIncludingEndGaps== -1?2:1):0)&getLengthMask();
    }


    public int getLeadingGapsLength()
    {
        if(!hasEndGaps()){
            return 0;
        }
        else{
            // With end gaps the whole of int 0 holds the leading-gap count.
            return getInt(0);
        }

    }


    public int getTrailingGapsLength()
    {
        if(!hasEndGaps()){
            return 0;
        }
        else{
            // Example: total 100, leading 10 and 80 stored characters leave 10 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
        }
    }


    public int getLeadingTrimLength()
    {
        if(!hasTrims()){
            return 0;
        }
        // The leading trim is the first length-width field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(),getNumberOfBitsUsedToStoreLength());
    }


    public int getTrailingTrimLength()
    {
        if(!hasTrims()){
            return 0;
        }
        int bitsUsedToStoreLength= getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows the leading trim, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength,bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Get the quality of the i-th element.
     * <p/>
     * The quality is an 8 bit unsigned integer where 0 represents a probability of 1 that the
     * element has been incorrectly defined and 255 is a probability of 0
     *
     * @param index with the range 0->getSequenceLength() where the value returned represents
     *              the quality associated with the i-th element
     * @return the quality of the i-th element. A special quality of Integer.MIN_VALUE represents the character is undefined.
     * @throws IndexOutOfBoundsException     if the index is wrong
     * @throws UnsupportedOperationException if the sub-class does not support qualities
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against length(), which includes end gaps; end gap positions report
        // Integer.MIN_VALUE as undefined instead of reading storage.
        if(index>=0 && index<length()) {
            if (!hasEndGaps()) {
                return getSequenceQualityIgnoringEndGaps(index);
            } else {
                int numberOfLeadingGaps = getLeadingGapsLength();
                if (index < numberOfLeadingGaps) {
                    return Integer.MIN_VALUE;
                } else {
                    index -= numberOfLeadingGaps;
                }

                final int length = getInternalSequenceLength();
                if (index < length) {
                    return getSequenceQualityIgnoringEndGaps(index);
                } else { //must be trailing gaps. 
                    return Integer.MIN_VALUE;
                }
            }
        } else {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->" + length());
        }
    }

    /**
     * actually find the quality
     * @param index index
     * @return quality
     * @throws IndexOutOfBoundsException  throws exception if index is out of bounds
     * @throws UnsupportedOperationException throws exception if qualities not supported
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false in this class, so every stored position ends in
        // UnsupportedOperationException here.
        if(!hasSequenceQualities()){
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // Quality is the part of the code above the character: 20 states and code 47 give quality
        // 2.
        return data/getStates().length;
    }


    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex)
    {
        // Returns the character in the low bits and, when qualities are present, the quality from
        // bit 8 up: 'A' (65) with quality 3 gives 65 + 768 = 833.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data<statesLength){
            result = states[data];
        }
        else{
            result = states[data%statesLength];
        }

        if(hasSequenceQualities()){
            int quality = data/statesLength;
            result += (quality<<8);
        }
        return result;
    }


    public int countGaps(int startIndex, int endIndexExclusive)
    {
        int gapCount = 0;
        // The first branch runs when the range reaches stored characters; the else branch handles
        // ranges lying wholly in leading or wholly in trailing gaps, where every position counts.
        if(!((endIndexExclusive < getLeadingGapsLength()) || (startIndex >= getTrailingGapsStartIndex()))){
            if(startIndex<getLeadingGapsLength()){
                gapCount+= (getLeadingGapsLength()-startIndex);
                startIndex = getLeadingGapsLength();
            }
            // Example: 5 leading gaps and 10 stored characters put trailing gaps at 15; range 3 to
            // 18 adds 2 leading and 3 trailing gaps, then scans 5 to 15.
            if(endIndexExclusive>getTrailingGapsStartIndex()){
                gapCount+=(endIndexExclusive-getTrailingGapsStartIndex());
                endIndexExclusive = getTrailingGapsStartIndex();
            }

            // Stored characters can only be '-' when the character set maps '-' to an index, so
            // otherwise the scan is skipped.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-']>=0){
                //then we can have real gaps in the sequence
                for(int i = startIndex; i< endIndexExclusive; i++){
                    if(charAt(i) == '-'){
                        gapCount++;
                    }
                }
            }



        }
        else{
            gapCount = endIndexExclusive-startIndex;
        }

        return gapCount;
    }


    public boolean isEndGap(int index)
    {
        // Without end gaps no position is an end gap and no bounds check happens here.
        if(!hasEndGaps()){
            return false;
        }
        else{
            if(index<getLeadingGapsLength()){
                if(index <0){
                    // Negative indexes fall into the leading-gap test, so they are passed to
                    // throwIndexOutOfBoundsException here.
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
            else if (index < getTrailingGapsStartIndex()){
                return false;
            }
            else{ //must be trailing gaps
                if(index >= length()){
                    // Indexes at or past length() reach this branch and are passed to
                    // throwIndexOutOfBoundsException.
                    throwIndexOutOfBoundsException(index);
                }
                return true;
            }
        }
    }

    public boolean isGap(int index)
    {
        // End gaps short-circuit before charAt, so only stored positions are decoded.
        return isEndGap(index)||charAt(index) == '-';
    }


    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    // Static, so one accessor is shared by every instance of this class and is replaced by any
    // call to setConstructorAccessorStatic.
    private static ConstructorAccessor constructorAccessor;

    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        ImmutableSequenceBackedBy6IntegersAminoAcid.constructorAccessor = constructorAccessor;
    }


    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
