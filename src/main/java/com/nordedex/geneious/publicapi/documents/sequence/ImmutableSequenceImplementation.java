/*
 * Stores an immutable sequence by packing its end-gap counts, its internal length, each residue's
 * character index combined with its quality, the trim lengths and a compactly encoded name into
 * consecutive 32-bit words that a subclass holds behind getInt and setInt. Subclasses fix the
 * layout through the abstract getters: the bit offsets, bits per character, and whether end gaps
 * and trims exist. setSequenceData, setTrimData and setCompactName fill a fresh instance, and the
 * name data source decodes bits on the way back out. The editing operations never write to this
 * object: they return this when nothing changes, copy raw words into a new instance from
 * ImmutableSequenceManager with a different layout, or rebuild through createImmutableSequence.
 * Quality arrays cover only the internal sequence between the end gaps, and every edit keeps them
 * aligned with it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jdk.internal.reflect.ConstructorAccessor;

/**
 * Immutable sequence whose data (end gaps, characters with qualities, trims and name) is packed bitwise into
 * integers. Subclasses provide the integer storage and the layout offsets.
 */
public abstract class ImmutableSequenceImplementation extends ImmutableSequence {

    protected ImmutableSequenceImplementation() {}

    /**
     * Writes one 32-bit storage word. When the layout has end gaps, word 0 holds the leading gap
     * count, and word 1 may hold the total length, as set up in setSequenceData.
     */
    protected abstract void setInt(int index, int value);

    protected abstract void setCharactersAndBitsPerCharStatic(SequenceCharacterSets.CharacterSet characterSet, int bitsPerCharIncludingQuality);

    protected abstract void setNumberOfBitsUsedToStoreLengthStatic(int numberOfBitsUsedToStoreLength);

    protected abstract void setHasEndGapsStatic(boolean hasEndGaps, int lengthOfSequenceIncludingEndGaps);

    protected abstract void setHasTrimsStatic(boolean hasTrims);

    protected abstract void setCompactNamePatternStatic(Object compactNamePattern);

    protected abstract int getNumberOfBitsUsedToStoreLength();

    protected abstract boolean hasEndGaps();

    protected abstract boolean hasTrims();

    protected abstract int getLengthOfSequenceIncludingEndGaps();

    /**
     * A value of -1 means the total length including end gaps is stored per instance in word 1.
     * Any other value is a fixed length for this layout, and setSequenceData rejects input of a
     * different length.
     */
    protected abstract int getLengthOfSequenceIncludingEndGapsStatic();

    /**
     * An absolute bit position: bitOffset >> 5 gives the word and bitOffset & 31 gives the bit
     * within it, so offset 45 means word 1, bit 13.
     */
    protected abstract int getCharSequenceDataBitOffset();

    /**
     * Each packed value is characterIndex + quality * numberOfStates and must fit in this many
     * bits.
     */
    protected abstract int getBitsPerCharIncludingQuality();

    protected abstract int getNumberOfIntegersOfStorage();

    protected abstract char[] getStates();

    protected abstract SequenceCharacterSets.CharacterSet getCharacterSet();

    protected abstract Object getNamePatternObject();


    protected abstract boolean hasSequenceQualities();

    CompactString.Pattern getNamePattern() {
        return (CompactString.Pattern) getNamePatternObject();
    }

    protected abstract void setNumberOfIntegersOfStorage(int numberOfIntegersOfStorage);

    protected abstract int getTrimDataBitOffset();

    protected abstract int getNameDataBitOffset();

    /**
     * Fills the storage of a new instance from a character sequence and an optional quality graph.
     * The caller must pick a layout whose end-gap setting matches the input. Character data is
     * ORed into words, so the words it covers must start as zero apart from the length word
     * written first.
     */
    void setSequenceData(SequenceCharSequence charSequence, NucleotideGraph graph) {                        
        int leadingGapsLength = charSequence.getLeadingGapsLength();
        boolean hasEndGaps = leadingGapsLength > 0 || charSequence.getTrailingGapsLength() > 0;
        if(hasEndGaps != hasEndGaps()) {
            throw new IllegalArgumentException();
        }

        int length = charSequence.getInternalSequenceLength();

        // Chooses the word for the internal length: 0 without end gaps, 1 when the total length is
        // fixed by the layout (word 0 = leading gaps), and 2 when the total is stored per instance
        // (word 0 = leading gaps, word 1 = total).
        setInt(hasEndGaps ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0, length);

        int bitsPerChar = getBitsPerCharIncludingQuality();
        // For example, 7 bits per character gives a largest value of 127.
        int maxDataValue = ((1 << bitsPerChar) - 1);
        int currentBitOffset = getCharSequenceDataBitOffset();

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseInsensitive();

        // The buffer is seeded with the length, so the length bits survive when the word holding
        // the first characters is written back, as long as the character data starts in the same
        // word as the length.
        int currentInteger = length;
        int currentIntegerIndex = currentBitOffset >> 5;//Simplify int index
        currentBitOffset &= 31;//Simplify offset in current int

        if(hasEndGaps) {
            setInt(0, leadingGapsLength);
            if(getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                setInt(1, charSequence.length());
            } else {
                // Make sure the stored length is consistent
                if(getLengthOfSequenceIncludingEndGapsStatic() != charSequence.length()) {
                    throw new IllegalArgumentException("getLengthOfSequenceIncludingEndGapsStatic()=" + getLengthOfSequenceIncludingEndGapsStatic() + " charSequence.length()=" + charSequence.length() + " leadingGapsLength=" + leadingGapsLength + " getTrailingGapsLength=" + charSequence.getTrailingGapsLength() + " class=" + getClass());
                }
            }
        }

        // The number of states is the multiplier that separates quality from character index. With
        // 4 states, index 2 and quality 30 the stored value is 2 + 30*4 = 122.
        int numberOfUniqueCharacters = getStates().length;

        // Read straight from the internal sequence when one is available
        CharSequence internalSequence = null;
        // A DefaultSequenceCharSequence exposes its internal characters indexed from 0. Any other
        // input is read through its full coordinates, offset by the leading gaps.
        if(charSequence instanceof DefaultSequenceCharSequence) {
            internalSequence = charSequence.getInternalCharSequence();
        }
        for(int i = 0; i < length;i++) {
            char c;
            if(internalSequence != null) {
                c = internalSequence.charAt(i);
            } else {
                c = charSequence.charAt(leadingGapsLength + i);
            }

            // indexByCharacter is indexed directly by the character, so only values below 128 can
            // be looked up.
            if(c < 0 || c >= 128) {
                throw new IllegalArgumentException("Invalid character " + c);
            }

            int data = indexByCharacter[c];

            if(graph != null) {
                // Quality is looked up at the gapped position, the same coordinate the character
                // came from.
                int quality = graph.getSequenceQuality(leadingGapsLength + i);
                if(quality < 0) {
                    // Negative qualities are stored as zero
                    quality = 0;
                }
                data += quality * numberOfUniqueCharacters;
                if(data > maxDataValue) {
                    throw new IllegalArgumentException("Quality too big: " + quality);
                }
            }

            // If the value fits in the rest of the word it is ORed in at the current bit.
            // Otherwise it is split, for example 7 bits at offset 28: 4 high bits fill bits 28 to
            // 31 and 3 low bits start the next word.
            if(currentBitOffset + bitsPerChar <= 32) {
                // The data fits into the current integer
                data = data << currentBitOffset;
                currentInteger |= data;

                currentBitOffset += bitsPerChar;

                // A word filled exactly is written out at once, so the next character starts at
                // bit 0 of a fresh buffer.
                if(currentBitOffset == 32) {
                    // Empty the buffer
                    setInt(currentIntegerIndex, currentInteger);
                    currentIntegerIndex++;
                    currentBitOffset = 0;
                    currentInteger = 0;
                }
            } else {
                // The data spans two integers: the high bits end the current one, the low bits start the next

                int bitsForFirstInteger = 32 - currentBitOffset;

                int bitsForSecondInteger = bitsPerChar - bitsForFirstInteger;
                // Dropping the low bitsForSecondInteger bits leaves the high part of the value for
                // the word being finished.
                int dataForFirstInteger = data >>> bitsForSecondInteger;

                dataForFirstInteger = dataForFirstInteger << currentBitOffset;
                currentInteger |= dataForFirstInteger;

                // Write out and move to the next integer
                setInt(currentIntegerIndex, currentInteger);
                currentIntegerIndex++;

                // Start the new current int from the remaining bits of the data
                currentInteger = data & ((1 << bitsForSecondInteger)-1);
                currentBitOffset = bitsForSecondInteger;
            }
        }

        // Writes the last partly filled word. A word that ended exactly on a boundary was already
        // written inside the loop.
        if(currentBitOffset > 0) {
            // Flush the buffer
            setInt(currentIntegerIndex, currentInteger);
        }
    }

    /**
     * Stores the leading trim and then the trailing trim as two adjacent fields of
     * getNumberOfBitsUsedToStoreLength() bits each, starting at the trim offset. Both fields must
     * still be zero, because setIntegerInBits ORs into the existing words.
     */
    void setTrimData(int leadingTrimLength, int trailingTrimLength) {
        int trimDataBitOffset = getTrimDataBitOffset();
        int numberOfBitsUsedToStoreLength = getNumberOfBitsUsedToStoreLength();

        setIntegerInBits(trimDataBitOffset, numberOfBitsUsedToStoreLength, leadingTrimLength);
        setIntegerInBits(trimDataBitOffset+numberOfBitsUsedToStoreLength, numberOfBitsUsedToStoreLength, trailingTrimLength);
    }

    /**
     * ORs a value into a bit field of numberOfBits bits starting at an absolute bit, so the field
     * must be clear beforehand. The range check accepts 0 to 2^numberOfBits - 1, for example 0 to
     * 1023 for 10 bits.
     */
    private void setIntegerInBits(int startingBit, int numberOfBits, int value) {
        if(value < 0 || value >= (1 << numberOfBits)) {
            throw new IllegalArgumentException("value=" + value + " which doesn't fit into " + numberOfBits + " bits");
        }
        int finishBit = startingBit + numberOfBits - 1;
        int startingIntIndex = startingBit >>> 5;
        int finishIntIndex = finishBit >>> 5;

        int startingBitOffset = startingBit & 31;
        int data1;
        data1 = getInt(startingIntIndex);

        // Single-word case, for example startingBit 70 with 10 bits: bits 70 to 79 all lie in word
        // 2, so the value is shifted left by 6 and ORed in.
        if(startingIntIndex == finishIntIndex) {
            //Single integer version
            value = value << startingBitOffset;
            setInt(startingIntIndex, data1 | value);
        } else {
            // When the field crosses a word boundary, the low bitsInSecondInt bits of the value go
            // to the bottom of the second word and the remaining high bits go to the first word.
            int bitsInSecondInt = (finishBit & 31)+1;
            int value1 = value >> bitsInSecondInt;
            int value2 = value&((1 << bitsInSecondInt) - 1);

            setInt(startingIntIndex, data1 | value1);

            int data2 = getInt(finishIntIndex);
            setInt(finishIntIndex, data2 | value2);
        }
    }

    /**
     * Writes numberOfDataBits name bits, one at a time from the data source, starting at the name
     * offset, least significant bit first within each word. The pattern must be the very same
     * object as this layout's name pattern, because readers decode the bits with getNamePattern().
     */
    void setCompactName(CompactString compactName, int numberOfDataBits) {
        if(getNamePattern() != compactName.getPattern()) {
            throw new IllegalArgumentException("Pattern doesn't match. getNamePattern=" + getNamePattern() + " compactString.getPattern()=" + compactName.getPattern());
        }


        CompactString.PatternDataSource dataSource = compactName.getDataSource();
        int currentBitIndex = getNameDataBitOffset();
        int currentIntegerIndex = currentBitIndex >>> 5;

        currentBitIndex &= 31;

        // Each word is read before bits are ORed into it, so fields stored earlier in the word the
        // name starts in are kept. A new read happens only after a full word has been written
        // back.
        boolean needToFetchCurrentInteger = true;
        int currentInteger = 0;
        for(int i = 0; i < numberOfDataBits;i++) {
            if(needToFetchCurrentInteger) {
                currentInteger = getInt(currentIntegerIndex);
                needToFetchCurrentInteger = false;
            }
            int bit = dataSource.nextBit();
            currentInteger |= (bit << currentBitIndex);

            currentBitIndex++;
            if(currentBitIndex == 32) {
                currentBitIndex = 0;
                setInt(currentIntegerIndex, currentInteger);
                currentIntegerIndex++;
                needToFetchCurrentInteger = true;
            }
        }
        // Writes the last partial word. If the loop ended exactly on a word boundary, nothing is
        // left to write.
        if(!needToFetchCurrentInteger) {
            // Flush the buffer
            setInt(currentIntegerIndex, currentInteger);
        }
    }

    protected abstract int getInt(int index);

    @Override
    public ImmutableSequence reverseComplement() {
        if(!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling reverseComplement on a protein sequence. Most likely reverse should have been called instead");
        }
        SequenceCharSequence reversedCharSequence = (SequenceCharSequence)SequenceUtilities.reverseComplement(this);
        NucleotideGraph reversedGraph = null;
        if(this instanceof NucleotideGraph) {
            reversedGraph = DefaultNucleotideGraph.reverseComplement((NucleotideGraph)this);
        }

        if(getCharacterSet().reverseComplementSupported() && getNamePattern() != CompactString.EMPTY_STRING.getPattern() && getNamePattern() != CompactString.EMPTY_STRING_REVERSED.getPattern()) {
            // Keeping the same class keeps every offset the same, which is what lets the name
            // words below be copied by index.
            ImmutableSequenceImplementation result = ImmutableSequenceManager.createInstanceWithSameClass(this);
            result.setSequenceData(reversedCharSequence, reversedGraph);

            if(hasTrims()) {
                // Reversing moves the trailing trim to the front, so the trim values are swapped.
                result.setTrimData(getTrailingTrimLength(), getLeadingTrimLength());
            }


            // Copy the name data over and flip its reversed bit

            int nameStart = result.getNameDataBitOffset();
            int nameStartBit = (nameStart & 31);
            int nameStartInt = nameStart >>> 5;

            // When the name starts inside a word, the mask keeps the result's bits below the name,
            // which hold sequence and trim data. The subtraction clears those low bits from this
            // sequence's word, for example bits 0 to 19 when nameStartBit is 20. The addition then
            // acts as an OR as long as the result's name bits are still zero, and the XOR flips
            // bit nameStartBit, the reversed flag.
            if(nameStartBit > 0) {
                // Name starts inside an integer: keep the result's bits before the name and take the name bits from this sequence
                int nonNamePartMask = (1 << nameStartBit)-1;

                int resultValue = result.getInt(nameStartInt);
                int oldValue = getInt(nameStartInt);
                oldValue -= (oldValue&nonNamePartMask);
                resultValue += oldValue;
                resultValue ^= (1 << nameStartBit); //Flip the reversed bit
                result.setInt(nameStartInt, resultValue);
                nameStartInt++;
            }
            // The remaining words are copied whole. When the name starts on a word boundary, the
            // reversed flag is bit 0 of the first copied word.
            int numInts = result.getNumberOfIntegersOfStorage();
            for(int i = nameStartInt; i < numInts;i++) {
                int value = getInt(i);
                if(i == nameStartInt && nameStartBit == 0) {
                    value ^= 1;
                }
                result.setInt(i, value);
            }
            return result;
        } else {
            // Otherwise create a new sequence with the reversed name
            CompactString reversedName = getCompactName().getReversedName();
            // The rebuilt sequence gets the name from getReversedName and swapped trims, so the
            // name still records the reversal.
            return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), reversedName, reversedCharSequence, getTrailingTrimLength(), getLeadingTrimLength(), reversedGraph);
        }
    }

    @Override
    public ImmutableSequence asDna() {
        if(!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling asDna on a protein sequence");
        }
        if(!contains('U')) {
            return this;
        }
        return createCopyWithAlternativeCharSequence((SequenceCharSequence)SequenceUtilities.asDna(this));
    }

    @Override
    public ImmutableSequence asRna() {
        if(!(this instanceof NucleotideSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling asRna on a protein sequence");
        }
        if(!contains('T')) {
            return this;
        }
        return createCopyWithAlternativeCharSequence((SequenceCharSequence)SequenceUtilities.asRna(this));
    }

    private ImmutableSequence createCopyWithAlternativeCharSequence(SequenceCharSequence charSequence) {
        NucleotideGraph graph = null;
        if(this instanceof NucleotideGraph) {
            graph = (NucleotideGraph)this;
        }
        return ImmutableSequenceManager.createImmutableSequence(
                getAlphabet(),
                getCompactName(),
                charSequence,
                getTrailingTrimLength(), getLeadingTrimLength(), graph);
    }


    @Override
    public ImmutableSequence reverse() {
        if(!(this instanceof AminoAcidSequenceDocument)) {
            throw new IllegalStateException("Shouldn't be calling reverse on a nucleotide sequence. Most likely reverseComplement should have been called instead");
        }
        SequenceCharSequence reversedCharSequence = (SequenceCharSequence)CharSequenceUtilities.reverse(this);
        CompactString reversedName = getCompactName().getReversedName();
        return ImmutableSequenceManager.createImmutableSequence(
                getAlphabet(),
                reversedName,
                reversedCharSequence,
                getTrailingTrimLength(), getLeadingTrimLength(), null);
    }

    @Override
    public ImmutableSequence getInternalCharSequence() {
        if(!hasEndGaps()) {
            return this;
        }

        ImmutableSequenceImplementation newSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithEndGaps(this, 0, 0);
        // Copy all of the data that follows the end gap data

        int storageSize = getNumberOfIntegersOfStorage();
        int newStorageSize = newSequence.getNumberOfIntegersOfStorage();
        if(newStorageSize == storageSize-1) {
            for(int i = 0; i < newStorageSize;i++) {
                newSequence.setInt(i, getInt(i+1));
            }
        } else if(newStorageSize == storageSize-2) {
            for(int i = 0; i < newStorageSize;i++) {
                newSequence.setInt(i, getInt(i+2));
            }
        } else {
            throw new IllegalStateException("newStorageSize=" + newStorageSize + " storageSize=" + storageSize);
        }
        return newSequence;
    }

    /**
     * @return the name associated with this sequence
     */
    public String getName() {
        // The name is decoded lazily from the packed bits through the pattern on each call.
        return getNamePattern().toString(getNameDataSource());
    }

    /**
     * Each call returns a fresh reader starting at the first name bit. It caches the current word
     * and counts bits read relative to the name offset, and skipBits moves the count forward
     * without reading.
     */
    private CompactString.PatternDataSource getNameDataSource() {
        return new CompactString.PatternDataSource() {

            int currentBit = 0;
            int nameDataBitOffset = getNameDataBitOffset();
            int currentInt = 0;
            int currentIntIndex = -1;

            @Override
            public void skipBits(int numberOfBits) {
                currentBit += numberOfBits;
            }

            @Override
            public byte nextBit() {
                // For example, with a name offset of 100, the sixth read uses bit 105, which is
                // word 3, bit 9.
                int actualBit = currentBit + nameDataBitOffset;
                currentBit++;
                int actualIntegerIndex = actualBit >>> 5;

                if(actualIntegerIndex != currentIntIndex) {
                    currentInt = getInt(actualIntegerIndex);
                    currentIntIndex = actualIntegerIndex;
                }
                int dataOffset = actualBit & 31;
                return (byte)((currentInt & (1 << dataOffset)) != 0 ? 1 : 0);
            }

            @Override
            public int getNumberOfBitsRead() {
                return currentBit;
            }
        };
    }

    /**
     * Reads one bit at an absolute bit position, using the same word and bit split as the name
     * reader.
     */
    private byte getBit(int bitIndex) {
        int dataIndex = bitIndex >>> 5;
        int dataOffset = bitIndex & 31;
        int data = getInt(dataIndex);
        return (byte)((data & (1 << dataOffset)) != 0 ? 1 : 0);
    }

    /**
     * Uses two separate readers because each one starts at bit 0: the first measures how many bits
     * the name needs, and the second supplies them to create.
     */
    private CompactString getCompactName() {
        CompactString.Pattern pattern = getNamePattern();
        int bitsRequired = pattern.getBitsRequired(getNameDataSource());
        return pattern.create(bitsRequired, getNameDataSource());
    }

    @Override
    public boolean isReversed() {
        CompactString.Pattern namePattern = getNamePattern();
        if(namePattern == CompactString.EMPTY_STRING.getPattern()) {
            return false;
        }
        if(namePattern == CompactString.EMPTY_STRING_REVERSED.getPattern()) {
            return true;
        }

        return getBit(getNameDataBitOffset()) == 1;
    }

    /**
     * Shared in place of null gap arrays in insertGaps, so the loops there need no null checks.
     */
    private static int[] EMPTY_INT_ARRAY = new int[0];

    @Override
    public ImmutableSequence removeGaps() {
        if(!contains('-')) {
            return this;
        }

        int[] indexByCharacter = getCharacterSet().getIndexByCharacterCaseSensitive();
        if(indexByCharacter['-'] < 0) {
            // '-' can't be represented as a character of this type.
            return createCopyWithAdjustedEndGaps(0, 0);
        }

        int internalSequenceLength = getInternalSequenceLength();
        // The count covers only gaps between the end-gap regions, so the new internal length is
        // the internal length minus internal gaps, which are the only gaps kept in the character
        // data.
        int internalGapCount = countGaps(getLeadingGapsLength(), getTrailingGapsStartIndex());
        int[] internalQualities = getInternalQualities();

        int newInternalLength = internalSequenceLength - internalGapCount;
        char[] newChars = new char[newInternalLength];
        int[] newQualities = internalQualities != null ? new int[newInternalLength] : null;
        int length = getInternalSequenceLength();
        int newIndex = 0;
        for(int i = 0; i < length;i++) {
            char c = charAtIgnoringEndGaps(i);
            if(c == '-') {
                continue;
            }
            newChars[newIndex] = c;
            if(newQualities != null) {
                newQualities[newIndex] = internalQualities[i];
            }
            newIndex++;
        }
        String chars = new String(newChars);
        SequenceCharSequence newSequenceCharSequence = SequenceCharSequence.withTerminalGaps(0, chars, 0);
        return createCopyWithCharSequence(newSequenceCharSequence, newQualities);
    }

    @Override
    public ImmutableSequence insertGaps(int leadingGapsLength, int trailingGapsLength, int[] internalGapPositions, int[] internalGapSizes) {
        if(leadingGapsLength < 0 || trailingGapsLength < 0) {
            throw new IllegalArgumentException("leadingGapsLength=" + leadingGapsLength + " trailingGapsLength=" + trailingGapsLength);
        }
        if(internalGapPositions == null) {
            internalGapPositions = EMPTY_INT_ARRAY;
        }
        if(internalGapSizes == null) {
            internalGapSizes = EMPTY_INT_ARRAY;
        }
        if(internalGapPositions.length != internalGapSizes.length) {
            throw new IllegalArgumentException("internalGapPositions.length=" + internalGapPositions.length + " and internalGapSizes.length=" + internalGapSizes.length);
        }
        if(leadingGapsLength == 0 && trailingGapsLength == 0 && internalGapPositions.length == 0) {
            // Nothing to do
            return this;
        }

        int internalSequenceLength = getInternalSequenceLength();
        int newLeadingGapsLength = getLeadingGapsLength() + leadingGapsLength;
        int newTrailingGapsLength = getTrailingGapsLength() + trailingGapsLength;

        // With no internal characters, the sequence is all gap, so all its gaps are kept as
        // leading gaps.
        if(internalSequenceLength == 0) {
            // Merge the trailing gap into the leading one
            newLeadingGapsLength += newTrailingGapsLength;
            newTrailingGapsLength = 0;
        }

        if(internalGapPositions.length == 0) {
            return createCopyWithAdjustedEndGaps(newLeadingGapsLength, newTrailingGapsLength);
        }

        int previousPosition = 0;
        int totalGapsLength = 0;
        for(int i = 0; i < internalGapPositions.length;i++) {
            int position = internalGapPositions[i];
            if(position < 1 || position >= internalSequenceLength || position < previousPosition) {
                throw new IllegalArgumentException("Gap positions must be increasing and between 1 and " + (internalSequenceLength-1) + ". Got " + Arrays.toString(internalGapPositions));
            }
            if(internalGapSizes[i] <= 0) {
                throw new IllegalArgumentException("Gap sizes must be positive. Got " + Arrays.toString(internalGapSizes));
            }
            totalGapsLength += internalGapSizes[i];
            previousPosition = position;
        }

        int[] internalQualities = getInternalQualities();
        char[] newChars = new char[internalSequenceLength + totalGapsLength];
        int[] newQualities = internalQualities != null ? new int[internalSequenceLength + totalGapsLength] : null;
        int indexInCharSequence = 0;
        int indexInPositions = 0;
        int indexInNewChars = 0;
        while(indexInCharSequence < internalSequenceLength) {
            // Every run whose position is at or before the current character is emitted before
            // that character, so a run at position p lands between internal characters p-1 and p.
            while(indexInPositions < internalGapPositions.length && internalGapPositions[indexInPositions] <= indexInCharSequence) {
                for(int i = 0; i < internalGapSizes[indexInPositions];i++) {
                    if(internalQualities != null) {
                        // A gap's quality is the mean of its two neighbours, for example 30 and 20
                        // give 25. The index is at least 1 here because positions start at 1.
                        newQualities[indexInNewChars] = (internalQualities[indexInCharSequence-1] + internalQualities[indexInCharSequence]) / 2;
                    }
                    newChars[indexInNewChars++] = '-';
                }
                indexInPositions++;
            }
            if(internalQualities != null) {
                newQualities[indexInNewChars] = internalQualities[indexInCharSequence];
            }
            newChars[indexInNewChars++] = charAtIgnoringEndGaps(indexInCharSequence++);
        }
        while(indexInPositions < internalGapPositions.length) {
            for(int i = 0; i < internalGapSizes[indexInPositions];i++) {
                if(internalQualities != null) {
                    newQualities[indexInNewChars] = (internalQualities[indexInCharSequence-1] + internalQualities[indexInCharSequence]) / 2;
                }
                newChars[indexInNewChars++] = '-';
            }
            indexInPositions++;
        }

        String chars = new String(newChars);
        SequenceCharSequence newSequenceCharSequence = SequenceCharSequence.withTerminalGaps(newLeadingGapsLength, chars, newTrailingGapsLength);
        return createCopyWithCharSequence(newSequenceCharSequence, newQualities);
    }

    @Override
    public ImmutableSequence insert(int index, CharSequence charSequence) {
        if(index < 0 || index > length()) {
            throw new IndexOutOfBoundsException("insert index " + index + " out of bounds. Expected between 0 and " + length());
        }
        if(charSequence.length() == 0) {
            // Nothing to insert
            return this;
        }

        if(CharSequenceUtilities.isAllGaps(charSequence) && (index <= getLeadingGapsLength() || index >= getTrailingGapsStartIndex())) {
            int newLeadingGapsLength = getLeadingGapsLength();
            int newTrailingGapsLength = getTrailingGapsLength();
            if(index <= getLeadingGapsLength()) {
                newLeadingGapsLength += charSequence.length();
            } else if(index >= getTrailingGapsStartIndex()) {
                newTrailingGapsLength += charSequence.length();
            }
            return createCopyWithAdjustedEndGaps(newLeadingGapsLength, newTrailingGapsLength);
        }
        SequenceCharSequence newCharSequence = asDefaultSequenceCharSequence().insert(index, charSequence);
        int[] qualities = getInternalQualities();
        int[] newQualities = qualities;
        // 40 is used only when there are no existing qualities to copy from a neighbour.
        int insertedQuality = 40;
        if(qualities != null) {
            SequenceCharSequence insertedCharSequence = SequenceCharSequence.valueOf(charSequence);
            if(index <= getLeadingGapsLength()) {
                // Inserting real characters inside the leading gaps turns the gaps after the
                // insertion point into internal gaps, so they need qualities too. For example,
                // with 5 leading gaps, inserting "AC" at index 2 leaves 2 leading gaps and grows
                // the internal part by 2 + 3 = 5, all filled with the first quality.
                int extraLength = insertedCharSequence.length() + (isAllGaps() ? 0 : getLeadingGapsLength() - newCharSequence.getLeadingGapsLength());
                newQualities = new int[qualities.length + extraLength];
                if(qualities.length > 0) {
                    insertedQuality = qualities[0];
                }
                Arrays.fill(newQualities, insertedQuality);
                System.arraycopy(qualities, 0, newQualities, extraLength, qualities.length);
            } else if(index >= getTrailingGapsStartIndex()) {
                // The same idea at the end: trailing gaps before the insertion point become
                // internal and take the last quality.
                int extraLength = insertedCharSequence.length() + (getTrailingGapsLength() - newCharSequence.getTrailingGapsLength());
                newQualities = new int[qualities.length + extraLength];
                if(qualities.length > 0) {
                    insertedQuality = qualities[qualities.length - 1];
                }
                Arrays.fill(newQualities, insertedQuality);
                System.arraycopy(qualities, 0, newQualities, 0, qualities.length);
            } else {
                int extraLength = insertedCharSequence.length();
                newQualities = new int[qualities.length + extraLength];
                int insertIndex = index - getLeadingGapsLength();
                if(qualities.length > 0) {
                    if(insertIndex == 0) {
                        insertedQuality = qualities[0];
                    } else if(insertIndex == qualities.length) {
                        insertedQuality = qualities[qualities.length - 1];
                    } else {
                        // An insertion between two characters takes the mean of their qualities,
                        // for example [10,30] at insertIndex 1 gives 20.
                        insertedQuality = (qualities[insertIndex - 1] + qualities[insertIndex]) / 2;
                    }
                }
                Arrays.fill(newQualities, insertedQuality);
                System.arraycopy(qualities, 0, newQualities, 0, insertIndex);
                System.arraycopy(qualities, insertIndex, newQualities, insertIndex + extraLength, qualities.length - insertIndex);
            }
        }

        return createCopyWithCharSequence(newCharSequence, newQualities);

    }

    @Override
    public ImmutableSequence delete(int deletionBegin, int deletionEnd) {
        if(deletionBegin < 0 || deletionEnd > length()) {
            throw new IndexOutOfBoundsException("deletionBegin=" + deletionBegin + " deletionEnd=" + deletionEnd + " but expected between 0 and " + length());
        }
        if(deletionEnd < deletionBegin) {
            throw new IllegalArgumentException("deletionBegin=" + deletionBegin + " deletionEnd=" + deletionEnd);
        }
        if(deletionEnd == deletionBegin) {
            // Nothing to do
            return this;
        }

        int leadingGapsLength = getLeadingGapsLength();
        int trailingGapsLength = getTrailingGapsLength();
        if(deletionEnd > leadingGapsLength && deletionBegin < getTrailingGapsStartIndex()) {
            SequenceCharSequence newCharSequence = asDefaultSequenceCharSequence().delete(deletionBegin, deletionEnd);
            int[] qualities = getInternalQualities();
            int[] newQualities = qualities;
            if(qualities != null) {
                int numberOfBasesToDelete = deletionEnd - deletionBegin;
                // The part of the range inside the leading gaps removes no qualities. For example,
                // with 3 leading gaps, deleting [1,5) removes 2 gaps and 2 bases, and the range
                // becomes [0,2) in internal coordinates.
                if(deletionBegin < leadingGapsLength) {
                    int numberOfLeadingGapsToDelete = deletionEnd <= leadingGapsLength ? numberOfBasesToDelete : leadingGapsLength - deletionBegin;
                    numberOfBasesToDelete -= numberOfLeadingGapsToDelete;
                    deletionBegin = 0;
                    deletionEnd -= leadingGapsLength;
                    leadingGapsLength -= numberOfLeadingGapsToDelete;
                } else {
                    deletionBegin -= leadingGapsLength;
                    deletionEnd -= leadingGapsLength;
                }
                // Any part of the range past the last quality lies in the trailing gaps and
                // likewise removes no qualities.
                if(deletionEnd > qualities.length) {
                    int numberOfTrailingGapsToDelete = deletionBegin >= qualities.length ? numberOfBasesToDelete : deletionEnd - qualities.length;
                    deletionEnd -= numberOfTrailingGapsToDelete;
                    numberOfBasesToDelete -= numberOfTrailingGapsToDelete;
                    trailingGapsLength -= numberOfTrailingGapsToDelete;
                }
                newQualities = new int[qualities.length - numberOfBasesToDelete];
                System.arraycopy(qualities, 0, newQualities, 0, deletionBegin);
                System.arraycopy(qualities, deletionEnd, newQualities, deletionBegin, qualities.length - deletionEnd);

                // An all-gap result keeps no internal characters, so it has no qualities.
                if(newCharSequence.isAllGaps()) {
                    newQualities = new int[0];
                } else {
                    // If the sequence returned by delete reports more leading or trailing gaps
                    // than remain from the original, internal gaps have become end gaps, so their
                    // qualities are removed as well.
                    int newLeadingGaps = newCharSequence.getLeadingGapsLength() - leadingGapsLength;
                    if(newLeadingGaps > 0) {
                        newQualities = removeStartOfArray(newQualities, newLeadingGaps);
                    }
                    int newTrailingGaps = newCharSequence.getTrailingGapsLength() - trailingGapsLength;
                    if(newTrailingGaps > 0) {
                        newQualities = removeEndOfArray(newQualities, newTrailingGaps);
                    }
                }
            }
            return createCopyWithCharSequence(newCharSequence, newQualities);
        }
        int newLeadingGapsLength = leadingGapsLength;
        int newTrailingGapsLength = getTrailingGapsLength();
        if(deletionEnd <= leadingGapsLength) {
            newLeadingGapsLength -= (deletionEnd - deletionBegin);
        } else if(deletionBegin >= getTrailingGapsStartIndex()) {
            newTrailingGapsLength -= (deletionEnd - deletionBegin);
        }
        return createCopyWithAdjustedEndGaps(newLeadingGapsLength, newTrailingGapsLength);
    }

    /**
     * Returns a new array without the first numberOfElementsToRemove entries.
     */
    private int[] removeStartOfArray(int[] array, int numberOfElementsToRemove) {
        int[] newArray = new int[array.length - numberOfElementsToRemove];
        System.arraycopy(array, numberOfElementsToRemove, newArray, 0, array.length - numberOfElementsToRemove);
        return newArray;
    }

    /**
     * Returns a new array without the last numberOfElementsToRemove entries.
     */
    private int[] removeEndOfArray(int[] array, int numberOfElementsToRemove) {
        int[] newArray = new int[array.length - numberOfElementsToRemove];
        System.arraycopy(array, 0, newArray, 0, array.length - numberOfElementsToRemove);
        return newArray;
    }

    @Override
    public ImmutableSequence subSequence(int start, int end) {
        if(start > end || start < 0 || end > length()) {
            throw new IllegalArgumentException("start=" + start + " end=" + end + " and length=" + length());
        }
        if(start == 0 && end == length()) {
            // Nothing to do
            return this;
        }

        if(start <= getLeadingGapsLength() && end >= getTrailingGapsStartIndex()) {
            // trim the gap regions
            int newLeadingGapsLength = getLeadingGapsLength() - start;
            int newTrailingGapsLength = getTrailingGapsLength() - (length() - end);
            return createCopyWithAdjustedEndGaps(newLeadingGapsLength, newTrailingGapsLength);
        }

        return delete(end, length()).delete(0, start);
    }

    private SequenceDocument.Alphabet getAlphabet() {
        // The alphabet is decided only by whether this object implements
        // NucleotideSequenceDocument.
        return this instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    @Override
    public ImmutableSequence createCopyWithNewName(String newName) {
        if(getNamePattern().isStandardPattern() && newName.equals(getName())) {
            return this;
        }
        NucleotideGraph nucleotideGraph = this instanceof NucleotideGraph ? (NucleotideGraph)this : null;
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), CompactString.createCompactStringFromStandardPatterns(newName), this, getLeadingTrimLength(), getTrailingTrimLength(), nucleotideGraph);
    }

    @Override
    public ImmutableSequence createCopyWithNameSuffix(String nameSuffix) {
        CompactString.Pattern namePattern = getNamePattern();
        if(namePattern.isStandardPattern()) {
            String newName = getName();
            boolean isReversed = getName().endsWith(" (reversed)");
            if(isReversed) {
                newName = newName.substring(0, newName.length() - " (reversed)".length());
            }
            newName += nameSuffix;
            if(isReversed) {
                newName += " (reversed)";
            }
            return createCopyWithNewName(newName);
        }
        CompactString.Pattern newNamePattern = namePattern.getNameExtensionPattern(nameSuffix);

        ImmutableSequenceImplementation newSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithNameNewPattern(this, newNamePattern);

        // Copy all of the data
        int numberOfIntegers = getNumberOfIntegersOfStorage();
        for(int i = 0; i < numberOfIntegers;i++) {
            newSequence.setInt(i, getInt(i));
        }
        return newSequence;
    }

    /**
     * The qualities must match the new internal length exactly. They are wrapped in a
     * QualityOnlyGraph placed at the new leading-gap offset. The copy keeps the name and sets both
     * trims to 0.
     */
    private ImmutableSequence createCopyWithCharSequence(SequenceCharSequence newCharSequence, int[] qualities) {
        NucleotideGraph nucleotideGraph = null;
        if(qualities != null) {
            if(qualities.length != newCharSequence.getInternalSequenceLength()) {
                throw new IllegalStateException("qualities.length=" + qualities.length + " newCharSequence.getInternalSequenceLength()=" + newCharSequence.getInternalSequenceLength());
            }
            nucleotideGraph = new QualityOnlyGraph(qualities, newCharSequence.getLeadingGapsLength(), newCharSequence.length());
        }
        return ImmutableSequenceManager.createImmutableSequence(getAlphabet(), getCompactName(), newCharSequence, 0, 0, nucleotideGraph);
    }

    private SequenceCharSequence asDefaultSequenceCharSequence() {
        // Builds a plain character sequence with the same end gaps, so delete and insert can work
        // on ordinary characters.
        return SequenceCharSequence.withTerminalGaps(getLeadingGapsLength(), getInternalCharSequence().toString(), getTrailingGapsLength());
    }

    private int getDataOffsetAfterEndGapData() {
        // The number of header words before the internal length: 0, 1 or 2, chosen by the same
        // rule as in setSequenceData.
        return hasEndGaps() ? (getLengthOfSequenceIncludingEndGapsStatic() == -1 ? 2 : 1) : 0;
    }

    /**
     * Everything after the header is copied word for word, then the new header is written. The new
     * layout is chosen for the new end-gap lengths, so its header may be larger or smaller than
     * this one.
     */
    private ImmutableSequence createCopyWithAdjustedEndGaps(int newLeadingGapsLength, int newTrailingGapsLength) {
        ImmutableSequenceImplementation newSequence = ImmutableSequenceManager.getImmutableSequenceInstanceWithEndGaps(this, newLeadingGapsLength, newTrailingGapsLength);

        int copyFrom = getDataOffsetAfterEndGapData();
        int copyTo = newSequence.getDataOffsetAfterEndGapData();
        int numberOfIntegers = getNumberOfIntegersOfStorage();
        while(copyFrom < numberOfIntegers) {
            newSequence.setInt(copyTo, getInt(copyFrom));
            copyFrom++;
            copyTo++;
        }

        if(newSequence.hasEndGaps()) {
            newSequence.setInt(0, newLeadingGapsLength);
            if(newSequence.getLengthOfSequenceIncludingEndGapsStatic() == -1) {
                // For example, 2 leading gaps, 3 trailing gaps and 10 internal characters give a
                // total of 15.
                int newSequenceLengthIncludingEndGaps = newLeadingGapsLength + newTrailingGapsLength + getInternalSequenceLength();
                newSequence.setInt(1, newSequenceLengthIncludingEndGaps);
            }
        }
        return newSequence;
    }


    public String getSequenceString() {
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        // This object is its own character sequence, so no copy is made.
        return this;
    }

    /**
     * The packed storage keeps no annotations, fields, URN, date or description, so these
     * accessors return constants.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return Collections.emptyList();
    }

    public boolean isCircular() {
        return false;
    }

    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String fieldCodeName) {
        return null;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public abstract void setConstructorAccessorStatic(ConstructorAccessor constructorAccessor);

    public abstract ConstructorAccessor getConstructorAccessorStatic();

}
