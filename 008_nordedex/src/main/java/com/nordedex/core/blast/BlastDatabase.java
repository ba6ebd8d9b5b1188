/*
 * Indexes one query for word-seeded ungapped search and scores other sequences against it.
 * prepareQuery encodes the query and works out each word start's code and neighbourhood of similar
 * words. indexSequence chains each neighbourhood word to its query positions. search looks up each
 * target word in that chain, records hits as diagonals, and scoreMatches extends them with
 * extendHit, keeping the best score. Call initialise first, then setQuery or prepareQuery, then
 * search.
 */
package com.nordedex.core.blast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArray;

import java.util.HashMap;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.Utils;

public class BlastDatabase {

    private WordMapper wordMapper;

    // each entry takes three ints: unused, query position, index of the previous entry for the same word
    private IntArray entries;
    /**
     * For each word code, the index in entries of that word's latest entry; 0 means no entry yet,
     * and the chain walk in searchStrand stops at 0.
     */
    private int[] wordHeads;
    private int filledWords;
    private int positionCount;

    private BlastQuery query;
    private char[] queryCodes;
    public int wordLength;
    public int queryLength;
    public int wordCodes[];
    public int[][] neighbourhoods;


    private HashMap cache = new HashMap(1000);

    /**
     * The head array gets one slot per possible word code, all 0, so every word starts with no
     * entries.
     */
    public final void initialise(WordMapper mapper) {
        this.wordMapper = mapper;
        Logs.logFineSilently("creating database for " + mapper.wordCount + " words");
        wordHeads = new int[wordMapper.wordCount];
        entries = new IntArray(1000);
    }

    public final char[] encode(String sequence) {
        return wordMapper.toSequence(sequence);
    }

    /**
     * Each neighbourhood word gets a new entry pushed on the front of its chain, so a chain lists
     * query positions from last indexed to first. Example: word 7 in the neighbourhoods of
     * positions 2 and 5 leaves wordHeads[7] at the entry for 5, whose third int points to the
     * entry for 2.
     */
    private void indexSequence(char queryCodes[]) {
        final int length = queryCodes.length;

        for(int j = 0; j <= length - wordMapper.wordLength; j++)
        {
            positionCount++;
            int[] hood = neighbourhoods[j];

            int head;

            // Room is reserved up front because the loop writes into values and raises size
            // directly.
            entries.ensureCapacity(entries.size + hood.length * 3);
            for(int k = 0; k < hood.length; k++)
            {
                int word = hood[k];
                if((head = wordHeads[word]) == 0)
                    filledWords++;

                int index = entries.size;
                entries.size += 3;
                entries.values[index] = 0;
                entries.values[index + 1] = j;
                entries.values[index + 2] = head;

                wordHeads[word] = index;
            }
        }
    }

       public final void setQuery(BlastQuery query)
    {
        prepareQuery(query, true);
    }

    public final void prepareQuery(BlastQuery query, boolean indexQuery)
    {

        this.query = query;


        // Only the first queryLength - wordLength + 1 slots get filled; none are filled when the
        // query is shorter than a word.
        queryCodes = encode(query.sequence);
        wordLength = wordMapper.wordLength;
        queryLength = queryCodes.length;
        wordCodes = new int[queryLength];
        neighbourhoods = new int[queryLength][];

        for(int i = 0; i <= queryLength - wordLength; i++)
        {
            wordCodes[i] = wordMapper.codeAt(queryCodes, i);
            neighbourhoods[i] = wordMapper.neighbourhood(wordCodes[i], query.neighbourhoodThreshold, query.scores, 100);
        }

        // With indexQuery false, neighbourhoods are computed but nothing is added to the index.
        if(indexQuery)
            indexSequence(queryCodes);
    }


    /**
     * Returns null only when neither strand has a word hit. On equal scores the forward result is
     * kept.
     */
    public final BlastResult search(String sequence)
    {
        BlastResult forwardResult = searchStrand(encode(sequence));

        if(query.scores instanceof NucleotideScores)
        {
            BlastResult reverseResult = searchStrand(encode(Utils.reverseComplement(sequence)));

            if(forwardResult==null) return reverseResult;
            if(reverseResult==null) return forwardResult;

            if(reverseResult.score > forwardResult.score)
                return reverseResult;
        }

        return forwardResult;
    }


    private BlastResult searchStrand(char[] sequence)
    {


        long startTime = System.currentTimeMillis();

        Logs.logFineSilently("took " + (System.currentTimeMillis() - startTime) + " to clear database");

        Logs.logFineSilently("took " + (System.currentTimeMillis() - startTime) + " to add sequence");
        PartialMatches partialMatches = null;

        final int length = sequence.length;

        // Each entry in the chain for the target word at j is one query position it matched,
        // stored as the diagonal j minus that position. Example: target 12 against query 5 gives
        // diagonal 7.
        for(int j = 0; j <= length - wordLength; j++)
        {
            int queryWord = wordMapper.codeAt(sequence, j);

            int entry = wordHeads[queryWord];
            while(entry > 0)
            {
                int seqPosition = entries.values[entry + 1];
                entry = entries.values[entry + 2];
                int diagonal = j - seqPosition;

                // Created on the first hit only, so null after the loop means no hits.
                if(partialMatches == null)
                     partialMatches = new PartialMatches();

                    partialMatches.add(j, diagonal);
            }
        }

        BlastStatistics stats = new BlastStatistics();

        Logs.logFineSilently("took " + (System.currentTimeMillis() - startTime) + " to create partials");
        if(partialMatches == null)
        {
            return null;
        }


        BlastResult result = scoreMatches(query, partialMatches, sequence, 0, null, stats);
        Logs.logFineSilently("took " + (System.currentTimeMillis() - startTime) + " to complete scoring =");

        return result;
    }


    /**
     * The sort keys on diagonals and moves positions with them, so each diagonal's hits are
     * adjacent. The walk keeps the current diagonal, the span the last extension covered on it,
     * and the last hit position. When results is given, the result for seqIndex is taken from or
     * added to it; with no extension the method returns null.
     */
    public final BlastResult scoreMatches(BlastQuery query, PartialMatches partialMatches, char[] sequence, int seqIndex, HashMap results, BlastStatistics stats)
    {

        BlastResult newResult = null;

        long startTime = System.currentTimeMillis();
        ArrayUtilities.sort(partialMatches.diagonals.values, partialMatches.positions.values, 0, partialMatches.diagonals.size);
        Logs.logFineSilently("sorting array of length " + partialMatches.diagonals.size + " in " + (System.currentTimeMillis() - startTime));

        int currentDiagonal = Integer.MIN_VALUE;
        int lowerBlockLimit = -1;
        int upperBlockLimit = -1;

        int lastHitPos = -1;
        for(int i = 0; i < partialMatches.diagonals.size; i++){
            int diagonal = partialMatches.diagonals.values[i];
            int pos      = partialMatches.positions.values[i];

            stats.matchCount++;

            if(diagonal == currentDiagonal)
            {
                // hits inside an already extended block are skipped
                if(!(pos >= lowerBlockLimit && pos <= upperBlockLimit))
                {
                    // A hit is extended only if the previous hit on its diagonal is at most
                    // windowSize positions back. Example: window 40, last hit 100: a hit at 130 is
                    // extended, one at 150 only becomes the new last hit.
                    if(query.windowSize > 0 && pos > lastHitPos + query.windowSize)
                    {
                        lastHitPos = pos;
                        continue;
                    }
                    lastHitPos = pos;
                }
                else
                    continue;

            } else if(query.windowSize > 0)
            {
                // With a window, the first hit on a new diagonal is only remembered; without one
                // it falls through and is extended.
                currentDiagonal = diagonal;
                lowerBlockLimit = -1;
                upperBlockLimit = -1;
                lastHitPos = pos;
                continue;
            }

            int queryPos = pos - diagonal;

            assert(queryPos >= 0);
            float extensionScore = extendHit(queryCodes, sequence, queryLength, sequence.length, queryPos, pos, wordLength, query.scores, query.extensionFactor);

            stats.extensions++;

            int extensionLength;
            // leftExtent and rightExtent were just set by extendHit.
            if((extensionLength = rightExtent + leftExtent) > 1000)
            {
                stats.longExtensions++;
            }

            stats.total += extensionLength;
            if(newResult == null && results != null)
                newResult = (BlastResult)results.get(seqIndex);

            if(newResult == null)
            {
                    newResult = new BlastResult();

                if(results != null) results.put(seqIndex, newResult);
                // Starting at -1 lets the first extension scoring above -1 set the result.
                newResult.score = -1;
            }

            // Later hits on this diagonal inside the covered block are skipped. Example: hit at
            // 50, leftExtent 4, rightExtent 10 covers 46 to 60.
            currentDiagonal = diagonal;
            lowerBlockLimit = pos - leftExtent;
            upperBlockLimit = pos + rightExtent;

            if(extensionScore > newResult.score)
            {
                Logs.logFineSilently("score =" + extensionScore);
                newResult.score = extensionScore;
                newResult.sequenceIndex = seqIndex;
            }

        }

        return newResult;
    }

    /**
     * Side outputs of extendHit, read by scoreMatches right after each call.
     */
    private int leftExtent;
    private int rightExtent;

    /**
     * Scores the seed, then extends ungapped right and left. A side stops once its running score
     * drops below extenFactor times the best so far, keeping only up to the best point. A gain on
     * one side reruns the other. Example: seed 12, factor 0.5 gives cut-off 6; reaching 16 raises
     * it to 8.
     */
    private float extendHit(char[] firstSequence, char[] secondSequence,
                            int seq1Len, int seq2Len, int seq1Start,
                            int seq2Start, int length, Scores scoringMatrix, float extenFactor)
    {

        int leftExtension  = 1;
        int rightExtension = 1;
        int rightPos = length - 1;
        int leftPos = 0;

        float scoreMatrix[][] = scoringMatrix.score;

        double currentHitScore = 0;
        for(int j = 0; j < length; j++)
            currentHitScore += scoreMatrix[firstSequence[seq1Start + j]][secondSequence[seq2Start + j]];

        double bestHitScore = currentHitScore;
        double currentThreshold = currentHitScore * extenFactor;

        // extend alternately right and left until neither side improves the best score
        while(leftExtension != 0 || rightExtension != 0)
        {
            if(rightExtension != 0)
            {
                rightExtension = 0;

                // Restarting from the best total just past the last best position keeps kept
                // letters from being counted twice.
                double currentScore = bestHitScore;
                for(int j = rightPos + 1; j + seq1Start < seq1Len && j + seq2Start < seq2Len; j++)
                {
                    currentScore += scoreMatrix[firstSequence[j + seq1Start]][secondSequence[j + seq2Start]];

                    if(currentScore > bestHitScore)
                    {
                        bestHitScore = currentScore;
                        currentThreshold = currentScore * extenFactor;
                        leftExtension = 1;
                        rightPos      = j;
                    }

                    if(currentScore < currentThreshold)
                        break;
                }
            }

            if(leftExtension != 0)
            {
                leftExtension = 0;
                double currentScore = bestHitScore;
                for(int j = leftPos + 1; seq2Start - j >= 0 && seq1Start - j >= 0; j++)
                {
                    currentScore += scoreMatrix[firstSequence[seq1Start - j]][secondSequence[seq2Start - j]];
                    if(currentScore > bestHitScore)
                    {
                        bestHitScore = currentScore;
                        currentThreshold = currentScore * extenFactor;
                        rightExtension = 1;
                        leftPos = j;
                    }
                    if(currentScore < currentThreshold)
                        break;
                }
            }
        }


        // rightExtent is at least length - 1, the seed's last offset; leftExtent is 0 when nothing
        // left of the seed was kept.
        leftExtent = leftPos;
        rightExtent = rightPos;

        return (float)bestHitScore;
    }

    public static class BlastResult implements Comparable
    {
        public int sequenceIndex;
        public float score;

        // higher scores sort first
        public final int compareScores(BlastResult other)
        {
            if(score > other.score) return -1;
            if(score < other.score) return 1;
            return 0;
        }

        /**
         * Natural-order sorting puts the best result first.
         */
        public int compareTo(Object object){ return compareScores((BlastResult)object); }
    }

    /**
     * Counters filled by scoreMatches: hits walked, extensions, summed extension lengths and how
     * many exceeded 1000.
     */
    public static class BlastStatistics
    {
        public int total = 0;
        public int matchCount   = 0;
        public int skipped      = 0;
        public int extensions   = 0;
        public int longExtensions = 0;
    }
}
