/*
 * Holds one nucleotide sequence with per-base qualities, packed into a fixed block of 26 ints, and
 * decodes characters, qualities, end gaps and trims from that bit stream. The layout is kept in
 * static fields, so every instance of the class shares one layout. That layout is set through the
 * *Static setters, which must run before any read, and each setter recomputes the start offset of
 * the character data. With end gaps, int 0 holds the leading gap count, and the length field sits
 * in int 0, 1 or 2. Character bits follow the length field, then the trim lengths, then the name
 * data. Every read goes through getInt, then getDataForCharAt or getIntegerFromBits, and each
 * packed value holds a state index plus the quality times the number of states.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy26IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph{

    /**
     * The 26 ints act as one stream of 832 bits. Bit n of the stream is bit (n & 31), counted from
     * the least significant end, of the int with index n >> 5 as seen by getInt.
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

    /**
     * Fields start at zero, so nothing can be decoded until setInt has filled the storage and the
     * static layout setters have run.
     */
    public ImmutableSequenceBackedBy26IntegersNucleotideGraph() {
    }

    /**
     * Maps a storage index from 0 to 25 onto the matching field, so the bit readers can address
     * the fields like an array. Any other index, including a negative one, throws
     * IllegalArgumentException.
     */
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
        }
    }

    /**
     * Writes the field for storage index 0 to 25, the inverse of getInt. An index outside that
     * range throws without changing anything.
     */
    public void setInt(int index, int data) {
        switch(index) {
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
            default:
                throw new IllegalArgumentException("invalid index "+index+". Expected less than 26");
        }
    }

    /**
     * The storage size is fixed at 26 ints, and any bit offset used by the readers must stay below
     * 832.
     */
    public int getNumberOfIntegersOfStorage() {
        return 26;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // Resizing is refused because the storage is fixed fields rather than an array.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    // always has qualities if graph
    public boolean hasSequenceQualities() {
        // Always true here, so getData and getSequenceQualityIgnoringEndGaps always treat each
        // packed value as a state plus a quality.
        return true;
    }

    /**
     * Chromatogram data is never stored in this class: the has* methods report false and the
     * getters throw UnsupportedOperationException.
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

    /**
     * The layout fields below are static, so a setter called on any one instance changes how every
     * instance of this class decodes its ints.
     */
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    private static int lengthMask;
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    /**
     * This field has three modes. 0 means the full length is 0, and -1 means the full length is
     * read per instance from int 1. Any other value is the full length shared by all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    /**
     * The constructor accessor is stored statically, so one accessor serves the whole class.
     */
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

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
     * Resolves the total length, including end gaps, from the static mode. 0 gives 0, -1 reads int
     * 1, and any other value is returned as it stands.
     */
    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {  // treat end gaps as normal data
            return getInt(1);
        } else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }

    /**
     * Returns the raw static mode value, without reading int 1 for the -1 case.
     */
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

    /**
     * Caches the state array and the bit width of each packed value. charAtIgnoringEndGaps and
     * getData index into that array by state number.
     */
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        this.characterSet = _characters;
        this.characters = _characters.getCharacterSet();
        this.bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * The loop builds a mask of n low one-bits: for n = 10 it yields 1023, and for n = 32 it
     * overflows to -1, keeping all bits. The offset is recomputed here because it depends on the
     * length width. For example, 16 length bits in -1 end-gap mode give 16 + 32 + 32 = 80.
     */
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength){
        this.numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;

        this.lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask *= 2;
            lengthMask+=1;
        }

        // The length field always starts at a 32-bit boundary. End gaps add int 0 for the leading
        // count, and the -1 mode adds one more int for the total length. Character data then
        // begins right after the length bits.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (hasEndGaps ? 32 : 0)
                + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    /**
     * The offset must be recomputed here too, since it depends on both end-gap fields. The two
     * setters can therefore be called in either order, as long as both run before any reads.
     */
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps){
        this.hasEndGaps = _hasEndGaps;
        this.lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;

        charDataBitOffset = getNumberOfBitsUsedToStoreLength()
                + (hasEndGaps ? 32 : 0)
                + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1) ? 32 : 0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        this.hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * The number of bits taken by the character data, which gives where the trim data starts.
     */
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * Maps a full-length index onto the stored characters. Positions before the leading gap count,
     * or at or after the leading gaps plus the internal length, are reported as '-' without
     * reading storage.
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
        } else {
            return '-';
        }
    }

   /**
    * Reads the packed value and returns its state character. A value of at least the state count
    * carries a quality, and the modulo strips it. For example, with 4 states, the value 122 gives
    * state 2.
    */
   public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length];
    }

/**
 * Decodes sizeOfDataToGet packed values, starting at the given internal index, into the byte
 * arrays from the given offset. It walks the bit stream with one cursor instead of calling
 * getDataForCharAt once per character. For example, with 6-bit values and a data offset of 20,
 * index 10 starts at bit 80, which is int 2 at bit 16.
 */
public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
    if(sizeOfDataToGet == 0) {
        return;
    }
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        int startBitOffset = startingBit & 0x1f;

        int currentInteger = getInt(currentIntegerIndex);
        // After the shift, the next value always sits in the low bits, and currentBitsLeft counts
        // the bits still unread in this int.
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
            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                int thisData;
                if(bitsLeftAfterThis >= 0) {   // this data is entirely in the current integer
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {                          // this data is split across two integers
                    // A value that crosses an int boundary takes its high bits from the end of the
                    // current int and its low bits from the start of the next int. This matches
                    // getDataForCharAt, so both readers agree on the value.
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {    // has sequence qualities
            boolean useStateMask;
             int stateMask;
             int stateBits;
            // With 4, 8 or 16 states, the state count is a power of two. Masking and shifting then
            // give the same state and quality as the modulo and division used in the general
            // branch.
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

            for(int i=0; i<sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;

                int thisData;
                if(bitsLeftAfterThis >= 0) {   // this data is entirely in the current integer
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {                          // this data is split across two integers
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = (currentInteger << bitsFromSecondInt);
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger >>>= bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    if(qualities != null) {
                        // Qualities are stored as signed bytes, so values above 127 read back as
                        // negative in the array.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                } else {
                    int quality = 0;
                    // General state counts use division and modulo, and the quality is capped at
                    // 255 before it is narrowed to a byte.
                    if(thisData >= statesLength) {
                        quality = thisData/statesLength;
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

    /**
     * Returns the raw packed value, meaning state plus quality times the state count, for an
     * internal index that excludes end gaps. The value covers bitsPerChar bits starting at index *
     * bitsPerChar + the data offset. It spans at most two ints, as long as bitsPerChar is no more
     * than 32.
     */
    int getDataForCharAt(int index) {
        int data;
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar-1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;
        int startingBitOffset = startingBit & 0x1f;

        data = getInt(startingIntIndex);
        data >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {      // char is stored in a single integer
            int dataMask = (1 << bitsPerChar) - 1;
            data &= dataMask;
            return data;
        }

        assert(startingIntIndex == finishIntIndex - 1);

        // Counts how many low bits of the second int belong to this value. For example, a 6-bit
        // value starting at bit 30 ends at bit 35, so 2 bits come from the first int and 4 from
        // the second. The result is then (first << 4) + second.
        int bitsFromSecondInt = (finishBit & 0x1f) + 1;

        // this is the second integer
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);

        return (data << bitsFromSecondInt)+data2;
    }

    /**
     * Analogous to getDataForCharAt() but gets
     * an arbitrary bit sequence rather than a single character.
     * @param startingBit The start bit to read from
     * @param numberOfBits The number of bits following 'startingBit' to read.
     * @return an integer made of the specified <code>numberOfBits</code> of bits
     */
private int getIntegerFromBits(int startingBit, int numberOfBits){
   int data;
   int finishBit = startingBit + numberOfBits-1;
   int startingIntIndex = startingBit >>> 5;
   int finishIntIndex = finishBit >>> 5;
   int startingBitOffset = startingBit & 0x1f;

   data = getInt(startingIntIndex);
   data >>>= startingBitOffset;
   if(startingIntIndex == finishIntIndex) {      // bits are all stored in a single integer
       int dataMask = (1 << numberOfBits) - 1;
       data &= dataMask;
       return data;
   }

   assert(startingIntIndex == finishIntIndex - 1);

   int bitsFromSecondInt = (finishBit & 0x1f) + 1;

   // this is the second integer
   int data2 = getInt(finishIntIndex);
   data2 &= ((1 << bitsFromSecondInt) - 1);

   return (data << bitsFromSecondInt)+data2;
 }

    /**
     * Trim data starts right after the last character bit.
     */
    public int getTrimDataBitOffset(){
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * Name data follows the trims: two length-sized fields when trims exist, and none otherwise.
     */
    public int getNameDataBitOffset(){
        return getTrimDataBitOffset() + ( hasTrims() ? getNumberOfBitsUsedToStoreLength() << 1 : 0 );
    }


    /**
     * The length includes end gaps when they are enabled, and is only the stored character count
     * otherwise.
     */
    public int length() {
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        return getInternalSequenceLength();
    }

    /**
     * The first index that is a trailing gap: the leading gaps plus the stored characters.
     */
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * A '-' always counts as present when end gaps exist, since end gaps are never stored as
     * characters. A character missing from the case-sensitive table can never be stored, so the
     * full scan is skipped.
     */
    public boolean contains(char c) {
        // efficiency is O(number of chars in sequence)
        if(c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return false;  // character is not one of the allowable character states
        }
        if(indexByCharacter[c] < 0) {
            return false;  // character is not present
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    public int count(char c) {
         // efficiency is O(number of chars in sequence)
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Every position outside the stored characters is an end gap, so the gaps added are
            // the full length minus the internal length.
            count += length()-getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length) {
            return count;  // character is not one of the allowable character states
        }
        if(indexByCharacter[c] < 0) {
            return count;  // character is not present
        }
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
               count++;
            }
        }
        return count;
    }

    /**
     * The internal length is read from int 0 when there are no end gaps, from int 1 when the
     * end-gap length is shared, and from int 2 in the -1 mode. It is masked so that any bits above
     * the length width are ignored.
     */
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0)&getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are whatever remains of the full length after the leading gaps and the
        // stored characters.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim length is the first of the two trim fields.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim length is the second trim field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    /**
     * Checks the index against the full length first. End-gap positions then return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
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
        } else {
            return Integer.MIN_VALUE;
        }
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // The quality is the packed value divided by the state count. For example, with 4 states,
        // the value 122 gives quality 30.
        return data/getStates().length;
    }
    /**
     * Packs the state character in the low bits and the quality shifted left by 8. For example,
     * 'A' (65) with quality 30 gives 65 + 7680 = 7745.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {

        int data = getDataForCharAt(characterIndex);
        int result;
        char[] states = getStates();
        int statesLength = states.length;
        if(data < statesLength) {
            result = states[data];
        } else {
            result = states[data%statesLength];
        }
        if(hasSequenceQualities()) {
            int quality = data/statesLength;
            result += (quality << 8);
        }
        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive){
        int gapCount = 0;
        // A range lying wholly inside the leading gaps or the trailing gaps is all gap, so its
        // width is returned at once.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }

        // The range is clipped to the stored region, and the end-gap positions cut off are added
        // to the count. Only the stored positions are then scanned.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }

        // If the character set has no '-', no stored character can be a gap, and the scan is
        // skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] < 0) {
            return gapCount;
        }
        for(int i=startIndex; i<endIndexExclusive; i++) {
            if(charAt(i) == '-') {
                gapCount++;
            }
        }
        return gapCount;
    }

    /**
     * Without end gaps, this always returns false and checks no bounds. With end gaps, a negative
     * index or one past the full length throws through throwIndexOutOfBoundsException.
     */
    public boolean isEndGap(int index){
        if(!hasEndGaps()){
            return false;
        }
        if(index < getLeadingGapsLength()) {
            if(index < 0){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        } else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()){
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index){
        // An end gap is checked first, so charAt is only called for positions that are not end
        // gaps.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * Stores the accessor in a static field, so the last value set is shared by all instances.
     */
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        this.constructorAccessor = _constructor;
    }

    public ConstructorAccessor getConstructorAccessorStatic() {
        return this.constructorAccessor;
    }
}
