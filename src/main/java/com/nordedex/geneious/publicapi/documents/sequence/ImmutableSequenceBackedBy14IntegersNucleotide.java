/*
 * Holds one nucleotide sequence packed into fourteen int fields (448 bits) and decodes its
 * characters, lengths, end gaps and trims from them. Layout settings live in static fields shared
 * by every instance of this class, so each *Static setter changes how all instances are read. The
 * bits hold, in order: a header with the leading gap count and any escaped total length in whole
 * ints, then the internal length in the low bits of the next int; packed character codes; optional
 * leading and trailing trim lengths; then name data, each offset derived from the one before. All
 * reads go through getInt, and a code that straddles an int boundary is rebuilt from two ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * 14 integers.
 */
class ImmutableSequenceBackedBy14IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument
{
    /**
     * Storage words, reached only by index through getInt and setInt; layout bit n is bit (n & 31)
     * of word n >> 5, so bit 0 is the lowest bit of data1 and bit 32 the lowest bit of data2.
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

    /**
     * Shared by all instances: width of the stored internal length, and also the width of each
     * trim length.
     */
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Width of one character code, which holds the state index and any quality as quality *
     * stateCount + state.
     */
    private static int bitsPerCharIncludingQuality;
    /**
     * Low numberOfBitsUsedToStoreLength bits set, built in setNumberOfBitsUsedToStoreLengthStatic.
     */
    private static int lengthMask;
    /**
     * Cached bit where the first character code starts; recomputed by both the length-width setter
     * and the end-gap setter.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no total is stored, -1 means each instance keeps its own total in int 1, and any
     * other value is one total shared by every instance.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy14IntegersNucleotide()
    {
        super();
    }

   @Override
   public int getInt(int index)
   {
       // Index 0 maps to data1 and so on up to 13 to data14; any other index, negative ones
       // included, throws, so bit arithmetic that runs past bit 447 fails here.
       switch(index)
       {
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
           default:
               throw new IllegalArgumentException("invalid index " +index + ". Expected less than " + 14);
       }
   }

   @Override
   public void setInt(int index, int data)
   {
        // Same index-to-field mapping as getInt; this is the only place the fields are written.
        switch(index)
       {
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
           case 11:
               data12 = data;
               return;
           case 12:
               data13 = data;
               return;
           case 13:
               data14 = data;
               return;
           default:
               throw new IllegalArgumentException("invalid index " +index + ". Expected less than " + 14);
       }
   }

    @Override
    public int getNumberOfIntegersOfStorage()
    {
        // Fixed at 14, giving 448 bits for header, character codes, trims and name data together.
        return 14;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers)
    {
        // The fields are declared individually, so the storage size cannot change.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities()
    {
        // Because this is false, getSequenceQualityIgnoringEndGaps throws and
        // getCharAndQualityAtIgnoringEndGaps adds no quality bits.
        return false;
    }

    @Override
    public int getNumberOfBitsUsedToStoreLength()
    {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask()
    {
        return lengthMask;
    }

    @Override
    public boolean hasEndGaps()
    {
        return hasEndGaps;
    }
    @Override
    public int getLengthOfSequenceIncludingEndGaps()
    {
        // 0 is passed through, and any other value besides -1 is the class-wide total, the same
        // for every instance.
        if (lengthOfSequenceIncludingEndGaps == 0) return 0;
        if (lengthOfSequenceIncludingEndGaps == -1) return getInt(1);   // all 1's is the escape code to store large sequence end gap length at int 1
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic()
    {
        // Returns the raw static value, so the -1 escape is not resolved to int 1 here.
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality()
    {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char[] getStates()
    {
        return characters;
    }

    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet()
    {
        return characterSet;
    }

    @Override
    public Object getNamePatternObject()
    {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern)
    {
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality)
    {
        characterSet = _characters;
        // charAtIgnoringEndGaps and getStates read this cached array rather than asking the
        // character set each time.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength)
    {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // The mask is rebuilt from zero on each call; with 0 bits it stays 0.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;   // for 9 bits, we get 511, binary 111111111, from bit 8 down to bit 0
        }
        // Offset is the length width, plus 32 for the leading-gap int when end gaps exist, plus 32
        // more for the escaped total in int 1; for 9 bits with end gaps and the -1 escape that is
        // 9 + 32 + 32 = 73. Both setters recompute it, so the final value is right whichever of
        // the two runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                            (hasEndGaps() ? 32 : 0) +
                            (hasEndGaps() && (lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps)
    {
        hasEndGaps = _hasEndGaps;
        // Stored before the offset is computed because the escape test below reads it.
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() +
                (hasEndGaps() ? 32 : 0) +
                (hasEndGaps() && (lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims)
    {
        // Setting trims moves the name data offset by two length widths.
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset()
    {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims()
    {
        return hasTrims;
    }

    private int getTotalCharSequenceBits()
    {
        // For 3 bits per code and 100 internal characters this is 300 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index)
    {
        // Without end gaps the index is already an internal index, and no bounds check is made
        // beyond what getInt enforces.
        if (!hasEndGaps())   // ignore end gaps for performance
        {
            return charAtIgnoringEndGaps(index);
        }

        final int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
        {
            return '-';
        }
        // With 4 leading gaps and 10 internal characters, index 6 reads internal index 2, while
        // index 14 falls past the internal part and gives '-'.
        index -= leadingGapsLength;

        final int internalLength = getInternalSequenceLength();
        if (index < internalLength)  // we're inside the internal sequence
        {
            return charAtIgnoringEndGaps(index);
        }

        return '-';
    }

    @Override
    public char charAtIgnoringEndGaps(int index)
    {
        // Codes below the state count need no modulo; larger codes carry a quality multiple.
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length)
        {
            return states[data];
        }
        // With 4 states, code 9 gives state 1, stripping quality 2.
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays)
    {
        // Returns before any int is read, leaving both arrays untouched.
        if(sizeOfDataToGet == 0)
        {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit =  internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // Word index is startingBit / 32 and the offset its remainder; with 9 length bits and 2
        // bits per code, index 0 starts at word 0, bit 9.
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;     // bit offset within the integer where our subsequence starts

        int currentInteger = getInt(currentIntegerIndex);
        // From here currentInteger holds only unread bits at its bottom, and currentBitsLeft
        // counts them.
        currentInteger >>>= startBitOffset;    // shift off the bits below our start bit.
        int currentBitsLeft = 32 - startBitOffset;
        // Mask for one code, e.g. 3 for 2 bits per code.
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality)
        {
            if(qualities != null)
            {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            //We split this up into two for loops to avoid the quality branches
            for (int i = 0; i < sizeOfDataToGet; i++) {  // n, the length of our subsequence
                // A negative value means this code runs into the next int.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) // normal case
                {
                    thisData = currentInteger & dataMask; // for a 3 bit per char sequence, the mask is 0x07 or 0000111
                    currentInteger >>>= bitsPerChar;      // use an unsigned shift to make sure we shift in zeroes
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // With 3 bits per code and 2 bits left, bitsFromSecondInt is 1: the 2 leftover
                    // bits become the high bits and the lowest bit of the next int the low bit,
                    // the same order getDataForCharAt uses; the next int is then shifted by 1,
                    // leaving 31 bits.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;   // get the first part of our character's data from the first int (with zeros padding the right)
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);    // get the second part of our character's data from the second int.
                    currentInteger >>>= bitsFromSecondInt;
                }
                // Indexes the state table directly, without modulo, since this branch packs no
                // quality.
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        }
        else
        {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the count is a power of two, so & mask and >>> shift give the
            // same results as % and / elsewhere; with 8 states, code 29 gives state 5 and quality
            // 3.
            if (statesLength == 4)
            {
                useStateMask = true;
                stateMask = 3;      //00000011
                stateBits = 2;     // the amount to shift the quality down by
            }
            else if(statesLength == 8)
            {
                useStateMask = true;
                stateMask = 7;      //00000111
                stateBits = 3;     // the amount to shift the quality down by
            }
            else if(statesLength == 16)
            {
                useStateMask = true;
                stateMask = 15;     //00001111
                stateBits = 4;     // the amount to shift the quality down by
            }
            else
            {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            // Same bit walk as the loop above, with quality split off after each code.
            for (int i = 0; i < sizeOfDataToGet; i++) {  // n, the length of our subsequence
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) // normal case
                {
                    thisData = currentInteger & dataMask; // for a 3 bit per char sequence, the mask is 0x07 or 0000111
                    currentInteger >>>= bitsPerChar;      // use an unsigned shift to make sure we shift in zeroes
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;   // get the first part of our character's data from the first int (with zeros padding the right)
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);    // get the second part of our character's data from the second int.
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask)
                {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null)
                    {
                        // No clamp is applied here; the cast keeps the low 8 bits of the quality.
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> (stateBits));
                    }
                }
                else
                {
                    int quality = 0;
                    // Codes below the state count carry quality 0.
                    if(thisData >= statesLength)
                    {
                        quality = thisData / statesLength;
                        // Clamped so the quality fits one byte read as unsigned.
                        if(quality > 255)
                        {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null)
                    {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                // Advanced once per character, after both arrays are written.
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Decodes one code: with 3 bits per code and offset 9, index 7 starts at bit 30 and ends at
     * bit 32, so 2 bits come from word 0 (shifted right by 30) and 1 bit from word 1, combined as
     * (high << 1) + low.
     */
    int getDataForCharAt(int index)
    {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;      //-1 since finishBit is inclusive
        int startingIntIndex = startingBit >>> 5;         // same as startingBit / 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;     // bit offset within the integer where our data starts
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;    // shift off the bits below our start bit.
        if(startingIntIndex == finishIntIndex)
        {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A code spans at most two ints; the assert only runs when assertions are enabled.
        assert(startingIntIndex == finishIntIndex - 1);
        // Count of bits taken from the second int, its finish offset plus one.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        // The bits left in the first int form the high part of the code.
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-word extraction as getDataForCharAt but with any width; used to read trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits)
    {
        int finishBit = startingBit + numberOfBits - 1;      //-1 since finishBit is inclusive
        int startingIntIndex = startingBit >>> 5;         // same as startingBit / 32
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;     // bit offset within the integer where our data starts
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;    // shift off the bits below our start bit.
        if(startingIntIndex == finishIntIndex)
        {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert(startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    @Override
    public int getTrimDataBitOffset()
    {
        // Trim data starts right after the last character code.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset()
    {
        // Two trim lengths, each length-width bits, so << 1 doubles it; 9 bits gives 18.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }


    // include end gaps
    public int length()
    {
        // With end gaps the length includes them and comes from the shared or escaped total.
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }

        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex()
    {
        // With 5 leading gaps and 20 internal characters, trailing gaps start at 25.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c)
    {
        // For '-' the end-gap flag alone decides, without checking gap lengths.
        if (c == '-' && hasEndGaps())
        {
            return true;
        }

        //noinspection MismatchedReadAndWriteOfArray
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters beyond the lookup table cannot be in the set, so the scan is skipped.
        if (c < 0|| c >= indexByCharacter.length)
        {
            return false;
        }
        if (indexByCharacter[c] < 0)
        {
            // character not in this set
            return false;
        }
        final int length = getInternalSequenceLength();
        // Linear scan over internal characters only; end gaps were handled above.
        for (int i = 0; i < length; i++)
        {
            final char abc = charAtIgnoringEndGaps(i);
            if (abc == c)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c)
    {
        int count = 0;
        if (c == '-' && hasEndGaps())
        {
            // End gaps are counted arithmetically: a total of 100 with 80 internal characters adds
            // 20, and internal '-' characters are added by the scan below.
            count += length() - getInternalSequenceLength();   // this is the leading + trailing gaps
        }

        //noinspection MismatchedReadAndWriteOfArray
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0|| c >= indexByCharacter.length)
        {
            return count;
        }

        if (indexByCharacter[c] < 0)
        {
            // character not in this set
            return count;
        }
        final int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++)
        {
            final char abc = charAtIgnoringEndGaps(i);
            if (abc == c)
            {
                count++;
            }
        }
        return count;
    }

    // does not include end gaps
    @Override
    public int getInternalSequenceLength()
    {
        // The internal length sits in int 0 without end gaps, int 1 with them, and int 2 with the
        // -1 escape; it is masked because character codes start in the same int just above it.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2: 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength()
    {
        if (!hasEndGaps()) return 0;
        // The leading gap count fills the whole of int 0.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength()
    {
        if (!hasEndGaps()) return 0;

        // A total of 100 with 10 leading gaps and 80 internal characters leaves 10 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength()
    {
        if (!hasTrims()) return 0;
        // The leading trim is the first length-width field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength()
    {
        if (!hasTrims()) return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim follows directly after the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength()
    {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException
    {
        // Bounds are checked against the length including end gaps.
        if (index < 0 || index >= this.length())
        {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + this.length());
        }

        if (!hasEndGaps())   // ignore end gaps for performance
        {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        final int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
        {
            // Integer.MIN_VALUE marks an end-gap position, which has no quality.
            return Integer.MIN_VALUE;
        }
        index -= leadingGapsLength;

        final int internalLength = getInternalSequenceLength();
        if (index < internalLength)  // we're inside the internal sequence
        {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        int data = getDataForCharAt(index);
        // Quality is the code divided by the state count: 4 states and code 9 give quality 2.
        return (data / getStates().length);
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex)
    {
        // Packs the character in the low bits and quality << 8 above; 4 states and code 9 give
        // states[1] + 2 * 256 when qualities are present.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if(data < statesLength)
        {
            result = states[data];
        }
        else
        {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities())
        {
            int quality = data / statesLength;
            result += (quality << 8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive)
    {
        int gapCount = 0;
        // A range that lies wholly within leading or trailing gaps is all gaps.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
        {
            return endIndexExclusive - startIndex;
        }

        // With leading 5, trailing start 25 and range [3, 30), 2 gaps are added here and 5 below,
        // leaving [5, 25) to scan.
        if (startIndex < getLeadingGapsLength())
        {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if (endIndexExclusive > getTrailingGapsStartIndex())
        {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Internal characters are scanned only when '-' is in the character set.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) // if the character set has a gap character...
        {
            for (int i = startIndex; i < endIndexExclusive; i++)
            {
                if (charAt(i) == '-')
                {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }


    @Override
    public boolean isEndGap(int index)
    {
        // Without end gaps this returns false and skips the bounds checks.
        if (!hasEndGaps())
        {
            return false;
        }

        if (index < getLeadingGapsLength())
        {
            // Bounds are checked only on the gap branches; an index inside the internal part
            // returns false unchecked.
            if (index < 0)
            {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        if (index >= getTrailingGapsStartIndex())
        {
            if (index >= length())
            {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isGap(int index)
    {
        // Short-circuits, so charAt runs only for non-end-gap indices.
        return isEndGap(index) || charAt(index) == '-';
    }



    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor)
    {
        // Stored in a static field, so one accessor is kept for the whole class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic()
    {
        return constructorAccessor;
    }


}
