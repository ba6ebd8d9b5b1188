/*
 * Holds one nucleotide sequence packed into seven int fields, while the layout (length-field
 * width, bits per character, end-gap and trim settings, character set, name pattern) lives in
 * static fields shared by every instance of the class. Bits are numbered from the least
 * significant bit of the first int, so bit b is in int b>>5 at position b&31. When end gaps are
 * on, a leading-gap int and possibly a total-length int come first. Then follow the length field,
 * fixed-width character codes, optional trim lengths and name data. The static setters have to
 * configure the layout before instances are read. Reads then decode through getInt, either per
 * character with getDataForCharAt or in bulk with getData, and charAt, count, countGaps and
 * isEndGap add virtual '-' end gaps around the stored characters.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Storage is fixed at seven ints, 224 bits in all, which have to hold the length fields, every
 * character code and any trim and name bits.
 */
class ImmutableSequenceBackedBy7IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument{

    // instance variables should be the only thing we store for each Sequence.
    private int data1;
    private int data2;
    private int data3;
    private int data4;
    private int data5;
    private int data6;
    private int data7;
    // shared "constants" (no need to be instance variables and save space)
    private static int numberOfBitsUsedToStoreLength;
    /**
     * Every static below is shared by all instances, so one layout applies to every sequence of
     * this type, and changing any of them reinterprets the bits already stored in existing
     * instances.
     */
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0, -1 means each instance keeps its own
     * total in int 1, and any other value is the total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private  static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy7IntegersNucleotide() {}

    /**
     * Maps packed-int index 0 to 6 onto data1 to data7; any other index, including one reached by
     * a bit position past bit 223, throws IllegalArgumentException.
     */
    @Override
    public int getInt(int index) {
        switch(index) {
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
    }

    /**
     * Same index mapping as getInt; within this class it is the only code that writes the packed
     * ints.
     */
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
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 7");
    }

    @Override
    public int getNumberOfIntegersOfStorage() {
        return 7;
    }

    /**
     * The storage width is fixed at seven, so any resize request is rejected.
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * With no qualities, every stored code is a plain index into getStates().
     */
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

    /**
     * With the shared value -1 the total comes from int 1 of this instance, for example leading
     * gaps in int 0, a total of 120 in int 1 and the internal length in int 2.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps(){
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw shared setting, which may be the -1 marker rather than a real length.
     */
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic(){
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
    public Object getNamePatternObject(){
        return namePattern;
    }

    protected void setCompactNamePatternStatic(Object _namePattern){
        namePattern = _namePattern;
    }

    /**
     * The character array is captured once so charAtIgnoringEndGaps and getData can index it
     * directly; bitsPerChar has to be wide enough for the largest stored code.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        ImmutableSequenceBackedBy7IntegersNucleotide.characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * The mask gets n low one bits by repeated doubling, so n=10 gives 1023, and n=32 yields -1
     * with all bits set, which (1<<32)-1 would not because Java masks the shift count.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Character codes start right after the length bits inside the length int: without end
        // gaps and n=10 at bit 10, and with end gaps and per-instance totals at 10+32+32 = 74.
        // Both this setter and setHasEndGapsStatic recompute the offset, so it reflects both
        // settings once both have run, in either order.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);    //todo: hasTrims
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);    //todo: hasTrims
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
     * Size of the character block, for example 2 bits per char times 50 chars gives 100 bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps a gapped index to a stored one: with 3 leading gaps and 10 stored chars, indices 0-2
     * and 13 onward give '-', and index 5 reads stored char 2.
     */
    @Override
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) { //leading gap
            return '-';
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength) { // within sequence
                return charAtIgnoringEndGaps(index);
            } else {    //trailing gap
                return '-';
            }
        }
    }

    /**
     * A code at or above the state count is reduced modulo that count, so with 4 states a code of
     * 9 reads states[1].
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;

        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }

    /**
     * Copies sizeOfDataToGet consecutive codes into the output arrays from offsetIntoDataArrays.
     * Instead of redoing the index arithmetic of getDataForCharAt per char, it keeps the current
     * int shifted right so its unread bits sit at the bottom. The start and size have to lie
     * within the internal sequence.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        //assume data length and start index is OK.

        // have to manually retrieve and stitch the data
        int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();
        // Shifting by 5 picks the int and masking with 0x1F picks the bit within it, so bit 74 is
        // int 2, bit 10.
        int currentIntegerIndex = startingBit >> 5;

        int startBitOffset = startingBit & 0x1F;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves zeros above the unread bits, and the stitching below relies on
        // that.
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;

        int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            // No qualities are stored, so the first sizeOfDataToGet quality entries are zeroed.
            if (qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                // If the char fits in the remaining bits it is masked off the bottom. Ending with
                // exactly 0 bits left also works, because the next char then takes the else branch
                // with an all-zero current int.
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // For a char that straddles two ints, the leftover bits of the current int
                    // become the high part and the low bitsFromSecondInt bits of the next int the
                    // low part, matching getDataForCharAt; with 2 bits left and 4 bits per char,
                    // thisData = (rest<<2) + (next & 3).
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask;
            int stateBits;

            // For 4, 8 or 16 states the state is the low log2 bits and the quality the bits above,
            // which equals the modulo and division used for other counts; 4 states and code 22
            // give state 2 and quality 5.
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // The quality is clamped to 255 so it never exceeds the 8 bits written
                        // into the byte array.
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads the bitsPerChar-wide code of internal char index, end gaps excluded, counting from
     * getCharSequenceDataBitOffset.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        // pull out this data from both ints
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {   // char is stored in a single int
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }

        assert startingIntIndex == finishIntIndex - 1;

        // For a code crossing an int boundary, the unsigned-shifted bits of the first int form the
        // high part and the low bits of the next int the low part; 4 bits starting at bit 30 give
        // finishBit 33, two bits from int 0 shifted left by 2, plus int 1 & 3.
        int bitsFromSecondInt = (finishBit & 0x1F) + 1; //number of extra bits from the second int to read
        // data is stored over two integers
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Does the same extraction as getDataForCharAt for any start and width, and the two
     * trim-length reads use it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1F;

        // pull out this data from both ints
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {   // value is stored in a single int
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }

        assert startingIntIndex == finishIntIndex - 1;
        int bitsFromSecondInt = (finishBit & 0x1F) + 1; //number of extra bits from the second int to read
        // data is stored over two integers
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * The trim lengths follow directly after the last character code.
     */
    @Override
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Two n-bit trim lengths come before the name data, so a trim offset of 110 with n=10 puts the
     * names at 130.
     */
    @Override
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    /**
     * Callers see the gapped total when end gaps are on, otherwise the stored length.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }

        return getInternalSequenceLength();
    }

    /**
     * This is the index of the first trailing gap, so 5 leading gaps and 80 stored chars give 85.
     */
    @Override
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' counts as present whenever end gaps are enabled. Any other char missing from the
     * character set returns false without scanning; otherwise the stored chars are scanned in
     * order.
     */
    @Override
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * End gaps add the total minus the stored length, for example 100 - 80 = 20 extra '-', before
     * the stored chars are scanned.
     */
    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * The length field is in int 0 without end gaps, int 1 after the leading-gap int, or int 2
     * after the per-instance total. Only its low n bits count, because the rest of that int holds
     * character codes.
     */
    public int getInternalSequenceLength(){
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    /**
     * With end gaps on, the whole of int 0 is the leading gap count.
     */
    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * Total minus leading minus stored, for example 100 - 5 - 80 = 15.
     */
    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * The leading trim is the first n-bit field at the trim offset, and the trailing trim is the n
     * bits after it.
     */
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
     * Bounds are checked against the gapped length, and end-gap positions return Integer.MIN_VALUE
     * instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) { //leading gap
            return Integer.MIN_VALUE;
        } else {
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            if(index < internalLength) { // within sequence
                return getSequenceQualityIgnoringEndGaps(index);
            } else {    //trailing gap
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * hasSequenceQualities returns false in this class, so this throws
     * UnsupportedOperationException for every index.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException{
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        //The quality is the stored value divided by the number of states
        return data / getStates().length;
    }

    /**
     * Returns the state char, plus the quality shifted left by 8 only when qualities exist, so
     * here the result is just the char.
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        
        char[] states = getStates();
        int statesLength = states.length;

        int result;

        // states
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }

        // qualities
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += quality << 8;
        }
        
        return result;
    }

    /**
     * Counts '-' in the half-open range [startIndex, endIndex) of the gapped sequence, and a range
     * lying wholly in end gaps returns its width. Otherwise the end-gap parts are counted and
     * clipped off: with 5 leading gaps, trailing start 85 and range 2..90, it adds 3 and 5, then
     * scans 5..84.
     */
    @Override
    public int countGaps(int startIndex, int endIndex) {
        int gapCount = 0;

        if(endIndex < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) { //the entire range is part of the end gaps
            return endIndex - startIndex;
        }

        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }

        if(endIndex > getTrailingGapsStartIndex()) {
            gapCount += endIndex - getTrailingGapsStartIndex();
            endIndex = getTrailingGapsStartIndex();
        }

        // The stored characters are only scanned when the character set has an index for '-'.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(indexByCharacter['-'] >= 0) {
            for (int i = startIndex; i < endIndex; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;

    }

    /**
     * Without end gaps nothing is an end gap and no bounds check is made. With them, a negative
     * index or one at or past length() goes to throwIndexOutOfBoundsException.
     */
    @Override
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index < getTrailingGapsStartIndex()) {
            return false;
        } else {    //trailing end gaps
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
    }

    /**
     * Gaps inside the stored sequence are found by decoding the char at that index.
     */
    @Override
    public boolean isGap(int index) {
        if(isEndGap(index)) {
            return true;
        }
        //check for gaps within the sequence
        return charAt(index) == '-';
    }

    /**
     * The accessor is kept in a static field, so every instance shares it.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
