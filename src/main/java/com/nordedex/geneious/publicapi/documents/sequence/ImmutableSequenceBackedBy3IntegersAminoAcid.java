/*
 * Stores an amino acid sequence bit-packed into three int fields (96 bits), while every layout
 * parameter lives in static fields shared by all instances of the class. The static setters fix
 * the layout: the width of the length field, the bits per character, whether end gaps and trims
 * exist, and a total length that is either shared or, when it is -1, kept in each instance. Both
 * setHasEndGapsStatic and setNumberOfBitsUsedToStoreLengthStatic recompute the character data
 * offset from the current values of all three inputs, so both must run before any character is
 * read. Readers find each field by its bit position, in this order: leading gap int, optional
 * total-length int, length bits, packed characters, two trim lengths, then name data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy3IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Per-instance storage, addressed only through getInt and setInt as indexes 0, 1 and 2.
     */
    private int data1;
    private int data2;
    private int data3;

    /**
     * These static fields describe the layout for every instance, so changing one through a static
     * setter reinterprets the bits of all existing instances.
     */
    static private int numberOfBitsUsedToStoreLength;
    static private int bitsPerCharIncludingQuality;
    static private int lengthMask;
    static private int charDataBitOffset;
    static private boolean hasEndGaps;
    static private boolean hasTrims;

    /**
     * 0 means no end gaps are counted, -1 means each instance stores its own total length in int
     * 1, and any other value is a total length shared by all instances.
     */
    static private int lengthOfSequenceIncludingEndGaps;
    static private char[] characters;
    static private SequenceCharacterSets.CharacterSet characterSet;
    static private Object namePattern;
    static private Constructor<? extends ImmutableSequenceImplementation> constructor;
    static private ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy3IntegersAminoAcid() {}

    @Override
    public int getInt(int index) {
        // Index 0 maps to data1, 1 to data2 and 2 to data3; the bit readers below call this with
        // startingBit >> 5, so reading past bit 95 lands in the default branch and throws.
        switch(index) {
            case 0:
                return data1;
            case 1:
                return data2;
            case 2:
                return data3;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }

    @Override
    public void setInt(int index, int data) {
        switch(index) {
            case 0:
                data1 = data;
                return;
            case 1:
                data2 = data;
                return;
            case 2:
                data3 = data;
                return;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The capacity is fixed at three ints, so any resize request is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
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
        // The 0 and -1 sentinels are resolved here; for example, with -1 the total length is read
        // from int 1, which stays free for this because int 0 holds the leading gap count.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, including the 0 and -1 sentinels, without resolving them.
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
    public void setCharactersAndBitsPerCharStatic(final SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        // The state array is cached so that character decoding avoids a call on the character set
        // for each character.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds 2^n - 1 one bit at a time; for example, n = 10 gives 1023. Unlike (1 << n) - 1,
        // which evaluates to 0 when n = 32 because Java masks shift counts, this still yields all
        // ones for n = 32.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i ++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Character data starts after the length bits plus one int for leading gaps plus one more
        // for a per-instance total length; for example, 10 length bits with end gaps and -1 give
        // 10 + 32 + 32 = 74.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Uses the same formula as the length-bits setter, so the offset is correct whichever of
        // the two setters runs last.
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

    private int getTotalCharSequenceBits() {
        // Counts only internal characters; end gaps take no character bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        // Without end gaps, external and internal indexes are the same.
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        // Positions before the leading gaps or past the internal characters decode as '-' with no
        // storage read; for example, with 5 leading gaps and 10 internal characters, index 3 and
        // index 15 both give '-', and index 7 reads internal character 2.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        } else {
            return '-';
        }
    }

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A slot value holds quality * states.length + state, so any value of at least
        // states.length is reduced by modulo to its state.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // We do not accept gap-based indexes in this method!
        if(sizeOfDataToGet == 0) {
            return;
        }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // Reading begins at bit internalStartIndex * bitsPerChar past the character data offset;
        // startingBit >> 5 picks the int and & 31 the bit within it, and the int is shifted so
        // that the first character sits in its low bits.
        int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger = currentInteger >>> startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;
        char[] states = getStates();
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for (int i = 0; i < sizeOfDataToGet; i ++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // When a character straddles two ints, the bits left in the current int become
                    // the high part and the low bitsFromSecondInt bits of the next int become the
                    // low part, which matches the order used by getDataForCharAt.
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex ++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                // Without qualities, each slot value is used directly as an index into the state
                // array.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // When the state count is a power of two, quality * statesLength + state is the same
            // as (quality << stateBits) | state, so masking and shifting replace division; for
            // example, with 8 states, 29 splits into state 5 and quality 3.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                // There doesn't seem to be a quick way to do this if the state length is not a 4, 8, or 16.
                // So we do it the slower way.
                useStateMask =  false;
                stateMask = 0;
                stateBits = 0;
            }
            for (int i = 0; i < sizeOfDataToGet; i ++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex ++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // Quality is capped at 255, the largest value one unsigned byte can hold.
                        if (quality > 255) {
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

    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, with a character data offset of 74 and 5 bits per character, index 4 starts
        // at bit 94 and ends at bit 98, so it spans int 2 (bits 30 and 31) and int 3 (bits 0 to
        // 2).
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert (startingIntIndex == finishIntIndex - 1); // Fails only if bitsPerChar > 32
            // In that example, bitsFromSecondInt is (98 & 31) + 1 = 3, and the result is (the 2
            // top bits of int 2 << 3) + (int 3 & 7).
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    /**
     * Reads any field of up to 32 bits in the same way getDataForCharAt reads a character; the
     * trim getters use it to read the trim lengths.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1<<numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        else {
            assert (startingIntIndex == finishIntIndex - 1); // Fails only if numberOfBits > 32
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    // Place trim stuff AFTER charsequence
    @Override
    public int getTrimDataBitOffset() {
        // The trim fields begin immediately after the last packed character bit.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }


    // Place name stuff AFTER trim stuff
    @Override
    public int getNameDataBitOffset() {
        // Trims take two fields of getNumberOfBitsUsedToStoreLength bits each, for the leading and
        // then the trailing trim; without trims, name data starts where the trim fields would.
        return getTrimDataBitOffset() + ((hasTrims()) ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }


    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // For example, 5 leading gaps and 10 internal characters put the first trailing gap at
        // index 15.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // For '-', enabled end gaps are enough for a true result; any other character that is
        // missing from the character set returns false before the scan.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i ++) {
            if (charAtIgnoringEndGaps(i) == c) {
               return true;
            }
        }
        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;  
        if(c == '-' && hasEndGaps()) {
            // Every end-gap position counts as a '-', so length() minus the internal length is
            // added before the internal characters are scanned.
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i ++) {
            if (charAtIgnoringEndGaps(i) == c) {
               count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in the low bits of int 0 without end gaps, int 1 with end gaps,
        // or int 2 when int 1 also holds a per-instance total; the mask removes any character bits
        // that share that int.
        int lengthOffset = hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0;
        return getInt(lengthOffset) & getLengthMask();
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
        // For example, a total of 100 with 10 leading gaps and 80 internal characters leaves 10
        // trailing gaps.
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
        // The trailing trim is stored directly after the leading trim field.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The range is checked against the full length including end gaps, and end-gap positions
        // return Integer.MIN_VALUE instead of a quality.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps()) {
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
        } else {
            return Integer.MIN_VALUE;
        }

    }
    
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division takes the quality out of a slot value of quality * states.length +
        // state.
        return data / getStates().length;    
    }

    @Override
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
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            // Packs the character into the low 8 bits and the quality above them; for example,
            // with 4 states, slot value 13 gives states[1] + (3 << 8).
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
         int gapCount = 0;
         // A range that touches the internal region has its parts in the leading and trailing gaps
         // counted arithmetically and is then clipped to the internal region; for example, with 5
         // leading gaps and a trailing start of 15, the range [2, 20) adds 3 + 5 and then scans
         // indexes 5 to 14.
         if(!(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())) {
             if(startIndex < getLeadingGapsLength()) {
                 gapCount += getLeadingGapsLength() - startIndex;
                 startIndex = getLeadingGapsLength();
             }
             if(endIndexExclusive > getTrailingGapsStartIndex()) {
                 gapCount +=  endIndexExclusive - getTrailingGapsStartIndex();
                 endIndexExclusive = getTrailingGapsStartIndex();
             }
             // The internal characters are scanned only when '-' belongs to the character set,
             // since otherwise no stored character can decode to it.
             if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                 for(int i= startIndex; i < endIndexExclusive; i++) {
                     if(charAt(i) == '-') {
                         gapCount++;
                     }
                 }
             }
         } else {
            // A range that lies wholly inside the end gaps is all gaps, so its full width is
            // counted.
            gapCount = endIndexExclusive - startIndex;
         }
         return gapCount;
     }

    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        } else {
            if(index < getLeadingGapsLength()) {
                // Out-of-range indexes are rejected only when end gaps exist and the index falls
                // outside both ends; without end gaps, false is returned with no bounds check.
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
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The short circuit returns true for end gaps without decoding the character.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Like the layout fields, the accessor is static and so shared by every instance of the
        // class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
