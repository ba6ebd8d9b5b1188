package com.nordedex.core.blast;

import com.nordedex.utilities.IntArray;

import jebl.evolution.align.scores.Scores;

/**
 * Codes each letter by its alphabet index and each word as a base-alphabetSize number.
 */
public class WordMapper{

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

        return neighbourhood.toArray();
    }

    private void enumerateNeighbours(int depth, float score, int thisWord, float[] thresholdScores, char[] wordChars, Scores scores, IntArray neighbours, int limit)
    {

        if(depth == wordLength)
        {
            if(neighbours.size < limit)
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
