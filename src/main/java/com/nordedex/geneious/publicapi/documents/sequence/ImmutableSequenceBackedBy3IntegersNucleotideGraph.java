/*
 * Stores a nucleotide sequence with per-residue qualities packed into three int fields, 96 bits in
 * all, and decodes characters, qualities, lengths, end gaps and trims from them. The packing
 * layout is held in static fields: bits per character, bits for the length, whether end gaps and
 * trims exist, and the character set. Every instance of this class therefore shares one layout,
 * set through the *Static setters, while each instance holds only its own three ints. Reads turn a
 * bit position derived from charDataBitOffset into word and bit indices and fetch words through
 * getInt. setHasEndGapsStatic and setNumberOfBitsUsedToStoreLengthStatic both recompute that
 * offset, so it is correct once both have run.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

@SuppressWarnings({"ForLoopReplaceableByForEach", "ArrayEquality"})
class ImmutableSequenceBackedBy3IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    // The three packed words, addressed as indices 0, 1 and 2 by getInt and setInt; a bit position
    // p lives in word p >> 5 at bit p & 31.
    private int data1;
    private int data2;
    private int data3;

    // Layout settings shared by every instance, set through the *Static setters before instances
    // are read.
    private static int numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
    // Has the low numberOfBitsUsedToStoreLength bits set; for example 5 bits give 31.
    private static int lengthMask;
    // First bit of character data: the length field's bits, plus 32 for the leading-gap word when
    // end gaps exist, plus another 32 when each instance stores its total length
    // (lengthOfSequenceIncludingEndGaps == -1).
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // 0 and -1 are markers: -1 means each instance keeps its total length in word 1, while any
    // other nonzero value is the total shared by all instances.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy3IntegersNucleotideGraph() {
    }

    // Only indices 0 to 2 exist, so any bit position computed at 96 or beyond ends in the
    // IllegalArgumentException below.
    public int getInt(int index) {
        switch (index) {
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
           default:
               throw new IllegalArgumentException("invalid index " + index + ". Expected less than 3");
       }
    }

    // Fixed at three words; setNumberOfIntegersOfStorage refuses to change it.
    public int getNumberOfIntegersOfStorage() {
        return 3;
    }

    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    // Every packed value carries a quality above its state index, so qualities are reported for
    // every instance.
    public boolean hasSequenceQualities() {
        return true;
    }

    // No chromatogram data is kept; the chromatogram methods report none or throw.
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

    // Word 1 is read only in the -1 case; with 0 the result is 0 and other values are returned
    // unchanged.
    public int getLengthOfSequenceIncludingEndGaps() {
        if (lengthOfSequenceIncludingEndGaps == 0)
           return 0;
        if (lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
        return lengthOfSequenceIncludingEndGaps;
    }

    // Returns the raw shared setting, markers included, without reading this instance's words.
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    @Override
    public char[] getStates() {
        return characters;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    public java.lang.Object getNamePatternObject() {
        return namePattern;
    }

    @Override
    protected void setCompactNamePatternStatic(Object _namePattern) {
        namePattern = _namePattern;
    }

    // Caches the set's character array so decoding can index it directly with the state part of a
    // packed value.
    public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
        characterSet = _characters;
        characters = _characters.getCharacterSet();
        bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
    }

    @Override
    public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
        numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        for (int i = 0; i < numberOfBitsUsedToStoreLength; i++) {
            lengthMask = lengthMask * 2 + 1;
        }
        // Recomputed here and in setHasEndGapsStatic because the offset depends on both settings.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1)? 32:0);
    }

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps? 32 : 0) + ((hasEndGaps && lengthOfSequenceIncludingEndGaps == -1)? 32:0);
    }

    protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    @Override
    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    // Width of all stored residues, for example 5 residues at 6 bits give 30 bits.
    private int getTotalCharSequenceBits() {
        return getBitsPerCharIncludingQuality() * getInternalSequenceLength();
    }

    // Maps an index in the full sequence onto the stored residues; for example with 2 leading gaps
    // and 5 residues, index 1 gives '-', index 4 reads residue 2 and index 7 gives '-'.
    @Override
    public  char charAt(int index) {
        if (!hasEndGaps())
            return charAtIgnoringEndGaps(index);

		int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return '-';
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return charAtIgnoringEndGaps(index);

        return '-';
    }

	@Override
	public char charAtIgnoringEndGaps(int index) {
		// The packed value is quality * states.length + state index, so when it exceeds the array
		// the remainder drops the quality; for example 4 states and value 22 give state 2.
		int data = getDataForCharAt(index);
		char[] states = characters;
		if (data < states.length) {
			return states[data];
		} else {
			return states[data % states.length];
		}
	}

    /**
     * Fetches data directly from the underlying integers.
     * @param internalStartIndex the index in the internal stored sequence to start getting data from.
     * @param sizeOfDataToGet how much to get.
     * @param characters an array of bytes to write the character data into. May not be null.
     * @param qualities an array of bytes to write the quality data into. May be null. If the sequence does not have qualities those bytes in the array will be set to zero.
     * @param offsetIntoDataArrays  the offset into the passed in arrays to start writing data from.
     */
    @Override
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
        // Returning early also avoids fetching a word for a start position that may lie past the
        // stored data.
        if(sizeOfDataToGet == 0) {
            return;
        }
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        // Works as a streaming reader: currentInteger holds the unread bits of one word shifted
        // down to bit 0, and currentBitsLeft counts them.
        final int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
        int currentIntegerIndex = startingBit >> 5;
        final int startBitOffset = startingBit & 31;

        int currentInteger = getInt(currentIntegerIndex);
        currentInteger >>>= startBitOffset;
        int currentBitsLeft = 32 - startBitOffset;
        // For example 6 bits per character give a mask of 63.
        final int dataMask = (1 << bitsPerChar) - 1;
        final char[] states = getStates();
        final int statesLength = states.length;
        final boolean hasQuality = hasSequenceQualities();

        if(!hasQuality) {
            if(qualities != null) {
                Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    // The value straddles two words: the bits left in this word become its high
                    // part, and the low bitsFromSecondInt bits of the next word are added beneath
                    // them. For example, with 2 bits left and 6 bits per character, 4 bits come
                    // from the next word.
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;

                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                characters[offsetIntoDataArrays++] = (byte) states[thisData];
            }
        } else {
            final boolean useStateMask;
            final int stateMask;
            final int stateBits;
            // With 4, 8 or 16 states the state index fills the low 2, 3 or 4 bits, so a mask and a
            // shift replace the modulo and division used for other sizes.
            if(statesLength == 4) {
                useStateMask = true;
                stateMask = 3;
                stateBits = 2;
            } else if(statesLength == 8) {
                useStateMask = true;
                stateMask = 7;
                stateBits = 3;
            }else if(statesLength == 16) {
                useStateMask = true;
                stateMask = 15;
                stateBits = 4;
            } else {
                useStateMask = false;
                stateMask = 0;
                stateBits = 0;
            }
            for(int i = 0; i < sizeOfDataToGet; i++) {
                int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
                int thisData;
                if(bitsLeftAfterThis >= 0) {
                    thisData = currentInteger & dataMask;
                    currentInteger = currentInteger >>> bitsPerChar;
                    currentBitsLeft = bitsLeftAfterThis;
                } else {
                    final int bitsFromSecondInt = -bitsLeftAfterThis;
                    thisData = currentInteger << bitsFromSecondInt;
                    currentIntegerIndex++;

                    currentInteger = getInt(currentIntegerIndex);
                    currentBitsLeft = 32 - bitsFromSecondInt;
                    thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
                    currentInteger = currentInteger >>> bitsFromSecondInt;
                }
                if(useStateMask) {
                    characters[offsetIntoDataArrays] = (byte) states[thisData & stateMask];
                    if(qualities != null) {
                        // Quality is whatever lies above the state bits, cast to a byte.
                        qualities[offsetIntoDataArrays] = (byte) (thisData >>> stateBits);
                    }

                } else {
                    int quality = 0;
                    // Values below statesLength carry quality 0; larger ones split into quality
                    // and state, with quality capped at 255 to fit a byte. For example 5 states
                    // and value 23 give quality 4 and state 3.
                    if (thisData >= statesLength) {
                        quality = thisData / statesLength;
                        if(quality > 255) {
                            quality = 255;
                        }
                        thisData = thisData % statesLength;
                    }
                    characters[offsetIntoDataArrays] = (byte) states[thisData];
                    if(qualities != null) {
                        qualities[offsetIntoDataArrays] = (byte)quality;
                    }
                }
                offsetIntoDataArrays++;
            }
        }
    }

    // Reads the bitsPerChar bits of one residue, which may straddle two words. For example, with 6
    // bits per character and offset 10, index 4 starts at bit 34 and lies wholly in word 1 from
    // bit 2. Index 3 spans bits 28 to 33, taking 4 bits from word 0 as the high part and the low 2
    // bits of word 1 as the low part.
    int getDataForCharAt(int index) {
        final int bitsPerChar = getBitsPerCharIncludingQuality();
        final int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        final int finishBit = startingBit + bitsPerChar - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 >>>= startingBitOffset;

        if (startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        //else
        assert startingIntIndex == finishIntIndex - 1;
        // Counts the bits taken from the second word, from its bit 0 up to the finish bit.
        final int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    // Same split read as getDataForCharAt, but for any start bit and width; the trim lengths are
    // read with it.
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        final int finishBit = startingBit + numberOfBits - 1;
        final int startingIntIndex = startingBit >>> 5;
        final int finishIntIndex = finishBit >>> 5;
        final int startingBitOffset = startingBit & 31;
        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;

        if(startingIntIndex == finishIntIndex) {
            final int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        //else
        assert startingIntIndex == finishIntIndex - 1;
        final int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    // Trim lengths follow the character data, so this position moves whenever the residue count or
    // bits per character change.
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }

    // Name data follows the two length-sized trim fields when trims exist, or directly follows the
    // character data otherwise.
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims()? getNumberOfBitsUsedToStoreLength() << 1 : 0);
    }

    public int length() {
        if (hasEndGaps())
            return getLengthOfSequenceIncludingEndGaps();
        return getInternalSequenceLength();
    }
    
    // For example 2 leading gaps and 5 residues give 7.
    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    @Override
    public boolean contains(char c) {
        // A '-' is reported whenever end gaps exist, without scanning the residues.
        if (c == '-' && hasEndGaps()) {
            return true;
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A character outside the set cannot be stored, so the scan is skipped.
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return false;                
        }
        final int length = getInternalSequenceLength();
        for(int i = 0; i < length; i++) {
            if(charAtIgnoringEndGaps(i) == c) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int count(char c) {
        int count = 0;
        if(c == '-' && hasEndGaps()) {
            // Full length minus stored residues counts both leading and trailing gaps.
            count += length() - getInternalSequenceLength();
        }
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length || indexByCharacter[c] < 0) {
            return count;
        }

        final int length = getInternalSequenceLength();
        for (int i = 0; i < length; i++) {
            if (charAtIgnoringEndGaps(i) == c) {
                count += 1;
            }
        }
        return count;
    }

    // The internal length sits in the low bits of word 0 without end gaps, word 1 with end gaps,
    // or word 2 when word 1 holds the per-instance total; the mask strips the character bits
    // packed above it in the same word.
    public int getInternalSequenceLength() {
        return getInt(hasEndGaps() ? 
            (lengthOfSequenceIncludingEndGaps == -1 ?
                2 : 1) 
       : 0
       ) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // With end gaps, word 0 holds only the leading-gap count.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps()) {
            return 0;
        }
        // For example a total of 10 with 2 leading gaps and 5 residues leaves 3 trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        // The leading trim is the first length-sized field after the character data.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims()) {
            return 0;
        }
        final int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        // The trailing trim is the second field, one length width further on.
        return getIntegerFromBits(getTrimDataBitOffset() + bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    // End-gap positions have no quality and return Integer.MIN_VALUE; other indices are shifted
    // past the leading gaps as in charAt.
    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (index < 0 || index >= length()) {
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
        }
        if (!hasEndGaps())
            return getSequenceQualityIgnoringEndGaps(index);

        int leadingGapsLength = getLeadingGapsLength();
        if (index < leadingGapsLength)
            return Integer.MIN_VALUE;
        index -= leadingGapsLength;

        int internalLength = getInternalSequenceLength();
        if (index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);

        return Integer.MIN_VALUE;
    }


    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException();
        }
        int data = getDataForCharAt(index);
        // Integer division drops the state index and leaves the quality; for example 4 states and
        // value 22 give 5.
        return data / getStates().length;
    }

    // Returns the character in the low bits with the quality shifted up by 8; for example
    // states[2] with quality 5 gives states[2] + 1280.
    public int getCharAndQualityAtIgnoringEndGaps(final int characterIndex) {
        int result;
        final int data = getDataForCharAt(characterIndex);
        final char[] states = getStates();
        final int statesLength = states.length;
        if (data < statesLength) {
            result = states[data];
        } else {
            result = states[data % statesLength];
        }
        if(hasSequenceQualities()) {
            final int quality = data / statesLength;
            result += (quality << 8);
        }
        return result;
    }

    @Override
    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range lying wholly within the leading or trailing gaps counts every position as a gap.
        if(endIndexExclusive < getLeadingGapsLength() ||
                startIndex >= getTrailingGapsStartIndex()) {
            return endIndexExclusive - startIndex;
        }
        // Otherwise the end-gap parts on each side are counted and the range is clamped to the
        // stored residues.
        if(startIndex < getLeadingGapsLength()) {
            gapCount += getLeadingGapsLength() - startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex()) {
            gapCount += endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }


        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        // A stored '-' can occur only if the character set includes it, so the scan is skipped
        // otherwise.
        if(indexByCharacter['-'] >= 0) {
            for(int i = startIndex; i < endIndexExclusive; i++) {
                if(charAt(i) == '-') {
                    gapCount++;
                }
            }
        }
        return gapCount;
    }

    // Bounds are checked only inside the end-gap branches: without end gaps any index returns
    // false, and an index within the stored residues is not checked.
    public boolean isEndGap(int index) {
        if (!hasEndGaps())
            return false;
        if (index < getLeadingGapsLength()) {
            if (index < 0)
                throwIndexOutOfBoundsException(index);
            return true;
        }
        if (index >= getTrailingGapsStartIndex()) {
            if (index >= length())
                throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // End gaps are tested first, so an out-of-range index in a gap region throws from isEndGap
        // before charAt runs.
        return isEndGap(index) || charAt(index) == '-';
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
