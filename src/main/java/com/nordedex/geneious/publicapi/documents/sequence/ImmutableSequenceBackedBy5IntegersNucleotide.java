/*
 * Stores an immutable nucleotide sequence packed into five int fields (160 bits), while the layout
 * that decodes them lives in static fields shared by every instance of the class: bits per
 * character, bits for the length, end-gap and trim flags, the alphabet and a name pattern. The bit
 * stream holds, in order, the leading-gap count and optionally a per-instance total when end gaps
 * are enabled, then the stored length, the packed characters, optional leading and trailing trim
 * lengths, and finally name data. The two static setters for length bits and end gaps each
 * recompute where character data begins, and every read depends on that static layout. Public
 * readers such as charAt, count, isGap and countGaps first map an index past the leading gaps.
 * getDataForCharAt, getIntegerFromBits or the streaming getData then pull the bits out of the
 * ints, joining two ints when a value crosses a 32-bit boundary.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * 5 integers
 */
class ImmutableSequenceBackedBy5IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    /**
     * The five fields form 160 bits addressed by getInt and setInt with indices 0 to 4. Bit n of
     * the stream is bit n mod 32 of the int at n / 32, filled from the least significant bit
     * upward.
     */
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;

    /**
     * Static layout shared by every instance: changing any of these changes how all existing
     * instances of this class decode their ints.
     */
    private static int numberOfBitsUsedToStoreLength; 
    private static int bitsPerCharIncludingQuality; 
    /**
     * Holds 2^numberOfBitsUsedToStoreLength - 1, built by setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask; 
    /**
     * First bit of character data: the length bits, plus 32 for the leading-gap int when end gaps
     * exist, plus another 32 when each instance keeps its own total
     * (lengthOfSequenceIncludingEndGaps == -1).
     */
    private static int charDataBitOffset; 
    private static boolean hasEndGaps; 
    private static boolean hasTrims; 
    /**
     * 0 means unset, -1 means each instance keeps its total in int 1, and any other value is a
     * total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps; 
    private static char[] characters; 
    private static SequenceCharacterSets.CharacterSet characterSet; 
    private static Object namePattern; 
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy5IntegersNucleotide() {
        //nothing to do
    }    

    /**
     * Only indices 0 to 4 are valid, so a bit position computed beyond 160 bits surfaces here as
     * IllegalArgumentException.
     */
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
           default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 5");
         }
    }

    public void setInt(int index, int data) {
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

           default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 5");
         }
    }

    public int getNumberOfIntegersOfStorage() {
        return 5;
    }
    
    /**
     * Storage is fixed at five fields, so resizing is always refused.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Fixed to false, which sends getData down its no-quality path and makes
     * getSequenceQualityIgnoringEndGaps throw.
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

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) { //if it has not been initialised, it will be 0.
            return 0;
        } else {
            if(lengthOfSequenceIncludingEndGaps == -1) { //-1 means the length is stored in the second integer.
                return getInt(1);
            } else {
                return lengthOfSequenceIncludingEndGaps;
            }
        }
    }
    /**
     * Returns the raw static value, including the 0 and -1 markers that
     * getLengthOfSequenceIncludingEndGaps resolves.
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

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }


    /**
     * Stored values are decoded as indices into this character array, so the bit width must be
     * large enough for the largest stored value.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
    	characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }


    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits; for n = 10 it runs 1, 3, 7, … up to 1023.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Recomputed here and in setHasEndGapsStatic because the offset depends on both, so either
        // setter may run last. Example: 16 length bits with per-instance totals gives 16 + 32 + 32
        // = 80.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps()?32:0)+((hasEndGaps() && lengthOfSequenceIncludingEndGaps == -1)?32:0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps()?32:0)+((hasEndGaps() && lengthOfSequenceIncludingEndGaps == -1)?32:0);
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
     * Number of bits occupied by the stored characters, excluding end gaps.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    public char charAt(final int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example: with 3 leading gaps and 10 stored characters, index 2 gives -1 and index 13
        // gives 10, both outside the stored stretch, so both return '-'; index 5 reads stored
        // character 2.
        int afterLeadingGaps = index - getLeadingGapsLength();
        if(afterLeadingGaps >= 0) {
            if(afterLeadingGaps < getInternalSequenceLength()) {
                return charAtIgnoringEndGaps(afterLeadingGaps);
            }
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(final int index) {
        final int data = getDataForCharAt(index);
        if(data < characters.length) {
            return characters[data];
        } else {
            // data beyond the number of states carries quality; the remainder is the state index
            return characters[data%characters.length];
        }
    }

    /**
     * Unpacks sizeOfDataToGet consecutive stored characters, starting at internal index
     * internalStartIndex (leading gaps not counted), into characters, and qualities into qualities
     * when it is not null, writing from offsetIntoDataArrays. It walks the ints once, keeping
     * currentInteger shifted so its next unread bit is bit 0, instead of recomputing each position
     * as getDataForCharAt does.
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // With nothing to fetch, no int is read at all.
        if (sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();
        // Shifting right by 5 divides by 32, which picks the int holding the first bit.
        int currentIntegerIndex = startingBit >> 5;
        final int startBitOffset = startingBit & 31; //this equivalent to startingBit % 32
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset; //this is a logical shift right
        // currentBitsLeft counts the unread bits still in currentInteger; the logical shift leaves
        // zeros above them.
        int currentBitsLeft = 32 - startBitOffset;
        int thisData;
        int bitsLeftAfterThis;
        final int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++, offsetIntoDataArrays++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) { //all bits for the current character are in the one 32 bit int
                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else { //straddles two integers
                    // Example: 3 bits per char with 2 bits left gives bitsFromSecondInt 1. The 2
                    // leftover bits become the high bits, bit 0 of the next int the low bit, and
                    // 31 bits remain. The next int is fetched only when a character needs it, so
                    // finishing exactly at an int boundary reads nothing further.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // The value indexes states directly, so in this branch every stored value must be
                // below states.length.
                characters[offsetIntoDataArrays] = (byte) states[thisData];
            }

        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            //its simple to unpack the data from the bits if we have 2, 3 or 4 bits of state...
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3; //..xxb where x can be anything.
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7; //..xxxb
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15; //..xxxxb
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++, offsetIntoDataArrays++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) { //all bits for the current character are in the one 32 bit int
                    thisData = (currentInteger & dataMask);
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else { //straddles two integers
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // Other alphabet sizes need division: with 5 states, value 23 gives quality 4
                    // and state 3. Values below statesLength carry quality 0, and quality is
                    // capped at 255 to fit a byte.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
            }
        }
    }

    
    /**
     * Returns the raw stored value at an internal index, found directly from its bit position; it
     * is the state index plus quality * states when qualities are stored.
     */
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31; //this equivalent to startingBit % 32
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset; //this is a logical shift right

        if(startingIntIndex == finishIntIndex) {
            //all bits are in the one int
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
        } else {
            // The assert states the rule that one value spans at most two adjacent ints.
            assert startingIntIndex == finishIntIndex - 1;
            // Example: 4 bits per char starting at bit 30 ends at bit 33, so 2 bits come from int
            // 1. The top 2 bits of int 0 become the high part and bits 0-1 of int 1 the low part,
            // the same order getData uses.
            final int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            data1 = (data1 << bitsFromSecondInt) + data2;
        }
        return data1;
    }

    /**
     * Same extraction as getDataForCharAt for any bit position and width; the trim getters use it
     * with numberOfBitsUsedToStoreLength bits.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31; //this equivalent to startingBit % 32
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset; //this is a logical shift right

        if(startingIntIndex == finishIntIndex) {
            //all bits are in the one int
            final int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            final int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            data1 = (data1 << bitsFromSecondInt) + data2;
        }
        return data1;
    }

    /**
     * Trim lengths follow the last character's bits directly. Example: 10 length bits, no end
     * gaps, 2 bits per char and 50 chars put characters at bit 10 and trims at bit 110.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the two trim lengths when present; continuing the example, 110 + 2 * 10 =
     * 130.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Returns true for '-' as soon as end gaps are enabled, whatever their lengths.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters beyond the alphabet's lookup table, or mapped to a negative index, cannot be
        // stored, so they are rejected without scanning.
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if(indexByCharacterCaseSensitive[c] < 0) {
                return false;  //the character is not in our alphabet
            }
        } else {
            return false;
        }
        final int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * For '-' with end gaps, counting starts at the end-gap total (length 20 with 15 stored starts
     * at 5), then stored '-' characters are added if '-' is in the alphabet.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            //end gaps are not stored in the internal data, so the loop below does not see them
            count = length() - getInternalSequenceLength();
        }
        int[] indexByCharacterCaseSensitive = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacterCaseSensitive.length) {
            if(indexByCharacterCaseSensitive[c] < 0) {
                return count; //the character is not in our alphabet
            }
        } else {
            return count;
        }
        final int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
    	// The length sits in the low bits of int 0 without end gaps, int 1 with end gaps, or int 2
    	// when int 1 holds a per-instance total. Character data fills the higher bits of that int,
    	// hence the mask.
    	return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // With end gaps, the whole of int 0 is the leading-gap count.
            return getInt(0);
        }
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Example: total 100, 4 leading gaps and 90 stored characters give 6 trailing gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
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
        // The trailing trim is stored immediately after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indices outside 0 to length() - 1 throw, while end-gap positions return Integer.MIN_VALUE
     * instead of a quality.
     */
    public int getSequenceQuality(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int afterLeadingGaps = index - getLeadingGapsLength();
            if(afterLeadingGaps >= 0) {
                if(afterLeadingGaps < getInternalSequenceLength()) {
                    return getSequenceQualityIgnoringEndGaps(afterLeadingGaps);
                }
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Quality is the stored value divided by the state count, the same split getData uses.
     */
    int getSequenceQualityIgnoringEndGaps(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Puts the character in the low 8 bits and any quality from bit 8 up: 'A' (65) with quality 30
     * would give 65 + 30 * 256 = 7745. Here only the character is set, since hasSequenceQualities
     * is false.
     */
    public int getCharAndQualityAtIgnoringEndGaps(final int index) {
        int data = getDataForCharAt(index);
        int result;
        final char[] states = getStates();
        final int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            final int quality = data / statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * Counts gaps in [startIndex, endIndexExclusive), counting every end-gap position as a gap and
     * scanning only the stored part.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // Example: with 5 leading gaps, range 0 to 3 lies wholly in them and returns 3.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex; //the whole range lies within the end gaps
        }

        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        // The old end is read before the assignment, so this adds the overhang and clamps the end
        // in one step: end 100 with trailing gaps from 90 adds 10 and sets the end to 90.
        if(endIndexExclusive > getTrailingGapsStartIndex()) gapCount += endIndexExclusive - (endIndexExclusive = getTrailingGapsStartIndex());

        // If '-' cannot be stored, the stored part holds no gaps and the scan is skipped. charAt
        // takes the unshifted index because it subtracts the leading gaps itself.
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
     * Bounds are checked only for indices that fall in an end-gap region; without end gaps every
     * index returns false.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        } else if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }

            return true;
        }
        return false;
    }

    public boolean isGap(final int index) {
        // Short-circuit evaluation keeps end-gap positions from reaching charAt.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Held in a static field, so one accessor serves every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor constructor) {
        constructorAccessor = constructor;
    }


    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
