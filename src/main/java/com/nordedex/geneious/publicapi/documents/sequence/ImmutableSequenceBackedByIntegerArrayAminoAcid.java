/*
 * Represents an amino acid sequence whose characters live in one bit-packed int array per
 * instance, while the packing layout (length field width, end gap and trim flags, alphabet, bits
 * per character) sits in static fields shared by every instance of the class. Every accessor
 * derives bit positions from those shared values, so the static setters have to be called before
 * instances are read. The array begins with optional 32-bit leading gap and total length words,
 * then a masked internal length field whose remaining high bits start the character codes,
 * followed by optional leading and trailing trim fields and then the offset where name data
 * begins. Reads such as charAt, count and countGaps pull bitsPerCharIncludingQuality bits per
 * character through getDataForCharAt or the streaming loop in getData, map each code through the
 * shared character table, and report positions outside the internal range as '-' end gaps.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * A Sequence document.  End gap positions are encoded rather than stored explicitly as a byte array.
 * Sequence characters and qualities are encoded in the minimum number of bits possible.  They are
 * backed by an int array.
 */
class ImmutableSequenceBackedByIntegerArrayAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Per-instance storage; with end gaps, int 0 is the leading gap count, then an optional total
     * length word, then the word whose low bits hold the internal length.
     */
    private int[] data;
    /**
     * Width of the internal length field and of each of the two trim fields.
     */
    private static int numberOfBitsUsedToStoreLength;
    //Mask applied to the stored internal sequence length
    private static int lengthMask;
    //Bit offset of the first character, skipping the length field and any end gap integers
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Shared total length including end gaps; 0 means zero, -1 means each instance stores its own
     * total in int 1, any other value is the total for all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    /**
     * Width of one packed code; a code may also carry a quality multiple of the alphabet size.
     */
    private static int bitsPerCharIncludingQuality;

    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    /**
     * Leaves data null until setNumberOfIntegersOfStorage allocates it.
     */
    public ImmutableSequenceBackedByIntegerArrayAminoAcid() {

    }

    public int getInt(int index) {
        return data[index];
    }

    public void setInt(int index, int data) {
        this.data[index] = data;
    }

    public int getNumberOfIntegersOfStorage() {
        return data.length;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
      // Allocates a fresh zero-filled array, so any earlier contents are dropped.
      data = new int[numberOfIntegers];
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
        // Uses the same sentinels as the field: -1 reads the per-instance total from int 1, for
        // example 0 gives 0 and 250 gives 250 for every instance.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
                return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
       // Returns the raw shared value, sentinels included, unlike
       // getLengthOfSequenceIncludingEndGaps.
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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The table is indexed by packed code, so code k decodes to characters[k].
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {

        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;

        lengthMask = 0;
        // Builds an all-ones mask one bit at a time; for 20 bits it gives 0xFFFFF, and for 32 it
        // gives -1 with every bit set, where (1 << 32) - 1 would give 0 in Java.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }

        // Example: 20 length bits with end gaps and a per-instance total (-1) gives 20 + 32 + 32 =
        // 84, so the first code starts at bit 20 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Both this setter and setNumberOfBitsUsedToStoreLengthStatic recompute the offset from
        // the current shared values, so after both calls it is right whichever ran last.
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

    public char charAt(int index) {
        // Without end gaps the visible index is the internal index; otherwise indices before the
        // leading gaps or past the internal run are reported as '-'.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength ) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A code at or above the alphabet size carries a quality multiple; the remainder is the
        // character, e.g. with 21 states code 47 gives 47 % 21 = 5.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Retrieves the characters (and qualities) beginning at the given internal index, ignoring end gaps,
     * and writes them into the given arrays starting at offsetIntoDataArrays.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters,  byte[] qualities, int offsetIntoDataArrays) {
        // Returns before reading, so an empty request never touches the array.
        if(sizeOfDataToGet == 0) {
            return;
        }



        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Same bit position as getDataForCharAt computes for internalStartIndex; >> 5 picks the
        // int and & 31 the bit within it.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset(); //Like charAt
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x0000001F;
        int currentInteger = getInt(currentIntegerIndex);
        // Codes are packed from low bits upward, so shifting moves the first code into the low
        // bits; currentBitsLeft counts the unread bits still held in currentInteger.
        currentInteger = currentInteger >>> startBitOffset; //Like in getDataForCharAt
        int currentBitsLeft = 32 - startBitOffset;
        // Low bitsPerChar bits set, e.g. 5 bits gives 0x1F.
        int dataMask = (1 << bitsPerChar) - 1;
        char[]states = getStates();
        int statesLength = states.length;


        if (!hasSequenceQualities()) {
              if (qualities != null)
              Arrays.fill(qualities,0,sizeOfDataToGet,(byte) 0);

            for(int i = 0; i < sizeOfDataToGet; i++) {
                // A negative remainder means the code continues into the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                  thisData = (currentInteger & dataMask);
                  currentInteger = currentInteger >>> bitsPerChar;

                  currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    // Example with 5-bit codes and 2 bits left: bitsFromSecondInt is 3, the 2
                    // remaining bits become the high bits and the low 3 bits of the next int are
                    // added below them.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }

                // The code is used directly as the table index and narrowed to a byte.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];


            }
        }
        else { // hasSequenceQualities()

           boolean useStateMask; // for sequnces in which the number of states is 2^n, we don't separate characters from quality
           int stateMask;
           int stateBits;
           // When the alphabet size is a power of two, the low stateBits bits of a code are the
           // state and the bits above are the quality.
           if (statesLength == 4) {
              useStateMask = true;
              stateMask = 0x03;
              stateBits = 2;
           }
           else if (statesLength == 8) {
              useStateMask = true;
              stateMask = 0x07;
              stateBits = 3;
           }
           else if (statesLength == 16) {
            useStateMask = true;
              stateMask = 0x0F;
              stateBits = 4;
           }
           else {  //for alphabet sizes not quite 4,8,16, we have to separate character from quality
              useStateMask = false;
              stateMask = 0;
              stateBits = 0;
           }

            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                  thisData = (currentInteger & dataMask);
                  currentInteger = currentInteger >>> bitsPerChar;

                  currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    ++currentIntegerIndex;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                

              if (useStateMask) {
                characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                if (qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
              }
              else {
                 // Otherwise the quality is code / alphabet size, capped at 255, and the state is
                 // the remainder; with 21 states, code 110 gives quality 5 and state 5.
                 int quality = 0;
                 if(thisData >= statesLength)
                 {
                     quality = thisData/statesLength;
                         if(quality > 0x00ff)
                         {
                             quality = 0x00ff;
                         }
                         thisData = thisData%statesLength;
                 }

                 characters[offsetIntoDataArrays] = (byte) states[thisData];
                 if (qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;

              }

              offsetIntoDataArrays++;
            }
         } //end of hasSequenceQualities()
    }

    /**
     * Example: 5-bit codes starting at bit 30 end at bit 34, so int 0 gives its top 2 bits shifted
     * down and int 1 gives its low 3 bits.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = (startingBit >>> 5); //Dividing by 32 to use the zeroth integer
        int finishIntIndex = (finishBit >>> 5); //Dividing by 32 to use the first integer
        int startingBitOffset = startingBit & 0x0000001F; //To obtain the bit index, mod 32
        int data1 = getInt(startingIntIndex);
        data1 = (data1 >>> startingBitOffset);


        if(startingIntIndex == finishIntIndex) {
            //if last bit is in the same integer
            int dataMask = (1 << bitsPerChar) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        // A code never spans more than two ints, which holds while bitsPerChar is at most 32.
        assert(startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit & 0x0000001F) + 1; //bits taken from the second integer
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        // The first int's bits are the high part of the code, matching the order used in getData.
        return  (data1 << bitsFromSecondInt) + data2;
    }

    //Assumes at most two integers are involved
    private int getIntegerFromBits(int startingBit, int numberOfBits) {

        // Same two-int extraction as getDataForCharAt but for any start and width; it reads the
        // trim fields.
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = (startingBit >>> 5); //Dividing by 32 to use the zeroth integer
        int finishIntIndex = (finishBit >>> 5); //Dividing by 32 to use the first integer
        int startingBitOffset = startingBit & 0x0000001F; //To obtain the bit index, mod 32
        int data1 = getInt(startingIntIndex);

        data1 = (data1 >>> startingBitOffset);


        if(startingIntIndex == finishIntIndex) {
            //if last bit is in the same integer
            int dataMask = (1 << numberOfBits) - 1;
            data1 = (data1 & dataMask);
            return data1;
        }

        assert(startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit & 0x0000001F) + 1; //bits taken from the second integer
        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        return  (data1 << bitsFromSecondInt) + data2;
    }


    public int getTrimDataBitOffset() {
       // Trim fields follow the last character code, e.g. 20 + 5 * 100 = 520 for 100 five-bit
       // codes after a 20-bit length field.
       return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
      // Name data follows two trim fields when present, so 520 becomes 560 with 20-bit fields.
      return getTrimDataBitOffset() + (hasTrims()?(getNumberOfBitsUsedToStoreLength()<<1):0);
    }

    public int length() {
        // The total includes leading and trailing end gaps, while the internal length counts only
        // stored characters.
        if (hasEndGaps()) return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex(){
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // With end gaps enabled, '-' is reported present without checking the gap lengths or
        // scanning.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the set's lookup table or marked negative in it cannot be stored, so
        // the scan is skipped.
        if (c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if (indexByCharacter[c] < 0) {
            //character is not in this character set
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Adds leading plus trailing end gaps before counting any '-' stored inside the
            // sequence.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if (indexByCharacter[c] < 0) {
            //character is not in this character set
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // Picks the word holding the length (0 without end gaps, 2 with a per-instance total, 1
        // otherwise) and masks off the character bits packed above it.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1?2:1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) return 0;
        // The leading gap count fills all 32 bits of int 0 and is not masked.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;
        // Example: total 120, leading 5, internal 100 gives 15 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // Leading trim is the first field at the trim offset; the trailing trim is the next field
        // of the same width.
        return this.getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return this.getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
       // Checks against the total length, so end gap positions are valid indices.
       if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

       if(!hasEndGaps()) {
           return getSequenceQualityIgnoringEndGaps(index);
       }
       int leadingGapsLength = getLeadingGapsLength();
       if(index < leadingGapsLength) {
           // End gap positions have no quality and return Integer.MIN_VALUE.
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
        // hasSequenceQualities returns false here, so this throws for every call.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // The quality is the multiple of the alphabet size packed into the code.
        return data/getStates().length;
    }



    /**
     * Returns the character in the low bits with the quality shifted left by 8 when qualities
     * exist, e.g. char 70 with quality 2 gives 70 + 512 = 582.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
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
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    /**
     * Example: 3 leading gaps and 10 internal characters (trailing gaps start at 13); range [1,
     * 15) counts 2 + 2 end gaps, then scans 3 to 12 for stored '-'.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            // A range wholly inside one end gap region is all gaps, so its width is returned.
            return endIndexExclusive - startIndex;
        }
        int gapCount = 0;
        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        SequenceCharacterSets.CharacterSet charSet = getCharacterSet();
        int[] indexByCharacterCaseSensitive = charSet.getIndexByCharacterCaseSensitive();
        // If '-' is not in the character set, no stored character can be a gap and the scan is
        // skipped.
        int gapIndex = indexByCharacterCaseSensitive['-'];
        if(gapIndex >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // Out-of-range indices on either end are passed to throwIndexOutOfBoundsException; indices
        // inside the internal run return false without a range check.
        if(index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // Covers both end gaps and '-' characters stored inside the sequence.
        return isEndGap(index) || charAt(index)=='-';
    }

    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored in a shared static, so one accessor serves every instance of this class.
        constructorAccessor = _constructor;
    }


    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }


}
