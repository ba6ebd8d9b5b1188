/*
 * Stores a nucleotide sequence packed as a bit stream in ten int fields and decodes its
 * characters, qualities, end gaps and trim lengths from it. The layout is held in static fields,
 * so every instance of this class shares one layout, which is configured through the *Static
 * setters. Starting at bit 0 of the first int, the stream holds optional 32-bit gap slots, then
 * the internal length, then the character codes, then two optional trim lengths, then name data.
 * Accessors find bit positions from charDataBitOffset and the character width, and read the bits
 * back through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy10IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument{
    /**
     * Bit 0 of the stream is the lowest bit of data1, and bit 32 is the lowest bit of data2; the
     * other fields continue the stream in the same way.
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

    /**
     * Layout fields shared by all instances: changing one changes how every existing instance of
     * this class is decoded.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no total is stored, -1 means each instance stores its own total in int 1, and any
     * other value is one total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    @SuppressWarnings("UnusedDeclaration")
    public ImmutableSequenceBackedBy10IntegersNucleotide(){
    }

    /**
     * Maps a stream word index 0 to 9 onto a field; every bit reader in this class goes through
     * this switch.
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 10");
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 10");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 10;
    }

    /**
     * The storage is always exactly ten fields, so resizing is rejected.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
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

    public int getLengthOfSequenceIncludingEndGaps() {
        // The two sentinel values are resolved here: 0 gives 0, and -1 reads the per-instance
        // total from int 1.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw shared value, including the 0 and -1 sentinels, and does not resolve it per
     * instance.
     */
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
     * Caches the character array so that decoding can index it directly; the bit width must be
     * large enough to hold every code the stream contains.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }


    /**
     * The loop builds a mask of n one bits, so n = 10 gives 1023. The character offset is
     * recomputed here and in setHasEndGapsStatic, so the two setters can run in either order.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The internal length sits in the low bits of int 0, 1 or 2, depending on which 32-bit
        // slots come before it. For example, 10 length bits with end gaps and a shared total give
        // a character offset of 42.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);

    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions before the leading gaps and past the internal characters read as '-'. Other
     * positions are shifted by the leading gap count into the packed index space.
     */
    public char charAt(int index) {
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
    
    /**
     * A code at or above the number of states also carries a quality (code = quality * states +
     * state), so the modulo recovers the state. With 4 states, code 13 gives state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Decodes a run of consecutive packed codes in one pass, holding the current word and its
     * unread bit count instead of recomputing positions for each character. A zero-size request
     * returns before any word is read.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // Divides by 32 to find the word and keeps the low five bits as the bit position inside
        // it.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves zeros above the unread bits, so a later left shift in the
        // split case brings in no stray bits.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;

        final int dataMask = (1<<bitsPerChar)-1;

        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //we have enough bits left in this integer so just use them
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //we need more bits so lets get the next integer

                    int bitsFromSecondInt=-bitsLeftAfterThis;

                    //Get the bits from the current integer to start
                    thisData = currentInteger << bitsFromSecondInt;

                    //increment the integer
                    currentIntegerIndex++;

                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    //and add the data from the second integer to the data
                    //The JVM shifts integers & 0x1F so we don't need to restrict to 0x1F - it does so for free
                    thisData += currentInteger & ((1<<(bitsFromSecondInt))-1);

                    //consume the bits from the second integer
                    currentInteger >>>= bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else {
            boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states, state = code mod states and quality = code / states reduce to
            // a mask and a shift; other sizes fall back to division.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits=2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits=3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits=4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    //we have enough bits left in this integer so just use them
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    //we need more bits so lets get the next integer

                    int bitsFromSecondInt=-bitsLeftAfterThis;

                    //Get the bits from the current integer to start
                    thisData = currentInteger << bitsFromSecondInt;

                    //increment the integer
                    currentIntegerIndex++;

                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    //and add the data from the second integer to the data
                    //The JVM shifts integers & 0x1F so we don't need to restrict to 0x1F - it does so for free
                    thisData += currentInteger & ((1<<(bitsFromSecondInt))-1);

                    //consume the bits from the second integer
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>>stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // Codes below the number of states carry quality 0. Higher codes are split,
                    // and the quality is clamped to 255 so that it fits the byte array.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];

                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }
    
    /**
     * Reads the code at packed index `index`. For example, with 4 bits per char and offset 10,
     * index 5 starts at bit 30 and ends at bit 33. The top 2 bits of int 0 become the high part
     * and the low 2 bits of int 1 the low part.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1<<bitsPerChar)-1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            // A code never spans more than two words, because bitsPerChar is no larger than 32.
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1<<(bitsFromSecondInt))-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Works like getDataForCharAt but reads any bit field by absolute position; the trim lengths
     * are read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1<<numberOfBits)-1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 0x1F) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1<<(bitsFromSecondInt))-1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    /**
     * @return the absolute offset of the bit that the leading trim length is stored at
     */
    public int getTrimDataBitOffset() {
        // The trim lengths follow straight after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // When trims are present, they take two length-sized fields (n << 1 bits) before the name
        // data starts.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * With end gaps the length covers leading gaps, characters and trailing gaps; without them it
     * is only the packed characters.
     */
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

    /**
     * A sequence with end gaps always reports '-'. Characters missing from the set, or outside its
     * index table, are rejected before the packed characters are scanned.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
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
        return false;
    }

    public int count(char c) {        
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps are not packed, so they are counted as the total length minus the internal
            // length.
            count += length() - getInternalSequenceLength();
        }
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return count;
            }
            for(int i=0, length = getInternalSequenceLength(); i<length; i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    count++;
                }
            }
            return count;
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length lives in int 0 when there are no end gaps. With end gaps it is in
        // int 1, or in int 2 when int 1 holds a per-instance total. The length mask strips the
        // character bits that share the word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds the full leading gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 20 with 3 leading gaps and 12 internal characters leaves 5
        // trailing gaps.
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
        // The trailing trim is the second length-sized field after the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indices are checked against the full length. End gap positions have no quality, so they
     * return Integer.MIN_VALUE.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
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
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }
    
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // This class reports no qualities, so this call throws here.
        if(!hasSequenceQualities()) {
           throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the code divided by the number of states, the counterpart of the modulo that
        // charAtIgnoringEndGaps uses.
        return data / (getStates().length);
    }

    public int getCharAndQualityAtIgnoringEndGaps( int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        // Quality goes above the low 8 bits. For example, 'A' (65) with quality 3 gives 65 + 768 =
        // 833.
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that lies wholly in the leading or trailing gaps is all gaps. Otherwise the
        // edges are clipped and the clipped parts are counted first.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            // For example, with 3 leading gaps and trailing gaps from 10, the range [1,12) counts
            // 2 + 2 gaps, then scans indices 3 to 9.
            gapCount = getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // The interior is scanned only when '-' is a member of the character set, because
        // otherwise no packed character can decode to it.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex; i<endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Bounds are checked only inside the end gap branches, and a sequence without end gaps returns
     * false without any check.
     */
    public boolean isEndGap(int index) {        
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

    public boolean isGap(int index) {
        // End gaps are tested first, so charAt is not called for positions inside them.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Shared by all instances, like the layout fields, and held only through this setter and
     * getter.
     */
    private static ConstructorAccessor constructorAccessor;

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
