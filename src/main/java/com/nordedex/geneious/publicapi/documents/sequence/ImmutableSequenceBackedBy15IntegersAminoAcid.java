/*
 * Stores an amino-acid sequence packed into fifteen int fields, while the layout that describes
 * those bits lives in static fields shared by every instance of the class. The ...Static setters
 * fill in bits per character, length-field width, end-gap mode, trims and name pattern, and
 * recompute the bit where character data begins; reads depend on those statics having been set
 * first. To read a character, the code works out its bit position, pulls the bits from one or two
 * ints through getInt, and maps the value through the states array. Within the ints come, in
 * order, an optional leading-gap int, an optional total-length int, the length field, the
 * character bits, two optional trim lengths and then name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

 class ImmutableSequenceBackedBy15IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Fifteen ints of packed storage, addressed by getInt and setInt as indexes 0 to 14; all
     * per-instance bits live here.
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

    //all a little bit crazy...
    private static int numberOfBitsUsedToStoreLength;
    /**
     * These statics are shared by every instance of the class, so all instances use one
     * bits-per-character, length width, end-gap mode and trim setting; only the fifteen ints
     * differ.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit where character data starts, cached by the two setters that affect it.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 for no stored total, -1 when each instance stores its own total in int 1, or else the
     * single total length for all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy15IntegersAminoAcid() {}

    /**
     * Maps storage index 0 to 14 onto data1 to data15, so the fields act as a fixed 480-bit array;
     * any other index throws IllegalArgumentException.
     */
    @Override
    public int getInt(int i) {
        switch (i) {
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
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 15);
        }
    }

    /**
     * Writes one of the fifteen fields by the same index mapping as getInt, rejecting indexes
     * outside 0 to 14 the same way.
     */
    @Override
    public void setInt(int i, int data) {
        switch (i) {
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
            default: throw new IllegalArgumentException("invalid index " + i + ". Expected less than " + 15);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 15;
    }

    /**
     * Storage is the fixed fifteen fields, so resizing is refused with IllegalArgumentException
     * whatever the argument.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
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

    /**
     * A static value of 0 returns 0; -1 means each instance keeps its own total in int 1, read
     * through getInt; any other value is one total shared by all instances.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        else if(lengthOfSequenceIncludingEndGaps == -1) {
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
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds lengthMask with the low n bits set by shifting in a 1 per iteration: for n = 10 the
     * loop gives 1, 3, 7, and so on up to 1023. charDataBitOffset is recomputed here and in
     * setHasEndGapsStatic because it depends on both settings, so either call order ends with a
     * consistent offset.
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0; i< numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask*2)+1;
        }
        // Character data begins after the length bits, plus 32 bits for the leading-gap int when
        // end gaps are on, plus 32 more for a per-instance total when that total is -1. For
        // example, 10 length bits with both gives 10+32+32 = 74, which is bit 10 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1?32:0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps?32:0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1?32:0);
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

    /**
     * Bits taken by the character data: 5 bits per char and 40 internal characters give 200 bits.
     */
    private int getTotalCharSequenceBits() {
          return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Returns the character at the specified position in the sequence
     *
     * @param index index of the character to fetch, where index 0 is the first character.
     * @return character at specified position
     */
    @Override
    public char charAt(int index) {
        // With end gaps, positions before the leading gap length, and at or past leading plus
        // internal length, read as '-'. The rest are shifted back by the leading gap length to
        // internal indexes. For leading 3 and internal 5, index 4 reads internal index 1 and index
        // 8 is '-'.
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
        // A stored value at or past the number of states is folded back with modulo, so the part
        // above the state count is ignored. With 20 states, 45 reads state 5.
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data%states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet consecutive internal characters starting at internalStartIndex into
     * characters, and into qualities when given, writing from offsetIntoDataArrays on. Rather than
     * calling getDataForCharAt per character, it keeps one int shifted right as a bit cursor and
     * moves to the next int only when a value crosses the boundary. A request of zero returns
     * before any storage is read.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (internalStartIndex * bitsPerChar)+getCharSequenceDataBitOffset();
        // Converts the bit position into an int index and offset: starting bit 74 gives int 2 at
        // bit offset 10.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = (startingBit & 31);//same as modulo 32
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves only the bits not yet consumed, with zeros above them, so
        // currentBitsLeft counts exactly the meaningful ones.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Mask of bitsPerChar low bits; 5 bits gives 31.
        int dataMask = (1 << bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Zeroes the first sizeOfDataToGet entries of a supplied qualities array.
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A value crosses into the next int. The bits left in the current int become
                    // its high bits, and the next int supplies the low bitsFromSecondInt bits.
                    // With 2 bits left and 5 bits per char, the 2 bits shift up by 3 and the low 3
                    // bits of the next int are added.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    //get the next integer...
                    //TODO: check there is another integer to get!!!!
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int dataMaskOffNumberOfBitsFromSecondIntegerLeft = (1 << bitsFromSecondInt)-1;
                    thisData += (currentInteger & dataMaskOffNumberOfBitsFromSecondIntegerLeft);

                    // Drops the bits just taken so the cursor again starts at the next value.
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state index sits in the low 2, 3 or 4 bits and the quality
            // in the bits above, so a mask and a shift split them. Any other count falls back to
            // dividing by the number of states.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x03;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x07;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0x0f;
                stateBits = 4;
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
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;

                    //get the next integer...
                    //TODO: check there is another integer to get!!!!
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int dataMaskOffNumberOfBitsFromSecondIntegerLeft = (1 << bitsFromSecondInt)-1;
                    thisData += (currentInteger & dataMaskOffNumberOfBitsFromSecondIntegerLeft);

                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // Values below the state count carry quality 0. Otherwise value = quality *
                    // states + state, so 20 states and 65 give quality 3 and state 5. Quality is
                    // capped at 255 before the byte cast.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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
     * Returns the raw bitsPerChar-wide value of an internal character. It reads one int, or two
     * when the value crosses a 32-bit boundary, taking the first int's bits as the high part just
     * as getData does. With 5 bits per char at offset 74, index 4 spans bits 94 to 98: bits 30 and
     * 31 of int 2 and bits 0 to 2 of int 3, so bitsFromSecondInt is 3.
     */
    int getDataForCharAt(int index) {
            int bitsPerChar = getBitsPerCharIncludingQuality();
            int startingBit = (index * bitsPerChar)+getCharSequenceDataBitOffset();
            int finishBit = startingBit + bitsPerChar - 1;
            int startingIntIndex = startingBit >>> 5;
            int finishIntIndex = finishBit >>> 5;
            int startingBitOffset = (startingBit & 31);//same as modulo 32

            int data1 = getInt(startingIntIndex);
            data1 = data1 >>> startingBitOffset;
            if(startingIntIndex == finishIntIndex) {
                int dataMask = (1 << bitsPerChar)-1;
                data1 = data1 & dataMask;
                return data1;
            }
            assert(startingIntIndex == finishIntIndex-1);
            int bitsFromSecondInt = (finishBit & 31)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            data1 = data1 << bitsFromSecondInt;

            return data1+data2;
    }

    /**
     * Same one-or-two-int extraction as getDataForCharAt, but for any bit position and width; the
     * trim length getters use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = (startingBit & 31);//same as modulo 32

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex-1);
        int bitsFromSecondInt = (finishBit & 31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1<<bitsFromSecondInt)-1;
        data1 = data1 << bitsFromSecondInt;

        return data1 + data2;
    }


    /**
     * Trim lengths follow directly after the character bits: offset 74 plus 200 character bits
     * puts them at bit 274.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data comes after the two trim lengths, each as wide as the length field, or straight
     * after the character bits when there are no trims.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()? getNumberOfBitsUsedToStoreLength() <<1 : 0);
    }

    /**
     * Returns the length of the sequence.
     *
     * @return number of characters in the sequence
     */
    public int length() {
        // With end gaps the length counts leading and trailing gaps too; otherwise it is just the
        // stored internal length.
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
        // '-' is reported present whenever end gaps are on, without checking stored characters. A
        // character outside the set's case-sensitive lookup table, or mapped to a negative index
        // there, returns false before any scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // For '-' with end gaps, every position outside the internal characters counts once:
        // length minus internal length. A character absent from the set returns just this end-gap
        // count, without scanning.
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low length bits of int 0; of int 1 when a leading-gap
        // int precedes it; or of int 2 when a per-instance total also does. Masking strips the
        // character bits packed above it in the same int.
        return getInt(hasEndGaps()?(lengthOfSequenceIncludingEndGaps==-1?2:1):0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of int 0 holds the leading gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
         if(!hasEndGaps()) {
             return 0;
         }
         // Trailing gaps are what the total leaves after leading gaps and internal characters:
         // total 100, leading 10 and internal 70 give 20.
         return getLengthOfSequenceIncludingEndGaps()-getInt(0) - getInternalSequenceLength();
     }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, starting one length-field width past the first.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }


    /**
     * Bounds are checked against the gapped length. End-gap positions return Integer.MIN_VALUE in
     * place of a quality; other positions map to internal indexes as in charAt.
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
        // Throws when the layout carries no qualities; otherwise quality is the stored value
        // divided by the state count, so 65 with 20 states gives 3.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data%statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        //handle a totally end gap segment first...
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // Otherwise the parts overlapping the end gaps are counted directly and the range is
        // clipped. Range 1 to 10, with leading 3 and trailing start 8, counts 2 + 2 and then scans
        // 3 to 8.
        if(startIndex < getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex())  {
            gapCount+=endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //lastly get the gaps in the actual sequence -:(
        int maxValue = getCharacterSet().getIndexByCharacterCaseSensitive()[45];//grr hard coding to 45!
        // When the character set's case-sensitive entry at 45 is negative, the scan is skipped and
        // only end gaps are counted. Otherwise each clipped position that charAt reads as '-' adds
        // one.
        if(maxValue >= 0) {
            for(int i=startIndex;i<endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps the answer is false, with no bounds check. Inside the leading or
        // trailing gap regions, a negative index or one at or past length is rejected through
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
        // isEndGap is checked first, so charAt is read only for positions outside the end gaps.
        return isEndGap(index) || charAt(index)=='-';
    }


    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
