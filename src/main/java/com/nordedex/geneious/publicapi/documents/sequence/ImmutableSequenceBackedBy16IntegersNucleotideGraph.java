/*
 * Holds an immutable nucleotide sequence and its per-residue qualities packed into sixteen int
 * fields (512 bits per instance), while the layout that says how to read those bits lives in
 * static fields shared by every instance. The static setters must run before any instance is read,
 * because every accessor decodes through them. Bit b of the store is bit (b & 31) of integer (b >>
 * 5). When end gaps are present, whole ints hold the leading-gap count and, optionally, the total
 * length; the internal length then sits in the low bits of the next int, followed by the packed
 * characters and the optional leading and trailing trim lengths, and the name data starts after
 * those. Characters, qualities, gap counts and lengths are all decoded on demand through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Each packed value encodes one residue as stateIndex + quality * states.length, so it carries
 * both the character and its quality.
 */
class ImmutableSequenceBackedBy16IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The sixteen ints are addressed by index through getInt and setInt, giving 512 bits of packed
     * storage in total.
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
    /**
     * These statics describe the layout for all instances at once, so changing one changes how
     * every existing instance decodes its bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no fixed total, -1 means each instance stores its own total in int 1, and any other
     * value is a total length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    /**
     * The state alphabet taken from characterSet; a packed value modulo its length selects the
     * character.
     */
    private static char[] characters;

    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;

    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy16IntegersNucleotideGraph() {}

    /**
     * Uses a switch over named fields rather than an array, so any index outside 0..15 throws
     * instead of reading past the storage.
     */
    public int getInt(int index) {
        switch(index) {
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
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }

    public void setInt(int index, int data) {
        switch(index) {
            case 0: data1 = data; return;
            case 1: data2 = data; return;
            case 2: data3 = data; return;
            case 3: data4 = data; return;
            case 4: data5 = data; return;
            case 5: data6 = data; return;
            case 6: data7 = data; return;
            case 7: data8 = data; return;
            case 8: data9 = data; return;
            case 9: data10 = data; return;
            case 10: data11 = data; return;
            case 11: data12 = data; return;
            case 12: data13 = data; return;
            case 13: data14 = data; return;
            case 14: data15 = data; return;
            case 15: data16 = data; return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 16");
        }
    }

    /**
     * Fixed at 16 by the field count, which is why the matching setter below always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 16;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }


    /**
     * Always true here, so packed values always carry a quality above the state index.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram data is stored, so the chromatogram methods below report absence or throw.
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    public int getChromatogramLength() {
        return 0;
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
     * With -1 the total is per-instance and read from int 1; otherwise the shared static value is
     * returned.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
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

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern ; 
    }

    /**
     * The alphabet and the bit width must agree: the bit width has to hold the largest stateIndex
     * + quality * states.length that was packed.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Doubling and adding one n times yields 2^n - 1 (n = 10 gives 1023), and for n = 32 the
     * overflow leaves all bits set, which (1 << 32) - 1 would not.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for(int i=0 ; i<numberOfBitsUsedToStoreLength ; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Recomputed in both this method and setHasEndGapsStatic because the offset depends on
        // both settings, so whichever is called last leaves the correct value; for example 10
        // length bits with per-instance totals give 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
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
     * Only the internal residues are packed, so end gaps take no character bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * End-gap positions are not stored; they are synthesized as '-' from the leading-gap count and
     * the internal length.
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
        }
        return '-';
    }

    /**
     * Values below states.length carry quality 0 and index the alphabet directly; larger values
     * have their quality stripped by the modulo.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Decodes a run in a single pass by shifting through the ints one at a time, instead of
     * calling getDataForCharAt for each residue; the output arrays are written from
     * offsetIntoDataArrays onward, and qualities may be null.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Example: bitsPerChar 7 with a data offset of 10 gives startingBit 38 for index 4, which
        // is int 1, bit 6.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32-startBitOffset;
        // Accepts only values narrower than 32 bits, since a shift by 32 leaves 1 unchanged and
        // the mask would come out 0.
        int dataMask = (1 << bitsPerChar) -1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                // currentInteger always holds the currentBitsLeft unread bits right-aligned; when
                // a value runs past the end of the int, the remaining bits become its high-order
                // part and the next int's lowest bits its low-order part.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) -1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For alphabets of 4, 8 or 16 states, a mask and a shift split a value exactly as %
            // and / would; for example, with 4 states the value 22 gives state 22 & 3 = 2 and
            // quality 22 >>> 2 = 5.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            }
            else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }
            else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            }
            else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                }
                else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) -1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    // General case for other alphabet sizes: with 5 states the value 23 gives
                    // quality 4 and state 3, and quality is capped at 255 so it fits the byte
                    // array.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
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
                offsetIntoDataArrays += 1;
            }
        }
    }

    /**
     * Reads the bitsPerChar-bit value for an internal index; a value may span two adjacent ints
     * but never more, as the assertion states.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) -1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        // Example: startingBit 60 with 10 bits ends at bit 69, so 4 bits come from int 1 (shifted
        // up as the high part) and (69 & 31) + 1 = 6 bits come from int 2.
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) -1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but with a caller-supplied width, used to read
     * the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) -1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) -1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Trim lengths follow the character bits; for example, a char offset of 10 with 8 bits per
     * char and 20 residues gives 10 + 160 = 170.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two length-width fields are skipped when trims exist, so 10 length bits move the name
        // offset from 170 to 190.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }



    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * First index of the trailing gaps in end-gap-inclusive coordinates; it equals length() when
     * there are none.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * '-' is always present when end gaps exist; any other character missing from the alphabet is
     * rejected before the full scan of internal residues.
     */
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for(int i=0 ; i<length ; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // End gaps count toward '-' even though they are not stored; internal '-' residues are
            // added by the scan below when the alphabet contains '-'.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for(int i=0 ; i<length ; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The length lives in int 0 without end gaps, in int 1 after the leading-gap int, or in
        // int 2 when int 1 holds a per-instance total; the mask strips the character bits that
        // share that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Whatever part of the total is neither leading gap nor internal residue is trailing gap.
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
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Positions in end gaps return Integer.MIN_VALUE rather than throwing, since they carry no
     * stored quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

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

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division removes the state index; with 4 states the value 22 gives quality 5.
        return data / getStates().length;
    }

    /**
     * Packs the character into the low 8 bits and the quality above them; for example, 'A' (65)
     * with quality 30 gives 65 + (30 << 8) = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int result;
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly inside the leading or trailing gaps is all gaps, so the count is
        // its width.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Clips the range to the internal residues, counting the clipped-off end-gap positions as
        // gaps.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += (getLeadingGapsLength() - startIndex);
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += (endIndexExclusive - getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // If the alphabet has no '-', no internal residue can be a gap, so the scan is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for(int i=startIndex ; i<endIndexExclusive ; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }


    @Override
    public boolean isEndGap(int index) {
        // Bounds are checked only inside the end-gap regions; without end gaps this returns false
        // for any index.
        if(hasEndGaps()) {
            if(index < getLeadingGapsLength()) {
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
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The end-gap test comes first so that those positions are answered without decoding any
        // bits.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Held in a static field, so one accessor is shared by every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
