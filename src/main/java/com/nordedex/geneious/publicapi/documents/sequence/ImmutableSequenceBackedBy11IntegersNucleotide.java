/*
 * Holds a nucleotide sequence's packed bits in eleven int fields per instance, while the layout
 * settings (bits per char, width of the length field, end gap and trim flags, alphabet, name
 * pattern and constructor accessor) are static and shared by every instance of the class. The
 * static setters fix the layout, and setHasEndGapsStatic and
 * setNumberOfBitsUsedToStoreLengthStatic each recompute where character data starts, so the result
 * does not depend on which runs last. Reads go through getInt, which maps indices 0 to 10 onto the
 * fields. getDataForCharAt and getData decode characters from that bit stream, and charAt, count,
 * contains and the gap methods build on them, reporting end gaps as '-' outside the stored
 * internal run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Nucleotide sequence without qualities whose packed data is stored in 11 int fields.
 */
class ImmutableSequenceBackedBy11IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The eleven ints form one 352-bit stream: stream bit n lives at bit n&31 of the int returned
     * by getInt(n>>5), so data1 holds bits 0 to 31 and data11 holds bits 320 to 351.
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

    public ImmutableSequenceBackedBy11IntegersNucleotide() {
    }

    @Override
    @SuppressWarnings("DuplicateBranchesInSwitch")
    public int getInt(int index) {
        // The switch maps a word index straight to a field, which lets the shared bit-reading code
        // treat the fields like an int array of fixed size 11.
        switch (index){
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
            default:
                // Any index outside 0 to 10 is rejected here, including negatives, so a bit offset
                // that runs past bit 351 fails loudly instead of reading zeros.
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 11");
        }
    }

    @Override
    @SuppressWarnings("DuplicateBranchesInSwitch")
    public void setInt(int index, int data) {
        // Mirrors getInt: index 0 writes data1 and index 10 writes data11; other indices throw the
        // same way.
        switch (index){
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
            case 6:
                data7 = data;
                return;
            case 7:
                data8 = data;
                return;
            case 8:
                data9 = data;
                return;
            case 9:
                data10 = data;
                return;
            case 10:
                data11 = data;
                return;
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 11");

        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 11;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage size is fixed by the eleven fields, so resizing is always refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
    }

    /**
     * Width in bits of the length fields. It is static, so changing it changes how every existing
     * instance of this class is decoded.
     */
    private static int numberOfBitsUsedToStoreLength;

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * All-ones mask of numberOfBitsUsedToStoreLength bits, used to take the internal length from
     * the low bits of its word.
     */
    private static int lengthMask;

    public int getLengthMask() {
        return lengthMask;
    }

    private static int bitsPerCharIncludingQuality;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * A value of 0 makes getLengthOfSequenceIncludingEndGaps return 0. A value of -1 means each
     * instance stores its own full length in word 1. Any other value is the full length shared by
     * all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            // With the -1 marker the full length is per instance, so it is read from word 1, which
            // then follows the leading gap count in word 0.
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static setting, including the 0 and -1 markers, rather than a resolved
     * length.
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

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * First stream bit of character data: past the length bits and, with end gaps, past the 32-bit
     * leading gap word and, for the -1 marker, the 32-bit full length word.
     */
    private static int charDataBitOffset;

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The state array is cached apart from the set so that decoding indexes it directly; its
        // length is also the divisor that splits a packed value into state and quality.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds the mask one bit at a time, for example 10 bits gives 1, 3, 7 and so on up to
        // 1023.
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Example: 10 length bits with end gaps and the -1 marker gives 10 + 32 + 32 = 74, so
        // character 0 starts at bit 10 of word 2, straight after the internal length stored in
        // that word's low bits.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in the length setter, because the offset depends on both settings.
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
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    private int getTotalCharSequenceBits() {
        // Bits taken by the stored characters, which excludes end gaps; trim and name data are
        // placed after them.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index maps straight onto the stored run; otherwise positions before
        // the leading gaps or past the internal run are reported as '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength  = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A value at or above the state count carries quality above the state index, so the modulo
        // keeps only the state. For example, with 4 states, 13 decodes to states[1].
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet consecutive stored characters from internalStartIndex into
     * characters, and optionally qualities, starting at offsetIntoDataArrays. It walks the stream
     * once and keeps the current word shifted so that the next unread bits are always at the
     * bottom.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet==0)  {
            return;
        }
        int bitsPerChar = this.getBitsPerCharIncludingQuality();
        int startingBit =  ((internalStartIndex) * bitsPerChar) + getCharSequenceDataBitOffset(); //this is the bit from which we have to start extracting data for this char
        int currentIntegerIndex = startingBit >> 5; //this is an integer number of blocks of 32 bits, needed to know which int to get
        int startBitOffset = startingBit & 31; //this is the number of bits into the int to start looking
        int currentInteger = this.getInt(currentIntegerIndex);
        // After this shift, currentBitsLeft counts the unread bits still held in currentInteger,
        // which lets each step decide whether the next character fits.
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1<<bitsPerChar)-1;

        char[] states = getStates();

        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        // hasSequenceQualities returns false in this class, so this branch is the one taken here
        // and any qualities come out as zero.
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++)  {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int data;
                if(bitsLeftAfterThis>=0) {
                    data  = currentInteger & dataMask; //this grabs just the bits needed to identify this integer
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character spans two words. The leftover low bits of the current word
                    // form its high part, and the first bitsFromSecondInt bits of the next word
                    // are added below them, the same order getDataForCharAt uses.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    data = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = this.getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    data += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                characters[offsetIntoDataArrays++] = (byte) states[data];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state count is a power of two, so masking and shifting
            // give the same split as modulo and division without dividing.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x0003;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x0007;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0x000F;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i=0; i<sizeOfDataToGet; i++)  {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int data;
                if(bitsLeftAfterThis>=0) {
                    data  = currentInteger & dataMask; //this grabs just the bits needed to identify this integer
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    data = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = this.getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    data += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger = (currentInteger >>> bitsFromSecondInt);
                }
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[data & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (data >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // For other state counts the quality is value / statesLength, capped at 255 so
                    // that it fits the byte array. For example, with 5 states, 17 gives quality 3
                    // and state 2.
                    if (data >= statesLength) {
                        quality = data / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        data = data % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[data];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }

                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads the raw packed value, state plus any quality, of one stored character. Example with 4
     * bits per char and offset 10: char 5 covers bits 30 to 33, so the top 2 bits of word 0 become
     * the high part and bits 0 and 1 of word 1 the low part.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = this.getBitsPerCharIncludingQuality();
        int startingBit =  ((index) * bitsPerChar) + getCharSequenceDataBitOffset(); //this is the bit from which we have to start extracting data for this char
        int finishBit =  startingBit+bitsPerChar-1; //this is the bit with which this character finishes
        int startingIntIndex = startingBit >>> 5; //this is an integer number of blocks of 32 bits, needed to know which int to get
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31; //this is the number of bits into the int to start looking
        int data1 = this.getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            data1 = data1 & dataMask; //this grabs just the bits needed to identify this integer
            return data1;
        } else  {
            // The value may span at most two words; this holds while bitsPerChar is at most 32.
            assert(startingIntIndex == finishIntIndex-1);
            int bitsFromSecondInt = (finishBit&31)+1;
            int data2 = this.getInt(finishIntIndex);
            data2 = data2 & ((1<<bitsFromSecondInt)-1);
            data1 = (data1<<bitsFromSecondInt) + data2;
            return data1;
        }
    }

    /**
     * Same two-word read as getDataForCharAt, but for any start bit and width; it reads the trim
     * lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit =  startingBit+numberOfBits-1; //this is the bit with which this value finishes
        int startingIntIndex = startingBit >>> 5; //this is an integer number of blocks of 32 bits, needed to know which int to get
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31; //this is the number of bits into the int to start looking
        int data1 = this.getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            data1 = data1 & dataMask; //this grabs just the bits needed to identify this integer
            return data1;
        } else  {
            assert(startingIntIndex == finishIntIndex-1);
            int bitsFromSecondInt = (finishBit&31)+1;
            int data2 = this.getInt(finishIntIndex);
            data2 = data2 & ((1<<bitsFromSecondInt)-1);
            data1 = (data1<<bitsFromSecondInt) + data2;
            return data1;
        }
    }

    public int getTrimDataBitOffset() {
        // Trim data follows directly after the last character bit.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // With trims, two length-width fields (leading then trailing trim) come before the name
        // data; without trims the name starts at the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }


    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Without end gaps this is just the internal length, since the leading gap count is then
        // 0.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps are never stored as characters, so '-' is found at once whenever end gaps
        // exist.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the alphabet's lookup table or without an index cannot be in the
        // stored run, so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0; i< length; i++) {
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
            // End gaps count as '-' characters: for example, full length 20 with internal length
            // 12 adds 8 before the stored run is scanned.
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
        for(int i=0; i< length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of word 0 with no end gaps, word 1 with a
        // static full length, or word 2 when word 1 holds a per-instance full length.
        return (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what is left of the full length after the leading gaps in word 0 and
        // the stored run.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim sits right after the leading trim, one length-width field further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    @SuppressWarnings("ConstantConditions")
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // Integer.MIN_VALUE marks an end gap position, which has no quality.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;
        int internalLength  = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            // In this class hasSequenceQualities is false, so this always throws unless a subclass
            // overrides it.
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // Quality is the packed value divided by the state count, the inverse of the modulo that
        // picks the state.
        return data/getStates().length;
    }

    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        final int result;
        char[] states = getStates();
        int statesLength = states.length;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Packs the character into the low 8 bits and the quality above them. For example, 'G'
            // with quality 3 gives 'G' + 768.
            return result + ((quality << 8));
        } else {
            return result;
        }
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying fully inside the leading or trailing end gaps is all gaps, so its width is
        // returned without any scan.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return (endIndexExclusive - startIndex);
        } else {
            // Overlap with end gaps is counted and the range is clipped to the stored run, so only
            // that part is checked character by character.
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength()-startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
            // The scan runs only when '-' is in the alphabet; otherwise no stored character can be
            // a gap.
            if(indexByCharacterCaseSensitive['-'] >= 0) {
                for(int i=startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-' ) {
                        gapCount++;
                    }
                }
            }
            return gapCount;
        }
    }


    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            // Bounds are checked only once an index falls in an end gap region; an index between
            // them returns false without a check.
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


    @Override
    public boolean isGap(int index) {
        // End gaps are checked first so that positions outside the stored run, and out-of-range
        // indices, are handled by isEndGap.
        return isEndGap(index) || (charAt(index) == '-');
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored statically, so one accessor serves every instance of this class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
