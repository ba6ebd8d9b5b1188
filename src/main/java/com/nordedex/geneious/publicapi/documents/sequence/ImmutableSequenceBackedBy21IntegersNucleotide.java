/*
 * Packs one nucleotide sequence into 21 int fields, reached by index through getInt and setInt,
 * and decodes characters, end gaps and trims from that bit stream. The bit layout is held in
 * static fields shared by every instance: an optional leading-gap int, an optional per-instance
 * total-length int, then the internal length in the low bits of the next int, then fixed-width
 * character codes, then two trim lengths, then name data. The static setters must configure this
 * layout before any instance is read. A character code is mapped to a character by looking it up
 * in the shared states array. A code that straddles two ints takes its high bits from the lower
 * int and its low bits from the next one.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy21IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * 21 ints give 672 bits, and the whole layout must fit in them, because getInt and setInt
     * throw IllegalArgumentException for any index outside 0 to 20.
     */
    private int data1 , data2 , data3 , data4 , data5 , data6 , data7 , data8 , data9 , data10 , data11 , data12 , data13 , data14 , data15 , data16 , data17 , data18 , data19 , data20 , data21 ; //initialized to 0


    /**
     * These fields are static, so every instance of this class shares one layout and one character
     * set, and calling a static setter on any instance reconfigures all of them.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * This is the bit position where the first character code starts, and it is recomputed
     * whenever the length bits or the end-gap settings change.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * A value of 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means each instance
     * keeps its own total in int 1, and any other value is one total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    public ImmutableSequenceBackedBy21IntegersNucleotide() {}

    /**
     * Index 0 maps to data1 and index 20 maps to data21, so the bit readers below can walk the
     * fields as if they were an array.
     */
    public int getInt(int index) {
        switch (index){
            case 0 : return data1 ; 
            case 1 : return data2 ; 
            case 2 : return data3 ; 
            case 3 : return data4 ; 
            case 4 : return data5 ; 
            case 5 : return data6 ; 
            case 6 : return data7 ; 
            case 7 : return data8 ; 
            case 8 : return data9 ; 
            case 9 : return data10 ; 
            case 10 : return data11 ; 
            case 11 : return data12 ; 
            case 12 : return data13 ; 
            case 13 : return data14 ; 
            case 14 : return data15 ; 
            case 15 : return data16 ; 
            case 16 : return data17 ; 
            case 17 : return data18 ; 
            case 18 : return data19 ; 
            case 19 : return data20 ; 
            case 20 : return data21 ; 
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 21");
        }    
    }

    public void setInt(int index, int data) {
        switch (index){
            case 0 : data1  = data; return; 
            case 1 : data2  = data; return; 
            case 2 : data3  = data; return; 
            case 3 : data4  = data; return; 
            case 4 : data5  = data; return; 
            case 5 : data6  = data; return; 
            case 6 : data7  = data; return; 
            case 7 : data8  = data; return; 
            case 8 : data9  = data; return; 
            case 9 : data10  = data; return; 
            case 10 : data11  = data; return; 
            case 11 : data12  = data; return; 
            case 12 : data13  = data; return; 
            case 13 : data14  = data; return; 
            case 14 : data15  = data; return; 
            case 15 : data16  = data; return; 
            case 16 : data17  = data; return; 
            case 17 : data18  = data; return; 
            case 18 : data19  = data; return; 
            case 19 : data20  = data; return; 
            case 20 : data21  = data; return; 
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 21");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 21;
    }

    /**
     * The storage is fixed at 21 fields, so any resize request throws.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");        
    }

    public boolean hasSequenceQualities() {
        return false;
    }    

    public int getNumberOfBitsUsedToStoreLength(){
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0)  {//no end gaps
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1)  {//length is stored per instance in the second integer
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic(){
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }
    
    public char[] getStates(){
        return characters;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet(){
        return characterSet;
    }

    public Object getNamePatternObject(){
        return namePattern;
    }
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }
    /**
     * The bit width counts quality bits as well as state bits. The assignment through this still
     * writes the shared static field.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality){
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        this.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength ){
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // This builds a mask of the low numberOfBitsUsedToStoreLength bits. For example, 20 bits
        // gives 2^20-1 = 0xFFFFF.
        int mask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {  
            mask = mask*2 + 1;
        }
        lengthMask = mask;                    
        // The offset skips the length bits, plus one int for leading gaps, plus another int for a
        // per-instance total. For example, 20 length bits with end gaps and a total of -1 gives
        // 20+32+32 = 84, which is bit 20 of int 2, just after the internal length stored in that
        // int's low 20 bits.
        charDataBitOffset = (getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0));        
    }
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both this setter and setNumberOfBitsUsedToStoreLengthStatic recompute the offset from
        // the current static values, so the offset is right once both have run, in either order.
        charDataBitOffset = (getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0));        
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

    private int getTotalCharSequenceBits() {
        return (getBitsPerCharIncludingQuality()*getInternalSequenceLength());
    }


    /**
     * The positions run as leading gaps, then internal characters, then trailing gaps, and nothing
     * here checks the upper bound. For example, with 3 leading gaps and 5 internal characters,
     * index 2 gives '-', index 4 reads internal index 1, and index 8 gives '-'.
     */
    public char charAt(final int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        int internalIndex = index-leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(internalIndex < internalLength) {
            return charAtIgnoringEndGaps(internalIndex);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(final int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data<states.length) {
            return states[data];
        }            
        // A code at or above the state count wraps back into range, which drops any quality part.
        // For example, with 4 states, code 9 gives states[1].
        return states[data % states.length];
    }

    /**
     * Decodes sizeOfDataToGet consecutive characters starting at internalStartIndex, which does
     * not count leading gaps. Instead of recomputing bit positions for each character as
     * getDataForCharAt does, it walks the ints once, keeping the unread bits of the current int in
     * currentInteger.
     */
    public void getData(final int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;                               //divide by 32 moving the point between integers that this data is in. E.g. 0 <= data < 32 goes to zero, 32 <= data < 64 goes to one.
        int startBitOffset = startingBit & 0x1f;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops bits that belong to earlier characters and fills with zeros, so
        // from here on currentInteger holds exactly currentBitsLeft meaningful bits.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32-startBitOffset;                                // holds the number of bits of stored data left in currentInteger.                                         

        // For example, 3 bits per character gives mask 7.
        int dataMask = (1 << bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            int thisData;
            if(qualities != null) {
                // With no qualities stored, the caller's quality slots are zeroed so they hold no
                // stale values.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                if(bitsLeftAfterThis  >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                //not enough data on currentInteger (bitsLeftAfterThis < 0), need to shift some of the new data onto the currentInteger and 
                // shift the rest onto the new integer.
                else {
                    // For example, with 1 bit left and 3 bits per character, 2 bits come from the
                    // next int. The leftover bit becomes the top bit of the code, and the next
                    // int's low 2 bits fill the bottom two.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Without quality bits, the code is used directly as an index into states, with no
                // wrap-around as in charAtIgnoringEndGaps.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }

        }
        else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // When the state count is 4, 8 or 16, the low stateBits bits select the state and the
            // higher bits are the quality. For example, with 4 states, code 13 (binary 1101) gives
            // state 1 and quality 3.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }            
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }            
            else {
                useStateMask = false;   
                stateMask = 0;
                stateBits = 0;
            }


            int thisData;
            for(int i=0; i<sizeOfDataToGet; i++) {
                final int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                //enough data on currentInteger (bitsLeftAfterThis >= 0)
                if(bitsLeftAfterThis  >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                //not enough data on currentInteger (bitsLeftAfterThis < 0), need to shift some of the new data onto the currentInteger and 
                // shift the rest onto the new integer.
                else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += (currentInteger & ((1<<bitsFromSecondInt)-1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // For any other state count, the code is quality*statesLength+state, split
                    // apart by division. The quality is capped at 255, the largest unsigned byte
                    // value.
                    int quality = 0;
                    if(thisData>=statesLength) {
                        quality = thisData/statesLength;                       // <-- slow integer division.
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;                      // <-- slow integer division.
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

    /**
     * Returns the raw code, state plus any quality, of one internal character. For example, with 3
     * bits per character and offset 22, index 3 spans bits 31 to 33, so it joins bit 31 of int 0
     * with the low 2 bits of int 1.
     */
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        final int finishBit = startingBit+bitsPerChar-1;

        final int startingIntIndex = startingBit >>> 5;                         //divide by 32 moving the point between integers that this data is in. E.g. 0 <= data < 32 goes to zero, 32 <= data < 64 goes to one.
        final int finishIntIndex = finishBit >>> 5;

        final int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;                                    //shift off the bottom few bits according to the start bit offset.

        //the requested character does not cross integers so need to retrieve just the first integer.
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar)-1;
            data1 = data1 & dataMask;
            return data1;
        }

        //If here, need to combine some bits from data1 with bits from data2.

        assert startingIntIndex == finishIntIndex-1; //the two integers must be adjacent. The character cannot cross more than one boundary.

        // Continuing the example, finishBit 33 gives (33&31)+1 = 2 bits taken from the second int.
        final int bitsFromSecondInt = (finishBit & 0x1f)+1;

        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1<<bitsFromSecondInt)-1);                            // masks bottom bitsFromSecondInt bits.
        return (data1 << bitsFromSecondInt)+data2;

    }



    /**
     * Uses the same two-int bit extraction as getDataForCharAt, but at any bit position and width.
     * The trim lengths are read with it.
     */
    private int getIntegerFromBits(int startingBit, final int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;

        int startingIntIndex = startingBit >>> 5;                         //divide by 32 moving the point between integers that this data is in. E.g. 0 <= data < 32 goes to zero, 32 <= data < 64 goes to one.
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;                                    //shift off the bottom few bits according to the start bit offset.

        //the requested value does not cross integers so need to retrieve just the first integer.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 = data1 & dataMask;
            return data1;
        }

        //If here, need to combine some bits from data1 with bits from data2.

        assert startingIntIndex == finishIntIndex-1; //the two integers must be adjacent. The value cannot cross more than one boundary.

        int bitsFromSecondInt = (finishBit & 0x1f)+1;

        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1<<bitsFromSecondInt)-1);                            // masks bottom bitsFromSecondInt bits.
        return (data1 << bitsFromSecondInt)+data2;
    }

    /**
     * The trim data starts right after the last character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * When trims are present, the name data starts after two trim lengths of
     * numberOfBitsUsedToStoreLength bits each, which is the reason for the shift by one.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims() ? (getNumberOfBitsUsedToStoreLength()<<1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * A '-' with end gaps returns true without scanning. A character absent from the
     * case-sensitive index table cannot be stored, so it returns false before the linear scan.
     */
    public boolean contains(char c) {
        if(c=='-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * With end gaps, a '-' first counts every end-gap position. For example, a total length of 100
     * with an internal length of 80 adds 20 before the internal characters are scanned.
     */
    public int count(char c) {
        int count = 0;
        if(c=='-' && hasEndGaps()) {
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c<0 || c>=indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The internal length lives in the low bits of int 0 with no end gaps, int 1 with a shared
     * total, or int 2 when int 1 holds a per-instance total.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)&getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * For example, a total of 100 with 10 leading gaps and an internal length of 80 gives 10
     * trailing gaps.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps()-getInt(0)-getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }


    /**
     * The trailing trim is stored directly after the leading trim, one length width further on.
     */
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
     * Gap positions report Integer.MIN_VALUE rather than a quality, and other positions are
     * shifted past the leading gaps before lookup.
     */
    public int getSequenceQuality(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        int internalIndex = index-leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(internalIndex < internalLength) {
            return getSequenceQualityIgnoringEndGaps(internalIndex);
        }
        return Integer.MIN_VALUE;
    }
    /**
     * Throws UnsupportedOperationException whenever hasSequenceQualities returns false, as it does
     * in this class. Otherwise the quality is the code divided by the state count.
     */
    int getSequenceQualityIgnoringEndGaps(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;

    }
    /**
     * The least significant byte represents the character and the second significant byte represents the quality.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        final int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length ;
        int result;
        if(data<statesLength) {
            result = states[data];
        }            
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            // For example, with 4 states, code 13 gives quality 3, stored as 3<<8 above the
            // character states[1].
            int quality = data / statesLength;
            result += quality<<8;
        }
        return result;
    }

    /**
     * A range lying wholly within the leading or trailing gaps counts in full. Otherwise the
     * end-gap parts are counted and clipped off, and only the internal part is scanned. For
     * example, with 5 leading gaps and trailing gaps starting at 15, the range 3 to 18 adds 2 and
     * 3, then scans positions 5 to 14.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }

        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // The scan runs only when the character set has an entry for '-', since otherwise no
        // internal character can be a gap.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps this returns false without checking the index. Inside the gap branches, an
     * index below 0 or at or past length() is passed to throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index<0) {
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

    /**
     * Internal '-' characters count as gaps as well as end gaps.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    /**
     * The accessor is static, so one stored value is shared by every instance of this class.
     */
    private static ConstructorAccessor constructorAccessor;
    public void setConstructorAccessorStatic(ConstructorAccessor _constructorAccessor) {
        constructorAccessor = _constructorAccessor;
    }
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
