/*
 * Stores an immutable nucleotide sequence packed into two int fields, with the packing layout held
 * in static fields that every instance of the class shares. The static setters record the length
 * field width, bits per character, end-gap mode and trim flag, and recompute the bit where
 * character data starts; they must run before any instance is read. Reads go through getInt, which
 * exposes the two ints as one 64-bit store. Length and gap fields sit at the low end, followed by
 * packed characters, then optional trim lengths, then name data. Character lookups decode each
 * packed value into a state index and a quality multiple using the shared state table. Gap-aware
 * methods map outer indices onto the internal packed range.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings({"UnusedDeclaration"})
class ImmutableSequenceBackedBy2IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    // Two 32-bit words of per-instance storage. getInt index 0 maps to this word and index 1 to
    // data2, so bit n of the store lives in word n >> 5.
    private int data1;
    private int data2;
    // Width in bits of the internal length field; lengthMask is derived from it.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    // Bit where packed character data begins. It is the length field width, plus 32 when end gaps
    // are stored (the leading gap word), plus another 32 when each instance stores its own total
    // length.
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // 0 means the total is zero, -1 means each instance stores its own total in word 1, and any
    // other value is a total shared by every instance.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy2IntegersNucleotide() {
    }

    // Index is a word number computed from a bit offset divided by 32. Only 0 and 1 exist, so
    // every bit offset used by reads must be below 64.
    public int getInt(int index) {
        assert index == 0 || index == 1;
        return index == 0 ? data1 : data2;
    }

    public void setInt(int index, int data) {
        assert index == 0 || index == 1;
        if (index == 0) {
            data1 = data;
        } else {
            data2 = data;
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 2;
    }

    // The store is fixed at two words, so resizing always fails.
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    public boolean hasSequenceQualities() {
        return false;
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

    // Only in the -1 mode does the result vary between instances; it then comes from word 1, next
    // to the leading gap count in word 0.
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        } else if (lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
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

    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    // Caches the state array from the character set so charAt and getData can index it directly.
    // bitsPerChar must cover the largest packed value, which is the state plus any quality
    // multiple.
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds 2^n - 1 one bit at a time; for n = 5 the mask goes 1, 3, 7, 15, 31. Looping
        // instead of (1 << n) - 1 keeps n = 32 correct (all bits set), because Java shift counts
        // wrap modulo 32.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // The offset is recomputed here and in setHasEndGapsStatic, so it is right whichever of
        // the two setters runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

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

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    // Outer index layout is leading gaps, then the internal packed characters, then trailing gaps,
    // with gaps reported as '-'. Example: with 3 leading gaps and internal length 10, index 2
    // gives '-', index 5 reads packed char 2, and index 13 gives '-'.
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return '-';
            } else {
                index -= leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength) {
                    return charAtIgnoringEndGaps(index);
                } else {
                    return '-';
                }
            }
        }
    }

    // Packed values encode quality * states.length + stateIndex, so the modulo strips any quality
    // multiple. Values below the table size skip the division.
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if (data < states.length) {
            return states[data];
        } else {
            return states[data % states.length];
        }
    }

    // Unpacks characters sequentially rather than through getDataForCharAt, keeping the current
    // word shifted so its next unread bits sit at the bottom. The arrays passed in need room for
    // sizeOfDataToGet entries starting at offsetIntoDataArrays.
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returns before touching storage, so an empty request never calls getInt.
        if (sizeOfDataToGet==0) return;

        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();

        // pull the bits from the int array
        int currentIntegerIndex = startingBit >> 5;
        // Word number and bit within it; for example, startingBit 37 gives word 1, offset 5.
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;

        // Count of unread bits still left in currentInteger.
        int currentBitsLeft = 32 - startBitOffset;

        // For example, 3 bits per char gives mask 7.
        int dataMask = (1 << bitsPerChar) - 1;

        char[] states = getStates();
        int statesLength = states.length;


        boolean hasQuality = hasSequenceQualities();
        if (!hasQuality) {
            if (qualities != null) Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            for (int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The character straddles two words. The bits left in the current word become
                    // the high part, shifted up by the number still needed, and the low bits of
                    // the next word fill in beneath. Example: 1 bit left and 3 bits per char gives
                    // bitsFromSecondInt 2, so the leftover bit moves to bit 2 and the next word's
                    // two lowest bits are added.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            boolean useStateMask;
            int stateMask, stateBits;
            // When the state count is a power of two, the state index is the low stateBits of the
            // packed value and the quality is the bits above it, so a mask and shift replace
            // division.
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
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];

                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                } else {
                    // Other state counts fall back to division and modulo; quality is capped at
                    // 255 before the byte cast.
                    int quality = 0;
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) quality = 255;
                        thisData %= statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];

                    if (qualities != null) qualities[offsetIntoDataArrays] = (byte) (quality);
                }
                offsetIntoDataArrays++;
            }
        }
    }

    // Random access to one packed value. Example: with offset 10 and 3 bits per char, index 7
    // spans bits 31 to 33. It takes bit 31 of word 0 as its high bit and bits 0-1 of word 1 as its
    // low bits, since bitsFromSecondInt = (33 & 31) + 1 = 2.
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();

        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex  = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        // move the bits we want to the right
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {  //all the bits are within this integer

            // mask out unwanted high bits
            int dataMask = ((1 << bitsPerChar) - 1);
            data1 = data1 & dataMask;

            return data1;
        } else {
            // A character spans at most two words, which holds while bitsPerChar is at most 32.
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);

            // mask out unwanted high bits from second integer
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);

            // The first word supplies the high bits, matching how getData joins a straddling
            // character.
            return (data1 << bitsFromSecondInt) + data2;
        }
    }

     /**
     * Look at possibly two sequential integers of storage and return an integer derived from getting the requested numberOfBits starting at startingBit
     * @param startingBit The bit at which we want to start working
     * @param numberOfBits The number of bits we want to get
     * @return An integer with the correct number of bits in its lsb
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        // Used for the trim length fields stored after the character data, with the same high/low
        // joining as getDataForCharAt.
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex  = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);

        // move the bits we want to the right
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {  //all the bits are within this integer

            // mask out unwanted high bits
            int dataMask = ((1 << numberOfBits) - 1);
            data1 = data1 & dataMask;

            return data1;
        } else {
            assert startingIntIndex == finishIntIndex - 1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);

            // mask out unwanted high bits from second integer
            data2 = data2 & ((1 << bitsFromSecondInt) - 1);

            return (data1 << bitsFromSecondInt) + data2;
        }
    }

    // Trim fields follow the last packed character, at the character offset plus internal length
    // times bits per char.
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    // When trims exist, name data follows two trim length fields (leading then trailing), each
    // numberOfBitsUsedToStoreLength wide. Example: trim offset 40 and width 8 put name data at bit
    // 56.
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0);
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
        // Without end gaps the leading length is 0, so this equals the internal length; with end
        // gaps and no trailing gaps it equals length().
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    // '-' counts as present whenever end gaps are enabled, without scanning. A character outside
    // the lookup table, or mapped to a negative index, cannot be stored, so the linear scan is
    // skipped for it.
    public boolean contains(char c) {
        if (c == '-' && hasEndGaps()) return true;

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0) return false;

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public int count(char c) {
        int count = 0;
        // End gap positions add length minus internal length before the interior scan counts any
        // '-' stored among the packed characters.
        if (c == '-' && hasEndGaps()) count += length() - getInternalSequenceLength();

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c >= 0 && c < indexByCharacter.length) {
            if (indexByCharacter[c] < 0) return count;

            int length = getInternalSequenceLength();
            for (int i = 0; i < length; i++) {
                if (charAtIgnoringEndGaps(i) == c) count++;
            }
            return count;
        } else {
            return count;
        }
    }

    @Override
    public int getInternalSequenceLength() {
        // The length field sits in the word after any end-gap words: word 0 without end gaps, word
        // 1 after the leading gap count, or word 2 when word 1 also holds the per-instance total.
        // lengthMask drops the higher bits, which belong to character data.
        return getInt((hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) return 0;
        // In end-gap mode word 0 holds the leading gap count in full.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) return 0;
        // Whatever remains of the total after leading gaps and packed characters; for example,
        // total 20, leading 3 and internal 10 give 7.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if (!hasTrims()) return 0;
        // The leading trim is the first of the two fields at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if (!hasTrims()) return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one field width past the leading trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength(){
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // End gap positions report Integer.MIN_VALUE instead of a quality. Interior positions
        // defer to getSequenceQualityIgnoringEndGaps, which throws UnsupportedOperationException
        // here because hasSequenceQualities returns false.
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }

        if (!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
            int leadingGapsLength = getLeadingGapsLength();
            if (index < leadingGapsLength) {
                return Integer.MIN_VALUE;
            } else {
                index -= leadingGapsLength;
                int internalLength = getInternalSequenceLength();
                if (index < internalLength) {
                    return getSequenceQualityIgnoringEndGaps(index);
                } else {
                    return Integer.MIN_VALUE;
                }
            }
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        // Quality is the multiple of the state count in the packed value; for example, 4 states
        // and packed value 13 give quality 3 with state 1.
        return data / getStates().length;
    }

    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        // Packs the character into the low 8 bits and the quality above them in one int; for
        // example, 'A' with quality 3 gives 'A' + 768. The quality is added only when qualities
        // are stored.
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }

        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result+=(quality<<8);
        }

        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // Counts gaps in the outer range [startIndex, endIndexExclusive). A range lying wholly in
        // the leading or trailing gaps returns its width. Otherwise the end-gap parts are counted
        // arithmetically and clamped away, so with 3 leading gaps, trailing start 13 and range
        // [1,15) the count starts at 2 + 2 = 4 and only 3..13 is scanned.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }

        if (startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Skips the scan when the character set has no gap state, since no packed character can
        // then be '-'.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i=startIndex;i<endIndexExclusive;i++) {
                if (charAt(i) == '-') gapCount++;
            }
        }
        return gapCount;
    }

    // Bounds are checked only inside the end-gap branches: negative indices fall among the leading
    // gaps and throw, and indices at or past length() fall among the trailing gaps and throw.
    // Interior indices return false unchecked.
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) return false;
        if (index < getLeadingGapsLength()) {
            if (index < 0) throwIndexOutOfBoundsException(index);
            return true;
        } else if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) throwIndexOutOfBoundsException(index);
            return true;
        } else {
            return false;
        }
    }

    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    // Stored statically, so one accessor is shared by all instances of this class.
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
