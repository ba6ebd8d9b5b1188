/*
 * Holds a sequence with per-character qualities, packed bit by bit into twenty int fields. The
 * layout used to read those bits lives in static fields shared by every instance of the class:
 * length-field width, bits per character, end-gap and trim flags, character set and name pattern.
 * The static setters must configure that shared layout before any instance is read, because the
 * accessors decode through it. Reads go through getInt, then bit extraction (getDataForCharAt,
 * getIntegerFromBits, getData), then a split of each stored value into a state index and a
 * quality. Leading and trailing end gaps are not stored; charAt and related methods report '-' for
 * them by arithmetic on the stored counts.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy20IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    @Override
    public int getInt(int index) {
        // Maps index 0..19 to data1..data20, which together hold 640 bits. Every bit reader
        // fetches words through this switch, so any layout offset past bit 639 throws here.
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
            case 6:
                return data7;
            case 7:
                return data8;
            case 8:
                return data9;
            case 9:
                return data10;
            case 10:
                return data11;
            case 11:
                return data12;
            case 12:
                return data13;
            case 13:
                return data14;
            case 14:
                return data15;
            case 15:
                return data16;
            case 16:
                return data17;
            case 17:
                return data18;
            case 18:
                return data19;
            case 19:
                return data20;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 20);
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Writes the field matching index, with the same 0..19 range as getInt; any other index,
        // including a negative one, throws IllegalArgumentException.
        switch(index) {
            case 0:
                data1 = data;
                break;
            case 1:
                data2 = data;
                break;
            case 2:
                data3 = data;
                break;
            case 3:
                data4 = data;
                break;
            case 4:
                data5 = data;
                break;
            case 5:
                data6 = data;
                break;
            case 6:
                data7 = data;
                break;
            case 7:
                data8 = data;
                break;
            case 8:
                data9 = data;
                break;
            case 9:
                data10 = data;
                break;
            case 10:
                data11 = data;
                break;
            case 11:
                data12 = data;
                break;
            case 12:
                data13 = data;
                break;
            case 13:
                data14 = data;
                break;
            case 14:
                data15 = data;
                break;
            case 15:
                data16 = data;
                break;
            case 16:
                data17 = data;
                break;
            case 17:
                data18 = data;
                break;
            case 18:
                data19 = data;
                break;
            case 19:
                data20 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 20);
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // The twenty fields fix the storage size, so this count never changes.
        return 20;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Always throws, because the number of fields can't grow or shrink.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always true, so every stored value is decoded as quality * states.length + state index.
        return true;
    }

    /**
     * The packed words, with data1 as word 0 and bit 0 of each word as its lowest bit.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20;
    /**
     * Shared layout: width of the length field, bits per stored character, a mask of that many low
     * ones, and the bit where character data starts.
     */
    private static int numberOfBitsUsedToStoreLength, bitsPerCharIncludingQuality, lengthMask, charDataBitOffset;
    private static boolean hasEndGaps, hasTrims;
    /**
     * Either 0, -1 or a total length shared by all instances; -1 means each instance keeps its own
     * total in word 1.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * Cached from characterSet; a decoded state index selects from this array.
     */
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy20IntegersNucleotideGraph() {
    }

    /**
     * No chromatogram data is kept, so these methods report none, return length 0, or throw
     * UnsupportedOperationException.
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException { throw new UnsupportedOperationException(); }

    public boolean hasChromatogramValues(int nucleotideStateNumber) { return false; }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException { throw new UnsupportedOperationException(); }

    public boolean hasChromatogramPositionsForResidues() { return false; }

    public int getChromatogramLength() { return 0; }

    @Override public int getNumberOfBitsUsedToStoreLength() { return numberOfBitsUsedToStoreLength; }

    public int getLengthMask() { return lengthMask; }

    @Override
    public boolean hasEndGaps() { return hasEndGaps; }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Three cases from the shared setting: 0 returns 0, -1 reads the per-instance total from
        // word 1, and any other value is the total shared by every instance.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw shared setting, so the result may be -1 rather than a real length.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() { return lengthOfSequenceIncludingEndGaps; }

    @Override
    public int getBitsPerCharIncludingQuality() { return bitsPerCharIncludingQuality; }

    @Override
    public char[] getStates() { return characters; }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() { return characterSet; }

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic( SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality ) {
        characterSet = _characters;
        // Unpacks the set's characters once, so decoding can index a plain array.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of the low numberOfBitsUsedToStoreLength bits by shifting in ones: 5 bits
        // gives 0b11111 = 31, and from 32 bits on the mask stays -1 (all ones).
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data follows the length bits, plus 32 bits for the leading-gap word when end
        // gaps exist, plus 32 more when each instance stores its own total. For example, 20 length
        // bits with end gaps and -1 gives 20 + 32 + 32 = 84, which is bit 20 of word 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Uses the same formula as setNumberOfBitsUsedToStoreLengthStatic, so the two setters can
        // be called in either order and the offset comes out the same.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() { return charDataBitOffset; }

    @Override
    public boolean hasTrims() { return hasTrims; }


    private int getTotalCharSequenceBits() {
        // Bits taken by all stored characters; for example, 6 bits per character times 100
        // characters gives 600.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(final int index) {
        // Without end gaps, the index maps straight onto stored data.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps( index );
        }
        // Visible positions run: leading gaps, then stored characters, then trailing gaps. With 3
        // leading gaps and 5 stored characters, index 2 gives '-', index 4 gives stored character
        // 1, and index 8 gives '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        final int absoluteIndex = index - leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(absoluteIndex < internalLength) {
            return charAtIgnoringEndGaps(absoluteIndex);
        }
        else {
            return '-';
        }
    }
    @Override
    public char charAtIgnoringEndGaps(int absoluteIndex) {
        int data = getDataForCharAt( absoluteIndex);

        // A value below states.length has quality 0 and indexes the array directly. A larger value
        // holds quality * states.length + state, so the remainder recovers the state: with 4
        // states, value 46 gives states[2].
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        else {
            return states[data % states.length];
        }

    }

    /**
     * Decodes sizeOfDataToGet stored characters, starting at internalStartIndex, into both arrays
     * from offsetIntoDataArrays onward. It streams through the words rather than calling
     * getDataForCharAt for each character.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // With nothing to copy, this skips the first getInt call entirely.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the character index to an absolute bit, then to a word (>>5) and an offset
        // inside it (&31). For example, index 10 at 6 bits with data offset 84 gives bit 144,
        // which is word 4, offset 16.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;
        final int startBitOffset = startingBit & 31;
        int currentInteger = getInt( currentIntegerIndex);
        // The unsigned shift drops the bits before the start and fills with zeros, so
        // currentInteger holds only the currentBitsLeft unread bits at its bottom.
        currentInteger = (currentInteger >>> startBitOffset);
        int currentBitsLeft = 32-startBitOffset;
        // Mask of bitsPerChar low ones; 6 bits gives 63.
        final int dataMask = (1<<bitsPerChar)-1;
        char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();
        // There are different way of getting the byte array data.  These generally work by having the appropriate inner loop for the conversion method we're using.
        if(!hasQuality) {
            // We know that quality will definitely be zero.  If quality is null then we can have the inner loop handle only returning characters.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }


            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Use bits from the current integer
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger<<bitsFromSecondInt);
                    // And then some from the next integer...
                    currentInteger = getInt( ++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int mask = (1<<bitsFromSecondInt)-1;
                    thisData += currentInteger & mask;
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else /*hasQuality == true */ {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, the state index is the low 2, 3 or 4 bits and the quality
            // sits above it, so & and >>> stand in for % and /. For example, with 4 states, value
            // 46 gives state 46 & 3 = 2 and quality 46 >>> 2 = 11.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 0x2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 0x3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0xf;
                stateBits = 0x4;
            }
            else {
                // Any other number of states falls back to division inside the loop.
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                // A character either fits in what remains of the current word or straddles into
                // the next word.
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = (currentInteger >>> bitsPerChar);
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Use bits from the current integer
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    // When straddling, the bits left in this word become the high part. For
                    // example, with 2 bits left and 6 bits per character, bitsFromSecondInt is 4:
                    // the 2 bits shift up by 4, the next word's low 4 bits are added beneath, and
                    // 28 unread bits remain.
                    thisData = (currentInteger<<bitsFromSecondInt);
                    // And then some from the next integer...
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    int mask = (1<<bitsFromSecondInt)-1;
                    thisData += currentInteger & mask;
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    // With 5 states, value 1283 gives quality 256, which is capped at 255 to fit a
                    // byte, and state 1283 % 5 = 3.
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                // Advances once per character, after both arrays are written at the same position.
                ++offsetIntoDataArrays;
            }
        }
    }

    /**
     * Returns the raw stored value (quality and state together) of one stored character. When the
     * value crosses a word boundary, its high bits come from the first word and its low bits from
     * the next, the same order getData uses.
     */
    int getDataForCharAt(int absoluteIndex) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = absoluteIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // finishBit is the character's last bit; comparing its word with the start word decides
        // whether one word or two are read.
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit >>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt( startingIntIndex);
        data1 = (data1 >>>startingBitOffset);
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            // startingBitOffset is the position of the "first bit" from out characters integer
            data1 &= dataMask;
            return data1;
        }
        else {
            assert  startingIntIndex == finishIntIndex-1;
            // For example, start bit 60 with 6 bits gives finish bit 65. Word 1 supplies bits
            // 60-63 (4 bits) and word 2 supplies (65&31)+1 = 2 low bits, so the result is the 4
            // bits shifted left by 2 plus those 2.
            int bitsFromSecondInt = (finishBit&31) + 1;
            int data2 = getInt( finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    /**
     * Same extraction as getDataForCharAt, but for any bit position and width; here it reads the
     * trim lengths.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit >>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt( startingIntIndex);
        data1 = (data1 >>>startingBitOffset);
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            // startingBitOffset is the position of the "first bit" from out characters integer
            data1 &= dataMask;
            return data1;
        }
        else {
            assert  startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit&31) + 1;
            int data2 = getInt( finishIntIndex);
            data2 &= (1<<bitsFromSecondInt)-1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    @Override
    public int getTrimDataBitOffset() {
        // The trim fields start right after the last stored character's bits.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Name data follows the two trim lengths, each numberOfBitsUsedToStoreLength bits wide, or
        // follows the characters directly when there are no trims.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    /**
     * The visible length includes end gaps when they are enabled; otherwise it is the stored
     * character count.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }


    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap; 3 leading gaps plus 5 stored characters gives 8.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported present without a scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // A character with no index in the set can't be stored, so it is rejected before the
        // linear scan of decoded characters.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // The end-gap count is the visible length minus the stored characters, for example 10
            // - 5 = 5; the scan below then adds any stored '-' characters.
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
        for(int i=0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }
    /**
     * The stored length sits in the low bits of word 0 without end gaps, of word 1 with end gaps,
     * or of word 2 when word 1 holds a per-instance total. The mask strips off the character bits
     * that share that word.
     */
    @Override
    public int getInternalSequenceLength() { return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask(); }
    /**
     * With end gaps enabled, the whole of word 0 is the leading-gap count.
     */
    @Override
    public int getLeadingGapsLength() { if(!hasEndGaps()) { return 0; } else { return getInt(0); } }
    /**
     * Trailing gaps are what remains of the total after the leading gaps and stored characters,
     * for example 10 - 3 - 5 = 2.
     */
    @Override
    public int getTrailingGapsLength() { if(!hasEndGaps()) { return 0; } else { return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength(); } }
    /**
     * The leading trim is the first length-width field after the characters.
     */
    @Override
    public int getLeadingTrimLength() { if(!hasTrims()) { return 0; } else { return getIntegerFromBits( getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength()); } }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The trailing trim sits one length-width field after the leading trim.
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits( getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() { return length(); }

    /**
     * Indexes are visible positions. End gaps have no quality and give Integer.MIN_VALUE; stored
     * characters give their decoded quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            }
            int absoluteIndex = index - leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(absoluteIndex < internalLength) { // data
                return getSequenceQualityIgnoringEndGaps(absoluteIndex);
            }
            else { // trailing gap
                return Integer.MIN_VALUE;
            }
        }
    }

    int getSequenceQualityIgnoringEndGaps(int absoluteIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        // Quality is the stored value divided by the number of states; 46 with 4 states gives 11.
        int data = getDataForCharAt(absoluteIndex);
        return data / getStates().length;
    }

    /**
     * Puts the character in the low bits and the quality from bit 8 up. For example, with 4
     * states, value 46 gives states[2] + (11 << 8) = states[2] + 2816.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex){
        int data = getDataForCharAt(characterIndex);

        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += quality << (byte) 8;
        }

        return result;
    }


    /**
     * Counts '-' across visible positions [startIndex, endIndexExclusive). End gaps are counted
     * arithmetically and only the stored part is decoded.
     */
    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly among the leading gaps, or wholly among the trailing gaps, is all
        // gaps.
        if(endIndexExclusive < getLeadingGapsLength()  || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // For example, with 3 leading gaps, trailing gaps from 8 and range [1, 10), this adds 2
        // leading and 2 trailing gaps, then scans positions 3 to 7.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        //noinspection ConstantConditions
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0 ) {
            return gapCount;
        }
        // The scan runs only when '-' can be stored in this character set; otherwise the end-gap
        // count above is the answer.
        for(int i=startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Bounds are checked only for indexes that fall in a gap region; an index among the stored
        // characters returns false without a check.
        if (!hasEndGaps()) return false;

        if (index < getLeadingGapsLength()){
            if (index < 0) throwIndexOutOfBoundsException(index);
            return true;
        }else if (index >= getTrailingGapsStartIndex()){
            if (index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // End gaps short-circuit, so charAt decodes only positions outside them.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Kept in a static field, so one accessor is shared by every instance of the class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
