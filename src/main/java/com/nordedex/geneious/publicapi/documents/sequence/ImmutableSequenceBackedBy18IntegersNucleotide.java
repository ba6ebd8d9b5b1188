/*
 * Stores a nucleotide sequence as one bit-packed stream held in eighteen int fields, which getInt
 * and setInt expose as if they were a small array indexed 0 to 17. The layout settings live in
 * static fields, so every instance of this class shares one layout, and the *Static setters fill
 * them in: length field width, bits per character, character set, end-gap and trim flags, and name
 * pattern. The stream holds header ints first (leading gaps and, in one mode, the full length),
 * then the internal length, then the packed characters starting at charDataBitOffset, then two
 * trim lengths when trims exist, then name data. charAt, getData, count and the gap queries all
 * decode characters from this stream. This class reports no qualities, so the quality-decoding
 * branches here are not taken for its instances.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * This is an implementation of an immutable sequence document (for Nucleotides) that is backed by 18 integers of storage.
 *
 */
@SuppressWarnings({"UnusedDeclaration"})
class ImmutableSequenceBackedBy18IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {

    // The stream is read from the least significant bit upward, and data1 is index 0. With end
    // gaps, int 0 holds the leading-gap count, and int 1 holds the full length when
    // lengthOfSequenceIncludingEndGaps is -1.
    private int data1;
@SuppressWarnings({"UnusedDeclaration"})
private int data2;
@SuppressWarnings({"UnusedDeclaration"})
private int data3;
@SuppressWarnings({"UnusedDeclaration"})
private int data4;
@SuppressWarnings({"UnusedDeclaration"})
private int data5;
@SuppressWarnings({"UnusedDeclaration"})
private int data6;
@SuppressWarnings({"UnusedDeclaration"})
private int data7;
@SuppressWarnings({"UnusedDeclaration"})
private int data8;
@SuppressWarnings({"UnusedDeclaration"})
private int data9;
@SuppressWarnings({"UnusedDeclaration"})
private int data10;
@SuppressWarnings({"UnusedDeclaration"})
private int data11;
@SuppressWarnings({"UnusedDeclaration"})
private int data12;
@SuppressWarnings({"UnusedDeclaration"})
private int data13;
@SuppressWarnings({"UnusedDeclaration"})
private int data14;
@SuppressWarnings({"UnusedDeclaration"})
private int data15;
@SuppressWarnings({"UnusedDeclaration"})
private int data16;
@SuppressWarnings({"UnusedDeclaration"})
private int data17;
@SuppressWarnings({"UnusedDeclaration"})
private int data18;


    // These statics are shared across all instances, so changing one changes how every instance of
    // this class decodes.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    // Has the low numberOfBitsUsedToStoreLength bits set, for example 1023 for 10 bits.
    private static int lengthMask;
    // The bit at which the packed characters begin. Both setNumberOfBitsUsedToStoreLengthStatic
    // and setHasEndGapsStatic recompute it.
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // 0 means the length is zero and -1 means each instance stores its full length in int 1. Any
    // other value is a fixed length shared by every instance.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;


    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy18IntegersNucleotide() {
    }

    @Override
    public int getInt(int index) {
        // Maps an index to its field. An index outside 0 to 17 throws IllegalArgumentException.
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
            case 16: return data17;
            case 17: return data18;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 18");
        }
    }

    @Override
    public void setInt(int index, int data) {
        // Uses the same index-to-field mapping as getInt, so a value written at an index reads
        // back from that same index.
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
            case 16: data17 = data; return;
            case 17: data18 = data; return;
            default: throw new IllegalArgumentException("invalid index " + index + ". Expected less than 18");
        }
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 18;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The eighteen fields fix the storage size, so this always throws.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        // Because this is false, getData always takes the no-quality branch and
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
        // Example: a stored 0 gives 0, a stored -1 gives the per-instance value in int 1, and any
        // other value is returned as it is.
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
        // Returns the raw static, including the 0 and -1 markers that
        // getLengthOfSequenceIncludingEndGaps interprets.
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
        // Caches the state array so that charAtIgnoringEndGaps can index it directly.
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Each pass doubles the mask and adds one, so 3 bits gives 1, 3, 7. At 32 bits the int
        // arithmetic wraps to -1, which has all bits set.
        for(int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask*2 + 1;
        }
        // Characters start after the length field, plus 32 bits for the leading-gap int when there
        // are end gaps, plus 32 more when the full length is stored per instance. For example, 16
        // length bits in -1 mode give 16+32+32=80, which is bit 16 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Uses the same formula as the length setter, so the offset is correct whichever of the
        // two setters runs last.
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
        // Only the internal characters are stored, so end gaps take no bits here.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    @Override
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        // Example: with 3 leading gaps and an internal length of 5, index 2 gives '-', index 4
        // reads internal index 1, and index 8 gives '-'.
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

    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A stored value at or beyond the number of states is wrapped with modulo to find its
        // character.
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    // Unpacks the bit-packed characters (and qualities, if present) directly into the given arrays.
    @Override
    public void getData(int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        // Returning here avoids reading any int, so an empty request is fine even at a start index
        // at the end of the data.
        if(sizeOfDataToGet == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // The int index is startingBit>>5 and the bit within that int is startingBit&0x1f.
        // Example: 4 bits per char, offset 16, index 5 gives bit 36, which is int 1, bit 4.
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;

        int currentInteger = getInt(currentIntegerIndex);

        final int shift = 1;

        // The unsigned shift drops the bits already consumed, leaving the next character at bit 0
        // with zeros above it.
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;

        // Selects the low bitsPerChar bits, for example 15 for 4 bits.
        final int dataMask = (shift << bitsPerChar) - 1;
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            // No qualities are stored, so entries 0 to sizeOfDataToGet-1 of the quality array are
            // filled with zero.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                // The whole character fits in the bits still left in the current int.
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two ints. The leftover bits of the current int
                    // become the high part of the value and the low bits of the next int fill in
                    // below them. Example: 4 bits per char with 1 bit left gives 3 bits from the
                    // next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // We need to pull out some data from the first integer (if any bits are left)
                    thisData = currentInteger << bitsFromSecondInt;
                    // now come the data we pull from the next int.
                    currentIntegerIndex += 1;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((shift << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                // In this branch the decoded value indexes the states directly, with no wrapping.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            int stateMask;
            int stateBits;
            boolean useStateMask;
            // We have special optimizations for when there is 4, 8 or 16 states.
            // This saves doing a mod (which needs to do a division which is v slow)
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
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // We need to pull out some data from the first integer (if any bits are left)
                    thisData = currentInteger << bitsFromSecondInt;
                    // now come the data we pull from the next int.
                    currentIntegerIndex += 1;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((shift << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    int quality = 0;
                    // The value packs quality × number of states + state. With 5 states, 23 gives
                    // quality 4 and state 3. Quality is capped at 255 before the byte cast.
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;
                }
                offsetIntoDataArrays++;
            }
        }
    }


    // Gives random access to one character's raw value using the same addressing as getData. It
    // reads at most two ints, which the assert requires.
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            //noinspection UnnecessaryLocalVariable
            data1 &= dataMask;
            return data1;
        } else {
            assert (startingIntIndex == finishIntIndex-1);
            // Counts the bits of the value that lie in the second int. Example: start bit 30 with
            // 4 bits gives finish bit 33, so 2 high bits come from the first int and 2 low bits
            // from the second, combined as (hi<<2)+lo.
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    // Decodes a field of any width the same way as getDataForCharAt. The trim-length getters use
    // it.
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1f;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            //noinspection UnnecessaryLocalVariable
            data1 &= dataMask;
            return data1;
        } else {
            assert (startingIntIndex == finishIntIndex-1);
            int bitsFromSecondInt = (finishBit & 0x1f) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) - 1;
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    @Override
    public int getTrimDataBitOffset() {
        // The trim lengths follow directly after the last packed character.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    @Override
    public int getNameDataBitOffset() {
        // There are two trim lengths, each numberOfBitsUsedToStoreLength wide, so the shift by one
        // doubles that width.
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * The end gap index is a convenience method that returns the index of the first 'trailing gap' (
     * gaps on the right hand side of the sequence). If there are no end gaps then this is the same
     * as length()
     *
     * @return the index (starting at 0) of the first trailing gap
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // Example: 3 leading gaps and internal length 12 give 15.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * Checks if a given character occurs in the sequence. A gap character is always found if the sequence has end gaps.
     *
     * @param c The character to look for
     * @return true if the character occurs in the sequence
     */
    @Override
    public boolean contains(char c) {
        // Whenever there are end gaps, a gap is reported as found without scanning.
        if (c=='-' && hasEndGaps()){
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set's lookup table, or mapped to a negative index, cannot be
        // stored, so the scan is skipped.
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0){
            return false;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of occurrences of the given character in the sequence. Counting gaps includes the end gaps.
     *
     * @param c the character to count occurrences of
     * @return the number of occurrences of the given character
     */
    @Override
    public int count(char c) {
        int count = 0;
        if (c=='-' && hasEndGaps()){
            // Every position outside the internal sequence is an end gap, so the gap count starts
            // at length minus internal length.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0){
            return count;
        }
        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c){
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 with a fixed full length,
        // and in int 2 when the full length is stored per instance. It is masked because packed
        // characters share the rest of that int.
        int header = getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0);
        return ((int)header) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // The leading-gap count occupies all of int 0 and is not masked.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: a full length of 20, 3 leading gaps and internal length 12 give 5 trailing
        // gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is stored first and the trailing trim right after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the full length including end gaps. Gap positions return
        // Integer.MIN_VALUE.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index + " is not in the range 0->"+length());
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
        // Quality is the whole-number quotient of the stored value by the number of states.
        return data / getStates().length;
    }


    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int index) {
        // Puts the character in the low bits and adds quality<<8 only when qualities exist, so for
        // this class the result is just the character.
        int data = getDataForCharAt(index);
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
            result += quality << 8;
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly before the end of the leading gaps, or at or after the trailing-gap
        // start, counts entirely as gaps. Example: with 4 leading gaps, [1,3) gives 2.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()){
            return endIndexExclusive - startIndex;
        }
        // Clips the range to the internal part, counting each clipped end as gaps.
        if (startIndex < getLeadingGapsLength()){
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()){
            gapCount += endIndexExclusive - (getTrailingGapsStartIndex());
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Interior positions are scanned only when '-' is a storable state in the character set.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0){
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-'){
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
        // A negative index is passed to throwIndexOutOfBoundsException. Interior indices are not
        // bounds-checked here.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }

            return true;
        }
        if(index >= getTrailingGapsStartIndex()) {
            // An index at or beyond length() is passed to throwIndexOutOfBoundsException.
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isGap(int index) {
        // The end-gap test runs first, so charAt is reached only for interior positions or
        // sequences without end gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor) {
        // The accessor is stored in a static, so it is shared by every instance of this class.
        ImmutableSequenceBackedBy18IntegersNucleotide.constructorAccessor = constructorAccessor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
