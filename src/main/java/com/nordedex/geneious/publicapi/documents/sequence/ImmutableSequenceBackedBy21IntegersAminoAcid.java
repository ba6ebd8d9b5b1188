/*
 * Holds an amino acid sequence as a bit stream packed into 21 int fields, read least significant
 * bit first, with bit n at bit n&31 of int n>>5. The layout is kept in static fields, so every
 * instance of this class shares one layout, which the *Static setters fill in before instances are
 * read. The stream opens with a header. With end gaps that is a leading gap count in int 0, then
 * the total length in int 1 when it is stored per instance, then the internal length in a field of
 * numberOfBitsUsedToStoreLength bits. Character codes follow, then two trim lengths, then name
 * data. charAt, getData and the count and gap queries all turn a position into a bit offset and
 * decode it through getInt.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings("Duplicates")
class ImmutableSequenceBackedBy21IntegersAminoAcid extends ImmutableSequenceImplementation implements AminoAcidSequenceDocument {
    /**
     * Raw packed storage, reached only through getInt and setInt. integerN is index N-1, so the 21
     * ints give 672 bits for the header, characters, trims and name.
     */
    private int integer1, integer2, integer3, integer4, integer5, integer6, integer7, integer8, integer9, integer10, integer11, integer12, integer13, integer14, integer15, integer16, integer17, integer18, integer19, integer20, integer21;

    /**
     * These are static and are shared by all instances, so calling a setter with a new value
     * changes how every existing instance of this class decodes.
     */
    private static int numberOfBitsUsedToStoreLength, bitsPerCharIncludingQuality, lengthMask;
    /**
     * Bit position where character data starts. It is recomputed by both
     * setNumberOfBitsUsedToStoreLengthStatic and setHasEndGapsStatic, so once both have run it is
     * correct whichever ran last.
     */
    private static int charDataBitOffset;
    private static boolean hasEndGaps, hasTrims;
    /**
     * 0 makes getLengthOfSequenceIncludingEndGaps return 0. -1 means each instance stores the
     * total in int 1 and pushes the internal length to int 2. Any other value is a total shared by
     * all instances.
     */
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;
    public ImmutableSequenceBackedBy21IntegersAminoAcid() {
    }

    /**
     * Maps a storage index from 0 to 20 onto its field. Any other index throws, including one that
     * bit arithmetic reaches past the end of the stream.
     */
    public int getInt(int index) {
        switch(index) {
            case 0: return integer1;
            case 1: return integer2;
            case 2: return integer3;
            case 3: return integer4;
            case 4: return integer5;
            case 5: return integer6;
            case 6: return integer7;
            case 7: return integer8;
            case 8: return integer9;
            case 9: return integer10;
            case 10: return integer11;
            case 11: return integer12;
            case 12: return integer13;
            case 13: return integer14;
            case 14: return integer15;
            case 15: return integer16;
            case 16: return integer17;
            case 17: return integer18;
            case 18: return integer19;
            case 19: return integer20;
            case 20: return integer21;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than "+21);
        }
    }

    public void setInt(int index, int data) {
        switch(index) {
            case 0: integer1=data; return;
            case 1: integer2=data; return;
            case 2: integer3=data; return;
            case 3: integer4=data; return;
            case 4: integer5=data; return;
            case 5: integer6=data; return;
            case 6: integer7=data; return;
            case 7: integer8=data; return;
            case 8: integer9=data; return;
            case 9: integer10=data; return;
            case 10: integer11=data; return;
            case 11: integer12=data; return;
            case 12: integer13=data; return;
            case 13: integer14=data; return;
            case 14: integer15=data; return;
            case 15: integer16=data; return;
            case 16: integer17=data; return;
            case 17: integer18=data; return;
            case 18: integer19=data; return;
            case 19: integer20=data; return;
            case 20: integer21=data; return;
            default: throw new IllegalArgumentException("invalid index "+index+". Expected less than "+21);
        }
    }

    public int getNumberOfIntegersOfStorage() {
        return 21;
    }

    /**
     * The storage is a fixed set of 21 fields, so it cannot be resized.
     */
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

    public int getLengthOfSequenceIncludingEndGaps() {
        if(lengthOfSequenceIncludingEndGaps==0) {
            return 0;
        }
        if(lengthOfSequenceIncludingEndGaps==-1) {   //stored per instance in the second integer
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
        lengthMask = 0;
        // Builds n low one-bits one at a time, e.g. n=12 gives 4095. Unlike (1<<n)-1, this also
        // gives all 32 bits (-1) for n=32.
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++) {
            lengthMask*=2; //shift up
            lengthMask+=1;
        }
        // Example: 12 length bits with end gaps and a per-instance total gives 12+32+32=76, so
        // character data starts at bit 12 of int 2.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0); //32 bits for the leading gaps length, plus 32 for the total length when it is stored per instance
    }

    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength()+(hasEndGaps ? 32 : 0)+(hasEndGaps && lengthOfSequenceIncludingEndGaps==-1 ? 32 : 0); //32 bits for the leading gaps length, plus 32 for the total length when it is stored per instance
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

    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality()*getInternalSequenceLength();
    }

    /**
     * Positions before the leading gap count, and at or past leading plus internal length, read as
     * '-'. Other positions are shifted back by the leading count and decoded. No bounds check is
     * made here; an index past the stored data surfaces from getInt or as a wrong character.
     */
    public char charAt(int index) {
        if(!hasEndGaps()) {
            return charAtIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return '-';
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return charAtIgnoringEndGaps(index);
        }
        return '-';
    }

    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        final char[] states = characters;
        // A value at or above the state count carries quality above the character code, so the
        // remainder modulo the state count gives the state.
        if(data < states.length) {
            return states[data];
        }
        return states[data%states.length]; //this strips off any quality information
    }



    /**
     * Bulk-decodes sizeOfDataToGet characters from internalStartIndex, an index that ignores end
     * gaps. It writes byte codes of states into characters from offsetIntoDataArrays, walking the
     * stream once instead of redoing random access for each character.
     */
    public void getData(final int internalStartIndex, final int sizeOfDataToGet, final byte[] characters, final byte[] qualities, int offsetIntoDataArrays) {
        //NB: does not use hasTrims(), getTrimDataBitOffset() or getNameDataBitOffset()
        //we expect ascending indices

        if(sizeOfDataToGet==0) {
            return;
        }

        // Example: 5 bits per char, start index 3 and data offset 16 give startingBit 31, which is
        // int 0 at bit offset 31.
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = internalStartIndex*bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit>>5;
        int startBitOffset = startingBit & 0x1f;

        int currentInteger = getInt(currentIntegerIndex);
        // The unsigned shift drops already-passed bits and fills the top with zeros. Later shifts
        // therefore never drag sign bits into a decoded value.
        currentInteger = currentInteger>>>startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // Low bitsPerChar ones, e.g. 5 bits gives 31.
        int dataMask = (1<<bitsPerChar) - 1;

        char[] states = getStates(); //this is what is set as a static
        int statesLength = states.length;

        boolean hasQuality = hasSequenceQualities();
        if(!hasQuality) {
            //qualities must be zero-filled rather than left with values from a prior call
            if(qualities!=null) {
                // Only the first sizeOfDataToGet entries are cleared, starting at index 0 rather
                // than at offsetIntoDataArrays.
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte) 0);
            }
            for(int i=0; i<sizeOfDataToGet; i++) {
                int thisData;

                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;

                // The whole value fits in the bits still unread in the current int, so it is
                // masked off and the int is shifted down for the next one.
                if(bitsLeftAfterThis>=0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //we have to straddle the integer boundary
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    //take whatever is left in the 32 bit integer
                    int bitsFromFirstInt = currentInteger << bitsFromSecondInt;
                    //prepare for the second integer
                    currentIntegerIndex++;
                    // Continuing the example: 1 bit is left in int 0, so bitsFromSecondInt is 4.
                    // The leftover bit becomes the high bit of the value and the low 4 bits of int
                    // 1 are added below it. The rest of int 1 then stays, shifted down, with 28
                    // bits left.
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    int mask = (1<<bitsFromSecondInt)-1;
                    int bitsFromSecondInt2 = currentInteger & mask;
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                    thisData = bitsFromFirstInt + bitsFromSecondInt2;
                }
                // A raw value is used directly as a state index here, with no modulo.
                characters[offsetIntoDataArrays++] = (byte)states[thisData];
            }
        } else {
            //first, see whether it is nucleotides
            boolean useStateMask;
            int stateMask, stateBits;
            if(statesLength==4) {
                useStateMask = true;
                stateMask = 3; //mask off first two bits
                stateBits = 2;
            } else if(statesLength==8) {
                useStateMask = true;
                stateMask = 7; //mask off first three bits
                stateBits = 3;
            } else if(statesLength==16) {
                useStateMask = true;
                stateMask = 15; //mask off first four bits
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }

            for(int i=0; i<sizeOfDataToGet; i++) {
                int thisData;

                int bitsLeftAfterThis = currentBitsLeft-bitsPerChar;

                if(bitsLeftAfterThis>=0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger>>>bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    //we have to straddle the integer boundary
                    int bitsFromSecondInt = -bitsLeftAfterThis;
                    //take whatever is left in the 32 bit integer
                    int bitsFromFirstInt = currentInteger << bitsFromSecondInt;
                    //prepare for the second integer
                    currentIntegerIndex++;
                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32-bitsFromSecondInt;
                    int mask = (1<<bitsFromSecondInt)-1;
                    int bitsFromSecondInt2 = currentInteger & mask;
                    currentInteger = currentInteger>>>bitsFromSecondInt;
                    thisData = bitsFromFirstInt + bitsFromSecondInt2;
                }

                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
                    // For 4, 8 or 16 states the code sits in the low stateBits bits and quality is
                    // everything above them.
                    if (qualities!=null) qualities[offsetIntoDataArrays] = (byte)(thisData>>>stateBits);   //unsigned right shift, since the packed value may be negative
                } else {
                    int quality = 0;
                    if(thisData>=statesLength) { //is it a quality
                        // Other state counts pack value as quality*statesLength+state, so division
                        // and remainder split it. The quality is capped at 255 to fit a byte.
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte)states[thisData];
                    if(qualities!=null) qualities[offsetIntoDataArrays] = (byte)quality;
                }
                offsetIntoDataArrays++;
            }
        }

    }

    /**
     * Random access for one character at an index that ignores end gaps. A value spans at most two
     * ints, which holds while bitsPerChar is at most 32. Bits from the lower int form the high
     * part and bits from the next int are appended below them.
     */
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index*bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit>>>5; //n
        int finishIntIndex = finishBit>>>5; //n or n+1

        int startingBitOffset = startingBit & 0x1f;

        int firstInteger = getInt(startingIntIndex);
        firstInteger = firstInteger>>>startingBitOffset;

        if (startingIntIndex==finishIntIndex) {
            int dataMask = (1<<bitsPerChar)-1;
            firstInteger = firstInteger & dataMask;
            return firstInteger;
        } else {
            assert(startingIntIndex==finishIntIndex-1);
            //take whatever is left in the 32 bit integer
            int bitsFromSecondInt = (finishBit & 0x1f) +1;
            //prepare for the second integer
            int secondInteger = getInt(finishIntIndex);
            int mask = (1<<bitsFromSecondInt)-1;
            secondInteger = secondInteger & mask;
            return (firstInteger << bitsFromSecondInt) + secondInteger;
        }

    }

    /**
     * Same two-int extraction as getDataForCharAt but for any bit position and width. The trim
     * lengths are read through it.
     */
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit>>>5;
        int finishIntIndex = finishBit>>>5;

        int startingBitOffset = startingBit & 0x1f;

        int firstInteger = getInt(startingIntIndex);
        firstInteger = firstInteger>>>startingBitOffset;

        if (startingIntIndex==finishIntIndex) {
            int dataMask = (1<<numberOfBits)-1;
            firstInteger = firstInteger & dataMask;
            return firstInteger;
        } else {
            assert(startingIntIndex==finishIntIndex-1);
            //take whatever is left in the 32 bit integer
            int bitsFromSecondInt = (finishBit & 0x1f) +1;
            //prepare for the second integer
            int secondInteger = getInt(finishIntIndex);
            int mask = (1<<bitsFromSecondInt)-1;
            secondInteger = secondInteger & mask;
            return (firstInteger << bitsFromSecondInt) + secondInteger;
        }
    }

    /**
     * Trim data sits right after the last character, at the data offset plus bitsPerChar times the
     * internal length.
     */
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset()+getTotalCharSequenceBits();
    }

    public int getNameDataBitOffset() {
        // When trims exist, two length-sized fields, leading then trailing, come before the name
        // data.
        return getTrimDataBitOffset()+(hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    /**
     * With end gaps the length counts leading and trailing gaps. Otherwise it is just the stored
     * characters.
     */
    public int length() {
        if(hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();

    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength()+getInternalSequenceLength();
    }

    /**
     * A gap is reported at once when end gaps exist. A character outside the set's case-sensitive
     * index table, or mapped to a negative index, cannot be stored, so it returns false without
     * scanning.
     */
    public boolean contains(char c) {
        if(c=='-') {
            if(hasEndGaps()) {
                 return true;
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c<0 || c>=indexByCharacter.length) {
            return false;
        } else if(indexByCharacter[c]<0) {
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
        if(c=='-') {
            if(hasEndGaps()) {
                // End gaps count as '-', and then the scan below may add gaps stored inside the
                // internal sequence.
                count+=length() - getInternalSequenceLength();
            }
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if (c<0 || c>=indexByCharacter.length) {
            return count;
        } else if(indexByCharacter[c]<0) {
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
        // No end gaps: the internal length is in int 0. End gaps with a shared total: int 1.
        // Per-instance total: int 2. The mask is needed because character bits may share the same
        // int above the length field.
        return getInt(hasEndGaps() ? lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1 : 0) & getLengthMask(); // third integer if the total length is stored per instance, second if there are end gaps, else the first
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        return getInt(0); //always stored in the first integer
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // Example: total 20, leading 3 and internal 10 gives 7 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - (getInt(0)) - (getInternalSequenceLength()); //the first integer is the leading gaps length
    }


    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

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
     * The index is checked against the full length. Leading and trailing end-gap positions return
     * Integer.MIN_VALUE instead of a quality.
     */
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(index <0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index "+index+" is not in the range 0->"+length());
        }
        if(!hasEndGaps()) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        index-=leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength) {
            return getSequenceQualityIgnoringEndGaps(index);
        }
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // hasSequenceQualities returns false here, so this always throws
        // UnsupportedOperationException.
        if(!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        return data / getStates().length;
    }

    /**
     * Packs the state character into the low 8 bits and, when qualities exist, the quality into
     * the bits above them.
     */
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data< statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength]; //this strips off any quality information
        }
        if(hasSequenceQualities()) {
            int quality = data / statesLength;
            result+=(quality<<8);

        }
        return result;
    }

    /**
     * Counts gaps in a range of full-sequence indices. A range lying entirely before the
     * leading-gap end or from the trailing-gap start onward is all gaps. Otherwise the parts
     * inside the end gaps are counted arithmetically and the range is clipped to the internal
     * region.
     */
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive-startIndex;
        }
        if(startIndex < getLeadingGapsLength()) {
            // Example: 3 leading gaps and 10 characters, so trailing gaps start at 13. The range
            // [1,15) adds 2 here and 2 below, then only indices 3 to 12 are scanned.
            gapCount+=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount+=endIndexExclusive-getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal characters are scanned only when '-' belongs to the character set, since
        // otherwise none of them can be a gap.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-']>=0) {
            for(int i=startIndex; i<endIndexExclusive; i++) {
                if(charAt(i)=='-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    /**
     * Bounds are checked only for indices that fall in a gap region. Without end gaps, or inside
     * the internal region, any index returns false unchecked.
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
        if(index >= getTrailingGapsStartIndex()) {
            if(index >= length()) {
                throwIndexOutOfBoundsException(index);
            }
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // The short-circuit means charAt is only consulted for positions that are not end gaps.
        return (isEndGap(index)) || charAt(index)=='-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }

    @Override
    public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }



}
