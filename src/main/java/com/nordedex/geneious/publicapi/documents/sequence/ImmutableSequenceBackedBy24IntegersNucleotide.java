/*
 * Stores one nucleotide sequence packed into a fixed block of 24 int fields (768 bits) and decodes
 * characters, end gaps, trims and lengths from it on demand. The bit layout comes from static
 * fields set by the Static-suffixed setters, and every instance shares it. In order, the layout
 * holds an optional leading-gap int, an optional int holding the gapped length, a length field of
 * numberOfBitsUsedToStoreLength bits, bitsPerCharIncludingQuality bits per character, and then two
 * trim lengths, with the name data offset after them. Every read goes through getInt, and
 * getDataForCharAt or getIntegerFromBits extract values that may straddle two words. The statics
 * must be configured before any instance is read, and changing them changes how every existing
 * instance decodes.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy24IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * Raw storage words: layout bit 0 is the lowest bit of data1 and bit 32 the lowest bit of
     * data2, since readers compute the word as bit>>>5 and the offset within it as bit&0x1F.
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
    private int data20;
    private int data21;
    private int data22;
    private int data23;
    private int data24;

    /**
     * Width of the internal-length field and of each trim length;
     * setNumberOfBitsUsedToStoreLengthStatic derives lengthMask and charDataBitOffset from it.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Has the low numberOfBitsUsedToStoreLength bits set and is applied when reading the internal
     * length, so character bits sharing that word are dropped.
     */
    private static int lengthMask;
    /**
     * Bit where character data begins; both setNumberOfBitsUsedToStoreLengthStatic and
     * setHasEndGapsStatic recompute it, so it matches whichever of them ran last.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Gapped length shared by every instance; 0 makes getLengthOfSequenceIncludingEndGaps return
     * 0, and -1 means each instance keeps its own value in int 1, which pushes the internal length
     * to int 2.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Every data field starts at zero; setInt is the only method here that writes them.
     */
    public ImmutableSequenceBackedBy24IntegersNucleotide() {
    }
    
    /**
     * Maps a word index to its field; an index outside 0..23, such as one computed from a bit past
     * 767, throws IllegalArgumentException.
     */
    public int getInt(int index) {
        switch(index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            case 5 : return data6;
            case 6 : return data7;
            case 7 : return data8;
            case 8 : return data9;
            case 9 : return data10;
            case 10 : return data11;
            case 11 : return data12;
            case 12 : return data13;
            case 13 : return data14;
            case 14 : return data15;
            case 15 : return data16;
            case 16 : return data17;
            case 17 : return data18;
            case 18 : return data19;
            case 19 : return data20;
            case 20 : return data21;
            case 21 : return data22;
            case 22 : return data23;
            case 23 : return data24;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 24");
    }

    public void setInt(int index, int data) {
        switch(index) {
            case 0 : data1 = data; return;
            case 1 : data2 = data; return;
            case 2 : data3 = data; return;
            case 3 : data4 = data; return;
            case 4 : data5 = data; return;
            case 5 : data6 = data; return;
            case 6 : data7 = data; return;
            case 7 : data8 = data; return;
            case 8 : data9 = data; return;
            case 9 : data10 = data; return;
            case 10 : data11 = data; return;
            case 11 : data12 = data; return;
            case 12 : data13 = data; return;
            case 13 : data14 = data; return;
            case 14 : data15 = data; return;
            case 15 : data16 = data; return;
            case 16 : data17 = data; return;
            case 17 : data18 = data; return;
            case 18 : data19 = data; return;
            case 19 : data20 = data; return;
            case 20 : data21 = data; return;
            case 21 : data22 = data; return;
            case 22 : data23 = data; return;
            case 23 : data24 = data; return;
        }
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 24");
    }

    /**
     * Storage is fixed at 24 words, so the setter below rejects any resize.
     */
    public int getNumberOfIntegersOfStorage() {
        return 24;
    }
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return false;
    }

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

    public int getLengthOfSequenceIncludingEndGaps() {
        // Uses the shared static value unless it is the -1 marker; a static 0 returns 0 even when
        // instances have end gaps.
        if (lengthOfSequenceIncludingEndGaps == 0){
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1); // If its -1 then the lengthOfSequence including end gaps is in the second int
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw static value, including a -1 marker, unlike the method above.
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

    @Override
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
     * Also caches the state array that charAtIgnoringEndGaps and getData index into, so this must
     * run before any character is decoded.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds 2^n - 1 by shifting in ones, e.g. 10 bits gives 1023 (0x3FF).
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++){
            lengthMask = lengthMask*2+1;
        }
        // Skips the length field, plus int 0 for leading gaps when there are end gaps, plus one
        // more int when the gapped length is per instance. Example: 10 length bits, end gaps and
        // static length -1 give 10 + 32 + 32 = 74, so the length sits in the low 10 bits of int 2
        // and characters start just above it.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, so the offset is right once
        // both setters have run, in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * Bits taken by all internal characters, e.g. 2 bits per char times 20 chars gives 40.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Positions run as leading gaps, then internal characters, then trailing gaps; with 3
        // leading and 5 internal, index 2 gives '-', index 4 gives internal char 1 and index 8
        // gives '-'.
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

    @Override
    public char charAtIgnoringEndGaps(int index) {
        // Raw packed value for the character; with 4 states a value of 13 gives state 13 % 4 = 1.
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        } else {
            // Higher values also encode quality; the remainder is the state
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // An empty request returns before any word is read, so no getInt call can fail.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Absolute bit of the first requested character; >>5 picks the word and &0x1F the bit
        // within it.
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit&0x1F;
        int currentInteger = getInt(currentIntegerIndex);

        // currentInteger holds the not-yet-read bits of the current word shifted down to bit 0,
        // and currentBitsLeft counts them.
        currentInteger>>>=startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        // Mask for one character, e.g. 3 bits gives 0b111; bitsPerChar has to stay below 32 for
        // this shift to give a full mask.
        int dataMask = (1 << bitsPerChar)-1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            //have no quality
            for(int i=0; i<sizeOfDataToGet; i++) {
                // A character that fits in the remaining bits is masked off. Otherwise the
                // remaining bits become its high part and the next word supplies the low
                // bitsFromSecondInt bits. Example: 3 bits per char with 1 bit left gives
                // bitsLeftAfterThis = -2, so the held bit is shifted left by 2 and the next word's
                // low 2 bits are added.
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger&(((1<<bitsFromSecondInt))-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                // No remainder is taken here, so each packed value must be a valid state index
                // when qualities are absent.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            //have quality

            int stateMask = 0;
            int stateBits = 0;
            boolean useStateMask = false;

            // For 4, 8 or 16 states the state is the low stateBits bits and the quality is the
            // rest, which matches the divide-and-remainder split used elsewhere. With 4 states, 13
            // gives state 13 & 3 = 1 and quality 13 >>> 2 = 3.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 0x2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 0x3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0xF;
                stateBits = 0x4;
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger&dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    thisData += currentInteger&(((1<<bitsFromSecondInt))-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                } else {
                    // Other state counts are split by division, e.g. 5 states and a value of 17
                    // give quality 3 and state 2; quality is capped at 255 to fit a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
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
     * Reads one character's packed value, which may straddle two words; the bits from the first
     * word then form the high part. Example: 3 bits per char, offset 10 and index 7 give bits
     * 31..33, so bit 31 of int 0 is shifted left by 2 and the low 2 bits of int 1 are added.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            //only need to mask and return
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        } else {
            assert (startingIntIndex == finishIntIndex-1);
            //need to build int from two values.
            int bitsFromSecondInt = (finishBit&0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt)-1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same extraction as getDataForCharAt for any bit position and width, used for the trim
     * lengths; numberOfBits must be below 32 and the span must cover at most two words.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit&0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            //only need to mask and return
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        } else {
            assert (startingIntIndex == finishIntIndex-1);
            //need to build int from two values.
            int bitsFromSecondInt = (finishBit&0x1F)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt)-1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim data follows the character data, e.g. offset 10 plus 40 character bits gives 50.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim lengths when there are trims: with 10 length bits, 50 + 20
     * gives 70.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Index of the first trailing gap, e.g. 3 leading and 5 internal give 8; without end gaps it
     * equals the internal length.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // End gaps count as '-' even when the character set has no gap character.
        if (c == '-' && hasEndGaps())
            return true;

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character with no index in the set cannot be stored, so the scan is skipped; the
        // length check keeps the table lookup in bounds.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0)
            return false;

        // linearly scan the sequence for the character
        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            char currentChar = charAtIgnoringEndGaps(i);
            if (currentChar == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds every end-gap position, e.g. length 12 with 5 internal adds 7.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        for (int i = 0, length = getInternalSequenceLength(); i < length; i++) {
            char currentChar = charAtIgnoringEndGaps(i);
            if (currentChar == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {

        int intToLookAt;
        // The length field sits in int 0 without end gaps, in int 1 with them, and in int 2 when
        // int 1 holds the per-instance gapped length; the mask drops character bits sharing that
        // word.
        if(hasEndGaps()) {
            intToLookAt = lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1; // If its -1, the length including end gaps occupies the second int
        }
        else {
            intToLookAt = 0;
        }
        return (getInt(intToLookAt) & getLengthMask());
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // The leading gap count uses all 32 bits of int 0, unmasked.
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Example: total 12, 3 leading and 5 internal give 4 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            // The leading trim is the first length-width field after the character data, and the
            // trailing trim follows it.
            return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);

        }
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length including end gaps; gap positions then return
        // Integer.MIN_VALUE instead of a quality.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Quality is the packed value divided by the state count, the same split as getData's division
     * path; throws whenever this instance reports no qualities.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
            return data/getStates().length;
    }

    /**
     * Returns the state character plus the quality shifted left by 8, e.g. 4 states and a value of
     * 13 give states[1] + (3 << 8); the quality is added only when qualities are reported.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;

        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            // Higher values also encode quality; the remainder is the state
            result = states[data % statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = (data/statesLength);
            result += quality<<8;
        }

        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in the leading or trailing gaps is all gaps. Otherwise the end-gap
        // parts are counted and clipped off, e.g. 3 leading gaps, trailing start 8 and range 1..10
        // add 2 + 2 and then scan 3..7.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal characters are scanned for '-' only when the set has a gap character, since
        // otherwise none can be stored.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                char c = charAt(i);
                if (c == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Out-of-range indices are rejected only when they fall in a gap region, through
     * throwIndexOutOfBoundsException; without end gaps this returns false without checking the
     * index.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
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
        // End gaps short-circuit, so charAt is consulted only for positions outside them.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Kept in a static field, so one accessor serves every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
