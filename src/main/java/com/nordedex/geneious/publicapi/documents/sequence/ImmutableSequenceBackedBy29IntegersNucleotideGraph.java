/*
 * Holds one immutable nucleotide sequence with per-residue quality in a fixed block of 29 ints,
 * whose bits are counted from the low bit of int 0 upward. The layout lives in static fields set
 * by the setters ending in Static, so every instance of the class shares it: optional end-gap
 * header ints, the internal length in the low bits of the next int, the residues packed at a fixed
 * width, then optional leading and trailing trim lengths, then name data. Readers such as charAt,
 * getData, getSequenceQuality and the trim getters work out a bit offset from that layout and
 * decode with getDataForCharAt or getIntegerFromBits. The static setters have to run before any
 * instance is read, since decoding indexes into the cached state array.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * No chromatogram data is kept here: the chromatogram methods report none or throw, while sequence
 * quality is always reported present.
 */
@SuppressWarnings({"ProhibitedExceptionDeclared", "RedundantThrows", "AssignmentToNull", "ProhibitedExceptionThrown", "UnavailableInvokeIntrinsic"})
class ImmutableSequenceBackedBy29IntegersNucleotideGraph extends ImmutableSequenceImplementation implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    // These 29 ints are the only per-instance storage, 928 bits in all, and are reached only by
    // index 0 to 28 through getInt and setInt.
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


   
    // The layout is static, so each instance of this class decodes its ints with the same length
    // width, bits per residue, end-gap and trim flags, alphabet, name pattern and constructor
    // accessor.
    private static int  numberOfBitsUsedToStoreLength;
    private static int bitsPerCharIncludingQuality;
	private static int lengthMask;
    // Bit where residue data starts. Both setNumberOfBitsUsedToStoreLengthStatic and
    // setHasEndGapsStatic recompute it, because it depends on values that each of them sets.
    private static int charDataBitOffset;
    private static boolean hasEndGaps;
    private static boolean hasTrims;
    // 0 makes the total read as 0, -1 means each instance stores its own total in int 1, and any
    // other value is the total for all instances.
    private static int lengthOfSequenceIncludingEndGaps;
    private static char[] characters;
    private static SequenceCharacterSets.CharacterSet characterSet;
    private static Object namePattern;
    private static Constructor<? extends ImmutableSequenceImplementation> constructor;
    private static ConstructorAccessor constructorAccessor;

    public ImmutableSequenceBackedBy29IntegersNucleotideGraph() {}

    // Any index outside 0 to 28 throws IllegalArgumentException. This covers a bit read that runs
    // past the end of the block.
    public int getInt(int index) {
        switch (index) {
            case 0 : return data1;
            case 1 : return data2;
            case 2 : return data3;
            case 3 : return data4;
            case 4 : return data5;
            case 5 : return data6;
            case 6 : return data7;
            case 7 : return data8;
            case 8 : return data9;
            case 9 : return data10;
            case 10 : return data11;
            case 11 : return data12;
            case 12 : return data13;
            case 13 : return data14;
            case 14 : return data15;
            case 15 : return data16;
            case 16 : return data17;
            case 17 : return data18;
            case 18 : return data19;
            case 19 : return data20;
            case 20 : return data21;
            case 21 : return data22;
            case 22 : return data23;
            case 23 : return data24;
            case 24 : return data25;
            case 25 : return data26;
            case 26 : return data27;
            case 27 : return data28;
            case 28 : return data29;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
    }

    // Same index range and exception as getInt. Writes through here are the only way an instance
    // gets its contents.
    public void setInt(int index, int data) {
        switch (index) {
            case 0 :
                data1 = data;
                return;
            case 1 :
                data2 = data;
                return;
            case 2 :
                data3 = data;
                return;
            case 3 :
                data4 = data;
                return;
            case 4 :
                data5 = data;
                return;
            case 5 :
                data6 = data;
                return;
            case 6 :
                data7 = data;
                return;
            case 7 :
                data8 = data;
                return;
            case 8 :
                data9 = data;
                return;
            case 9 :
                data10 = data;
                return;
            case 10 :
                data11 = data;
                return;
            case 11 :
                data12 = data;
                return;
            case 12 :
                data13 = data;
                return;
            case 13 :
                data14 = data;
                return;
            case 14 :
                data15 = data;
                return;
            case 15 :
                data16 = data;
                return;
            case 16 :
                data17 = data;
                return;
            case 17 :
                data18 = data;
                return;
            case 18 :
                data19 = data;
                return;
            case 19 :
                data20 = data;
                return;
            case 20 :
                data21 = data;
                return;
            case 21 :
                data22 = data;
                return;
            case 22 :
                data23 = data;
                return;
            case 23 :
                data24 = data;
                return;
            case 24 :
                data25 = data;
                return;
            case 25 :
                data26 = data;
                return;
            case 26 :
                data27 = data;
                return;
            case 27 :
                data28 = data;
                return;
            case 28 :
                data29 = data;
                return;
        }
        throw new IllegalArgumentException("invalid index " + index + ". Expected less than 29");
    }

    public int getNumberOfIntegersOfStorage() {
        return 29;
    }

    @Override
    public void setNumberOfIntegersOfStorage(int numberOfIntegers) {
        // The store is fixed at 29 fields, so every resize is refused.
        throw new IllegalArgumentException("Can't set number of integers on non-array backed implementations");
    }

    @Override
    public boolean hasSequenceQualities() {
        return true;
    }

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
        // The static total picks the source: 0 gives 0, -1 defers to this instance's int 1, and
        // any other value is returned as is.
        if (lengthOfSequenceIncludingEndGaps == 0)
            return 0;
        if (lengthOfSequenceIncludingEndGaps == -1)
            return getInt(1);
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getLengthOfSequenceIncludingEndGapsStatic() {
        return lengthOfSequenceIncludingEndGaps;
    }

    @Override
    public int getBitsPerCharIncludingQuality() {
        return bitsPerCharIncludingQuality;
    }

    public char[] getStates() {
        return characters;
    }

    public SequenceCharacterSets.CharacterSet getCharacterSet() {
        return characterSet;
    }

    @Override
    public Object getNamePatternObject() {
        return namePattern;
    }

    @Override protected void setCompactNamePatternStatic(Object _namePattern) {
       namePattern = _namePattern;
    }

	@Override
	public void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet _characters, int _bitsPerCharIncludingQuality) {
		// The char array is cached next to the alphabet because charAtIgnoringEndGaps and getData
		// index straight into it.
		characterSet = _characters;
		characters = _characters.getCharacterSet();
		bitsPerCharIncludingQuality = _bitsPerCharIncludingQuality;
	}

	@Override 
	public void setNumberOfBitsUsedToStoreLengthStatic(int _numberOfBitsUsedToStoreLength) {
		numberOfBitsUsedToStoreLength = _numberOfBitsUsedToStoreLength;
        lengthMask = 0;
        // Builds a mask of the low n bits. For n = 3 the loop gives 1, 3, 7; for n = 32 the
        // wrap-around leaves all bits set.
        for(int i=0; i<numberOfBitsUsedToStoreLength; i++)
            lengthMask = (lengthMask*2)+1;
        // Residues follow the length bits, plus one int for leading gaps when there are end gaps,
        // plus one more int when each instance stores its own total. For example, 20 length bits
        // with end gaps and total -1 gives 20 + 32 + 32 = 84.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);	
	}

    @Override
    public void setHasEndGapsStatic(boolean _hasEndGaps, int _lengthOfSequenceIncludingEndGaps) {
        hasEndGaps = _hasEndGaps;
        lengthOfSequenceIncludingEndGaps = _lengthOfSequenceIncludingEndGaps;
        // Same formula as in the length setter, so the offset comes out right whichever of the two
        // setters runs last.
        charDataBitOffset = getNumberOfBitsUsedToStoreLength() + (hasEndGaps ? 32 : 0) + (hasEndGaps && lengthOfSequenceIncludingEndGaps == -1 ? 32 : 0);
    }

    @Override protected void setHasTrimsStatic(boolean _hasTrims) {
        hasTrims = _hasTrims;
    }

    protected int getCharSequenceDataBitOffset() {
        return charDataBitOffset;
    }

    public boolean hasTrims() {
        return hasTrims;
    }

    // Width of the whole residue block. The trim and name offsets are placed after it.
    private int getTotalCharSequenceBits() {
        return (getBitsPerCharIncludingQuality() * getInternalSequenceLength());
    }


    public char charAt(int index) {
        if(!hasEndGaps())
            return charAtIgnoringEndGaps(index);

        // With end gaps, indices before the leading gaps end or past the internal residues read as
        // '-' without touching the bit store.
        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return '-';
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return charAtIgnoringEndGaps(index);
        return '-';
    }

    // A decoded value is the state index plus quality times the alphabet size, so the remainder
    // gives the state. With 4 states, 122 gives state 122 % 4 = 2.
    public char charAtIgnoringEndGaps(int index) {
        int data = getDataForCharAt(index);
        char[] states = this.characters;
        if(data < states.length) {
            return states[data];
        }
        return states[data % states.length];
    }
    
    
    // Decodes a run of residues in one pass instead of calling getDataForCharAt for each. The
    // current int is kept already shifted so that the next residue sits in its low bits, and
    // currentBitsLeft counts how many of those bits remain. Results are written from
    // offsetIntoDataArrays on, and qualities may be null.
    public void getData(int internalStartIndex, int sizeOfDataToGet, byte[] characters, byte[] qualities, int offsetIntoDataArrays) {
    	if(sizeOfDataToGet==0)
    		return;
    	
		int bitsPerChar = getBitsPerCharIncludingQuality();
		int startingBit = internalStartIndex * bitsPerChar + getCharSequenceDataBitOffset();
		int currentIntegerIndex = startingBit >> 5;//Fast approximation of /32
		int startBitOffset = startingBit & 31;//Fast approximation of %32

		int currentInteger = getInt(currentIntegerIndex);
		currentInteger = currentInteger >>> startBitOffset;
		int currentBitsLeft = 32 - startBitOffset;
		
		// Mask for one residue's bits; for example, 7 bits per residue gives 127.
		int dataMask = (1 << bitsPerChar) - 1;
		char[] states = getStates();
		int statesLength = states.length;
		boolean hasQuality = hasSequenceQualities();

		if (!hasQuality) { // Performance enhancement for sequences without quality information
			// Without quality data, every requested quality slot is zeroed so callers never see
			// stale bytes.
			if(qualities != null) Arrays.fill(qualities, 0, sizeOfDataToGet, (byte)0);
			for(int i=0; i<sizeOfDataToGet; i++) {
				int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
				int thisData;
				if(bitsLeftAfterThis >= 0) {
					thisData = currentInteger & dataMask;
					currentInteger = currentInteger >>> bitsPerChar;
					
					currentBitsLeft = bitsLeftAfterThis;
				} else {
					// A residue split over two ints keeps the first int's bits as its high part.
					// With 5 bits per residue and 2 bits left, those 2 bits are shifted left 3,
					// then the low 3 bits of the next int are added and dropped from it.
					int bitsFromSecondInt = -bitsLeftAfterThis;
					thisData = currentInteger << bitsFromSecondInt;

					currentIntegerIndex++;
					currentInteger = getInt(currentIntegerIndex);
					currentBitsLeft = 32 - bitsFromSecondInt;

					thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
					currentInteger = currentInteger >>> bitsFromSecondInt;

				}
				characters[offsetIntoDataArrays++] = (byte)states[thisData];
			}
		}
		else { // quality information
			boolean useStateMask;
			int stateMask;
			int stateBits;
			// Power-of-two alphabets of 4, 8 or 16 states let state and quality split with a mask
			// and a shift. Other sizes fall back to division below.
			if(statesLength==4) {
				useStateMask = true;
				stateMask = 3;
				stateBits = 2;
			}
			else if(statesLength==8) {
				useStateMask = true;
				stateMask = 7;
				stateBits = 3;
			}
			else if(statesLength==16) {
				useStateMask = true;
				stateMask = 15;
				stateBits = 4;
			}
			else {
				useStateMask = false;
				stateMask = 0;
				stateBits = 0;
			}
			for(int i=0; i<sizeOfDataToGet; i++) {
				int bitsLeftAfterThis = currentBitsLeft - bitsPerChar;
				int thisData;
				if(bitsLeftAfterThis >= 0) {
					thisData = currentInteger & dataMask;
					currentInteger = currentInteger >>> bitsPerChar;
					
					currentBitsLeft = bitsLeftAfterThis;
				} else {
					int bitsFromSecondInt = -bitsLeftAfterThis;
					thisData = currentInteger << bitsFromSecondInt;

					currentIntegerIndex++;
					currentInteger = getInt(currentIntegerIndex);
					currentBitsLeft = 32 - bitsFromSecondInt;

					thisData += currentInteger & ((1 << bitsFromSecondInt) - 1);
					currentInteger = currentInteger >>> bitsFromSecondInt;

				}

				if(useStateMask) {// this is a performance optimisation:
						// statesLength is a power of two, so the modulo and division
						// can be replaced by a mask and a bitshift

					characters[offsetIntoDataArrays] = (byte)states[thisData & stateMask];
					// With 4 states, 122 splits as 122 & 3 = 2 for the state and 122 >>> 2 = 30
					// for the quality.
					if(qualities != null) qualities[offsetIntoDataArrays] = (byte)(thisData >>> stateBits);
				}
				else {
					int quality = 0;
                    // Values below the alphabet size carry quality 0. A larger quotient is capped
                    // at 255 before the byte cast.
                    if (thisData >= statesLength) {
						quality = thisData / statesLength;
						if(quality>255) quality = 255;
						thisData = thisData % statesLength;
					}
					characters[offsetIntoDataArrays] = (byte)states[thisData];
					if(qualities != null) qualities[offsetIntoDataArrays] = (byte)quality;
				}
				offsetIntoDataArrays++;
			}
		}
	}


    // Reads one residue's value, starting at bit index * bitsPerChar + the residue offset. If the
    // value ends in the same int, it is shifted and masked; otherwise the first int's bits become
    // the high part and are joined to the low bits of the next int. For example, 5 bits from bit
    // 30 end at bit 34, so bitsFromSecondInt = (34 & 31) + 1 = 3, and the result is (top 2 bits of
    // int 0 << 3) + the low 3 bits of int 1.
    int getDataForCharAt(int index) {
        int bitsPerChar = getBitsPerCharIncludingQuality();
        int startingBit = index * bitsPerChar + getCharSequenceDataBitOffset();
        int finishBit = startingBit + bitsPerChar - 1;
        int startingIntIndex = startingBit >>> 5;//Fast approximation of /32
        int finishIntIndex = finishBit >>> 5;//Fast approximation of /32
        int startingBitOffset = startingBit & 31;//Fast approximation of %32

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << bitsPerChar) - 1;
            data1 &= dataMask;
            return data1;
        }
        // A value up to 32 bits wide can span at most two ints.
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    // Same two-int decode as getDataForCharAt, but for any start bit and width; the trim getters
    // read through it.
    private int getIntegerFromBits(int startingBit, int numberOfBits) {
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;//Fast approximation of /32
        int finishIntIndex = finishBit >>> 5;//Fast approximation of /32
        int startingBitOffset = startingBit & 31;//Fast approximation of %32

        int data1 = getInt(startingIntIndex);
        data1 = data1 >>> startingBitOffset;
        if(startingIntIndex == finishIntIndex) {
            int dataMask = (1 << numberOfBits) - 1;
            data1 &= dataMask;
            return data1;
        }
        assert startingIntIndex == finishIntIndex-1;
        int bitsFromSecondInt = (finishBit & 31) + 1;
        int data2 = getInt(finishIntIndex);
        data2 &= (1 << bitsFromSecondInt) - 1;
        return (data1 << bitsFromSecondInt) + data2;
    }

    // Trim lengths follow straight after the last residue's bits.
    public int getTrimDataBitOffset() {
        return getCharSequenceDataBitOffset() + getTotalCharSequenceBits();
    }


    // Name data follows the two trim lengths, each as wide as the stored length. With no trims, it
    // follows the residues directly.
    public int getNameDataBitOffset() {
        return getTrimDataBitOffset() + (hasTrims() ? getNumberOfBitsUsedToStoreLength()<<1 : 0);
    }

    // With end gaps, the length counts the leading and trailing gaps as well as the internal
    // residues.
    public int length() {
        if(hasEndGaps())
        {
            return getLengthOfSequenceIncludingEndGaps();
        }
        else
            return getInternalSequenceLength();
    }

    public int getTrailingGapsStartIndex() {
        return getLeadingGapsLength() + getInternalSequenceLength();
    }

    // With end gaps, a '-' is found at once. A character outside the alphabet's index table, or
    // with a negative index there, returns false without a scan. Otherwise only the internal
    // residues are scanned.
    public boolean contains(char c) {
        if(c == '-' && hasEndGaps())
            return true;
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length)
            return false;
        if(indexByCharacter[c] < 0)
            return false;
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++)
        {
            if(charAtIgnoringEndGaps(i) == c)
                return true;
        }
        return false;
    }

    public int count(char c) {
        int count = 0;
        // End gaps add length minus internal length to the count of '-'.
        if(c == '-' && hasEndGaps())
            count+=length()-getInternalSequenceLength();
        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(c < 0 || c >= indexByCharacter.length)
            return count;
        if(indexByCharacter[c] < 0)
            return count;
        int length = getInternalSequenceLength();
        for(int i=0; i<length; i++)
        {
            if(charAtIgnoringEndGaps(i) == c)
                count++;
        }
        return count;
    }

    public int getInternalSequenceLength() {
        // The internal length sits in int 0 without end gaps, in int 1 with them, and in int 2
        // when int 1 holds a per-instance total. Only the low length bits count, because residue
        // bits fill the rest of that int.
        return getInt(hasEndGaps() ? (lengthOfSequenceIncludingEndGaps == -1 ? 2 : 1) : 0) & getLengthMask();
    }

    public int getLeadingGapsLength() {
        if(!hasEndGaps())
            return 0;
        // The leading gap count takes the whole of int 0 when there are end gaps.
        return getInt(0);
    }

    public int getTrailingGapsLength() {
        if(!hasEndGaps())
            return 0;
        // For example, a total of 20 with 3 leading gaps and 12 internal residues leaves 5
        // trailing gaps.
        return getLengthOfSequenceIncludingEndGaps() - getInt(0) - getInternalSequenceLength();
    }

    public int getLeadingTrimLength() {
        if(!hasTrims())
            return 0;
        // Each trim length is as wide as the stored sequence length; the leading trim comes first
        // and the trailing trim right after it.
        return getIntegerFromBits(getTrimDataBitOffset(), getNumberOfBitsUsedToStoreLength());
    }

    public int getTrailingTrimLength() {
        if(!hasTrims())
            return 0;
        int bitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();
        return getIntegerFromBits(getTrimDataBitOffset()+bitsUsedToStoreLength, bitsUsedToStoreLength);
    }

    public int getSequenceLength() {
        return length();
    }

    public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        // The index is checked against the length including end gaps. Positions inside end gaps
        // have no quality and return Integer.MIN_VALUE.
        if(index < 0 || index >= length())
            throw new IndexOutOfBoundsException("Index " + index + " is not in the range 0->" + length());
       if(!hasEndGaps())
            return getSequenceQualityIgnoringEndGaps(index);

        int leadingGapsLength = getLeadingGapsLength();
        if(index < leadingGapsLength)
            return Integer.MIN_VALUE;
        index -= leadingGapsLength;
        int internalLength = getInternalSequenceLength();
        if(index < internalLength)
            return getSequenceQualityIgnoringEndGaps(index);
        return Integer.MIN_VALUE;
    }

    int getSequenceQualityIgnoringEndGaps(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if(!hasSequenceQualities())
            throw new UnsupportedOperationException();
        int data = getDataForCharAt(index);
        // The quality is the quotient of the value by the alphabet size; for example, 122 / 4 =
        // 30.
        return data / getStates().length;
    }

    // Adds the quality, shifted left 8, onto the state char's code. For example, 'G' (71) with
    // quality 30 gives 71 + (30 << 8) = 7751.
    public int getCharAndQualityAtIgnoringEndGaps(int characterIndex) {
        int data = getDataForCharAt(characterIndex);
        char[] states = getStates();
        int statesLength = states.length;
        int result;
        if(data < statesLength)
        {
            result = states[data];
        }
        else
            result = states[data % statesLength];

        if(hasSequenceQualities())
        {
            int quality = data / statesLength;
            result += quality << 8;
        }

        return result;
    }

    public int countGaps(int startIndex, int endIndexExclusive) {
        int gapCount = 0;
        // A range that lies wholly in the leading gaps or wholly past the internal residues is
        // counted in full. Otherwise end-gap overlaps are counted and cut off first. With 3
        // leading gaps and 5 internal residues, countGaps(1, 10) adds 2 + 2 and then scans indices
        // 3 to 7.
        if(endIndexExclusive < getLeadingGapsLength() || startIndex >= getTrailingGapsStartIndex())
            return endIndexExclusive - startIndex;
        if(startIndex < getLeadingGapsLength())
        {
            gapCount+=getLeadingGapsLength()-startIndex;
            startIndex = getLeadingGapsLength();
        }
        if(endIndexExclusive > getTrailingGapsStartIndex())
        {
            gapCount+=endIndexExclusive - getTrailingGapsStartIndex();
            endIndexExclusive = getTrailingGapsStartIndex();
        }
        // Internal '-' characters can only occur if the alphabet indexes '-'; otherwise the scan
        // is skipped.
        if(getCharacterSet().getIndexByCharacterCaseSensitive()['-'] >= 0)
        {
            for(int i=startIndex; i<endIndexExclusive; i++)
            {
                if(charAt(i) == '-')
                    gapCount++;
            }
        }
        return gapCount;
    }

    public boolean isEndGap(int index) {
        // Without end gaps, any index returns false with no bounds check. With them, an
        // out-of-range index throws only when it falls on the gap side.
        if(!hasEndGaps())
            return false;
        if(index < getLeadingGapsLength())
        {
            if(index < 0)
                throwIndexOutOfBoundsException(index);
            return true;
        }
        if(index >= getTrailingGapsStartIndex())
        {
            if(index >= length())
                throwIndexOutOfBoundsException(index);
            return true;
        }
        return false;
    }

    public boolean isGap(int index) {
        // The second test runs only for internal positions, where charAt decodes the stored
        // residue.
        return isEndGap(index) || charAt(index) == '-';
    }

    @Override
    public void setConstructorAccessorStatic(ConstructorAccessor _constructor) {
        constructorAccessor = _constructor;
    }


   @Override public ConstructorAccessor getConstructorAccessorStatic() {
        return constructorAccessor;
    }
}
