/*
 * Stores one nucleotide sequence as a bit stream packed into thirty int fields, while the layout
 * settings (length bit width, bits per character, end-gap and trim flags, character set) live in
 * static fields shared by every instance of the class. The stream starts with the length data:
 * with end gaps, int 0 holds the leading gap count, int 1 may hold a per-instance total length,
 * and the next int holds the internal length in its low bits. Character codes follow at
 * charDataBitOffset, then two trim lengths, then name data. charAt, getData and getDataForCharAt
 * decode characters through getInt, which maps an index to a field. The static setters must all
 * run before any instance is read.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy30IntegersNucleotide extends ImmutableSequenceImplementation implements NucleotideSequenceDocument {
    /**
     * The thirty fields form one bit stream read through getInt and written through setInt. Field
     * dataN is stream int N-1, so bits 0..31 are in data1.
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
    private int data21;
    private int data22;
    private int data23;
    private int data24;
    private int data25;
    private int data26;
    private int data27;
    private int data28;
    private int data29;
    private int data30;

    /**
     * These statics describe the layout of every instance, so all instances of this class share
     * one length width, character set and gap/trim configuration; changing any of them
     * reinterprets the bits already stored in existing instances.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * Three cases are read by getLengthOfSequenceIncludingEndGaps: 0, -1 (each instance stores its
     * own total in int 1), or a positive total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy30IntegersNucleotide() {
    }

    /**
     * Maps a stream index 0..29 to its field. Any other index, including a negative one, throws,
     * so bit offsets computed past bit 959 fail here rather than wrapping.
     */
    public int getInt(int index) {
        switch (index) {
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
     * Mirrors getInt. Each index writes exactly one field, and out-of-range indices throw without
     * changing state.
     */
    public void setInt(int index, int data) {
        switch (index) {
            case 0:
                data1 = data;
                break;
            case 1:
                data2 = data;
                break;
            case 2:
                data3 = data;
                break;
            case 3:
                data4 = data;
                break;
            case 4:
                data5 = data;
                break;
            case 5:
                data6 = data;
                break;
            case 6:
                data7 = data;
                break;
            case 7:
                data8 = data;
                break;
            case 8:
                data9 = data;
                break;
            case 9:
                data10 = data;
                break;
            case 10:
                data11 = data;
                break;
            case 11:
                data12 = data;
                break;
            case 12:
                data13 = data;
                break;
            case 13:
                data14 = data;
                break;
            case 14:
                data15 = data;
                break;
            case 15:
                data16 = data;
                break;
            case 16:
                data17 = data;
                break;
            case 17:
                data18 = data;
                break;
            case 18:
                data19 = data;
                break;
            case 19:
                data20 = data;
                break;
            case 20:
                data21 = data;
                break;
            case 21:
                data22 = data;
                break;
            case 22:
                data23 = data;
                break;
            case 23:
                data24 = data;
                break;
            case 24:
                data25 = data;
                break;
            case 25:
                data26 = data;
                break;
            case 26:
                data27 = data;
                break;
            case 27:
                data28 = data;
                break;
            case 28:
                data29 = data;
                break;
            case 29:
                data30 = data;
                break;
            default:
                throw new IllegalArgumentException("invalid index " + index + ". Expected less than 30");
        }
    }

    /**
     * Fixed at thirty because storage is a set of fields, not an array; the setter below therefore
     * always throws.
     */
    public int getNumberOfIntegersOfStorage() {
        return 30;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * False for this class, so decoding treats each stored code as a plain state index with no
     * quality part.
     */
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

    /**
     * With a per-instance total (static value -1) the length is read from int 1. Any other value,
     * including 0, is the shared total used by every instance.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0)
            return 0;
        if (lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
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
        namePattern = _namePattern;
    }

    /**
     * Stores both the character set and its char array; charAtIgnoringEndGaps and getData index
     * that array directly with decoded codes.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * Builds a mask of n low one bits. For example, n = 10 gives 1023; n = 32 wraps to -1, all
     * bits set.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Recomputed here and in setHasEndGapsStatic because it depends on both settings; the
        // value is right once both setters have run, in either order. Example: 12 length bits with
        // end gaps and a shared total gives 12 + 32 = 44, so characters start at bit 12 of int 1.
        // With a per-instance total it gives 76, bit 12 of int 2.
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

    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * Total width of the character block; trim and name offsets are placed directly after it.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Positions are mapped through the leading gap count. For example, with 3 leading gaps and 10
     * internal characters, index 2 gives '-', index 5 reads internal character 2, and index 13 is
     * a trailing gap.
     */
    public char charAt(int index) {
        if (!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }

        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength) {
            return '-';
        }
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if (index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        //else index >= internalLength
        return '-';
    }

    /**
     * A code beyond the state array would include a quality multiple, so the modulo recovers the
     * state. For example, with 4 states, code 9 gives state 1.
     */
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        final char[] states = characters;
        if (data < states.length) {
            return states[data];
        }
        //else there are sequence qualities

        return states[data % states.length];
    }

    /**
     * Streams sizeOfDataToGet characters starting at an internal index, writing one byte per
     * character into characters, and into qualities when it is non-null, at offsetIntoDataArrays
     * onward. The current int is shifted right as codes are consumed, so its low bits are always
     * the next code.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        if (sizeOfDataToGet == 0)
            return;
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        // Bit position to int index and bit-within-int, e.g. bit 44 is int 1, offset 12.
        int currentIntegerIndex = startingBit >> 5;

        int startBitOffset = startingBit & 0x1F;
        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;

        int currentBitsLeft = 32 - startBitOffset;


        // Mask of bitsPerChar low ones, e.g. 4 bits gives 0xF.
        final int dataMask = (1 << bitsPerChar) - 1;
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        if (!hasQuality) {
            // Without qualities the requested quality range is zeroed so callers never see stale
            // values.
            if (qualities != null) {
                Arrays.fill(qualities, offsetIntoDataArrays, offsetIntoDataArrays + sizeOfDataToGet, (byte) 0);
            }

            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                // When the code fits in the remaining bits of the current int it is taken from the
                // low bits; otherwise it straddles two ints.
                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //handle the integer boundary case
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    // The leftover bits of the first int become the high part of the code. For
                    // example, with 2 bits left and 4 bits per char, they are shifted up by 2 and
                    // the low 2 bits of the next int are added.
                    thisData = (currentInteger << bitsFromSecondInt);

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else //if has quality scores
        {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;

            //support power of 2 number of states values of 4, 8 and 16 only
            if (statesLength == 4) {
                useStateMask = true;
                stateMask = 0x3;
                stateBits = 2;
            } else if (statesLength == 8) {
                useStateMask = true;
                stateMask = 0x7;
                stateBits = 3;
            } else if (statesLength == 16) {
                useStateMask = true;
                stateMask = 0xF;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }


            for (int i = 0; i < sizeOfDataToGet; i++) {
                int thisData;
                final int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                if (bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //handle the integer boundary case
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);

                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);

                    currentBitsLeft = 32 - bitsFromSecondInt;

                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }

                // Example with 4 states: code 0x7A gives state 0x7A & 3 = 2 and quality 0x7A >>> 2
                // = 30.
                if (useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if (qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;

                    // Example with 5 states: code 23 gives quality 4 and state 3. The quality is
                    // capped at 255 so it fits in an unsigned byte.
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if (quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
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
     * Returns the raw code for internal index index, which is the state index plus any quality
     * part. It reads one int, or two when the code crosses a 32-bit boundary.
     */
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        // The first int is shifted right, so exactly 32 - offset low bits remain; those bits form
        // the high part of a straddling code.
        final int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        //else we have to get the character from two seperate integers

        assert (startingIntIndex == finishIntIndex - 1);
        // Example: start bit 30 and 4 bits per char give finish bit 33, so 2 bits come from int 1.
        // The result is (int0 >>> 30) << 2 plus the low 2 bits of int1.
        final int bitsFromSecondInt = (finishBit & 0x1F) + 1;

        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt but for an arbitrary bit position and width; the
     * trim getters use it to read their length fields.
     */
    private int getIntegerFromBits(int startingBit, final int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 0x1F;

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 = data1 & dataMask;
            return data1;
        }
        //else we have to get the value from two separate integers

        assert (startingIntIndex == finishIntIndex - 1);
        final int bitsFromSecondInt = (finishBit & 0x1F) + 1;

        int data2 = getInt(finishIntIndex);
        data2 = data2 & ((1 << bitsFromSecondInt) - 1);

        return (data1 << bitsFromSecondInt) + data2;        
    }


    /**
     * Trim data sits directly after the character block, followed by the name data.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // Two length-width fields are reserved when trims are present, leading trim first and then
        // trailing; otherwise names follow the characters directly.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    public int length() {
        if (hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    @Override
    public int getTrailingGapsStartIndex() {
        // Index of the first trailing gap, e.g. 3 leading gaps plus 10 internal characters gives
        // 13.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // End gaps count as '-' characters even if the character set has no gap state.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // Characters outside the lookup table, or with a negative index, cannot be stored, so the
        // scan is skipped.
        if (c < 0 || c >= indexByCharacter.length) {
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

    public int count(char c) {
        int count = 0;
        if (c == '-' && hasEndGaps()) {
            // Adds every end-gap position before checking whether '-' also occurs inside the
            // stored characters.
            count += length() - getInternalSequenceLength();
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c < 0 || c >= indexByCharacter.length) {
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

    public int getInternalSequenceLength() {
        // Picks the int that holds the internal length: int 0 with no end gaps, int 2 with a
        // per-instance total, otherwise int 1. The mask is needed because character bits share
        // that int above the length bits.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // With end gaps, the whole of int 0 is the leading gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if (!hasEndGaps()) {
            return 0;
        }
        // Whatever follows the leading gaps and internal characters, e.g. total 20, leading 3 and
        // internal 10 leave 7 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }


    public int getLeadingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if (!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim field comes one length width after the leading trim field.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Bounds are checked against the gapped length. End-gap positions then return
        // Integer.MIN_VALUE instead of a quality.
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
        //else index >= internalLength
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Throws whenever hasSequenceQualities is false. Otherwise the quality is the code divided
        // by the number of states.
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the character in the low bits and the quality shifted left by 8. For example, 'G' (71)
     * with quality 30 gives 71 + 7680 = 7751; the quality part is added only when qualities exist.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;
        int result;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if (hasSequenceQualities()) {
            int quality = data / statesLength;
            result = result + (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;

        // Ranges lying entirely in leading or trailing gaps return their length without scanning.
        if (endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            //the range lies entirely within the end gaps
            return endIndexExclusive - startIndex;
        }

        // Example: with 3 leading gaps and trailing gaps from 13, range [1, 15) counts 2 leading
        // and 2 trailing gaps, then scans [3, 13).
        if (startIndex < getLeadingGapsLength()) {
            //count the leading gaps within the range
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if (endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Internal characters are scanned only if '-' is a state of the character set; otherwise
        // no stored character can be a gap.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for (int i = startIndex; i < endIndexExclusive; i++) {
                if (charAt(i) == '-') {
                    gapCount++;
                }
            }
        }

        return gapCount;
    }

    /**
     * Bounds are enforced only inside the gap regions: a negative index falls below the leading
     * gap count and throws, as does an index at or past length in the trailing region.
     */
    public boolean isEndGap(int index) {
        if (!hasEndGaps()) {
            return false;
        }
        if (index < getLeadingGapsLength()) {
            if (index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }

        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps are checked first because they are not stored as characters.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is static, so it is shared by every instance, like the layout settings.
     */
    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
