/*
 * Stores one immutable nucleotide sequence with per-residue qualities as a bit stream packed into
 * 24 int fields. The layout settings live in static fields shared by every instance of this class:
 * bits per character, bits used for lengths, the end-gap and trim flags, the state alphabet and
 * the name pattern. The setters ending in Static fill in that shared layout. The length-bits and
 * end-gap setters both recompute charDataBitOffset, so either call order gives the same offset.
 * When end gaps are present, the stream starts with header ints for the leading gap length and an
 * optional total; the internal length follows in the low bits of the next int, then character
 * codes, then optional trim lengths, then name data. charAt, getData and the quality getters
 * decode each code as a state index plus quality times the alphabet size, and the chromatogram
 * queries report no data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy24IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * The 24 fields below act as one int array indexed 0 to 23 through getInt and setInt, with
     * data1 as index 0.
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

    /**
     * Because these are static, changing a setting changes how every existing instance of this
     * class decodes its bits.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    /**
     * Holds the lowest numberOfBitsUsedToStoreLength bits set, and is used to cut the internal
     * length out of an int it shares with character bits.
     */
    private static int lengthMask;
    /**
     * Bit position where character codes begin. Both setters that affect it keep it up to date.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * 0 means no total is kept, -1 means each instance stores its own total in int 1, and any
     * other value is one total shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;

    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;

    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;


    public ImmutableSequenceBackedBy24IntegersNucleotideGraph() {
    }

    /**
     * Maps index 0..23 onto data1..data24; any other index, negatives included, falls through to
     * the exception.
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
            default:
                break;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 24");
    }

    /**
     * Uses the same index mapping as getInt, so a value written at index i is read back from index
     * i.
     */
    public void setInt(int index, int data) {
        switch (index) {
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
            default:
                break;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 24");
    }

    public int getNumberOfIntegersOfStorage() {
        return 24;
    }

    /**
     * Storage is fixed at the 24 fields, so resizing is always refused.
     */
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * Answering true makes the decoders treat the part of each code above the state index as
     * quality.
     */
    public boolean hasSequenceQualities() {
        return true;
    }

    /**
     * No chromatogram is kept here: value and position queries throw, the has-queries answer false
     * and the length is 0.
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

    public int getLengthOfSequenceIncludingEndGaps() {
        // Returns 0 when no total is configured and reads int 1 for per-instance totals; otherwise
        // the shared static total applies to every instance.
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

    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        //set the mask
        lengthMask = 0;
        // Shifts in one set bit per pass; e.g. 20 passes give 0xFFFFF, and 32 passes wrap to -1
        // with all bits set.
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = (lengthMask * 2) + 1;
        }
        // Skips the length bits plus one int for leading gaps and one more for a per-instance
        // total. E.g. 20 length bits with a per-instance total give 20+32+32=84, which is int 2
        // bit 20, just above the internal length held in int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Repeats the offset formula because the offset also depends on the end-gap settings, so
        // it comes out right whichever setter runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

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
     * Counts only the internal characters; end gaps occupy no bits.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    public char charAt(int index) {
        // Leading gaps are stored as a count, not as codes. E.g. with 3 leading gaps and internal
        // length 10, index 5 reads internal position 2, and index 13 reads as '-'.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        } else {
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
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // A code below the alphabet size carries zero quality and indexes the states directly. A
        // larger code is reduced modulo the size to drop its quality part.
        if(data < states.length) { //short cut!
            return states[data];
        }
        return states[data%states.length];
    }

    /**
     * Decodes a run of consecutive internal positions into the byte arrays from
     * offsetIntoDataArrays onward. It streams through the ints in order instead of locating each
     * code separately.
     */
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        if(sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();

        // Finds the first code. E.g. 6 bits per char, offset 84 and start index 2 give bit 96,
        // which is int 3 at offset 0.
        int startingBit = internalStartIndex*bitsPerChar+getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift leaves only unread bits, with zeros above them, which the straddling
        // step below relies on.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;

        final int dataMask = (1 << bitsPerChar)-1;
        int bitsLeftAfterThis;
        int thisData;
        final char[] states = getStates();
        final int statesLength = states.length;
        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Without qualities the quality array, when given, is zeroed from index 0, not from
            // offsetIntoDataArrays.
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0;i<sizeOfDataToGet;i++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // A code crossing into the next int takes its high part from the bits left in
                    // the current int and its low part from the lowest bits of the next int. E.g.
                    // with 2 bits left and 5 bits per char, 3 bits come from the next int.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) -1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // For 4, 8 or 16 states, mask and shift give the same state and quality as modulo and
            // division. E.g. with 4 states, code 22 gives 22&3=2 and 22>>>2=5.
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
            int quality;
            for(int i=0;i<sizeOfDataToGet;i++) {
                bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) -1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        // On this path the byte cast keeps only the low 8 bits of the quality,
                        // without clamping.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    quality = 0;
                    // Codes below the alphabet size have quality 0. Higher qualities are clamped
                    // to 255 before the byte cast.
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
     * Reads one code with the same bit order as getData. E.g. 5 bits starting at bit 30: the 2
     * bits of int 0 above bit 29 become the high part, and 3 low bits of int 1 are appended as
     * (data1<<3)+data2.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar+getCharSequenceDataBitOffset();
        int finishBit = startingBit+bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar)-1;
            data1 &= dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) -1;
            return ((data1 << bitsFromSecondInt)+data2);
        }
    }

    /**
     * Uses the same two-int bit order as getDataForCharAt, but for any field width; trim lengths
     * are read with it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit+numberOfBits-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits)-1;
            data1 &= dataMask;
            return data1;
        } else {
            assert startingIntIndex == finishIntIndex-1;
            int bitsFromSecondInt = (finishBit & 31) + 1;
            int data2 = getInt(finishIntIndex);
            data2 &= (1 << bitsFromSecondInt) -1;
            return ((data1 << bitsFromSecondInt)+data2);
        }
    }

    /**
     * Trim lengths follow the last character code directly.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows two length-sized trim fields, or directly follows the characters when
     * there are no trims.
     */
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        } else {
            return getInternalSequenceLength();
        }
    }

    /**
     * First index of the trailing end gaps, which equals length() when there are none.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    public boolean contains(char c) {
        // With end gaps present, '-' counts as contained even without scanning the packed
        // characters.
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        // Characters outside the table, or with a negative index, cannot be stored states, so they
        // answer false without a scan.
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
            if(indexByCharacter[c] < 0) {
                return false;
            }
            final int length = getInternalSequenceLength();
            for(int i=0;i<length;i++) {
                if(charAtIgnoringEndGaps(i) == c) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Counts end-gap positions as '-' first, then adds matching stored characters when the
     * character belongs to the alphabet.
     */
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            count += (length() - getInternalSequenceLength());
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c >= 0 && c < indexByCharacter.length) {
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
        } else {
            return count;
        }
    }

    /**
     * The internal length sits in int 0 without end gaps, int 1 with a shared total and int 2 with
     * a per-instance total. The mask strips the character bits sharing that int.
     */
    public int getInternalSequenceLength() {
        return (getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask());
    }

    /**
     * Leading gap count occupies all of int 0 whenever end gaps are present.
     */
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    /**
     * E.g. a total of 100, 10 leading gaps and internal length 80 leave 10 trailing gaps.
     */
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    /**
     * Returns 0 without trims; otherwise reads the first length-sized field at the trim offset.
     */
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    /**
     * The trailing trim is the second length-sized field, just after the leading trim.
     */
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
     * Checks the range against the gapped length; end-gap positions report Integer.MIN_VALUE
     * instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        } else {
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
    }

    /**
     * Quality is the code divided by the alphabet size, e.g. code 22 with 4 states gives 5.
     */
    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data/getStates().length;
    }

    /**
     * Packs the state character into the low bits and the quality from bit 8 up. E.g. character 65
     * with quality 30 gives 65+(30<<8)=7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength) { //short cut!
            result = states[data];
        } else {
            result = states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += quality << 8;
        }
        return result;
    }

    /**
     * Counts gap positions in the range [startIndex, endIndexExclusive) of the gapped sequence,
     * including end gaps.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range ending exactly at the leading gap length is not caught here; it is handled by
        // the clipping below.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex; //range lies entirely within the end gaps
        }
        //we have to hit the char array...
        if(startIndex < getLeadingGapsLength()) {
            // Clips end-gap parts off the range and counts them. E.g. with leading gaps 5,
            // trailing start 25 and range [2,30), the count is 3+5 and the loop scans 5..25.
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex =  getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // Stored characters are scanned only when '-' is a state of the alphabet.
        if (getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
            for(int i=startIndex;i<endIndexExclusive;i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps this answers false without any range check. Otherwise negative indexes and
     * indexes at or past length() are passed to throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index) {
        if(!hasEndGaps()) {
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    /**
     * A position is a gap if it lies in the end gaps or if its stored character is '-'.
     */
    public boolean isGap(int index) {
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * The accessor is static, so one value serves every instance of this class.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
