/*
 * Stores a nucleotide sequence in six int fields, with lengths, packed characters, optional trim
 * lengths and name data laid out bit by bit across them. The layout settings are held in static
 * fields set through the *Static setters, so every instance of this class shares one layout and
 * the setters must run before any read. These settings are the bits per length, bits per
 * character, the end-gap and trim flags, the total length including end gaps, the character set
 * and the name pattern. Length words come first, characters start at charDataBitOffset, and the
 * two trim lengths follow the characters. Every read goes through getInt, and a value that spans
 * two ints takes its high bits from the top of the first int and its low bits from the bottom of
 * the next.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy6IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Storage words addressed as indices 0 to 5 by getInt and setInt; bit 0 of data1 is bit 0 of
     * the layout, and layout bit 32 is bit 0 of data2.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;

    /**
     * Width N of each stored length (the internal length and each trim length); lengthMask holds N
     * low one bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    /**
     * Bit where packed characters begin: N, plus 32 for the leading-gap word when end gaps exist,
     * plus 32 more for a per-instance total-length word when lengthOfSequenceIncludingEndGaps is
     * -1.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Shared total length including end gaps; 0 makes the total read as 0, and -1 means each
     * instance stores its own total in int 1.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy6IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        switch(index) {
            case 0:
                return data1;
            case 1:
                return data2;
            case 2:
                return data3;
            case 3:
                return data4;
            case 4:
                return data5;
            case 5:
                return data6;
            default:
                // Negative indices and indices of 6 or more both land here, so a bit offset past
                // bit 191 fails with IllegalArgumentException.
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 6");
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch(index) {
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
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 6");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 6;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is fixed at six fields, so resizing is always refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Qualities are never stored here, so getData always takes its no-quality branch and
        // getSequenceQualityIgnoringEndGaps always throws.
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
        // Decodes the shared setting: 0 gives 0, -1 reads the per-instance total from int 1, and
        // any other value is the shared total itself.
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
        // Unlike getLengthOfSequenceIncludingEndGaps, this returns the raw shared value, including
        // the -1 marker.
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
        // The states array is cached so charAtIgnoringEndGaps and getData can index it by decoded
        // value without going back to the character set.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        ImmutableSequenceBackedBy6IntegersNucleotide.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds N low one bits by doubling and adding one; for example, N = 10 gives 1023.
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset is recomputed here and in setHasEndGapsStatic, so it is correct whichever
        // setter runs last; for example, N = 16 with end gaps and total -1 gives 16 + 32 + 32 =
        // 80, so characters start at bit 16 of data3.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so a changed end-gap setting
        // moves the character data.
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

    private int getTotalCharSequenceBits() {
        // Bits taken by the packed characters; for example, 3 bits per char times 20 chars gives
        // 60.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, the index maps straight onto the internal characters.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // With 2 leading gaps and 5 internal chars, indices 0 and 1 give '-', 2 to 6 give internal
        // chars 0 to 4, and any higher index gives '-' with no upper-bound check.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength){
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A value below the number of states is used directly; a larger one has its quality part
        // removed by modulo, so with 4 states a value of 6 gives states[2].
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // An empty request returns before any int is read and leaves both arrays untouched.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit of the first requested char: word index is bit >> 5 and position is bit &
        // 31; for example, 3 bits per char, start 10 and offset 16 give bit 46, which is word 1,
        // bit 14.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift puts the next char's bits at bit 0; currentBitsLeft counts the unread
        // bits still in currentInteger.
        currentInteger = currentInteger >>> startBitOffset;


        int currentBitsLeft = 32 - startBitOffset;
        // One bits for a single char, for example 7 when bitsPerChar is 3.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                // No quality is stored, so only the requested span of qualities is zeroed.
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                // The whole char lies in the bits left in the current word.
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else{//bitsLeftAfterThis < 0
                    //we know bitsLeftBefore > 0 because we only subtract bitsPerChar if bitsLeftBefore >= bitsPerChar
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // Straddling case: the leftover bits become the high part and the next word
                    // supplies the low part; with 2 bits left and 3 bits per char,
                    // bitsFromSecondInt is 1, the 2 bits shift left by 1, the next word's lowest
                    // bit is added, and 31 bits remain.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                // The value indexes states directly without modulo, since this branch has no
                // quality part.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }else{
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states, masking and shifting give the same result as modulo and
            // divide; for example, 4 states and data 11 give states[3] and quality 2.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }else{
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }else{//bitsLeftAfterThis < 0
                    //we know bitsLeftBefore > 0 because we only subtract bitsPerChar if bitsLeftBefore >= bitsPerChar
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData = thisData + (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null){
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }else{
                    // For other state counts, division gives the quality, capped at 255 to fit a
                    // byte; for example, 5 states and data 23 give quality 4 and states[3].
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;

                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null){
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }

                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * retrieves the packed data for the specified char including quality. The character state is
     * the data modulo the number of states and the quality is the data divided by the number of states.
     *
     * @param index character index to get the data for
     * @return the data for the character
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same bit addressing as getData, but for one char chosen by index; finishBit is
        // inclusive.
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;//starting bit in the startingIntIndex integer to start reading from
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        // A char inside a single word is shifted down and masked to bitsPerChar bits.
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        // A char can straddle at most two words; with 4 bits per char at bit 30, bitsFromSecondInt
        // is 2 and the result is the top two bits of word 0 shifted left 2, plus the low two bits
        // of word 1.
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-word read as getDataForCharAt, but at any bit and width; the trim getters use it
     * for their N-bit lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;//starting bit in the startingIntIndex integer to start reading from
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim lengths sit straight after the last character bit.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two N-bit trims come before the name data; for example, N = 8, no end gaps, 2 bits per
        // char and 20 chars give char offset 8, trim offset 48 and name offset 64.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument#getTrailingGapsStartIndex()
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // Leading gaps plus internal length; for example, 3 and 12 give 15.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument#contains(char)
     */
    @Override
    public boolean contains(char c) {
        // Any end-gap setting counts as containing '-', without checking that the gap lengths are
        // nonzero; without end gaps, '-' goes through the scan below.
        if(c == '-') {
            if(hasEndGaps()) {
                return true;
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A char outside the lookup table, or one mapped to a negative index, is not in the set,
        // so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;//don't waste time iterating if we don't have the char
        }
        int length = getInternalSequenceLength();
        // Only internal chars are scanned, because end gaps were handled above.
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument#count(char)
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-') {
            if(hasEndGaps()) {
                // Adds the end gaps as total minus internal length; any internal '-' is then
                // counted by the scan.
                count += (length() - getInternalSequenceLength());
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;//don't waste time iterating if we don't have the char
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length is in word 0 without end gaps, word 1 with a shared total, or word 2
        // with a per-instance total, masked to N bits because character data fills the bits above.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 holds the leading gap count in all 32 bits.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Total minus leading minus internal; for example, 20 - 3 - 12 gives 5.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim comes first in the trim region, and the trailing trim follows it at N
        // bits later.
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
        // Bounds are checked against the length including end gaps.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions have no quality and report Integer.MIN_VALUE.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength){
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the packed value divided by the number of states, the counterpart of the
        // modulo in charAtIgnoringEndGaps.
        return data / getStates().length;
    }

    /**
     * the returned int will be interpreted as follows:
     *    The first/lowest byte will be the actual character (as a byte)
     *    The second byte will be the quality of that character, or 0 if there is no quality
     * All other bits will be 0
     *
     * @param characterIndex index of the character to get the char and quality of
     * @return the int as described above
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int result;
        int statesLength = states.length;
        // The char goes in the low byte, using modulo when the value carries a quality part.
        if(data < statesLength) {
            result = states[data];
        }else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Added only when hasSequenceQualities is true; for example, 4 states and data 9 would
            // add 2 << 8. Here it is always false, so the result is just the char code.
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range wholly inside the leading or trailing gaps is all gaps.
        if((endIndexExclusive < getLeadingGapsLength()) || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Clips the range to the internal region and counts the clipped end gaps; with 3 leading
        // gaps, trailing gaps starting at 13, and a range of 1 to 15, this adds 2 + 2 and then
        // scans 3 to 12.
        if(startIndex < getLeadingGapsLength()) {
            gapCount = gapCount + getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount = gapCount + endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal positions are scanned only when '-' is a state of the character set.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument#isEndGap(int)
     */
    @Override
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Negative indices are caught only here, so a set without end gaps returns false for
            // them instead.
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            // Only trailing-gap indices are checked against length; internal indices return false
            // with no bounds check.
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            //we are in the trailing gaps
            return true;
        }
        return false;
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument#isGap(int)
     */
    @Override
    public boolean isGap(int index) {
        // An end gap returns before charAt is reached.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // One accessor is shared by all instances of this class, like the other layout statics.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
