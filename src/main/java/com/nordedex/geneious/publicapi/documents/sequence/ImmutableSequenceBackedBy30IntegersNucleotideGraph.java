/*
 * Stores a sequence of characters with per-residue quality values in thirty int fields, and
 * decodes characters, qualities, end-gap lengths and trim lengths from a packed bit layout. The
 * layout settings are static: the length width, bits per character, end-gap and trim flags,
 * character set and name pattern. Setters called on any instance therefore change the decoding for
 * every instance of this class, and the stored bits only make sense under the settings they were
 * written with. All reads go through getInt. Optional leading-gap and total-length ints come
 * first, then the internal length in the low bits of the next int, then the packed characters,
 * then the two trim lengths, then the name data. Each packed value is quality*statesLength +
 * stateIndex, and the chromatogram queries report that no chromatogram data exists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Holds a fixed 960 bits of storage as thirty int fields rather than an array, so only getInt and
 * setInt know how the fields map to indices.
 */
@SuppressWarnings("UnusedDeclaration")
class ImmutableSequenceBackedBy30IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph
{
    /**
     * Storage integers 0 to 29 in order; bit N of the layout is bit (N & 31) of integer N >> 5.
     */
    private int data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15, data16, data17, data18, data19, data20, data21, data22, data23, data24, data25, data26, data27, data28, data29, data30;
    /**
     * Static layout settings shared by every instance; they are written only through the *Static
     * setters below.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Equals 2^numberOfBitsUsedToStoreLength - 1, so ANDing it with an int keeps just the length
     * bits.
     */
    private static int lengthMask;
    /**
     * First bit of packed character data, recomputed by both layout setters so neither setter has
     * to run before the other.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no total length, -1 means each instance stores its own total in integer 1, and any
     * other value is a total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * The constructor and its accessor are kept statically so one copy serves the whole class.
     */
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy30IntegersNucleotideGraph() {}

    /**
     * Maps storage index 0 to 29 onto the matching field; any other index, including negatives,
     * throws IllegalArgumentException.
     */
    @Override
    public int getInt(final int index)
    {
        switch (index)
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
        case 20:
            return data21;
        case 21:
            return data22;
        case 22:
            return data23;
        case 23:
            return data24;
        case 24:
            return data25;
        case 25:
            return data26;
        case 26:
            return data27;
        case 27:
            return data28;
        case 28:
            return data29;
        case 29:
            return data30;
        default:
            throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    /**
     * Mirror of getInt with the same index range and the same exception for out-of-range indices.
     */
    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public void setInt(final int index, final int data)
    {
        switch (index)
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
        case 14:
            data15 = data;
            return;
        case 15:
            data16 = data;
            return;
        case 16:
            data17 = data;
            return;
        case 17:
            data18 = data;
            return;
        case 18:
            data19 = data;
            return;
        case 19:
            data20 = data;
            return;
        case 20:
            data21 = data;
            return;
        case 21:
            data22 = data;
            return;
        case 22:
            data23 = data;
            return;
        case 23:
            data24 = data;
            return;
        case 24:
            data25 = data;
            return;
        case 25:
            data26 = data;
            return;
        case 26:
            data27 = data;
            return;
        case 27:
            data28 = data;
            return;
        case 28:
            data29 = data;
            return;
        case 29:
            data30 = data;
            return;
        default:
            throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage()
    {
        return 30;
    }

    /**
     * The thirty-integer size is fixed by the fields, so this always throws whatever count is
     * passed.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers)
    {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Always true, so every packed value is decoded as a quality plus a state index throughout
     * this class.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is held: the value and position lookups throw, and the flags and length
     * report none.
     */
    public int getChromatogramValue(final int nucleotideStateNumber, final int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(final int nucleotideStateNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(final int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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

    // A static length of -1 means each instance stores its own total length in integer 1
    @SuppressWarnings("SuspiciousNameCombination")
    public int getLengthOfSequenceIncludingEndGaps() {
        // With no total length configured, the total is reported as zero.
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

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

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        // The loop builds the mask one bit at a time; for 10 bits it goes 1, 3, 7 and on to 1023.
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask*2) + 1;
        }
        // The length bits always come first. End gaps add a 32-bit leading-gap int, and a
        // per-instance total (-1) adds another, so 10 length bits with both give an offset of 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        // The offset below reads the current length width, so the same formula here and in the
        // other setter gives the right result whichever runs last.
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0);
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
     * Bits taken by the character block, so trim data starts right after it.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }


    /**
     * Positions before the leading gaps or past the internal residues read as '-' without touching
     * storage, and index is shifted past the leading gaps before decoding.
     */
    @Override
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
        }
        return '-';
    }

    /**
     * Packed values hold quality*states.length + state, so the remainder picks the state; with 4
     * states, 45 decodes to state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays)
    {
        // Returning early also skips reading storage, which would otherwise touch the integer at
        // the start bit even when nothing is copied.
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();

        // The same bit position gives the integer index (bit >> 5) and the offset inside it (bit &
        // 31).
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The current integer is kept shifted so the next value always sits in its low bits, with
        // currentBitsLeft counting how many unread bits remain.
        currentInteger >>>= startBitOffset; //drop off the bits we don't need
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        final int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities!= null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet,(byte)0 );
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << (bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // With 4, 8 or 16 states the state index is the low 2, 3 or 4 bits and the quality is
            // the rest, which matches the modulo and division used otherwise.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0xf;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                // A value that does not fit in the bits left takes its high part from this integer
                // and its low bitsFromSecondInt bits from the next one, the same order
                // getDataForCharAt uses.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << (bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    // With 4 states, a value of 45 (binary 101101) gives state 1 and quality 11;
                    // the byte cast keeps only the low 8 bits of the quality.
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities!=null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);
                    }
                }
                else {
                    // Values below statesLength carry quality 0; otherwise, with 5 states, 23
                    // gives quality 4 and state 3, and qualities above 255 are clamped.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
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
     * Returns the raw packed value for an internal index as quality*statesLength + state. With 8
     * bits per char and offset 10, index 2 starts at bit 26 and ends at bit 33, so 6 bits from
     * integer 0 are shifted left by 2 and joined with the low 2 bits of integer 1.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        // After the unsigned shift only the 32 - offset unread bits remain, so the two-integer
        // case needs no mask on the first part.
        data1 >>>= startingBitOffset; //drop off the bits we don't need

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A value is at most 32 bits, so it can span at most two adjacent integers.
        assert (startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &=  ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-integer read as getDataForCharAt but for any bit position and width, used for the
     * trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset; //drop off the bits we don't need

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert (startingIntIndex == finishIntIndex - 1);
        int bitsFromSecondInt = (finishBit&31)+1;
        int data2 = getInt(finishIntIndex);
        data2 &=  ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trims follow the characters: the character offset plus bitsPerChar times the internal
     * length.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * When trims exist, two length-width fields sit before the name data; otherwise the name data
     * starts where trims would.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * With end gaps the length includes them, and without them it is only the stored internal
     * length.
     */
    @Override
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // A '-' is reported present whenever end gaps exist, even if every gap length is zero.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        // Characters outside the set's lookup table or mapped to a negative index can never be
        // stored, so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++)  {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // End-gap positions count as '-' before the internal residues are scanned.
        if (c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0 ) {
             return count;
        }
        int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++)  {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of integer 0 without end gaps, integer 1 with a
        // shared total, or integer 2 when integer 1 holds a per-instance total.
        return (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps==-1?2:1) : 0) & getLengthMask());
    }

    @Override
    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, integer 0 holds the whole leading-gap count.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the total after the leading gaps and internal
        // residues.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-width field after the characters, and the trailing
        // trim is the next one.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Indices outside 0..length() throw, while end-gap positions inside the range return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index >= 0 && index < length()) {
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
        throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
    }

    /*package*/ int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division drops the state index; with 4 states, 45 gives quality 11.
        return data/getStates().length;
    }

    /**
     * Packs the character into the low 8 bits and the quality above them, so a char value c with
     * quality 11 returns c + 11*256.
     */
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
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result +=quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly inside the leading gaps or the trailing gaps region is all gaps.
        // For example, with 3 leading gaps and 5 internal residues the trailing start is 8, so the
        // range 9..12 returns 3.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // The range is clipped to the internal residues and the clipped-off end gaps are counted.
        // For the range 1..10 in the example above, 2 + 2 are counted and then positions 3..8 are
        // scanned.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // If the character set has no index for '-', the internal residues cannot contain a gap,
        // so the scan is skipped.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for(int i = startIndex; i < endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // Without end gaps this returns false before any bounds check, so out-of-range indices do
        // not throw here.
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            // Bounds are checked only on the paths that would otherwise report an end gap:
            // negative indices in the leading region and indices at or past length() in the
            // trailing one.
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
        // The end-gap check comes first, so positions in the gap regions are answered without
        // decoding a character.
        return isEndGap(index) || charAt(index) == '-';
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
