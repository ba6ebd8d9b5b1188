/*
 * Stores an amino-acid sequence as a bit-packed record in nine int fields of each instance. The
 * layout settings live in static fields shared by every instance of this class: length bit width,
 * bits per character, end-gap and trim flags, character set and name pattern. The static setters
 * fill those settings and recompute the bit offset where character data starts. getInt maps an
 * index 0–8 to a field, and getDataForCharAt, getIntegerFromBits and getData read bits across
 * those fields. Character, gap, trim and quality queries turn positions that include end gaps into
 * internal positions before decoding a packed value into a state character.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Sequence backed by 9 integers, used for amino acid sequences
 * 
 */
class ImmutableSequenceBackedBy9IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * The nine words form one 288-bit record: a length header (plus end-gap words when
     * hasEndGaps), then packed characters, then optional trim lengths, then name data, each at the
     * offsets computed below.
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

    /**
     * Layout settings are static, so every instance of this class shares them; changing one
     * reinterprets the bits of all existing instances.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Zero means the total length is zero, -1 means each instance stores its own total in word 1,
     * and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy9IntegersAminoAcid() {}

    @Override
    public int getInt(int index) {
        // The index selects a field directly; no array backs this class, so storage is fixed at
        // nine words.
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
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch (index) {
            case 0: data1 = data; break;
            case 1: data2 = data; break;
            case 2: data3 = data; break;
            case 3: data4 = data; break;
            case 4: data5 = data; break;
            case 5: data6 = data; break;
            case 6: data7 = data; break;
            case 7: data8 = data; break;
            case 8: data9 = data; break;

            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 9");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 9;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Storage is nine fixed fields, so its size cannot change.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Always false here, so packed values hold only a state index and
        // getSequenceQualityIgnoringEndGaps always throws.
        return false;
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

    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }

        // The per-instance total is read from word 1, since word 0 holds the leading gap count.
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }

        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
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
        namePattern = _namePattern;
    }

    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The state array is cached so character lookups avoid asking the character set each time.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits by doubling and adding one: n=3 goes 1, 3, 7. For n=32
        // the int wraps to -1, which has all bits set.
        for(int i=0;i<numberOfBitsUsedToStoreLength;i++) {
            lengthMask = lengthMask*2+1;
        }
        // Character data follows the length bits, plus one 32-bit word for the leading gap count
        // and, when totals are per-instance, a second word for the total. This setter and
        // setHasEndGapsStatic both recompute it from the current static values, so it is right
        // once both have run, in either order. E.g. 20 length bits with per-instance end gaps
        // gives 20+32+32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in setNumberOfBitsUsedToStoreLengthStatic, kept in step with the new
        // end-gap settings.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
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
     * @return number of bits used by the packed character data
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, display index and internal index coincide.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        // Shift to an internal index; e.g. 3 leading gaps and index 5 read internal position 2,
        // and anything past the internal length is a trailing gap.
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

        // values beyond the state count are reduced to a state index
        char[] states = characters;
        // A packed value encodes quality*states.length + state, so the remainder recovers the
        // state; e.g. with 25 states the value 130 gives state 5.
        if(data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Nothing is read or written when no characters are requested.
        if(sizeOfDataToGet == 0) {
            return;
        }

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Locate the first bit: word = bit / 32, offset = bit % 32. E.g. 5 bits per char, offset
        // 20 and start 2 give bit 30, word 0, offset 30.
        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;
        int currentInteger = getInt(currentIntegerIndex);
        // move the start offset data to the right side and shift all extra bits off
        currentInteger >>>= startBitOffset;
        // currentInteger now holds currentBitsLeft unread bits at its low end; the loops consume
        // them and refill from the next word when a character straddles two words.
        int currentBitsLeft = 32 - startBitOffset;
        int dataMask = (1<<bitsPerChar)-1;
        char[] states = getStates();
        int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                // Without qualities, every requested quality entry is zeroed up front.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }

            for(int i=0;i<sizeOfDataToGet;i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    // no extra bits required
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // need to fetch from the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // A straddling value keeps its high-order bits at the top of the earlier word
                    // and its low-order bits at the bottom of the next, matching getDataForCharAt.
                    // E.g. 2 bits left and 5 bits per char: shift left by 3, then add the low 3
                    // bits of the next word.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For 4, 8 or 16 states the state occupies the low bits and quality the bits above, so
            // masking and shifting replace division; e.g. 16 states and value 0x53 give state 3,
            // quality 5.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 0xf;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i=0;i<sizeOfDataToGet;i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    // no extra bits required
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // need to fetch from the next integer
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1<<bitsFromSecondInt)-1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                int quality;
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    quality = thisData>>>stateBits;
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                } else {
                    quality = 0;
                    // Other state counts use value = quality*statesLength + state; quality is
                    // clamped to 255 before the byte cast.
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData%statesLength;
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
     * Returns data about the position internal to the sequence.
     * I.e. assumes there are no gaps at the end
     * @param index
     * @return the data for the character relative to the sequence
     */
    /*package*/ int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // The index is internal, so callers strip leading gaps first. E.g. 5 bits per char and
        // offset 20: index 2 covers bits 30–34, so two bits come from word 0 (shifted down by 30)
        // and bitsFromSecondInt=(34&31)+1=3 come from the low bits of word 1, giving
        // (high<<3)+low.
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        // The unsigned shift drops the bits below the character and leaves zeros above, so in the
        // two-word case this part needs no mask.
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        } else {
            // A value spans at most two words, which holds while the width is at most 32 bits.
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1f)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= ((1<<bitsFromSecondInt)-1);
            return (data1<<bitsFromSecondInt) + data2;
        }
    }

    /**
     * Same bit reading as getDataForCharAt but for any bit position and width; used to read the
     * trim lengths stored after the character data.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 0x1f)+1;
            int data2 = getInt(finishIntIndex);
            data2 &= ((1<<bitsFromSecondInt)-1);
            return (data1<<bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // Trim data starts right after the last packed character.
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // When trims exist they take two length-sized fields (leading, then trailing), so name
        // data starts twice the length bit width later.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        // With end gaps the length counts leading and trailing gaps; otherwise it is just the
        // stored internal length.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // First trailing-gap index: the leading gaps plus the stored characters.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // End gaps count as '-' even when the character set has no '-' state.
        if(c == '-') {
            if(hasEndGaps()) {
                return true;
            }
        }

        // A character outside the set, or unmapped in it, can't be stored, so the scan is skipped.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-') {
            if(hasEndGaps()) {
                // All end gaps count, found as display length minus internal characters; gaps
                // inside are counted by the scan below only if '-' is a state.
                count += length() - getInternalSequenceLength();
            }
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for(int i=0;i<length;i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low length bits of word 0 without end gaps, of word 1
        // after the leading-gap word, or of word 2 when word 1 holds a per-instance total.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Word 0 holds the whole leading gap count when end gaps are present.
        return (getInt(0));
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what the total leaves after leading gaps and internal characters; e.g.
        // total 20, 3 leading and 10 internal give 7.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-sized field after the characters; the trailing trim
        // follows it.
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

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds use the display length, so end-gap positions are valid and return
        // Integer.MIN_VALUE instead of a score.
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

    /**
     * Returns the raw quality score for the character at index, ignoring any existing end gaps.
     * This method will fail if hasSequenceQualities() is false
     * @param index 
     * @return quality score of character at {@code index} ignoring any existing end gaps
     * @throws UnsupportedOperationException if sequence doesn't support quality scores
     */
    /*package*/ int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Quality is the quotient of the packed value by the state count, the counterpart of the
        // remainder used for the state.
        return data/getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);

        char[] states = getStates();
        int statesLength = states.length;
        int result;
        // The result packs the state character in the low 8 bits and, when qualities exist, the
        // quality from bit 8 upward; here only the character is returned.
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality<<8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly in end gaps is all gaps. Otherwise the end-gap parts are counted
        // and clipped off, and the rest is scanned only if '-' is a stored state. E.g. 3 leading,
        // 10 internal, range 1–15: 2 leading plus 2 trailing, then positions 3–12 are scanned.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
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
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex;i<endIndexExclusive;++i) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        // A negative index falls in the leading-gap branch and goes to
        // throwIndexOutOfBoundsException; indexes at or beyond length() are handled the same way
        // in the trailing branch.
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
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // End gaps short-circuit, so charAt is consulted only for positions outside the end gaps.
        return isEndGap(index) || charAt(index) == '-';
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
