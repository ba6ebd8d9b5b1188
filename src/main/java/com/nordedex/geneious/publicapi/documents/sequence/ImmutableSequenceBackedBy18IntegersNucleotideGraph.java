/*
 * Holds one packed nucleotide sequence, with a quality value for each residue, in eighteen int
 * fields, and decodes it bit by bit on every read. The layout is set by static fields that all
 * instances of the class share: bits used for lengths, bits per residue code, whether end-gap and
 * trim headers exist, and the character set. Those static setters must run before any instance is
 * read, because the offset of the residue data is derived from them. Readers pick a field through
 * getInt and pull out a code whose remainder by the state count is the state index and whose
 * quotient is the quality.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings({"PublicConstructor", "MagicNumber"})
class ImmutableSequenceBackedBy18IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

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

    public ImmutableSequenceBackedBy18IntegersNucleotideGraph() {
        super();
    }

    // Index 0 to 17 maps to data1 to data18, so the storage is 18 * 32 = 576 bits in all; any
    // other index throws IllegalArgumentException.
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
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 18);
        }
    }

    // Same index mapping as getInt; any index outside 0 to 17 throws before anything is written.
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
            default : throw new IllegalArgumentException("invalid index " + index + ". Expected less than " + 18);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 18;
    }

    // Storage is fixed at eighteen fields, so resizing always fails.
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasSequenceQualities() {
        // Always true, so every residue code carries a quality in the bits above its state index,
        // and the quality branch of getData is the one taken.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int getChromatogramLength() {
        return 0;
    }

    // These layout settings are static, so every instance of this class shares them and must be
    // packed with the same layout.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    public int getLengthMask() {
        return lengthMask;
    }

    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A static value of 0 means length 0, -1 means each instance stores its own total length
        // in int 1, and any other value is one fixed total length shared by the class.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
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

    public char[] getStates() {
        return characters;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public Object getNamePatternObject() {
        return namePattern;
    }

    // Stored statically for the whole class; it is only read back through getNamePatternObject.
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    // The state array comes from the character set, and a residue's state index points into it.
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // The loop builds a mask of n low one-bits; for example n = 10 gives 1, 3, 7 up to 1023.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Char data follows the length bits, plus 32 bits for the leading-gap int when end gaps
        // exist, plus 32 more when the total length is stored per instance. For example, 10 length
        // bits with end gaps and -1 gives 10 + 32 + 32 = 74. This setter and setHasEndGapsStatic
        // both recompute the offset, so the final value does not depend on which of them runs
        // last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 8 * 4 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 8 * 4 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same offset formula as in setNumberOfBitsUsedToStoreLengthStatic, recomputed because
        // hasEndGaps and the stored-length flag feed into it.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 8 * 4 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 8 * 4 : 0);
    }

    // Trims do not move the residue data; they only shift the name offset, because the trim
    // lengths come after the residue bits.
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

    // Positions before the leading gaps or past the internal residues read as '-'. With 3 leading
    // gaps and 5 residues, index 2 gives '-', index 4 gives residue 1, and index 8 gives '-'. No
    // bounds check is made here.
    public char charAt(int index) {
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(index);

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

    // The remainder strips the quality. With 4 states, code 122 = 30 * 4 + 2 gives states[2];
    // codes below the state count skip the division.
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }


    /**
     * {@inheritDoc}
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Decodes a run of internal residues into the byte arrays from offsetIntoDataArrays
        // onward, streaming one int at a time instead of locating each residue again.
        if (sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();

        // Example: 8 bits per code, data offset 10, start index 3 gives bit 34, so int 1 is
        // shifted right by 2 and 30 bits are left in it.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A code split across two ints keeps its bits from the current int as the high
                    // part and takes the low bits of the next int as the low part, matching
                    // getDataForCharAt. With 8 bits per code and 3 bits left, 5 bits come from the
                    // next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the code equals quality shifted left by the state bits plus
            // the state, so a mask and a shift replace % and /. With 4 states, code 122 gives
            // state 122 & 3 = 2 and quality 122 >>> 2 = 30.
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

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    // For other state counts, division and remainder split the code, and the
                    // quality is capped at 255 to fit a byte. With 5 states, code 1302 gives
                    // quality 260, capped to 255, and state 2.
                    int quality = 0;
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

    // Returns the raw code of an internal residue, which spans at most two ints. With 6 bits per
    // code and offset 10, index 4 covers bits 34 to 39, all in int 1. Index 3 covers bits 28 to
    // 33, so 4 high bits come from int 0 and 2 low bits from int 1.
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;

        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;

        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;

        return (data1 << bitsFromSecondInt) + data2;
    }

    // Same two-int extraction as getDataForCharAt but for any bit position and width; used to read
    // the trim lengths.
    private int getIntegerFromBits(int startingBit, int numberOfBits) {

        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if (startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;

        int bitsFromSecondInt = (finishBit & 0x1F) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;

        return (data1 << bitsFromSecondInt) + data2;
    }

    // Trim data starts right after the last residue code. For example, offset 10 with 6 bits for
    // each of 20 residues gives bit 130.
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    // Two length-width trim fields, leading then trailing, come before the name data when trims
    // are present.
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    // Characters that are not in the character set's lookup table return false without scanning;
    // otherwise only the internal residues are scanned.
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) {//Special casing end gaps because they aren't a defined state and we don't necessarily have them
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (c < 0 || c >= indexByCharacter.length) {//character is outside the character set's lookup table
            return false;
        }
        if (indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    // Every end-gap position counts as one '-', that is, the total length minus the internal
    // length.
    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {//Special casing end gaps because they aren't a defined state and we don't necessarily have them
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        if (c < 0 || c >= indexByCharacter.length) {//character is outside the character set's lookup table
            return count;
        }
        if (indexByCharacter[c] < 0) {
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

    // The internal length sits in int 0 without end gaps, in int 1 with a fixed total length, or
    // in int 2 with a per-instance total. It is masked because residue codes share the rest of
    // that int.
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, int 0 holds only the leading-gap count, with no mask.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever the total leaves after the leading gaps and internal
        // residues, so the three always sum to the total.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        // The leading trim sits at the trim offset and the trailing trim directly after it, each
        // one length-field wide.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    // Positions in the end gaps have no quality, so they return Integer.MIN_VALUE instead of
    // throwing.
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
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

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the code divided by the state count; with 4 states, code 122 gives 30.
        return data / getStates().length;
    }

    // Packs the character in the low bits and the quality times 256 above it. For example, 'G'
    // (71) with quality 30 gives 71 + 7680 = 7751.
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result += quality << 8;
        }
        return result;
    }

    // End-gap parts of the range are counted arithmetically, and the range is clamped to the
    // internal residues, which are scanned only if '-' is a state of the character set. With 3
    // leading gaps and 5 residues, range 0 to 10 adds 3 + 2 and then scans indices 3 to 7.
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            // range lies entirely within the end gaps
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
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    // Without end gaps this returns false without checking bounds; with them, an index outside the
    // range throws only when it falls on the gap side.
    public boolean isEndGap(int index) throws IndexOutOfBoundsException {
        if (!hasEndGaps()) {
            return false;
        }

        if (index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        return false;
    }

    public boolean isGap(int index) {
        // End gaps are checked first, so the gap regions never reach the residue decoding.
        return isEndGap(index) || charAt(index) == '-';
    }

    // Held statically, so one accessor serves every instance of the class.
    static private Constructor<? extends ImmutableSequenceImplementation> constructor;
    static private ConstructorAccessor constructorAccessor;
    
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
