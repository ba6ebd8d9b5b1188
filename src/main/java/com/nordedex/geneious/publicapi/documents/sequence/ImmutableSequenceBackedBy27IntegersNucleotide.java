/*
 * Stores a nucleotide sequence as a bit stream packed into 27 int fields, read from the low bit of
 * each word upwards. The stream layout is shared by every instance, because it lives in static
 * fields set through the *Static methods: character set, bits per character, width of the length
 * field and end-gap mode. In order, the stream holds an optional leading-gap word, an optional
 * per-instance total-length word, the internal length field, the character codes, two optional
 * trim lengths and then name data. Reads go from getInt through getDataForCharAt,
 * getIntegerFromBits or getData, then through the states array to characters.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * 27 ints give 864 bits of stream. Any bit position beyond that maps to word index 27 or higher,
 * which getInt rejects.
 */
class ImmutableSequenceBackedBy27IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    
    /**
     * Every word starts at zero, so a fresh instance reads an internal length of 0 until setInt
     * fills the words.
     */
    public ImmutableSequenceBackedBy27IntegersNucleotide() {
    
    }

    
    /**
     * Storage words, where dataN is word N-1 in getInt/setInt numbering. With end gaps on, data1
     * holds the leading gap count; otherwise it starts with the length field.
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
    private int data25;
    private int data26;
    private int data27;


    
    
    /**
     * Maps word index 0..26 onto the fields. Any other index, negatives included, throws
     * IllegalArgumentException.
     */
    public int getInt(int intNumber) {
        switch(intNumber) {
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
            case 22: return data23;
            case 23: return data24;
            case 24: return data25;
            case 25: return data26;
            case 26: return data27;
            default: throw new IllegalArgumentException("invalid index "+intNumber+". Expected less than 27");
        }
    }

    /**
     * Writes one word with the same index mapping and bounds as getInt. The fields are private, so
     * this is how packed data gets in.
     */
    public void setInt(int intNumber, int data) {
        switch(intNumber) {
            case 0: data1 = data; break;
            case 1: data2 = data; break;
            case 2: data3 = data; break;
            case 3: data4 = data; break;
            case 4: data5 = data; break;
            case 5: data6 = data; break;
            case 6: data7 = data; break;
            case 7: data8 = data; break;
            case 8: data9 = data; break;
            case 9: data10 = data; break;
            case 10: data11 = data; break;
            case 11: data12 = data; break;
            case 12: data13 = data; break;
            case 13: data14 = data; break;
            case 14: data15 = data; break;
            case 15: data16 = data; break;
            case 16: data17 = data; break;
            case 17: data18 = data; break;
            case 18: data19 = data; break;
            case 19: data20 = data; break;
            case 20: data21 = data; break;
            case 21: data22 = data; break;
            case 22: data23 = data; break;
            case 23: data24 = data; break;
            case 24: data25 = data; break;
            case 25: data26 = data; break;
            case 26: data27 = data; break;
            default: throw new IllegalArgumentException("invalid index "+intNumber+". Expected less than 27");
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 27;
    }

    /**
     * Always throws, because the word count is fixed by the declared fields.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }
    
    
    
    
    
    //COMPACT_SEQUENCE_DATA
    
    
    
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Like the other static layout fields, this is one value for the whole class, so changing it
     * reinterprets the bits of every existing instance.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Either a total length shared by all instances, or -1, meaning each instance keeps its own
     * total in word 1.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Always false here, so packed values carry only a state index, and the quality paths below
     * never divide out a quality.
     */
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

    /**
     * With the static at -1, the total comes from this instance's word 1. For any other value, the
     * shared static is returned as is.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    /**
     * Returns the raw static, which may be the -1 marker rather than a real length.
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
     * The cached characters array is what decoded indexes are looked up in. Bits per character
     * must stay below 32, because the read masks are built as 1 << bits.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * The loop builds 2^n - 1: for example, 10 bits gives 1023. The offset is recomputed because
     * the length field width moves where character data starts.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i=0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // For example, end gaps with a per-instance total and 10 length bits give 32 + 32 + 10 =
        // 74. Without end gaps the offset is just 10.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? Integer.SIZE : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both setters recompute this offset from the current statics, so the value is correct
        // whichever of them runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? Integer.SIZE : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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

    /**
     * Bits taken by the character codes, used to find where the trim fields begin.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * For example, with 3 leading gaps and 5 internal characters, index 2 gives '-', index 4 reads
     * internal position 1, and index 8 gives '-'.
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
        }else {
            return '-';
        }
    }

    /**
     * The modulo strips any quality part above the state index. For example, with 4 states, packed
     * value 9 gives states[1].
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

    /**
     * Decodes sizeOfDataToGet consecutive internal characters into byte arrays in one streaming
     * pass, rather than locating each character separately. The callers' arrays must have room
     * from offsetIntoDataArrays onward.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // find the offset in the dataBuffer of the first char
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();

        // Index of the word holding the first bit of the run.
        int currentIntegerIndex = startingBit >> 5; //Integer.SIZE = 32, so this is equivalent to startingBit / 32

        int startBitOffset = startingBit & 31;  //(Integer.SIZE - 1) = 31, so this is equivalent to startingBit % 32

        int currentInteger = getInt(currentIntegerIndex);
        // From here on, currentInteger keeps the next unread bit at bit 0, and currentBitsLeft
        // counts how many unread bits it still has.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = Integer.SIZE - startBitOffset;

        //Assumes bitsPerChar < 32
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                // Without stored qualities, the qualities array is zero-filled from its start.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                // When the current word runs short, the rest comes from the next word. For
                // example, 1 bit left and 3 bits per character gives -2, so 2 bits are read from
                // the next word.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else{
                    //bitsLeftAfterThis is negative. This many bits are in the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The bits already held become the high part of the value, and the bits from
                    // the next word fill the low part.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = Integer.SIZE - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                // The value is used directly as a state index, so it must be below states.length.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // With 4, 8 or 16 states, a mask and a shift give the same result as the modulo and
            // division in the general path.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            //This method is duplicated to avoid constantly checking these values in the loop
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else{
                    //bitsLeftAfterThis is negative. This many bits are in the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = Integer.SIZE - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                //bit hacks to avoid conditional
                if(useStateMask) {
                    // For example, with 4 states and a packed value of 9, the state is 9 & 3 = 1
                    // and the quality is 9 >>> 2 = 2.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // The quality is value / states, capped at 255 so it fits the unsigned range
                    // of a byte, and the state is value % states.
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
     * Reads the packed data (character index and quality) at an internal index, ignoring end gaps.
     */
    int getDataForCharAt(int index) {
        // Example with no end gaps, a 10-bit length field and 3 bits per character: index 7 starts
        // at bit 31 and ends at bit 33. That takes 1 bit from word 0 and 2 bits from word 1.
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // find the offset in the dataBuffer of the first char
  	    int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;    // This is equivalent to  startingBit/(8*4) where 4=Integer.size()
        int finishIntIndex = finishBit >>> 5;    // This is equivalent to finishBit/(8*4) where 4=Integer.size()

        int startingBitOffset = startingBit & 31;  //(4*8 - 1) = 31, so this is equivalent to startingBits % (4*8) where 4=Integer.size()


        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            //get rid of bits in front and then behind
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }else {
            // A value spans at most two words, which holds while the width is below 32.
            assert(startingIntIndex == finishIntIndex - 1);

            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            //get rid of the bits at the end
            data2 &= (1 << bitsFromSecondInt) - 1;

            // Bits from the first word become the high-order part of the value, matching how
            // getData joins split values.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same two-word read as getDataForCharAt, but for any bit position and width. Here it reads
     * the trim length fields.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;

        int startingIntIndex = startingBit >>> 5;    // This is equivalent to  startingBit/(8*4) where 4=Integer.size()
        int finishIntIndex = finishBit >>> 5;    // This is equivalent to finishBit/(8*4) where 4=Integer.size()

        int startingBitOffset = startingBit & 31;  //(4*8 - 1) = 31, so this is equivalent to startingBits % (4*8) where 4=Integer.size()


        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            //get rid of bits in front and then behind
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }else {
            assert(startingIntIndex == finishIntIndex - 1);

            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            //get rid of the bits at the end
            data2 &= (1 << bitsFromSecondInt) - 1;

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * The trim fields start right after the last character code.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // The two trim fields, each one length-field wide, come before the name data only when
        // trims are on.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * The full length counts end gaps when they are enabled. Otherwise it equals the internal
     * length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }else {
            return getInternalSequenceLength();
        }
    }

    /**
     * Without end gaps this equals the internal length, because the leading gap count is 0.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(final char c) {
        // Any sequence with end gaps is treated as containing '-', without looking at the bits.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        // A character with no index in the character set cannot be decoded from the stream, so the
        // scan is skipped.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts matches among the internal characters, plus every end-gap position when c is '-'.
     */
    public int count(final char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // The number of end-gap positions, leading and trailing together.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length field sits in word 0 without end gaps, in word 1 with end gaps, and in word 2
        // when word 1 also holds a per-instance total. The mask keeps only the length bits.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading gap count takes the whole of word 0.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example, a total of 12, with 3 leading gaps and 5 internal characters, gives 4
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first length-wide field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // Trailing trim is the second field, one field width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range check uses the full length, end gaps included.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->" + length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            // End-gap positions report Integer.MIN_VALUE rather than a quality.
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
        // Because hasSequenceQualities returns false here, this always throws
        // UnsupportedOperationException.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the character into the low 16 bits and adds the quality shifted left by 8 when
     * qualities exist. Here only the character is returned.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;

        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }

        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly within the leading gaps, or starting at or after the trailing gaps,
        // is all gaps. For example, with 3 leading gaps and 5 internal characters, [9,11) returns
        // 2.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            // The range is clipped to the internal region, and the clipped end-gap parts are
            // counted. For example, [1,10) adds 2 + 2 and then scans positions 3 to 7.
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal positions are scanned only when '-' is a state of the character set, since
        // otherwise no internal character can be a gap.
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
     * With end gaps off, this returns false for any index without a range check. Otherwise, a
     * negative index or one at or past length() goes to throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) return false;
        if(index < getLeadingGapsLength()) {
            if(index < 0) throwIndexOutOfBoundsException(index);
            return true;
        }

        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        }

        return false;
    }

    public boolean isGap(int index){
        // End gaps answer without decoding. Only other positions decode a character through
        // charAt.
        return isEndGap(index) || charAt(index) == '-';
    }
    
    /**
     * Stored in a static field, so one accessor serves every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

    // COMPACT_SEQUENCE_DATA_END

}
