/*
 * Holds an amino acid sequence as a bit-packed record in twenty int fields, and every decoder
 * reaches those fields only through getInt and setInt. The layout is described by static fields
 * shared by all instances of the class, and the ...Static setters write them through whichever
 * instance they are called on, so configuring one instance reconfigures them all. The record
 * holds, in order, an optional int for the leading gap count, an optional int for a per-instance
 * total length, a length field of numberOfBitsUsedToStoreLength bits, one field of
 * bitsPerCharIncludingQuality bits per character, optional leading and trailing trim lengths, and
 * then name data. Bit b is bit (b & 31) of int b >> 5, and a value split across two ints takes its
 * high bits from the first int. Character queries map stored values through the cached states
 * array, while length, gap and trim queries read the header fields and derive the rest from them.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Amino acid sequence implementation backed by 20 ints.
 */
class ImmutableSequenceBackedBy20IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {

    /**
     * Creates an instance whose 20 storage ints are all zero; its contents are written afterwards
     * through setInt.
     */
    public ImmutableSequenceBackedBy20IntegersAminoAcid() {
        super();
    }

    /**
     * Storage ints 0 to 19, addressed only through getInt and setInt, which together give 640 bits
     * for header, characters, trims and name.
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

    @Override
    public int getInt(int index) {
        // Maps index 0 to 19 onto the matching field. Any other index, including a negative one,
        // throws IllegalArgumentException, which also stops a decoder that reads past the stored
        // bits.
        switch (index) {
            case (0):  return data1;
            case (1):  return data2;
            case (2):  return data3;
            case (3):  return data4;
            case (4):  return data5;
            case (5):  return data6;
            case (6):  return data7;
            case (7):  return data8;
            case (8):  return data9;
            case (9):  return data10;
            case (10): return data11;
            case (11): return data12;
            case (12): return data13;
            case (13): return data14;
            case (14): return data15;
            case (15): return data16;
            case (16): return data17;
            case (17): return data18;
            case (18): return data19;
            case (19): return data20;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 20");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Uses the same index mapping as getInt, so a value written at index i is the one
        // getInt(i) later returns.
        switch (index) {
            case (0): data1 = data; break;
            case (1): data2 = data; break;
            case (2): data3 = data; break;
            case (3): data4 = data; break;
            case (4): data5 = data; break;
            case (5): data6 = data; break;
            case (6): data7 = data; break;
            case (7): data8 = data; break;
            case (8): data9 = data; break;
            case (9): data10 = data; break;
            case (10): data11 = data; break;
            case (11): data12 = data; break;
            case (12): data13 = data; break;
            case (13): data14 = data; break;
            case (14): data15 = data; break;
            case (15): data16 = data; break;
            case (16): data17 = data; break;
            case (17): data18 = data; break;
            case (18): data19 = data; break;
            case (19): data20 = data; break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 20");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        // The size is fixed by the twenty fields, so it bounds the total bits that all offsets
        // below may reach.
        return 20;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The storage size cannot change here, so every request fails rather than being ignored.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // With no qualities reported, getData takes its first branch and
        // getSequenceQualityIgnoringEndGaps throws.
        return false;
    }

    /**
     * These are static, so they are shared by every instance of this class; the instance setters
     * below write them through any instance.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means there is no total, -1 means each instance keeps its own total in int 1, and any
     * other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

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

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // Resolves the sentinel encoding: 0 gives 0, -1 reads the per-instance total from int 1,
        // and any other value is returned as stored.
        if (lengthOfSequenceIncludingEndGaps==0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps==-1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw shared value, sentinels 0 and -1 included, unlike
        // getLengthOfSequenceIncludingEndGaps.
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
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
        // Writes the shared static through this instance, so the pattern applies to every
        // instance.
        this.namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;

        // Caches the character array so decoding can index it directly by stored value.
        this.characters = _characters.getCharacterSet();
        this.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        this.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of n low one bits by doubling and adding one n times; n = 10 gives 1023,
        // and n = 32 wraps to -1, with all bits set.
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }

        // Character data starts after the length field, plus one int for leading gaps and another
        // for a per-instance total. For example, 10 length bits with end gaps and a total of -1
        // give 10 + 32 + 32 = 74. Both this setter and setHasEndGapsStatic recompute the offset,
        // so it matches whichever of them is called last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && (lengthOfSequenceIncludingEndGaps==-1)) ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        this.hasEndGaps = _hasEndGaps;
        this.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        // The offset depends on both end-gap settings and on the length bit count, so it is
        // refreshed here as well.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && (lengthOfSequenceIncludingEndGaps==-1)) ? 32 : 0);
    }

    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        this.hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    private int getTotalCharSequenceBits() {
        // For example, 5 bits per character and 100 characters take 500 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps the index is already internal.
        if(!hasEndGaps()) return charAtIgnoringEndGaps(index);
        // Positions before the leading gaps, or at or beyond leading plus internal length, read as
        // '-'. For example, with 3 leading gaps and 10 characters, index 5 reads internal index 2
        // and index 13 reads '-'.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) return '-';            // Leading end gap
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) return charAtIgnoringEndGaps(index);//Within sequence
        return '-';

    }

    /**
     * Same as charAt(), but ignoring any end gaps. Stored values beyond the range of the character set
     * wrap around, so qualities stored alongside the characters are ignored.
     *
     * @param index an index into the internal sequence, excluding end gaps
     * @return the character at that location
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // For example, with 25 states a stored value of 27 reads states[2], and the quotient is
        // discarded.
        if(data < states.length) return states[data]; else return states[data % states.length];      // We support storing out of range "chars" by wrapping them around - i.e. trace as quality
    }

    @Override
    public void getData(
            int internalStartIndex,
            int sizeOfDataToGet,
            byte characters[],
            byte qualities[],
            int offsetIntoDataArrays
    ) {
        // Returns before reading any int, so a zero-length request never touches storage.
        if(sizeOfDataToGet==0) return;
        final int bitsPerChar = getBitsPerCharIncludingQuality();

        // For example, index 4 with 5 bits per character and offset 10 starts at bit 30: int 0,
        // bit offset 30, leaving 2 unread bits in currentInteger.
        final int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        // From here on, currentInteger holds the not-yet-consumed bits of the current int,
        // right-aligned, and currentBitsLeft counts them.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;


        // bitsPerChar low one bits, for example 31 for 5 bits.
        final int dataMask = (1<<bitsPerChar)-1;

        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Qualities are zero-filled only over the requested range; other entries are left
            // untouched.
            if(qualities != null) Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte)0);
            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two ints: the leftover bits become its high part,
                    // and the low bitsFromSecondInt bits of the next int become its low part,
                    // matching getDataForCharAt. In the example above, 2 bits remain and 3 are
                    // taken from int 1.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                // Unlike charAtIgnoringEndGaps, no remainder is taken before indexing the states.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }

        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states, the state index sits in the low 2, 3 or 4 bits and the
            // quality sits in the bits above, so a mask and a shift replace division.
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

            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    // Otherwise the value is quality * statesLength + state; for example, 5 states
                    // and a value of 23 give quality 4 and state 3.
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) quality = 255;        // Clamp out of range qualities
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;
                }

                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Returns the raw stored bits (character and any quality) for the character at the given internal index.
     * The bits may span two adjacent integers.
     */
    int getDataForCharAt(int index) {
        // Example: 5 bits at bit 30 end at bit 34 and so span ints 0 and 1; the 2 bits from int 0
        // are shifted left by 3, and the low 3 bits of int 1 are added.
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        // The unsigned shift keeps only the bits at and above the start, so the spanning case
        // needs no mask on this part.
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;

        } else {
            assert (startingIntIndex == finishIntIndex - 1); // none of our implementations support characters spanning more than two integers
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1<<bitsFromSecondInt) + data2;
        }

    }

    /**
     * Performs the same two-int extraction as getDataForCharAt but for any field width; the trim
     * lengths are read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;

        } else {
            assert (startingIntIndex == finishIntIndex - 1); // none of our implementations support characters spanning more than two integers
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1<<bitsFromSecondInt) + data2;
        }

    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim fields follow the last character; for example, offset 10 with 100 characters of 5
        // bits places them at bit 510.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // Two length-sized trim fields are skipped only when trims are present.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        // With end gaps the length counts leading and trailing gaps; without them it is the stored
        // internal length.
        if(hasEndGaps()) return getLengthOfSequenceIncludingEndGaps(); else return getInternalSequenceLength();
    }

    /**
     * The index where the trailing end gap starts, i.e. the index just after the last character of the sequence within the end gaps.
     * If you want the number of trailing end gaps, use {@link #getTrailingGapsLength()}
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // For example, 3 leading gaps and 10 internal characters give 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // With end gaps configured, '-' is reported as contained without scanning.
        if(c=='-' && hasEndGaps()) return true;

        // A character outside the case-sensitive index table, or mapped to a negative index,
        // cannot be stored, so the scan is skipped.
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c>= indexByCharacter.length) return false;
        if(indexByCharacter[c] < 0) return false; // Character is definitely not in here

        // Check to see if any of the sequence actually matches
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) return true;
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        // End gaps contribute length minus internal length, that is, leading plus trailing gaps.
        if(c=='-' && hasEndGaps()) count += length() - getInternalSequenceLength();

        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c>= indexByCharacter.length) return count;  // Character does not exist
        if(indexByCharacter[c] < 0) return count; // Character does not exist

        // Count the matching characters in the sequence
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) count++;
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field is the low lengthMask bits of int 0, 1 or 2, depending on how many
        // whole header ints precede it; character data shares that int above those bits.
        return getInt(hasEndGaps() ? ((lengthOfSequenceIncludingEndGaps == -1) ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) return 0;

        // Int 0 holds the leading gap count whenever end gaps are configured.
        return getInt(0);

    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) return 0;

        // For example, a total of 16 with 3 leading gaps and 10 internal characters gives 3
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) return 0;
        // The leading trim is the first length-sized field at the trim offset, and the trailing
        // trim follows immediately after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The bounds check uses the gapped length, so end-gap positions are valid and return
        // Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        if(!hasEndGaps()) return getSequenceQualityIgnoringEndGaps(index);

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) return Integer.MIN_VALUE; // Leading end gap
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) return getSequenceQualityIgnoringEndGaps(index);//Within sequence
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Without qualities this throws; otherwise the quality is the stored value divided by the
        // number of states.
        if(!hasSequenceQualities()) throw new UnsupportedOperationException();

        int data = getDataForCharAt(index);
        return data / getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        final int statesLength = states.length;
        int result;
        // Maps the stored value to a character by remainder, as charAtIgnoringEndGaps does.
        if(data < statesLength) result = states[data]; else result = states[data % statesLength];      // We support storing out of range "chars" by wrapping them around - i.e. trace as quality

        if(hasSequenceQualities()) {
            int quality;
            quality = data / statesLength;
            // The quality is placed from bit 8 up; for example, 5 states and a value of 13 give
            // the code of states[3] plus 2 << 8 = 512.
            result += quality<<8;
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that ends before the leading gaps, or starts at the trailing gaps, is all gaps,
        // so its length is returned. An end exactly at the leading boundary is left to the
        // clipping below, which gives the same count.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return (endIndexExclusive - startIndex);     // All is within leading/trailing gaps
        }
        if(startIndex<getLeadingGapsLength()) {
            gapCount+=getLeadingGapsLength()-startIndex; // The first bits of the requested range are in the leading gaps
            startIndex=getLeadingGapsLength();
        }
        if(endIndexExclusive>getTrailingGapsStartIndex()) {
            gapCount+=endIndexExclusive-getTrailingGapsStartIndex(); // The last bits of the requested range are in the trailing gaps
            endIndexExclusive=getTrailingGapsStartIndex();
        }

        // Example: with 3 leading gaps and trailing gaps starting at 13, the range 1 to 15 adds 2
        // and 2, then scans indexes 3 to 12 for internal '-'.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-']>=0) { // Only bother with this if a gap is a valid character in this sequence.
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i)=='-') gapCount++;
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        // The bounds check is applied only inside the end-gap regions: a negative index in the
        // leading region, or an index at or past length() in the trailing region.
        if(!hasEndGaps()) return false;
        if(index < getLeadingGapsLength()) {
            if(index < 0) throwIndexOutOfBoundsException(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        }
        //charAt(int) handles indexes not in range
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // Because of the short-circuit, charAt is consulted only for positions that are not end
        // gaps.
        return isEndGap(index) || charAt(index)=='-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stored in a static field, so one accessor serves every instance of this class.
        ImmutableSequenceBackedBy20IntegersAminoAcid.constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return ImmutableSequenceBackedBy20IntegersAminoAcid.constructorAccessor;
    }
}
