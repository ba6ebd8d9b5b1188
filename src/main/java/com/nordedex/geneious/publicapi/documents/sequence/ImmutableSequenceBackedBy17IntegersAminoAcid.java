/*
 * Stores one amino-acid sequence as bit-packed data in seventeen int fields and decodes
 * characters, gaps, trims and lengths from those bits on demand. The layout (bits per length
 * field, bits per character, whether end gaps are stored, the character table) lives in static
 * fields. Every instance of the class therefore shares one layout, and the static setters must run
 * before any instance is read. getInt and setInt map a word index to a field. Every decoder turns
 * a character index into a bit position from charDataBitOffset, reads words through getInt and
 * maps the extracted code to a character through the shared state table.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * The seventeen fields form a fixed store of 17 × 32 = 544 bits. Word index i lives in field
 * data(i+1), so data1 is word 0.
 */
class ImmutableSequenceBackedBy17IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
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


    //CHECKSTYLE:OFF
    public ImmutableSequenceBackedBy17IntegersAminoAcid() {}
    //CHECKSTYLE:ON

    @Override
    public int getInt(int index) {
        // Maps the zero-based word index to its field, so 0 reads data1 and 16 reads data17. Any
        // other index, negative ones included, throws rather than wrapping.
        switch (index) {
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
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
        }
    }

    /**
     * The mirror of getInt, with the same index-to-field mapping and the same rejection of indices
     * outside 0..16.
     */
    @Override
    public void setInt(int index, int data) {
        switch (index) {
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
                data6     = data;
                return;
            case 6:
                data7 = data;
                return;
            case 7:
                data8   = data;
                return;
            case 8:
              data9   = data;
                return;
            case 9:
              data10     = data;
                return;
            case 10:
                data11   = data;
                return;
            case 11:
              data12  = data;
                return;
            case 12:
                data13   = data;
                return;
            case 13:
                data14      = data;
                return;
            case 14:
                  data15    = data;
                return;
            case 15:
                data16     = data;
                return;
            case 16:
                  data17     = data;
                return;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 17");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // The capacity is fixed by the seventeen declared fields, not by any array.
        return 17;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage can't grow or shrink because it is made of declared fields, so every resize
        // request fails.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // With no qualities stored, getData always takes its quality-free branch and
        // getSequenceQualityIgnoringEndGaps always throws.
        return false;
    }

    // ****************************************************************************
    //                                                                            *
    // Class specific static vars                                                 *
    //                                                                            *
    // ****************************************************************************

    private static int numberOfBitsUsedToStoreLength;
    /**
     * All layout values from here down are static. Setting one changes how every instance of this
     * class decodes its bits.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * This is the mask equivalent to numberOfBitsUsedToStoreLength.  For instance if numberOfBitsUsedToStoreLength is
     * 15 then lengthMask will be bitwise 00000000 00000000 01111111 11111111
     */
    private static int lengthMask;
    /**
     * The bit position where the first character code starts. It is recomputed by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so it is only right once
     * both have run.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Holds 0, -1 or a fixed length. With -1, each instance stores its own total length in word 1;
     * any other value is shared by all instances. See getLengthOfSequenceIncludingEndGaps.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    /**
     * Stored once per class and shared by every instance, like the layout fields.
     */
    private static ConstructorAccessor constructorAccessor;


    // ****************************************************************************
    //                                                                            *
    // numberOfBitsUsedToStoreLength                                              *
    //                                                                            *
    // ****************************************************************************

    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Used by getInternalSequenceLength to keep only the length bits of a header word, dropping
     * any character bits packed above them.
     */
    public int getLengthMask() {
        return lengthMask;
    }

    // ****************************************************************************
    //                                                                            *
    // EndGaps                                                                    *
    //                                                                            *
    // ****************************************************************************

    @Override
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Resolves the three encodings: 0 stays 0, -1 means the total is read from this instance's
        // word 1, and any other value is the shared total.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static encoding (0, -1 or a length) without resolving -1 through word 1.
        return lengthOfSequenceIncludingEndGaps;
    }

    // ****************************************************************************
    //                                                                            *
    // Characters                                                                 *
    //                                                                            *
    // ****************************************************************************

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char[] getStates() {
        // Returns the static array itself, so every instance shares it.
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

    // ****************************************************************************
    //                                                                            *
    // setStatics                                                                 *
    //                                                                            *
    // ****************************************************************************

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // Keeps both the set object, for its index tables, and its character array, which is the
        // lookup table that stored codes index into.
        characterSet = _characters;
        characters = _characters.getCharacterSet();

        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask with the low n bits set by shifting in ones. For n = 15 it ends at 0x7FFF.
        // For n = 32 the int wraps to all ones (-1).
        lengthMask = 0;
        for (int i=0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // The header ahead of the character data holds the length bits, plus one 32-bit word for
        // the leading gap count when end gaps exist, plus another word for the per-instance total
        // when the total is -1. Example: 15 length bits with end gaps and a shared total gives 15
        // + 32 = 47, so character data starts at bit 15 of word 1.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // The same formula as in setNumberOfBitsUsedToStoreLengthStatic. Whichever setter runs
        // last leaves the offset matching both settings.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        // Returns the precomputed offset, so no layout arithmetic is repeated on each character
        // read.
        return charDataBitOffset;

    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // Counts the bits taken by all internal characters. For example, 5 bits × 10 characters
        // gives 50 bits, which is where the trim data begins after the character data.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    // ****************************************************************************
    //                                                                            *
    // Getting data                                                               *
    //                                                                            *
    // ****************************************************************************

    @Override
    public char charAt(int index) {
        // Without end gaps, the index is already an internal index.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example: with 3 leading gaps and 10 internal characters, index 2 gives '-', index 5
        // reads internal index 2, and index 13 falls past the internal data and gives '-'.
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
        int data = getDataForCharAt(index);
        char[] states = characters;
        // Codes beyond the table wrap with modulo. Example: with 4 states, code 9 reads states[1].
        if(data < states.length) {
            return states[data];
        } else {
            return states[data%states.length];
        }
    }

    /**
     * Decodes sizeOfDataToGet characters (and qualities, if present) starting at internalStartIndex
     * into the given arrays, beginning at offsetIntoDataArrays.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before any word is read, so an empty request never touches getInt.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: 5 bits per character, offset 47 and start index 3 give bit 62. That is word 1
        // at bit offset 30, so after the unsigned shift only 2 usable bits remain in
        // currentInteger.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        // Keeps the low bitsPerChar bits. For 5 bits this is 0x1F.
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;


        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // This class stores no qualities, so a supplied qualities array is zeroed instead of
            // decoded.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i<sizeOfDataToGet; i++) {
                // A negative result means the character straddles into the next word.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The straddle case shifts the bits left in this word up by the shortfall,
                    // then adds the low bits of the next word below them. The result matches
                    // getDataForCharAt. Example: 2 bits left and 5 needed gives a shortfall of 3,
                    // so the 2 bits move up 3 places, 3 bits come from the next word, and 29 bits
                    // remain.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            // When the table size is 4, 8 or 16, the state is the low 2, 3 or 4 bits of the code
            // and the quality is the bits above them, so a mask and a shift replace division.
            boolean useStateMask = false;
            int stateMask = 0;
            int stateBits = 0;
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
            }


            for (int i = 0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData&stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    // For other table sizes the code is quality × statesLength + state. Example:
                    // with 20 states, code 47 gives quality 2 and state 7. Quality is capped at
                    // 255 so it fits the byte array.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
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
     * Reads the code of internal character index. The code's bits may straddle two words, and in
     * that case the first word supplies the high part. Example: with 5 bits and offset 15, index 3
     * starts at bit 30 and ends at bit 34. Two bits of word 0 are shifted up 3 places and added to
     * word 1 & 7. Index 4 (bits 35 to 39) stays inside word 1, at offset 3.
     */
    int getDataForCharAt(int index) {
        /*
        We store data from least significant bit to most significant bit
         */
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();

        int finishBit = startingBit+bitsPerChar-1;

        /*We start by moving to the correct integer then having the correct number of bits
        Or if we are accessing a quality value, we have to have all the bits associate
        with that character*/
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 = data1 & dataMask;

            return data1;
        } else {
            // Requires the value to span at most two adjacent words, which holds while it is no
            // wider than 32 bits.
            assert startingIntIndex == finishIntIndex - 1;

            // The finish bit's offset plus one is how many bits come from the second word.
            int bitsFromSecondInt = (finishBit & 0x1f)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);

            return (data1 << bitsFromSecondInt) + data2;
        }
    }


    /*
    Reads numberOfBits bits starting at startingBit, for instance the trim lengths
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        /*
        Note the way these bits operations are setup it assumes 32 bit integers
         */

        int finishBit = startingBit+numberOfBits-1;

        /*We start by moving to the correct integer then having the correct number of bits*/
        int startingIntIndex = startingBit >>> 5;
        // Works like getDataForCharAt, but with a caller-given width. It reads the trim lengths,
        // each numberOfBitsUsedToStoreLength wide.
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 = data1 & dataMask;

            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;

            int bitsFromSecondInt = (finishBit & 0x1f)+1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt)-1);

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Trim lengths follow the character data. Example: offset 15 plus 5 bits × 10 characters puts
     * them at bit 65.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // The name data comes after two length-width trim fields when trims exist, otherwise
        // straight after the characters.
        return getTrimDataBitOffset()+ (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }


    // ****************************************************************************
    //                                                                            *
    // data access                                                                *
    //                                                                            *
    // ****************************************************************************


    public int length() {
        // With end gaps the length counts them, so indices used by charAt, isEndGap and
        // getSequenceQuality run over that full range.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Example: with 3 leading gaps and 15 internal characters, trailing gaps start at index
        // 18.
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // '-' is reported as present whenever end gaps are stored, without scanning the stored
        // characters.
        if(c == '-' && hasEndGaps()) {
           return true;
        } else {
            int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
            // A character outside the set's index table, or mapped to a negative index, has no
            // code, so the scan is skipped.
            if (c < 0 || c >= indexByCharacter.length) {
                return false;
            } else if(indexByCharacter[c] < 0) {
                return false;
            }
            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // Adds the end-gap count first. Example: a total of 20 with 15 internal characters adds 5,
        // and internal '-' characters are then counted too if '-' is in the set.
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
            return count;
        } else if(indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // Picks the header word that holds the internal length: word 0 without end gaps, word 1
        // with end gaps and a shared total, word 2 when the total is stored per instance. The mask
        // strips any character bits sharing that word.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // With end gaps, the whole of word 0 holds the leading gap count, unmasked.
            return getInt(0);
        }
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        } else {
            // Example: a total of 20, 3 leading gaps and 15 internal characters leave 2 trailing
            // gaps.
            return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
        }
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            // The leading trim is the first length-width field after the character data.
            return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
        }
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        } else {
            int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
            // The trailing trim sits one length-width field further on.
            return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
        }
    }



    // ****************************************************************************
    //                                                                            *
    // data access with quality                                                   *
    //                                                                            *
    // ****************************************************************************

    public int getSequenceLength() {
        // Counts end gaps when present, the same as length().
        return length();
    }

    /**
     * @param index the index in the sequence including end gaps
     * @return The sequence quality at the specified index, or Integer.MIN_VALUE for an end gap
     * @throws IndexOutOfBoundsException if the index is out of range (index &lt;
     *                                   0 || index &gt;= getSequenceLength())
     * @throws UnsupportedOperationException if the Sequence doesn't support
     * Quality
     * @see #getSequenceLength()
     * @see #hasSequenceQualities()
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException,UnsupportedOperationException {
        // Checks the range against the length including end gaps. End-gap positions return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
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
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException,UnsupportedOperationException {
        // Throws whenever hasSequenceQualities is false, and that is what this class returns.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // The quality is the code divided by the table size, undoing quality × statesLength +
        // state.
        return data/getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // Packs the character into the low 8 bits and adds the quality above them when qualities
        // exist. Example: 'A' (65) with quality 3 gives 65 + 3 × 256 = 833.
        int data = getDataForCharAt(characterIndex);

        char character;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            character = states[data];
        } else {
            character = states[data%statesLength];
        }
        int result = character;

        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int count = 0;

        // A range wholly inside the leading gaps, or starting at or after the trailing gaps, is
        // all gaps, so its length is returned directly.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        } else {
            /*
            1) get any leading gaps
             */
            if(startIndex < getLeadingGapsLength()) {
                // Counts the leading-gap part and clips the range to start at the internal data.
                count += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            /*
            2) get any trailing gaps
             */
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                // Counts the trailing-gap part and clips the range to end before it. Example:
                // leading 3, trailing start 18, range [1, 20) adds 2 + 2 and leaves [3, 18) to
                // scan.
                count += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            /*
            3) look at internal gaps
             */
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                // The scan runs only when '-' has a code in this character set; otherwise no
                // internal character can be a gap.
                for (int i=startIndex; i<endIndexExclusive; i++) {
                    if(charAt(i) == '-') {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps it returns false at once, with no bounds check.
        if(!hasEndGaps()) {
            return false;
        }
        // Negative indices fall into the leading branch, so they are rejected there; indices at or
        // past length() are rejected in the trailing branch.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean isGap(int index) {
        // Checks end gaps first, so for an end-gap index charAt is never called.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored per class rather than per instance, like the other static setters.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
