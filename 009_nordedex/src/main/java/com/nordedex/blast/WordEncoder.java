/*
 * Turns sequence characters into integer word codes: the constructor builds tables mapping any
 * byte to a canonical symbol and to one or more state indices, and a word of wordSize bases
 * becomes a base-alphabetSize number with the first base most significant. encode and
 * reverseComplement produce canonical byte arrays, encodeAt codes one window (expanding ambiguity
 * codes into every combination) and encodeNext updates that buffer when the window slides one
 * base. encodeWithScores, expandWord and addNeighbours add similar words by score, by single
 * substitution or by up to two mismatches. excludeSequence stores mask patterns that isAllowed
 * tests words against.
 */
package com.nordedex.blast;

import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.WordBuffer;

import java.util.Set;

import javax.annotation.Nonnull;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class WordEncoder {

    private final int wordSize;
    /**
     * Number of sequence positions one word covers; larger than wordSize only with third-base
     * skipping.
     */
    private final int span;
    private final int alphabetSize;
    /**
     * Indexed by character: one state index for an alphabet symbol, several for an ambiguity code,
     * null for anything else.
     */
    private final int[][] positionsByChar = new int[256][];
    /**
     * Indexed by raw byte after folding through symbolTable, so lower case and unknown characters
     * share the states of their canonical symbol.
     */
    private final int[][] statesByByte = new int[256][];
    /**
     * The single state index of each byte, or -1 for ambiguous, unknown or gap bytes; lets the
     * fast paths test a base with one lookup.
     */
    private final int[] singleStateByByte = new int[256];
    /**
     * Maps each byte to its canonical (as written in the factory, upper-case) symbol; unmapped
     * bytes become unknownSymbol and '-' stays '-'.
     */
    private final byte[] symbolTable = new byte[256];
    /**
     * Same as symbolTable but keeps the input's case for symbols and ambiguity codes.
     */
    private final byte[] symbolTableWithGaps = new byte[256];
    private final int numWords;
    /**
     * alphabetSize^(wordSize-1), the weight of the first base in a word.
     */
    private final int highOrderMultiplier;
    /**
     * Bit offset of the first base when each base takes 2 bits, or -1 when the alphabet is not
     * four letters.
     */
    private final int shiftBits;
    private final char[] symbols;
    private final String alphabetName;
    private final char unknownSymbol;
    private final boolean nucleotide;
    private final int multiplicity;
    private boolean skipThirdBase;

    public int getWordSize() {
        return wordSize;
    }

    private WordEncoder(String name, int wordSize, String symbolChars, char unknownSymbol, String ambiguityChars, boolean nucleotide, int multiplicity, boolean skipThirdBase) {
        this.unknownSymbol = unknownSymbol;
        this.nucleotide = nucleotide;
        this.multiplicity = multiplicity;
        this.skipThirdBase = skipThirdBase;
        // Skipping reads bases in pairs (two read, one skipped), so an odd word size cannot be
        // laid out.
        if(skipThirdBase && wordSize % 2 != 0) {
            throw new IllegalArgumentException("Word size must be even for third base skipping");
        }
        this.wordSize = wordSize;
        // With skipping, span covers the read pairs plus the skipped bases between them: wordSize
        // 4 reads offsets 0, 1, 3, 4, so span = 4 + 2 - 1 = 5.
        this.span = skipThirdBase ? wordSize + wordSize / 2 - 1 : wordSize;
        this.alphabetName = name;
        this.symbols = symbolChars.toCharArray();
        this.alphabetSize = symbolChars.length();


        // Every byte first maps to the unknown symbol; only gaps, alphabet symbols and ambiguity
        // codes are overridden below.
        for(int i=0; i<256; i++) {
            symbolTableWithGaps[i] = (byte)unknownSymbol;
            symbolTable[i] = (byte)unknownSymbol;
        }
        symbolTable['-'] = (byte)'-';
        symbolTableWithGaps['-'] = ('-');

        int multiple = 1;
        for(int i=0; i<wordSize; i++) {

            // Checked before multiplying so numWords fits in an int: for four nucleotides wordSize
            // 15 gives 4^15 = 2^30 but 16 throws; for the 23-symbol protein alphabet 6 is the
            // largest accepted size.
            if (multiple > (Integer.MAX_VALUE / alphabetSize))   // detect integer overflow.
                throw new IllegalArgumentException("word size is too large (alphabetSize ^ wordSize is too big)");

            multiple *= alphabetSize;
        }
        this.numWords = multiple;

        // Subtracted, times the outgoing state, when the first base leaves the window in
        // encodeNext.
        highOrderMultiplier = multiple / alphabetSize;

        // Four states fit in 2 bits, so the first base sits at bit 2*wordSize-2, e.g. bit 4 for
        // wordSize 3; -1 makes encodeNext use multiplication instead of shifts.
        if(alphabetSize == 4) {
            this.shiftBits = wordSize * 2 - 2;
        } else {
            this.shiftBits = -1;
        }

        // Both cases of a symbol map to the symbol as written in symbolTable, keep their case in
        // symbolTableWithGaps, and get that symbol's single state index.
        for(int i=0; i<symbols.length; i++) {
            char symbol = symbols[i];
            symbolTable[Character.toLowerCase(symbol)] = (byte)symbol;
            symbolTable[Character.toUpperCase(symbol)] = (byte)symbol;
            symbolTableWithGaps[Character.toLowerCase(symbol)] = (byte)Character.toLowerCase(symbol);
            symbolTableWithGaps[Character.toUpperCase(symbol)] = (byte)Character.toUpperCase(symbol);

            positionsByChar[Character.toLowerCase(symbol)] = new int[] {i};
            positionsByChar[Character.toUpperCase(symbol)] = new int[] {i };
        }

        // U and u are read as T so RNA encodes like DNA; symbolTable['t'] already holds the
        // canonical 'T'.
        if(nucleotide) {
            symbolTable['U'] = symbolTable['t'];
            symbolTable['u'] = symbolTable['t'];

            symbolTableWithGaps['u'] = symbolTableWithGaps['t'];
            symbolTableWithGaps['U'] = symbolTableWithGaps['T'];
        }

        // The unknown symbol is prepended so it is treated like an ambiguity code and expands to
        // every canonical state.
        ambiguityChars = unknownSymbol + ambiguityChars;

        for(int i=0; i<ambiguityChars.length(); i++) {
            char c = ambiguityChars.charAt(i);
            Set<? extends State> statesSet;
            if(nucleotide) {
                NucleotideState state = Nucleotides.getState(c);
                statesSet = state.getCanonicalStates();
            } else {
                statesSet = AminoAcids.getState(c).getCanonicalStates();
            }


            int[] positions = new int[statesSet.size()];
            int j=0;
            // Each canonical state's code letter is folded through symbolTable to an alphabet
            // symbol whose position must already exist; e.g. nucleotide R gives A and G, so
            // positionsByChar['R'] holds 0 and 2 in set iteration order.
            for (State state1 : statesSet) {
                char associated = state1.getCode().charAt(0);
                int[] associatedPositions = positionsByChar[symbolTable[associated]];
                if(associatedPositions == null) {
                    throw new IllegalStateException("state1=" + state1);
                }
                assert associatedPositions.length == 1;
                positions[j++] = associatedPositions[0];
            }
            positionsByChar[c] = positions;
            

            symbolTable[Character.toLowerCase(c)] = (byte)c;
            symbolTable[Character.toUpperCase(c)] = (byte)c;
            symbolTableWithGaps[Character.toLowerCase(c)] = (byte)Character.toLowerCase(c);
            symbolTableWithGaps[Character.toUpperCase(c)] = (byte)Character.toUpperCase(c);
        }

        // Runs after every symbol and ambiguity code is registered so each byte, including lower
        // case and U, resolves to its canonical symbol's states; a gap or a byte with several
        // states gets -1.
        for(int i=0; i<symbolTable.length; i++) {
            int[] positions = positionsByChar[symbolTable[i]];
            statesByByte[i] = positions;
            if(positions != null && positions.length == 1) {
                singleStateByByte[i] = positions[0];
            } else {
                singleStateByByte[i] = -1;
            }
        }
    }
    
    public int getSpan() {
        return span;
    }

    public boolean isSkippingThirdBase() {
        return skipThirdBase;
    }

    /**
     * Writes every word code for the window at start into buffer and returns it; size 0 means the
     * window produced no words. For circular sequences positions past the end wrap to the
     * beginning.
     */
    public WordBuffer encodeAt(byte[] bases, int start, WordBuffer buffer, boolean isCircular) {
        WordBuffer wordBuffer = buffer;
        // Linear nucleotide windows with no ambiguous base are coded in one 2-bit pass; that
        // helper reads start..start+span-1 without wrapping, so it is used only for non-circular
        // input.
        if(this.nucleotide && !isCircular) {
            int word = encodeUnambiguousWord(bases, start);
            if(word != -1) {
                wordBuffer.size = 1;
                wordBuffer.words[0] = word;
                return wordBuffer;
            }
        }

        // For words of 8 or more, a window in which every base is ambiguous, unknown or a gap
        // yields no words instead of being expanded.
        if(this.wordSize >= 8 && isUnambiguousRange(bases, start, isCircular) ) {
            wordBuffer.size = 0;
            return wordBuffer;
        }

        wordBuffer.size = 1;
        wordBuffer.words[0] = 0;
        boolean skip = false;
        int p = start;
        for(int i=0; i<wordSize; i++, p++) {
            while (isCircular && p >= bases.length) {
                p -= bases.length;
            }
            byte b = bases[p];
            int[] states = statesByByte[b];
            if(states.length == 1) {
                int state = states[0];
                for(int j=0; j<wordBuffer.size; j++) {
                    wordBuffer.words[j] = wordBuffer.words[j] * this.alphabetSize + state;
                }
            } else {
                // Expansion multiplies the word count by the number of states; if that exceeds the
                // buffer's capacity the window yields no words, e.g. two N bases already need 16
                // slots.
                if(wordBuffer.size * states.length > wordBuffer.words.length) {
                    wordBuffer.size = 0;
                    return wordBuffer;
                }
                // Descending k writes the copies into blocks at and above size first and
                // overwrites words[j] last, after it was read: for one word w and states {0,2},
                // words[1] = w*4+2, then words[0] = w*4+0. An earlier ambiguous base therefore
                // varies fastest across the buffer, which encodeNext depends on.
                for(int j=0; j<wordBuffer.size; j++) {
                    for(int k=states.length-1; k >= 0; k--) {
                        wordBuffer.words[j + k * wordBuffer.size] = wordBuffer.words[j] * this.alphabetSize + states[k];
                    }
                }
                wordBuffer.size = wordBuffer.size * states.length;
            }
            // After every second read base one extra position is skipped, matching the layout
            // counted in span.
            if(skipThirdBase) {
                if(skip) {
                    p++;
                }
                skip = !skip;
            }
        }
        return wordBuffer;
    }

    /**
     * Returns the 2-bit packed word, or -1 at the first base without a single state; the shift
     * equals multiplying by four, so the code matches the general path for the four-letter
     * alphabet.
     */
    private int encodeUnambiguousWord(byte[] bases, int start) {
        int word = 0;
        int end = start + span;
        boolean skip = false;
        for(int i=start; i<end; i++) {
            byte b = bases[i];
            int state = singleStateByByte[b];
            if(state == -1) {
                return -1;
            }
            word = (word << 2) + state;
            if(skipThirdBase) {
                if(skip) {
                    i++;
                }
                skip = !skip;
            }

        }
        return word;
    }
    /**
     * Parallel buffers filled by excludeSequence and read by isAllowed: entry i pairs a bit mask
     * with the value the masked word must equal.
     */
    private final WordBuffer maskWords = new WordBuffer(0);
    private final WordBuffer valueWords = new WordBuffer(0);

    /**
     * Adds up to two mask patterns, 2 bits per base, for the given bases: the forward one aligned
     * to the end of a word and the reverse complement aligned to its start.
     */
    public void excludeSequence(CharSequence sequence) throws DocumentOperationException {
        if(skipThirdBase) {
            throw new IllegalStateException("addNucleotideWordSuffixToOnlyUse is not compatible for use with skipEveryThirdBase");
        }
        byte[] bytes = encode(sequence);
        int mask = 0;
        int value = 0;
        int antiMask = 0;
        int antiValue = 0;
        // Unambiguous bases set mask bits 11 and their state; other bases leave 00 so they match
        // anything. For wordSize 4 and "AC": mask 1111, value 0001, i.e. words ending in AC.
        for(int i=0; i<bytes.length; i++) {
            byte b = bytes[i];
            int state = singleStateByByte[b];
            mask <<= 2;
            value <<= 2;
            if(state != -1) {
                value += state;
                mask += 3;
            }
        }
        // Reverse complement built base by base from the end: "AC" gives G then T, antiMask 1111,
        // antiValue 1011.
        for(int i=bytes.length-1; i>=0; i--) {
            byte b = complementTable[bytes[i]];
            int state = singleStateByByte[b];
            antiMask <<= 2;
            antiValue <<= 2;
            if(state != -1) {
                antiValue += state;
                antiMask += 3;
            }
        }
        // Shifting by wordSize minus the pattern length moves it to the word's first bases: for
        // "AC" with wordSize 4 that is two shifts, giving mask 11110000 and value 10110000, words
        // starting with GT.
        for(int i=0; i<this.wordSize-bytes.length; i++) {
            antiMask <<= 2;
            antiValue <<= 2;
        }

        // A pattern of only ambiguous bases has mask 0 and would match every word, so it is not
        // stored.
        if(mask != 0) {
            maskWords.add(mask);
            valueWords.add(value);
        }
        if(antiMask != 0) {
            maskWords.add(antiMask);
            valueWords.add(antiValue);
        }
    }

    /**
     * True only when at least one pattern is stored and the word matches none of them; with no
     * patterns stored every word returns false.
     */
    public boolean isAllowed(int encodedWord) {
        if(maskWords.size == 0) {
            return false;
        }
        for(int i=0; i<maskWords.size; i++) {
            if((encodedWord & maskWords.words[i]) == valueWords.words[i]) {
                return false;
            }
        }
        return true;

    }


    /**
     * True when no base in the span has a single state, i.e. every position is ambiguous, unknown
     * or a gap; positions wrap for circular input.
     */
    private boolean isUnambiguousRange(byte[] encodedSequence, int start, boolean isCircular) {
        int end = start + span;
        for(int i=start; i<end; i++) {
            int p = i;
            while (isCircular && p >= encodedSequence.length) {
                p -= encodedSequence.length;
            }
            byte b = encodedSequence[p];
            if(singleStateByByte[b] != -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Slides the window one base right, reusing buffer from the window that began at prevStart-1;
     * prevStart is the new start. The outgoing index does not wrap, so prevStart must be at least
     * 1. An empty buffer is recomputed with encodeAt, and third-base skipping is rejected.
     */
    public WordBuffer encodeNext(WordBuffer buffer, byte[] encodedSequence, int prevStart, boolean isCircular) {
        if(skipThirdBase) {
            throw new IllegalStateException();
        }

        if(shiftBits >= 0) {
            return encodeNextShifted(buffer, encodedSequence, prevStart, isCircular);
        }

        if(buffer.size == 0) {
            return encodeAt(encodedSequence, prevStart, buffer, isCircular);
        }

        WordBuffer wordBuffer = buffer;
        int outgoingPosition = prevStart-1;
        byte outgoing = encodedSequence[outgoingPosition];
        int[] outStates = statesByByte[outgoing];
        if(outStates.length == 1) {
            int outState = outStates[0];
            for(int i=0; i<buffer.size; i++) {
                buffer.words[i] = buffer.words[i] - highOrderMultiplier*outState;
            }
        } else {
            // Because the outgoing base varies fastest, every n-th word holds its first state;
            // keeping those and subtracting that state's weight leaves one word per combination of
            // the remaining bases. For an outgoing R with four words, words 0 and 2 are kept and
            // size becomes 2.
            int newEnd = buffer.size / outStates.length;
            for(int i=0; i<newEnd; i++) {
                int outState = outStates[0];
                wordBuffer.words[i] = wordBuffer.words[i * outStates.length] - highOrderMultiplier * outState;
            }
            wordBuffer.size = newEnd;
        }

        // The new last base; wraps for circular sequences.
        int incomingPosition = prevStart + wordSize - 1;
        while (isCircular && incomingPosition >= encodedSequence.length) {
            incomingPosition -= encodedSequence.length;
        }

        byte incoming = encodedSequence[incomingPosition];
        int[] inStates = statesByByte[incoming];
        if(inStates.length == 1) {
            int inState = inStates[0];
            for(int i=0; i<wordBuffer.size; i++) {
                wordBuffer.words[i] = wordBuffer.words[i] * alphabetSize + inState;
            }
        } else {
            // Same capacity rule as encodeAt: too many combinations yields an empty buffer, which
            // the next call recomputes from scratch.
            if(wordBuffer.size * inStates.length > wordBuffer.words.length) {
                wordBuffer.size = 0;
                return wordBuffer;
            }
            for(int i=0; i<wordBuffer.size; i++) {
                for(int j=inStates.length-1; j >= 0; j--) {
                    wordBuffer.words[i + j * wordBuffer.size] = wordBuffer.words[i] * alphabetSize + inStates[j];
                }
            }
            wordBuffer.size = wordBuffer.size * inStates.length;
        }
        return wordBuffer;
    }

    /**
     * Same steps as encodeNext using 2-bit shifts: for wordSize 3, shiftBits is 4, so an outgoing
     * G (state 2) subtracts 2 << 4 = 32 = 2 * 16, the same as 2 * highOrderMultiplier.
     */
    private WordBuffer encodeNextShifted(WordBuffer buffer, byte[] encodedSequence, int prevStart, boolean isCircular) {
        if(buffer.size == 0) {
            return encodeAt(encodedSequence, prevStart, buffer, isCircular);
        }
        WordBuffer wordBuffer = buffer;
        int outgoingPosition = prevStart-1;
        byte outgoing = encodedSequence[outgoingPosition];
        int[] outStates = statesByByte[outgoing];
        if (outStates.length == 1) {
            int outState = outStates[0];
            for (int i = 0; i < buffer.size; i++) {
                buffer.words[i] -= outState << shiftBits;
            }
        } else {
            int newEnd = buffer.size / outStates.length;
            for (int i = 0; i < newEnd; i++) {
                int outState = outStates[0];
                wordBuffer.words[i] = wordBuffer.words[i * outStates.length] - (outState << shiftBits);
            }
            wordBuffer.size = newEnd;
        }
        int incomingPosition = prevStart + wordSize - 1;
        while (isCircular && incomingPosition >= encodedSequence.length) {
            incomingPosition -= encodedSequence.length;
        }
        byte incoming = encodedSequence[incomingPosition];
        int[] inStates = statesByByte[incoming];
        if(inStates.length == 1) {
            int inState = inStates[0];
            for(int i=0; i<wordBuffer.size; i++) {
                wordBuffer.words[i] = (wordBuffer.words[i] << 2) + inState;
            }
        } else {
            if(wordBuffer.size * inStates.length > wordBuffer.words.length) {
                wordBuffer.size = 0;
                return wordBuffer;
            }
            for(int i=0; i<wordBuffer.size; i++) {
                for(int j=inStates.length-1; j >= 0; j--) {
                    wordBuffer.words[i + j * wordBuffer.size] = (wordBuffer.words[i] << 2) + inStates[j];
                }
            }
            wordBuffer.size = wordBuffer.size * inStates.length;
        }


        return wordBuffer;
    }

    public int getNumWords() {
        return numWords;
    }

    public String getName() {
        return alphabetName;
    }

    /**
     * True only if no byte is a gap and each byte already equals its table image; with symbolTable
     * a lower-case 'a' fails because it maps to 'A', while the gap table accepts it.
     */
    private boolean isValidSequence(byte[] bytes, boolean allowGaps) {
        byte[] table = allowGaps ? symbolTableWithGaps : symbolTable;
        for (byte b : bytes) {
            if(b == '-' || table[b] != b) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text that is not already an ImmutableSequence has its gaps removed and is wrapped as a
     * nucleotide or amino-acid sequence with an empty name.
     */
    public ImmutableSequence toImmutableSequence(CharSequence charSequence) {
        if(charSequence instanceof ImmutableSequence) {
            return ((ImmutableSequence) charSequence).removeGaps();
        }
        SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(charSequence));
        return ImmutableSequence.createImmutableSequence(nucleotide ? new DefaultNucleotideSequence("", sequenceCharSequence) : new DefaultAminoAcidSequence("", sequenceCharSequence), true);
    }


    public byte[] encode(CharSequence symbols) throws DocumentOperationException {
        return encode(symbols, false);
    }

    /**
     * Returns one byte per non-gap character mapped through the table: canonical symbols by
     * default, case kept when allowGaps is set. Every path drops '-', so gaps never appear in the
     * result.
     */
    public byte[] encode(CharSequence symbols, boolean allowGaps) throws DocumentOperationException {

        final byte[] table = allowGaps ? symbolTableWithGaps : this.symbolTable;

        if(symbols instanceof ImmutableSequence) {
            ImmutableSequence sequence = (ImmutableSequence)symbols;
            // The array is sized from length minus gaps; the assert checks the loop filled exactly
            // that many.
            int numBaseEquivalents = sequence.length() - sequence.count('-');
            byte[] bytes = allocateBytes(numBaseEquivalents);

            int p = 0;
            int numInternalBases = sequence.getInternalSequenceLength();
            for(int i=0; i < numInternalBases; i++) {
                char c = sequence.charAtIgnoringEndGaps(i);
                if(c != '-') {
                    byte b = table[c];
                    bytes[p++] = b;
                }
            }
            assert p == numBaseEquivalents;
            return bytes;
        }
        if(symbols instanceof SequenceCharSequence) {
            symbols = ((SequenceCharSequence)symbols).getInternalCharSequence();
        }
        // A byte-backed sequence that is already canonical and gap-free is returned from getBytes
        // directly, skipping the copy.
        if(symbols instanceof ByteBackedCharSequence) {
            byte[] bytes = ((ByteBackedCharSequence)symbols).getBytes();
            if(isValidSequence(bytes, allowGaps)) {
                return bytes;
            }
        }

        final int length = symbols.length();
        final CharSequence text = symbols;

        // Sequences over one million characters are mapped in parallel blocks; any gap discards
        // the result and the serial path below runs instead.
        if(length > 1000000) {
            // Encode large sequences in parallel blocks; falls back to the serial path if a gap is found
            final boolean[] hasGap = new boolean[] {false};
            final byte[] bytes = allocateBytes(length);
            // At least 16 tasks even on machines with fewer processors.
            int numThreads = Math.max(16, MultiThreadedTask.getNumberOfProcessors());
            new MultiThreadedTask<Void>(numThreads) {
                @Override
                public Void run(int threadIndex, int totalNumThreads) {
                    // Ceiling division covers every index: length 1,000,001 over 16 tasks gives
                    // blocks of 62,501, and the last block, starting at 937,515, is clipped to the
                    // length.
                    int blocksize = ((length + totalNumThreads - 1) / totalNumThreads);
                    int firstIndex = threadIndex * blocksize;
                    int lastIndex = (threadIndex+1)*blocksize;
                    if(lastIndex > length) {
                        lastIndex = length;
                    }

                    for(int i=firstIndex; i<lastIndex; i++) {
                        char c = text.charAt(i);
                        // Each task writes only its own index range; a gap stops that task and
                        // sets the shared flag so the caller falls back.
                        if(c == '-') {
                             hasGap[0] = true;
                            return null;
                        } else {
                            byte b = table[c];
                            bytes[i] = b;
                        }
                    }
                    return null;
                }
            }.run();
            if(!hasGap[0]) {
                return bytes;
            }
        }

        // Serial path: drops gaps and maps the remaining characters, sizing the array from the gap
        // count.
        int numBaseEquivalents = symbols.length() - CharSequenceUtilities.count('-', symbols);
        final byte[] bytes = allocateBytes(numBaseEquivalents);

        int p = 0;
        for(int i=0; i < symbols.length(); i++) {
            char c = symbols.charAt(i);
            if(c != '-') {
                byte b = table[c];
                bytes[p++] = b;
            }
        }
        assert p == numBaseEquivalents;
        return bytes;
    }

    @Nonnull
    private static byte[] allocateBytes(int length) throws DocumentOperationException {
        try {
            return new byte[length];
        }
        catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Indexed by byte; filled for characters below 128 that jebl knows as nucleotide states,
     * keeping the input's case, and 0 elsewhere.
     */
    private static byte[] complementTable = new byte[65535];

    static {
        char MAX = 128;
        for (char i = 0; i < MAX; i++) {
            if(i < 128) {
                NucleotideState state = Nucleotides.getState(i);
                if (state != null) {
                    char comp = Nucleotides.getComplementaryState(state).getCode().charAt(0);
                    complementTable[i] = (byte) (Character.isUpperCase(i) ? Character.toUpperCase(comp) : Character.toLowerCase(comp));
                }
            }
        }
    }

    public static byte complement(byte b) {
        return complementTable[b];
    }

    /**
     * Writes the complement of symbols[i] at the mirrored index and folds it through symbolTable,
     * so "ACg" becomes T, G, c, then canonical T, G, C, reversed to "CGT".
     */
    public byte[] reverseComplement(byte[] symbols) throws DocumentOperationException {
        byte[] result;
        try {
            result = new byte[symbols.length];
            for (int i = 0; i < symbols.length; i++) {
                int index = symbols.length - 1 - i;
                result[index] = symbolTable[complementTable[symbols[i]]];
            }
        }
        catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage());
        }
        return result;
    }

    /**
     * @param wordBufferOut the words will be written to this WordBuffer.size will be set
     *                      to the number of words written
     */
    public WordBuffer encodeWithScores(byte[] encodedSequence, int index, WordBuffer wordBufferOut, Scores matrix, float scoreThreshold, boolean isCircular) {
        // Starts with the exact words; a zero threshold or a window with no words returns them
        // unchanged.
        WordBuffer result = encodeAt(encodedSequence, index, wordBufferOut, isCircular);
        if(scoreThreshold == 0 || result.size == 0) {
            return result;
        }
        // The window is read without wrapping, and its characters serve as row indices into the
        // score matrix.
        String s = new String(encodedSequence, index, wordSize);

        float[] bestPossibleRemainder = new float[wordSize];
        float cScore = scoreThreshold;
        float max;

        final char[] charValues = s.toCharArray();
        // Walking from the last position back, bestPossibleRemainder[i] becomes the threshold
        // minus the best scores still available after i: threshold 10 with row maxima 5 and 4
        // gives 10 at position 1 and 6 at position 0.
        for (int i = wordSize - 1; i >= 0; i--) {
            bestPossibleRemainder[i] = cScore;
            max = Float.MIN_VALUE;
            for (int j=0; j<alphabetSize; j++) {
                float matrixScore = matrix.score[charValues[i]][symbols[j]];
                if (matrixScore > max) {
                    max = matrixScore;
                }
            }

            cScore -= max;
        }

        // A single exact word is kept at words[0]; searchWords skips producing it again. Several
        // exact words are cleared and replaced by the search results.
        if(result.size != 1) {
            result.clear();
        } 
        // The buffer's full capacity caps how many words the search may add.
        searchWords(0, 0f, 0, bestPossibleRemainder, charValues, matrix, result, result.words.length);
        return result;


    }

    /**
     * Recursively enumerates the words whose score against the given characters can still reach the threshold.
     */
    private void searchWords(int position, float score, int wordInt, float[] bestPossibleRemainder, char[] charValues, Scores matrix, WordBuffer wordBufferOut, int bufferLength) {
        // A complete word is added only while there is room and it differs from words[0], so the
        // exact word kept earlier is not repeated.
        if (position == wordSize) {
            if (wordBufferOut.size < bufferLength && (wordBufferOut.size < 1 || wordBufferOut.words[0] != wordInt)) {
                wordBufferOut.add(wordInt);
            }
            return;
        }
        for (int i = 0; i < alphabetSize; i++) {
            float delta = matrix.score[charValues[position]][symbols[i]];
            // Prunes a letter when the score so far plus its score cannot reach the threshold even
            // with the best remaining letters.
            if (score + delta < bestPossibleRemainder[position]) {
                continue;
            }
            // Appends the letter index as the least significant digit, matching encodeAt's
            // first-base-most-significant order.
            int wi = wordInt * alphabetSize + i;  // write letter of word to last location
            searchWords(position + 1, score + delta, wi, bestPossibleRemainder, charValues, matrix, wordBufferOut, bufferLength);

        }
    }

    public static WordEncoder createNucleotide(int wordSize) {
        return createNucleotide(wordSize, 1);
    }

    public static WordEncoder createNucleotide(int wordSize, int multiplicity) {
        return createNucleotide(wordSize, multiplicity, false);
    }

    public static WordEncoder createNucleotide(int wordSize, int multiplicity, boolean skipThirdBase) {
        assert multiplicity >= 1;
        // Four bases with N as unknown; the listed ambiguity codes expand into their canonical
        // bases.
        return new WordEncoder("Nucleotide", wordSize, "ACGT", 'N', "RYMWSKBDHVI", true, multiplicity, skipThirdBase);
    }

    public static WordEncoder createProtein(int wordSize) {
        // Protein words use X as unknown and expand B, Z and J; third-base skipping is never
        // enabled here.
        return new WordEncoder("Protein", wordSize, "GAPVILFMSCTNQHYWDEKRUO*", 'X', "BZJ", false, 1, false);
    }

    /**
     * Stored from the factory and only returned here.
     */
    public int getMultiplicity() {
        return multiplicity;
    }
    
    public WordBuffer createExpandedWordStorage() {
        return new WordBuffer(getExpandedWordCount());
    }

    private int getExpandedWordCount() {
        // Original word plus one per other letter at each position that may vary: nucleotide
        // wordSize 6 has radius 2, so positions 2 and 3 vary and the count is 3 * 2 + 1 = 7.
        return (alphabetSize-1) * Math.max(0, wordSize - getExpansionRadius() * 2) + 1;
    }

    private int getExpansionRadius() {
        if(wordSize >= 6) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Fills the buffer with word followed by every single substitution outside the expansion
     * radius; the buffer's length must equal the expected count, which createExpandedWordStorage
     * guarantees.
     */
    public void expandWord(WordBuffer expandedWords, int word) {
        int expansionRadius = getExpansionRadius();
        int requiredSize = getExpandedWordCount();
        if(expandedWords.words.length != requiredSize) {
            throw new IllegalArgumentException("expandedWords should habv been created using createExpandedWordStorage");
        }
        expandedWords.words[0] = word;
        if(requiredSize == 1) {
            return;
        }
        int remainder = word;
        int multiplier = 1;
        int numExpandedWords = 1;
        // i counts digits from the least significant (the last base); remainder % alphabetSize is
        // that base's state and multiplier its weight, so the first and last radius bases never
        // change.
        for(int i=0; i<wordSize; i++, remainder /= alphabetSize, multiplier *= alphabetSize) {
            if(i >= expansionRadius && i < wordSize - expansionRadius) {
                int mod = remainder % alphabetSize;
                int baseNumber = word - multiplier * mod;
                for(int j=0; j<alphabetSize; j++) {
                    if(j == mod) {
                        continue;
                    }
                    expandedWords.words[numExpandedWords++] = baseNumber + (multiplier * j);
                }
            }
        }
        assert numExpandedWords == expandedWords.words.length;
        expandedWords.size = numExpandedWords;
    }

    /**
     * Assumes nucleotides
     *  For each word, try each possible position, look for mismatches in that position
     *  For each mismatch, for each position look for mismatches
     *  Add the results
     * @param outsideOnly  add results that do not match in the restrict zone
     */
    public void addNeighbours(WordBuffer neighbourhood, WordBuffer unexpandedWords, int maxMismatches, int startRestrictZone, int endRestrictZone, boolean outsideOnly) {
        // Copies the input words into neighbourhood, then adds every word differing in one
        // position, or in two when maxMismatches is 2, within the allowed positions. Only the
        // four-letter 2-bit layout is supported, and more than two mismatches is rejected when
        // there are words.
        if(alphabetSize != 4) {
            throw new IllegalStateException();
        }
        if(maxMismatches > 2 && unexpandedWords.size > 0) {
            throw new IllegalArgumentException();
        }
        neighbourhood.ensureCapacity(unexpandedWords.size);
        System.arraycopy(unexpandedWords.words, 0, neighbourhood.words, 0, unexpandedWords.size);
        neighbourhood.size = unexpandedWords.size;

        if(maxMismatches <= 0) {
            return;
        }


        // Positions vary in [startRestrictZone, wordSize - endRestrictZone), or in
        // [endRestrictZone, wordSize - startRestrictZone) with outsideOnly; for wordSize 8, start
        // 2, end 1 that is positions 2 to 6 or 1 to 5.
        int lowestVaryBitCutOff = Math.max(outsideOnly ? endRestrictZone : 0,
                                           outsideOnly ? 0 : startRestrictZone);
        int highestVaryBitCutOff = Math.min(outsideOnly ? wordSize : wordSize - endRestrictZone,
                                            outsideOnly ? wordSize - startRestrictZone : wordSize);
        for(int w=0; w<unexpandedWords.size; w++) {
            int word = neighbourhood.words[w];
            int shiftedWord = word;
            int leastSignificantBitPos = 0;
            // i is a base position from the word's start, and leastSignificantBitPos,
            // 2*(wordSize-1-i), is that base's bit offset.
            for(int i=wordSize-1; i>=lowestVaryBitCutOff; i--) {
                if(i < highestVaryBitCutOff) {

                    int restMask = shiftedWord & 0x03;
                    // Clearing the current base's 2 bits gives a base value to which each other
                    // letter is added.
                    int startValue = word - (restMask << leastSignificantBitPos);

                    for (int j = 0; j < 4; j++) {
                        if(j == restMask) {
                            continue;
                        }
                        int neighbour = startValue + (j << leastSignificantBitPos);
                        neighbourhood.add(neighbour);

                        // The second mismatch is placed only at positions before i, so each pair
                        // of positions is visited once; n varied positions give 3n single and
                        // 9n(n-1)/2 double neighbours per word, e.g. 15 + 90 for n = 5.
                        if (maxMismatches != 1) {
                            int shiftedWord2 = neighbour;
                            int leastSignificantBitPos2 = 0;
                            for (int i2 = wordSize - 1; i2 >= lowestVaryBitCutOff; i2--) {
                                if (i2 < i) {
                                    int restMask2 = shiftedWord2 & 0x03;
                                    int startValue2 = neighbour - (restMask2 << leastSignificantBitPos2);

                                    for (int j2 = 0; j2 < 4; j2++) {
                                        if (j2 == restMask2) {
                                            continue;
                                        }
                                        int neighbour2 = startValue2 + (j2 << leastSignificantBitPos2);
                                        neighbourhood.add(neighbour2);
                                    }
                                }
                                shiftedWord2 >>= 2;
                                leastSignificantBitPos2 += 2;
                            }
                        }
                    }
                }
                shiftedWord >>= 2;
                leastSignificantBitPos += 2;
            }
        }
    }


    public boolean isNucleotide() {
        return nucleotide;
    }

    public char getUnknownSymbol() {
        return unknownSymbol;
    }
}
