/*
 * Stores a short nucleotide sequence as a bit stream packed into nineteen int fields, while the
 * layout parameters live in static fields that every instance of the class shares. Int 0 begins a
 * header. When there are end gaps, int 0 holds the leading gap count and, if the static full
 * length is -1, int 1 holds the full length. The next int's low bits hold the internal length, and
 * character data starts right after them at charDataBitOffset. Trim lengths follow the character
 * data, then name data. Readers such as charAt, getData and getSequenceQuality all decode through
 * getDataForCharAt or the same bit walk. The static setters must run before any read, because the
 * end-gap and length-bits setters each recompute charDataBitOffset from the other's state.
 */
package com.nordedex.geneious.publicapi.documents.sequence;


import jdk.internal.reflect.ConstructorAccessor;

class ImmutableSequenceBackedBy19IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * The nineteen ints data1..data19 form one bit stream that getInt and setInt address by index
     * 0..18; bit 0 is the lowest bit of data1.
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

    public ImmutableSequenceBackedBy19IntegersNucleotideGraph() {
    }

    /**
     * @see SequenceStorageBackedByInteger#getInt(int)
     */
    @Override
    public int getInt(int index) {
        // A switch over named fields stands in for an array lookup, so every int index above 18 or
        // below 0 ends in IllegalArgumentException rather than an array bounds error.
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
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than 19");
        }
    }

    /**
     * @see SequenceStorageBackedByInteger#setInt(int,int)
     */
    @Override
    public void setInt(int index, int data) {
        // Follows the same index-to-field mapping as getInt, so a value written at index k is read
        // back at index k.
        switch (index) {
            case 0:
                this.data1 = data; return;
            case 1:
                this.data2 = data; return;
            case 2:
                this.data3 = data; return;
            case 3:
                this.data4 = data; return;
            case 4:
                this.data5 = data; return;
            case 5:
                this.data6 = data; return;
            case 6:
                this.data7 = data; return;
            case 7:
                this.data8 = data; return;
            case 8:
                this.data9 = data; return;
            case 9:
                this.data10 = data; return;
            case 10:
                this.data11 = data; return;
            case 11:
                this.data12 = data; return;
            case 12:
                this.data13 = data; return;
            case 13:
                this.data14 = data; return;
            case 14:
                this.data15 = data; return;
            case 15:
                this.data16 = data; return;
            case 16:
                this.data17 = data; return;
            case 17:
                this.data18 = data; return;
            case 18:
                this.data19 = data; return;
        }
        // Reached only when no case matched, because every case returns.
        throw new IllegalArgumentException("invalid index "+index+". Expected less than 19");
    }

    /**
     * @see SequenceStorageBackedByInteger#getNumberOfIntegersOfStorage()
     */
    @Override
    public int getNumberOfIntegersOfStorage() {
        // The storage size is fixed by the nineteen fields, which caps header plus character, trim
        // and name bits at 19 * 32 = 608.
        return 19;
    }

    /**
     * @see SequenceStorageBackedByInteger#setNumberOfIntegersOfStorage(int)
     */
    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The field count cannot change, so any resize request is rejected.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    /**
     * @see ImmutableSequenceImplementation#hasSequenceQualities()
     */
    @Override
    public boolean hasSequenceQualities() {
        // Quality bits are always packed with each character here, so getData and
        // getSequenceQualityIgnoringEndGaps take their quality paths.
        return true;
    }

    /**
     * @see NucleotideGraphSequenceDocument#getChromatogramValue(int,int)
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        // No chromatogram data is held, so value and position lookups throw and the matching
        // has-methods report false.
        throw new UnsupportedOperationException();
    }

    /**
     * @see NucleotideGraphSequenceDocument#hasChromatogramValues(int)
     */
    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return false;
    }

    /**
     * @see NucleotideGraphSequenceDocument#getChromatogramPositionForResidue(int)
     */
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see NucleotideGraphSequenceDocument#hasChromatogramPositionsForResidues()
     */
    public boolean hasChromatogramPositionsForResidues() {
        return false;
    }

    /**
     * @see NucleotideGraphSequenceDocument#getChromatogramLength()
     */
    public int getChromatogramLength() {
        // Reports no chromatogram, which agrees with hasChromatogramValues returning false.
        return 0;
    }

    /**
     * All the static layout fields below are shared by every instance of this class, so one layout
     * describes every sequence of this class.
     */
    private static int numberOfBitsUsedToStoreLength;

    /**
     * @see ExtendedSequenceDocument#getNumberOfBitsUsedToStoreLength()
     */
    @Override
    public int getNumberOfBitsUsedToStoreLength() {
        return numberOfBitsUsedToStoreLength;
    }

    /**
     * Width of one packed entry, character state and quality together; it is set together with the
     * character set.
     */
    private static int bitsPerCharIncludingQuality;

    /**
     * Holds numberOfBitsUsedToStoreLength low one-bits and strips the character data that shares
     * the internal-length int.
     */
    private static int lengthMask;

    /**
     * @see ImmutableSequenceImplementation#getLengthMask()
     */
    public int getLengthMask() {
        return lengthMask;
    }

    /**
     * Bit position where character data starts, derived from the length bits and the end-gap
     * settings.
     */
    private static int charDataBitOffset;

    private static boolean hasEndGaps;

    /**
     * @see ExtendedSequenceStorage#hasEndGaps()
     */
    @Override
    public boolean hasEndGaps() {
        return hasEndGaps;
    }

    /**
     * -1 means it's stored separately
     */
    private static int lengthOfSequenceIncludingEndGaps;

    /**
     * @see ImmutableSequenceImplementation#getLengthOfSequenceIncludingEndGaps()
     */
    @Override
    public int getLengthOfSequenceIncludingEndGaps() {
        // A static value of 0 reports 0 without reading storage, and -1 sends the read to int 1,
        // where the full length is then stored.
        if(lengthOfSequenceIncludingEndGaps == 0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps == -1) {
            return getInt(1);
        }
        else {
            return lengthOfSequenceIncludingEndGaps;
        }
    }
    
    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        // Returns the raw static value, including the -1 and 0 markers that
        // getLengthOfSequenceIncludingEndGaps resolves.
        return lengthOfSequenceIncludingEndGaps;
    }
    
    

    /**
     * @see SequenceStorageWithCompression#getBitsPerCharIncludingQuality()
     */
    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    /**
     * State table indexed by the packed state value; it is cached from the character set so
     * per-character reads skip a lookup.
     */
    private static char[] characters;

    /**
     * @see ImmutableSequenceImplementation#getStates()
     */
    @Override
    public char[] getStates() {
        return characters;
    }

    private static SequenceCharacterSets.CharacterSet characterSet;

    /**
     * @see ImmutableSequenceImplementation#getCharacterSet()
     */
    @Override
    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    /**
     * Opaque name pattern object, shared by all instances like the other statics.
     */
    private static Object namePattern;

    /**
     * @see ImmutableSequenceImplementation#getNamePatternObject()
     */
    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    /**
     * @see ImmutableSequenceImplementation#setCompactNamePatternStatic(Object)
     */
    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    /**
     * @see ImmutableSequenceImplementation#setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet, int)
     */
    @Override
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        // The character set and its char array are stored together so getCharacterSet and
        // getStates stay consistent.
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    /**
     * @see ImmutableSequenceImplementation#setNumberOfBitsUsedToStoreLengthStatic(int)
     */
    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        // Builds a mask of n low one-bits by doubling and adding one each round: n = 5 gives 1, 3,
        // 7, 15, 31. For n = 0 the mask is 0.
        lengthMask = 0;
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Length bits, plus 32 when end gaps are present (int 0 holds the leading gaps), plus 32
        // more when the full length is stored in int 1. Example: 20 length bits with both gives
        // 84, which is int 2, bit 20.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? Integer.SIZE : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    /**
     * @see ImmutableSequenceImplementation#setHasEndGapsStatic(boolean,int)
     */
    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in the length-bits setter, so the offset is correct whichever of the two
        // setters runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? Integer.SIZE : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? Integer.SIZE : 0);
    }

    private static boolean hasTrims;

    /**
     * @see ImmutableSequenceImplementation#setHasTrimsStatic(boolean)
     */
    @Override
    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    /**
     * @see ImmutableSequenceImplementation#getCharSequenceDataBitOffset()
     */
    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    /**
     * @see ExtendedSequenceStorage#hasTrims()
     */
    @Override
    public boolean hasTrims() {
        return hasTrims;
    }

    /**
     * @see SequenceStorageWithCompression#getTotalCharSequenceBits()
     */
    private int getTotalCharSequenceBits() {
        // Total bits of character data, for example 6 bits per char times 10 chars is 60 bits.
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument#charAt(int)
     */
    @Override
    public char charAt(int index) {
        // Without end gaps, logical and internal indexes are the same.
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        else {
            // Indexes inside the leading gaps, or at or past the end of the internal data, read as
            // '-'; anything else is shifted down by the leading gap count.
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                return '-';
            }
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            return index < internalLength ? charAtIgnoringEndGaps(index) : '-';
        }
    }

    /**
     * @see ImmutableSequenceImplementation#charAtIgnoringEndGaps(int)
     */
    @Override
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = characters;
        // The packed value mixes state and quality, and the remainder keeps only the state: with 4
        // states, 46 % 4 = 2 picks states[2].
        return data < states.length ? states[data] : states[data % states.length];
    }

    /**
     * @see ImmutableSequenceImplementation#getData(int,int,byte[],byte[],int)
     */
    @Override
    public void getData(int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        // An empty request returns before any storage is read, so out-of-range start indexes are
        // not touched.
        if(sizeOfDataToGet == 0) {
            return;
        }

        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Converts the start character to an absolute bit. With 6 bits per char, offset 84 and
        // start 2, that is bit 96, which is int 3, offset 0.
        final int startingBit = (internalStartIndex * bitsPerChar) + getCharSequenceDataBitOffset();

        int currentIntegerIndex = startingBit >> 5;
        final int startBitOffset = startingBit & 31;
        int currentInteger = getInt(currentIntegerIndex);

        // The unsigned shift leaves zeros above the unread bits, so the current int always holds
        // exactly currentBitsLeft meaningful low bits.
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = Integer.SIZE - startBitOffset;

        // The mask keeps one entry's low bits: 6 bits per char gives 63.
        final int dataMask = (1 << bitsPerChar) - 1;

        final char[] states = getStates();
        final int statesLength = states.length;

        final boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            // Without quality bits, any given quality array is zeroed for the requested span.
            if(qualities != null) {
                java.util.Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                // If the whole entry fits in the current int it is masked out directly. Otherwise
                // it is split across two ints.
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger >>>= bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // Straddling entry: its high part comes from the bits left in this int and its
                    // low part from the next int. With 4 bits left and 6 per char, the 4 old bits
                    // shift left by 2, and the next int's low 2 bits are added.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft  = Integer.SIZE - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }
                // The decoded value indexes the state table directly, so no quality bits are
                // expected in this branch.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        }
        else {
            boolean useStateMask;
            int stateMask;
            int stateBits;
            // For state counts of 4, 8 and 16, the low bits select the state and the bits above
            // them are the quality. This gives the same result as the division and remainder used
            // below.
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
                // Other state counts use division: with 5 states, 23 gives quality 4 and state 3.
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
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentInteger = getInt(++currentIntegerIndex);
                    currentBitsLeft  = Integer.SIZE - bitsFromSecondInt;
                    thisData += (currentInteger & ((1 << bitsFromSecondInt) - 1));
                    currentInteger >>>= bitsFromSecondInt;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData&stateMask];
                    if(qualities != null) {
                        // Quality is the entry shifted past the state bits: with 4 states, 46 >>>
                        // 2 = 11.
                        qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
                    }
                }
                else {
                    int quality = 0;
                    if(thisData >= statesLength) {
                        quality = thisData / statesLength;
                        // Quality is capped at 255 before it is narrowed to a byte.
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
                // The output index advances once per character in both sub-branches, so both
                // arrays stay aligned.
                offsetIntoDataArrays++;
            }
        }
    }

    /**
     * Reads one packed entry of bitsPerChar bits for an internal index, in the same bit order as
     * getData.
     */
    int getDataForCharAt(final int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = (index * bitsPerChar) + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        // Int index and bit offset come from the bit position: bit 30 is int 0, offset 30.
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        // An entry that fits inside one int is shifted down and masked.
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            // An entry spans at most two ints when its width is no more than 32 bits.
            assert(startingIntIndex == finishIntIndex - 1);
        }
        // Example: start bit 30 with 6 bits ends at bit 35. The first int gives 2 high bits, the
        // second int gives its low 4 bits, and the result is (high << 4) + low.
        final int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * Same two-int extraction as getDataForCharAt, but for an arbitrary width; it is used for the
     * trim lengths.
     */
    private int getIntegerFromBits(final int startingBit, final int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;

        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        else {
            assert(startingIntIndex == finishIntIndex - 1);
        }
        final int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= ((1 << bitsFromSecondInt) - 1);
        return (data1 << bitsFromSecondInt) + data2;
    }

    /**
     * @see ImmutableSequenceImplementation#getTrimDataBitOffset()
     */
    @Override
    public int getTrimDataBitOffset() {
        // Trim data follows the character data directly: offset 84 plus 60 character bits puts
        // trims at bit 144.
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    /**
     * @see ImmutableSequenceImplementation#getNameDataBitOffset()
     */
    @Override
    public int getNameDataBitOffset() {
        // When trims exist, two length-sized fields come first: with 20 length bits, name data
        // starts 40 bits after the trim offset.
        return getTrimDataBitOffset() + (hasTrims() ? (getNumberOfBitsUsedToStoreLength() << 1) : 0);
    }

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument#length()
     */
    public int length() {
        // With end gaps the stored full length is reported, otherwise the internal length.
        if(hasEndGaps()) {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else {
            return getInternalSequenceLength();
        }
    }

    /**
     * @see ImmutableSequenceImplementation#getTrailingGapsStartIndex()
     */
    @Override
    public int getTrailingGapsStartIndex() {
        // The first trailing gap index is the leading gaps plus the internal data: 10 plus 80
        // gives 90.
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    /**
     * @see ImmutableSequenceImplementation#contains(char)
     */
    @Override
    public boolean contains(final char c) {
        // Any end gap counts as '-' even if the character set has no '-'.
        if(c == '-' && hasEndGaps()) {
            return true;
        }

        // Characters outside the set's case-sensitive index table, or mapped to a negative index,
        // cannot be stored, so the linear scan is skipped.
        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        if(c < 0 || c >= indexByCharacter.length) {
            return false;
        }
        if(indexByCharacter[c] < 0) {
            return false;
        }

        // Scans only the internal data, one decoded entry at a time.
        final int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see ImmutableSequenceImplementation#count(char)
     */
    @Override
    public int count(char c) {
        int count = 0;
        // End gaps add leading plus trailing gaps to the '-' count, found as full length minus
        // internal length.
        if(c == '-' && hasEndGaps()) {
            count += length() - getInternalSequenceLength();
        }

        final int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();

        // A character the set cannot hold adds nothing beyond the end-gap count.
        if(c < 0 || c >= indexByCharacter.length) {
            return count;
        }
        if(indexByCharacter[c] < 0) {
            return count;
        }

        final int length = getInternalSequenceLength();
        for(int i=0; i<length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, int 1 when the full length is
        // static, and int 2 when int 1 holds the full length. The mask strips character bits
        // sharing that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    @Override
    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Int 0 holds the leading gap count whenever end gaps are enabled.
        return getInt(0);
    }

    @Override
    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Trailing gaps are what is left of the full length: 100 total minus 10 leading minus 80
        // internal leaves 10.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    @Override
    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim occupies the first length-sized field at the trim offset.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    @Override
    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim occupies the second length-sized field, directly after the leading
        // trim.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    /**
     * @see QualityAwareSequenceDocument#getSequenceLength()
     */
    public int getSequenceLength() {
        return length();
    }

    /**
     * @see QualityAwareSequenceDocument#getSequenceQuality(int)
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // Checks against the full length including end gaps, so any index from 0 to length() - 1
        // is accepted.
        if(index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        else {
            int leadingGapsLength = getLeadingGapsLength();
            if(index < leadingGapsLength) {
                // End gap positions have no quality and report Integer.MIN_VALUE.
                return Integer.MIN_VALUE;
            }
            index -= leadingGapsLength;
            int internalLength = getInternalSequenceLength();
            return index < internalLength ? getSequenceQualityIgnoringEndGaps(index) : Integer.MIN_VALUE;
        }
    }

    /**
     * @see SequenceStorageWithCompression#getSequenceQualityIgnoringEndGaps(int)
     */
    int getSequenceQualityIgnoringEndGaps(final int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }

        final int data = getDataForCharAt(index);
        // The quality is the packed entry divided by the state count: 46 with 4 states gives 11,
        // matching getData.
        return data / getStates().length;
    }

    /**
     * @see ExtendedSequenceStorage#getCharAndQualityAtIgnoringEndGaps(int)
     */
    @Override
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        final int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;
        int result;
        // The state is recovered by remainder as in charAtIgnoringEndGaps, with the division
        // skipped for entries already below the state count.
        if(data < statesLength) {
            result = states[data];
        }
        else {
            result = states[data % statesLength];
        }

        // The quality is placed above the character code by shifting it 8 bits: 'A' (65) with
        // quality 30 gives 65 + 7680 = 7745.
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result += (quality << 8);
        }
        
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range ending before the leading gaps, or starting at or after the trailing gaps,
        // counts every position as a gap without decoding.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return (endIndexExclusive - startIndex);
        }
        else {
            // The parts of the range inside the leading and trailing gaps are counted
            // arithmetically and clipped away. For leading 10, trailing start 90 and range 5..95,
            // this adds 5 + 5 and leaves 10..90.
            if(startIndex < getLeadingGapsLength()) {
                gapCount += getLeadingGapsLength() - startIndex;
                startIndex = getLeadingGapsLength();
            }
            if(endIndexExclusive > getTrailingGapsStartIndex()) {
                gapCount += endIndexExclusive - getTrailingGapsStartIndex();
                endIndexExclusive = getTrailingGapsStartIndex();
            }
            // Internal positions are scanned only when the character set can hold '-'.
            if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0) {
                for(int i=startIndex; i < endIndexExclusive; i++) {
                    if(charAt(i) == '-') {
                        gapCount++;
                    }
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
        // Negative indexes fall below the leading gap count and are passed to
        // throwIndexOutOfBoundsException. Indexes at or past length() are passed on in the
        // trailing branch.
        if(index < getLeadingGapsLength()) {
            if(index < 0) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        else if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isGap(int index) {
        // End gaps answer first, so internal decoding runs only for positions between them.
        return isEndGap(index) || charAt(index) == '-';
    }

    /**
     * A constructor accessor and constructor held per class and shared by every instance, like the
     * layout statics.
     */
    private static ConstructorAccessor constructorAccessor;
    private static java.lang.reflect.Constructor<? extends ImmutableSequenceImplementation> constructor;

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        // Stores the accessor in a static field, so the last value set applies to the whole class.
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }

}
