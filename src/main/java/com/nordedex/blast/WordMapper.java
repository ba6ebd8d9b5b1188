package com.nordedex.blast;

import com.nordedex.core.blast.NucleotideMapper;
import com.nordedex.core.blast.ProteinMapper;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntArray;

import java.util.Arrays;

import jebl.evolution.align.scores.Scores;

/**
 * Codes each letter by its alphabet index and each word as a base-alphabetSize number.
 */
public class WordMapper{

    public static WordMapper nucleotideMapper(int wordLength) {
        return new NucleotideMapper(wordLength);
    }

    public static WordMapper proteinMapper(int wordLength) {
        return new ProteinMapper(wordLength);
    }

    public WordMapper(String collectionName, int wordLength, String alphabet)
    {
        this.wordLength = wordLength;
        this.alphabet = alphabet.toCharArray();
        alphabetSize = alphabet.length();

        // Any character outside the alphabet maps to -1.
        for(int i = 0; i < 256; i++)
            codeTable[i] = -1;

        // This is alphabetSize to the power wordLength and must fit in an int. With 20 letters,
        // words can be at most 7 letters long.
        wordCount = 1;
        for(int i = 0; i < wordLength; i++)
            wordCount *= alphabetSize;

        for(int i = 0; i < this.alphabet.length; i++)
        {
            char letter = this.alphabet[i];
            // Both cases get the same code.
            codeTable[Character.toLowerCase(letter)] = i;
            codeTable[Character.toUpperCase(letter)] = i;
            setAmbiguity(letter, String.valueOf(letter));
        }
    }

    /**
     * The largest number of words one position of a sequence may stand for through ambiguous
     * letters; words standing for more are left out.
     */
    private static final int MAXIMUM_AMBIGUITY = 16;

    /**
     * The most words a word and its similar words give when a similarity threshold is used.
     */
    private static final int MAXIMUM_SIMILAR_WORDS = 100;

    /**
     * For each normalized letter, the alphabet indices it stands for; null for letters that
     * stand for none (gaps, unknown characters).
     */
    private final int[][] ambiguities = new int[128][];

    /**
     * Lets the symbol (either case) stand for each of the given alphabet letters.
     */
    protected final void setAmbiguity(char symbol, String letters) {
        int[] codes = new int[letters.length()];
        for(int i = 0; i < codes.length; i++)
            codes[i] = codeTable[letters.charAt(i)];
        ambiguities[Character.toUpperCase(symbol)] = codes;
        ambiguities[Character.toLowerCase(symbol)] = codes;
    }

    public int getWordSize() {
        return wordLength;
    }

    public int getNumberOfWords() {
        return wordCount;
    }

    public int getMaximumAmbiguity() {
        return MAXIMUM_AMBIGUITY;
    }

    /**
     * @return the sequence as upper case ASCII bytes, one per character, so positions stay those
     * of the sequence; other characters become '?'
     */
    public byte[] asNormalizedSequence(CharSequence sequence) {
        byte[] bytes = new byte[sequence.length()];
        for(int i = 0; i < bytes.length; i++) {
            char c = Character.toUpperCase(sequence.charAt(i));
            bytes[i] = (byte) (c < 128 ? c : '?');
        }
        return bytes;
    }

    public byte[] reverseComplement(byte[] normalizedSequence) {
        return asNormalizedSequence(SequenceUtilities.reverseComplement(new String(normalizedSequence, java.nio.charset.StandardCharsets.ISO_8859_1)));
    }

    /**
     * Puts in words the codes of every word the wordSize letters from offset stand for: one for
     * a word of plain letters, several for ambiguous letters, none when a letter stands for
     * nothing or there would be more than {@link #getMaximumAmbiguity()}.
     * @return words
     */
    public IntArray wordToIntegers(byte[] sequence, int offset, IntArray words) {
        words.length = 0;
        words.add(0);
        for(int i = 0; i < wordLength; i++) {
            int[] codes = ambiguities[sequence[offset + i]];
            int count = words.length;
            if(codes == null || count * codes.length > MAXIMUM_AMBIGUITY) {
                words.length = 0;
                return words;
            }
            for(int c = 1; c < codes.length; c++)
                for(int k = 0; k < count; k++)
                    words.add(words.array[k] * alphabetSize + codes[c]);
            for(int k = 0; k < count; k++)
                words.array[k] = words.array[k] * alphabetSize + codes[0];
        }
        return words;
    }

    /**
     * The words at offset, worked out from previousWords (the words at offset - 1, which are
     * overwritten) where that word and the new letter are unambiguous.
     */
    public IntArray wordToIntegers(IntArray previousWords, byte[] sequence, int offset) {
        if(previousWords == null)
            return wordToIntegers(sequence, offset, new IntArray(MAXIMUM_AMBIGUITY));
        int[] codes = ambiguities[sequence[offset + wordLength - 1]];
        if(previousWords.length == 1 && codes != null && codes.length == 1) {
            previousWords.array[0] = (previousWords.array[0] % (wordCount / alphabetSize)) * alphabetSize + codes[0];
            return previousWords;
        }
        return wordToIntegers(sequence, offset, previousWords);
    }

    /**
     * The words at offset and, with a similarity threshold above 0, every word scoring at least
     * the threshold against one of them (at most 100 words).
     */
    public IntArray wordToIntegers(byte[] sequence, int offset, IntArray words, Scores scores, float similarityThreshold) {
        wordToIntegers(sequence, offset, words);
        if(similarityThreshold <= 0 || words.length == 0)
            return words;
        int[] exactWords = Arrays.copyOf(words.array, words.length);
        words.length = 0;
        for(int exactWord : exactWords) {
            for(int similarWord : neighbourhood(exactWord, similarityThreshold, scores, MAXIMUM_SIMILAR_WORDS)) {
                if(words.length >= MAXIMUM_SIMILAR_WORDS)
                    return words;
                boolean present = false;
                for(int k = 0; k < words.length && !present; k++)
                    present = words.array[k] == similarWord;
                if(!present)
                    words.add(similarWord);
            }
        }
        return words;
    }

    /**
     * Storage for {@link #getMutatedWords(IntArray, int)}.
     */
    public IntArray createMutatedWordStorage() {
        return new IntArray(1 + wordLength * (alphabetSize - 1));
    }

    /**
     * Puts in storage the word and every word that differs from it in one letter.
     */
    public void getMutatedWords(IntArray storage, int word) {
        storage.length = 0;
        storage.add(word);
        int positionValue = 1;
        for(int position = 0; position < wordLength; position++) {
            int letter = (word / positionValue) % alphabetSize;
            for(int other = 0; other < alphabetSize; other++)
                if(other != letter)
                    storage.add(word + (other - letter) * positionValue);
            positionValue *= alphabetSize;
        }
    }

    /**
     * The first letter is the most significant digit. With ACGT, "CGT" gives 1*16 + 2*4 + 3 = 27.
     * Letters must be in the alphabet, as toSequence output is.
     */
    public final int codeAt(char[] characters, int offset)
    {
        int code = 0;

        for(int i = 0; i < wordLength; i++)
            code = code * alphabetSize + codeTable[characters[offset + i]];

        return code;
    }

    /**
     * Inverse of codeAt: 27 with ACGT and word length 3 gives "CGT".
     */
    public final String decode(int code)
    {
        char decoded[] = new char[wordLength];
        for(int i = 0; i < wordLength; i++)
        {
            int symbol = code % alphabetSize;
            code /= alphabetSize;
            decoded[wordLength - 1 - i] = alphabet[symbol];
        }

        return new String(decoded);
    }

    /**
     * Drops characters outside the alphabet and changes the rest to the alphabet's case, so
     * positions shift once anything is dropped. Characters must be below 256, the size of
     * codeTable.
     */
    public final char[] toSequence(String sequence)
    {
        char charSequence[] = sequence.toCharArray();

        int validChars = 0;
        int characterCount = charSequence.length;
        char validCharArray[] = new char[characterCount];
        for(int i = 0; i < characterCount; i++)
        {
            char ch = charSequence[i];
            int code = codeTable[ch];
            if(code < 0)
            {
                //invalid char
            } else
            {
                validCharArray[validChars++] = alphabet[code];
            }
        }

        char validSequence[] = new char[validChars];
        System.arraycopy(validCharArray, 0, validSequence, 0, validChars);

        return validSequence;
    }

    public final int[] neighbourhood(int wordCode, float threshold, Scores scores, int limit)
    {

        if(threshold == 0.0f) return new int[] {wordCode};
        float[] scorePositions = new float[wordLength];

        String word = decode(wordCode);

        char[] wordChars = word.toCharArray();

        // minimum score needed at each position so that the remaining positions can still reach the threshold
        for(int i = wordLength - 1; i >= 0; i--)
        {
            // Holds the lowest running score that can still reach the threshold. With threshold 11
            // and a best score of 5 at each of three positions, the limits are 1, 6 and 11.
            scorePositions[i] = threshold;
            float maxCharScore = Float.MIN_VALUE;
            for(int j = 0; j < alphabetSize; j++)
            {
                float currentScore;
                if ((currentScore = scores.score[wordChars[i]][alphabet[j]]) > maxCharScore)
                    maxCharScore = currentScore;
            }
            threshold -= maxCharScore;
        }

        IntArray neighbourhood = new IntArray(10);
        // Words come out in alphabet index order, and only the first limit of them are kept.
        enumerateNeighbours(0, 0.0f, 0, scorePositions, wordChars, scores, neighbourhood, limit);

        return Arrays.copyOf(neighbourhood.array, neighbourhood.length);
    }

    private void enumerateNeighbours(int depth, float score, int thisWord, float[] thresholdScores, char[] wordChars, Scores scores, IntArray neighbours, int limit)
    {

        if(depth == wordLength)
        {
            if(neighbours.length < limit)
                neighbours.add(thisWord);

            return;
        }

        for(int i = 0; i < alphabetSize; i++)
        {
            float matchScore = scores.score[wordChars[depth]][alphabet[i]];
            if(score + matchScore < thresholdScores[depth]){
                continue;
            }

            enumerateNeighbours(depth + 1, score + matchScore, thisWord * alphabetSize + i, thresholdScores, wordChars, scores, neighbours, limit);
        }
    }

    public int wordLength;
    private int alphabetSize;
    public int codeTable[] = new int[256];
    public int wordCount;
    public char alphabet[];
}
