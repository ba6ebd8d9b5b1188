/*
 * Builds an in-memory word index over a set of normalized sequences and aligns query sequences
 * against it by seeding on shared words and extending each seed into a scored, optionally gapped
 * alignment. Sequences go either into a fixed-size array or a growing list.
 * finishedAddingSequences freezes them and fills the index in two passes, and only then may the
 * scoring and search methods run; the setters guarded by started must be called before the first
 * sequence is added. For a query, findHits looks up each word, turns every posting into a partial
 * match on a diagonal, and hands the sets to collectHits, which sorts them, expands each through
 * expandMatch and keeps the best BlastResult objects. With nucleotide scores the
 * reverse-complement strand is searched as well, and scorePairedSequences combines the hits of two
 * mates through findBestPair and pairPenalty.
 */
package com.nordedex.blast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GeneiousBlast {
    private final WordMapper wordMapper;
    private final Scores scores;
    /**
     * Passed to every indexing and search lookup; any value above zero also switches those lookups
     * to the full recomputing form with a buffer of at least 100 words.
     */
    private float similarityThreshold;

    /**
     * Sized from the mapper's word count and read by every lookup in indexing, findHits and
     * search, so it must stay set for as long as any of them may run.
     */
    private WordIndex wordIndex;
    /**
     * Until finishedAddingSequences runs, exactly one of pendingSequences and sequences is
     * non-null: the list when no count was given to the constructor, the array when it was.
     */
    private List<byte[]> pendingSequences;
    private byte[][] sequences;

    /**
     * finished blocks further addSequence calls and is required by findHits; sequenceCount is the
     * number of array slots filled so far.
     */
    private boolean finished = false;
    private int sequenceCount = 0;

    private final int wordSize;
    /**
     * Fraction of the best extension score below which a walk gives up: with 0.5 and a best of 40,
     * extension stops once the running score drops under 20.
     */
    private float expansionThresholdRatio = 0.5f;
    /**
     * Set by the first addSequence; the option setters throw from then on because the index is
     * built with the values they set.
     */
    private boolean started;
    /**
     * With the extended stride, indexing starts at this offset and steps by one more than it;
     * findHits also starts out requiring this many exact matching bases around a word hit.
     */
    private int wordSizeExtension;
    /**
     * Nothing here assigns it again, so the sparse indexing stride is in force in every run.
     */
    private boolean useExtendedStride = true;

    /**
     * A positive numberOfSequences fixes the array size, and addSequence must then be called
     * exactly that many times; zero or a negative value defers sizing to finishedAddingSequences.
     */
    public GeneiousBlast(WordMapper wordMapper, Scores scores, int numberOfSequences) throws DocumentOperationException {
        this.wordMapper = wordMapper;
        this.scores = scores;
        wordSize = wordMapper.getWordSize();

        if(numberOfSequences>0) {
            sequences = new byte[numberOfSequences][];
        } else {
            pendingSequences = new ArrayList<byte[]>();
        }
        wordIndex = new WordIndex(wordMapper.getNumberOfWords());
    }

    /**
     * Indexes a single sequence at once; the threshold is applied before addSequence because the
     * setter refuses once started is set, and the index is sealed without progress reporting.
     */
    public GeneiousBlast(WordMapper wordMapper, Scores scores, CharSequence lookForSequence, float similarityThreshold) throws DocumentOperationException {
        this(wordMapper, scores, 1);
        setSimilarityThreshold(similarityThreshold);
        addSequence(lookForSequence);
        finishedAddingSequences(ProgressListener.EMPTY);
    }

    /**
     * Must come before the first addSequence; the limit is passed straight to the word index,
     * which applies it while counting and filling.
     */
    public void setFilterWordsRepeatedMoreThan(int maxRepeats) {
        if(started) {
            throw new IllegalStateException("Must setFilterWordsRepeatedMoreThan before adding sequences");
        }
        wordIndex.setFilterWordsRepeatedMoreThan(maxRepeats);
    }

    public void setSimilarityThreshold(float similarityThreshold) {
        if(started) {
            throw new IllegalStateException("Must set similarityThreshold before adding sequences");
        }
        this.similarityThreshold = similarityThreshold;
    }

    public void setWordSizeExtension(int wordSizeExtension) {
        if(started) {
            throw new IllegalStateException("Must set wordSizeExtension before adding sequences");
        }
        this.wordSizeExtension = wordSizeExtension;
    }

    /**
     * Converts characters to the byte codes used by the word mapper and the score matrix; search
     * uses this, while the other paths call the mapper directly.
     */
    byte[] normalizeSequence(CharSequence sequence) {
        return wordMapper.asNormalizedSequence(sequence);
    }

    /**
     * started is set before the finished check, so the setters lock even when this call then
     * throws. In fixed-size mode the call after the last slot throws; list mode has no limit.
     */
    public void addSequence(CharSequence sequence) throws DocumentOperationException {
        started = true;
        if(finished) {
            throw new IllegalStateException("Already finished adding sequences");
        }
        byte[] normalizeSequence = normalizeSequence(sequence);
        if(pendingSequences!=null) {
            pendingSequences.add(normalizeSequence);
        } else {
            if(sequenceCount ==sequences.length) {
                throw new IllegalStateException(sequences.length+" sequences have already been added");
            }
            int index = sequenceCount++;
            sequences[index] = normalizeSequence;
        }
    }

    /**
     * May run only once. In fixed-size mode every slot must already be filled, otherwise it throws
     * instead of building the index.
     */
    public void finishedAddingSequences(ProgressListener progressListener) throws DocumentOperationException {
        if (finished) {
            throw new IllegalStateException("Already finished adding sequences");
        }
        finished = true;
        if(sequences == null) {
            sequences = pendingSequences.toArray(new byte[pendingSequences.size()][]);
            pendingSequences = null;
            sequenceCount = sequences.length;
        } else if(sequenceCount !=sequences.length) {
            throw new IllegalStateException(sequences.length+" sequences have not yet been added. numberOfSequences="+ sequenceCount);
        }

        // Two subtasks per sequence, one for each pass, so indexing three sequences reports six
        // subtasks.
        final CompositeProgressListener composite = new CompositeProgressListener(progressListener, sequenceCount * 2);

        // The first pass counts word occurrences, the second pass fills the index
        for(int repeat=0; repeat<2; repeat++) {
            final boolean isFirstCount = repeat ==0;
            if(!isFirstCount) {
                // Runs between the passes, after every word occurrence has been counted and before
                // any is added, so the counts are settled when addWord starts filling entries.
                wordIndex.finishCounting();
            }
            for(int seq=0; seq< sequenceCount; seq++) {
                composite.beginSubtask();
                if(composite.isCanceled()) throw new DocumentOperationException.Canceled();
                // The message is refreshed every 1000 sequences, skipping sequence 0, to keep
                // progress updates cheap.
                if(seq>0 && seq % 1000 == 0) {
                    composite.setMessage("Indexed "+ StringUtilities.commaFormat(seq)+" of "+StringUtilities.commaFormat(sequenceCount)+". Pass "+(repeat+1)+" of 2");
                }
                final byte[] sequence = sequences[seq];
                // Last start at which a whole word fits: a 10-base sequence with word size 4 gives
                // 6, and a sequence shorter than a word gives a negative value, so none of its
                // words are indexed.
                final int lastWord = sequence.length - wordMapper.getWordSize();
                // Similarity lookups may return many neighbouring words, so the buffer then holds
                // at least 100 entries; otherwise the maximum ambiguity of a single word is
                // enough.
                int maxWords = similarityThreshold > 0 ? 100 : 0;
                IntArray words = new IntArray(Math.max(wordMapper.getMaximumAmbiguity(), maxWords));
                IntArray wordIds = null;
                // With wordSizeExtension 2, words are indexed at positions 2, 5, 8 and so on; with
                // 0 every position is indexed starting at 0.
                final int start = useExtendedStride ? wordSizeExtension : 0;
                final int step = useExtendedStride ? wordSizeExtension+1 : 1;

                for (int word = start; word <= lastWord; word+=step) {
                    // Progress is reported only at positions that are multiples of 1000; a true
                    // return from setProgress is treated as a cancel.
                    if (word % 1000 == 0) {
                        if (composite.setProgress((double) word / (lastWord + 1))) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    // The incremental overload is used only for the dense stride without a
                    // similarity threshold and after position 0, where wordIds still holds the
                    // words of the position one to the left.
                    if (step > 1 || word == 0 || similarityThreshold > 0) {
                        wordIds = wordMapper.wordToIntegers(sequence, word, words, scores, similarityThreshold);
                    } else {
                        wordIds = wordMapper.wordToIntegers(wordIds, sequence, word);
                    }
                    // Both passes walk the same positions with the same calls, so each countWord
                    // in the first pass is matched by an addWord in the second.
                    for (int y = 0; y < wordIds.length; y++) {
                        int w = wordIds.array[y];
                        if (isFirstCount) {
                            wordIndex.countWord(w, seq, word);
                        } else {
                            wordIndex.addWord(w, seq, word);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every later lookup reads wordIndex, so this should only be called after the last indexing or
     * search call.
     */
    public void clearIndex() {
        wordIndex = null;
    }

    /**
     * Unlike the other setters this is not locked by started, since the ratio is only read when
     * hits are expanded.
     */
    public void setExpansionThresholdRatio(float expansionThresholdRatio) {
        this.expansionThresholdRatio = expansionThresholdRatio;
    }

    /**
     * One alignment of the query against an indexed sequence. queryPosition and sequencePosition
     * are zero-based starts, matchLength counts alignment columns including inserted gaps, and
     * reverse marks a hit of the reverse-complement strand. Each gap index array pairs position by
     * position with the sizes array of the same side.
     */
    public static class BlastResult implements Comparable<BlastResult> {
        public int sequenceID;
        public float score;
        /**
         * Filled only by search with the indexed sequence's normalized bytes; every other path
         * leaves it null.
         */
        byte[] sequence;
        public int queryPosition;
        public int sequencePosition;
        public int matchLength;
        public boolean reverse;
        public int[] indicesOfGapsInsertedInQueryHit;
        public int[] indicesOfGapsInsertedInSequenceHit;
        public int[] sizesOfGapsInsertedInQueryHit;
        public int[] sizesOfGapsInsertedInSequenceHit;
        public int mismatchCount;
        /**
         * Count of equally scored hits met so far, used by collectHits to choose uniformly among
         * ties.
         */
        private int tieCount;

        /**
         * Sums the sizes in the array: [2, 1] gives 3 and an empty array gives 0.
         */
        public static int totalGaps(int[] gaps) {
            int total=0;
            for (int gap : gaps) {
                total += gap;
            }
            return total;
        }

        /**
         * Orders by descending score so sorting puts the best hit first; equal scores compare as 0
         * and no other field breaks the tie.
         */
        public int compareTo(BlastResult blastResult) {
            if(score > blastResult.score) {
                return -1;
            }
            if(score < blastResult.score) {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "BlastResult seq="+sequenceID+" queryPosition="+queryPosition+ " seqPosition="+ sequencePosition+" matchLength="+matchLength+" reverse="+reverse+" score="+score
                    +" QueryGaps="+Arrays.toString(indicesOfGapsInsertedInQueryHit)+":"+Arrays.toString(sizesOfGapsInsertedInQueryHit)
                    +" SequenceGaps="+Arrays.toString(indicesOfGapsInsertedInSequenceHit)+":"+Arrays.toString(sizesOfGapsInsertedInSequenceHit);
        }

        /**
         * The gap arrays and sequence bytes are shared with the source rather than cloned;
         * collectHits relies on this copy to keep a hit after it reuses its scratch result.
         */
        public BlastResult(BlastResult blastResult) {
            sequenceID = blastResult.sequenceID;
            score = blastResult.score;
            sequence = blastResult.sequence;
            queryPosition = blastResult.queryPosition;
            sequencePosition = blastResult.sequencePosition;
            matchLength = blastResult.matchLength;
            reverse = blastResult.reverse;
            indicesOfGapsInsertedInQueryHit = blastResult.indicesOfGapsInsertedInQueryHit;
            indicesOfGapsInsertedInSequenceHit = blastResult.indicesOfGapsInsertedInSequenceHit;
            sizesOfGapsInsertedInQueryHit = blastResult.sizesOfGapsInsertedInQueryHit;
            sizesOfGapsInsertedInSequenceHit = blastResult.sizesOfGapsInsertedInSequenceHit;
            mismatchCount = blastResult.mismatchCount;
            tieCount = blastResult.tieCount;
        }

        public BlastResult() {

        }
    }

    /**
     * Returns the stored normalized bytes themselves, not a copy.
     */
    public byte[] getSequence(int index) {
        return sequences[index];
    }

    /**
     * Passes the sequence's own id so its hit on diagonal 0 of the forward strand is skipped, asks
     * for a single best hit, and stops early on a perfect match.
     */
    public BlastResult scoreSequence(int sequenceID, BlastOptions options) throws DocumentOperationException {
        return onlyResult(scoreBytes(sequences[sequenceID], options, sequenceID, 1, true));

    }

    /**
     * Same self-exclusion, but collects up to maxResults hits and scans the whole query without
     * the perfect-match shortcut.
     */
    public List<BlastResult> scoreSequence(int sequenceID, BlastOptions options, int maxResults) throws DocumentOperationException {
        return scoreBytes(sequences[sequenceID], options, sequenceID, maxResults, false);
    }

    public BlastResult scoreSequence(CharSequence sequence) throws DocumentOperationException {
        return scoreSequence(sequence, new BlastOptions());
    }

    /**
     * The id -1 marks an external query, so no indexed sequence is excluded as self.
     */
    public BlastResult scoreSequence(CharSequence sequence, BlastOptions options) throws DocumentOperationException {
        return onlyResult(scoreBytes(wordMapper.asNormalizedSequence(sequence), options, -1, 1, true));
    }

    /**
     * Finds the best pair of hits for two paired sequences.
     * If onlyProperPairs is true, only hits on the same sequence with the same orientation and a distance close to
     * meantDistanceBetweenPairs are paired.
     */
    public List<BlastResult> scorePairedSequences(CharSequence left, CharSequence right, int meantDistanceBetweenPairs, BlastOptions options, boolean onlyProperPairs) throws DocumentOperationException {
        // Ten hits per mate are fetched first; a list that reaches this cap may be missing hits,
        // which is why such a list is fetched again below without a limit.
        int maxResults = 10;
        byte[] leftSequence = wordMapper.asNormalizedSequence(left);
        byte[] rightSequence = wordMapper.asNormalizedSequence(right);

        // Both searches exit early on a perfect match, so a mate with a perfect hit yields just
        // that one hit.
        List<BlastResult> leftHits = scoreBytes(leftSequence, options, -1, maxResults, true);
        List<BlastResult> rightHits = scoreBytes(rightSequence, options, -1, maxResults, true);

        // Without hits on both mates no pair can form: each mate is then picked alone unless only
        // proper pairs are wanted, and the returned two-element list may hold nulls.
        if(leftHits.isEmpty() || rightHits.isEmpty()) {
            BlastResult leftResult = null;
            BlastResult rightResult = null;
            if(!onlyProperPairs && !leftHits.isEmpty()) {
                leftResult = pickResult(options, maxResults, leftSequence, leftHits);
            }
            if(!onlyProperPairs && !rightHits.isEmpty()) {
                rightResult = pickResult(options, maxResults, rightSequence, rightHits);
            }

            return Arrays.asList(leftResult, rightResult);
        } else {
            // The list that reached the cap is fetched again without a limit so that every
            // possible partner is considered; if both reached it, both are fetched again with the
            // restriction below.
            if(leftHits.size() >= maxResults || rightHits.size() >= maxResults) {
                if(leftHits.size() < maxResults) {
                    rightHits = scoreBytes(rightSequence, options, -1, Integer.MAX_VALUE, true);
                } else if(rightHits.size() < maxResults) {
                    leftHits = scoreBytes(leftSequence, options, -1, Integer.MAX_VALUE, true);
                } else {
                    // Temporarily raise the minimum score to the best hit so only the top hits are collected
                    float oldMin = options.getMinimumScore();
                    int oldMaxDifferent = options.getMaximumScoreDifferenceBetweenBestHitAndOtherHits();
                    // With the minimum raised to each mate's own best score, only hits tied with
                    // that best survive, which keeps the unbounded refetch small when a mate has
                    // many equal hits.
                    options.setMinimumScore(leftHits.get(0).score);
                    leftHits = scoreBytes(leftSequence, options, -1, Integer.MAX_VALUE, true);
                    options.setMinimumScore(rightHits.get(0).score);
                    rightHits = scoreBytes(rightSequence, options, -1, Integer.MAX_VALUE, true);
                    options.setMinimumScore(oldMin);
                    options.setMaximumScoreDifferenceBetweenBestHitAndOtherHits(oldMaxDifferent);
                }
            }
            return findBestPair(options, meantDistanceBetweenPairs, leftHits, rightHits, onlyProperPairs);
        }
    }

    /**
     * Without a randomizer the first hit is taken, which is the best because multi-result searches
     * return lists sorted by descending score; with one, a hit is drawn uniformly from those tied
     * for the best.
     */
    private BlastResult pickResult(BlastOptions options, int maxResults, byte[] sequence, List<BlastResult> searchResults) throws DocumentOperationException {
        BlastResult toReturn = null;
        if(options.randomizer == null) {
            toReturn = searchResults.get(0);
        } else if(searchResults.size() == maxResults && searchResults.get(0).score == searchResults.get(maxResults - 1).score) {
            // All returned hits tie, so there may be more tied hits; search again picking a random best hit
            toReturn = scoreBytes(sequence, options, -1, 1, true).get(0);
        } else {
            // Counts hits at the best score: for scores [9, 9, 7] bestScore ends at 9 with
            // tieCount 2, so nextInt(2) picks the first or the second 9.
            float bestScore = -99999;
            int tieCount = 0;
            for(BlastResult blastResult : searchResults) {
                if(blastResult.score == bestScore) {
                    tieCount++;
                } else if(blastResult.score > bestScore) {
                    bestScore = blastResult.score;
                    tieCount = 1;
                }
            }
            int selected = options.randomizer.nextInt(tieCount);
            int found=0;
            for(BlastResult blastResult : searchResults) {
                if(blastResult.score == bestScore) {
                    if(found==selected) {
                        toReturn = blastResult;
                        break;
                    }
                    found++;
                }
            }
        }
        return toReturn;
    }

    /**
     * Scores every left-right combination as both scores summed minus pairPenalty and keeps the
     * highest; combinations the penalty forbids are skipped, and both entries are null if none can
     * pair. With a randomizer and several equal best sums, a second sweep recomputes the same
     * values and returns the selected-th tied pair.
     */
    private List<BlastResult> findBestPair(BlastOptions options, int meantDistanceBetweenPairs, List<BlastResult> leftHits, List<BlastResult> rightHits, boolean onlyProperPairs) {
        BlastResult bestLeft = null;
        BlastResult bestRight = null;
        float bestScore = -999999;
        int tieCount=0;
        for (BlastResult blastResult1 : leftHits) {
            for (BlastResult blastResult2 : rightHits) {
                float penalty = pairPenalty(blastResult1, blastResult2, meantDistanceBetweenPairs, onlyProperPairs);
                if(penalty == Float.MAX_VALUE) {
                    // These two hits can't be paired
                    continue;
                }

                // Hits scoring 50 and 45 with a penalty of 10 give a pair score of 85.
                float score = blastResult1.score+blastResult2.score;
                score-=penalty;
                if(bestLeft ==null || score > bestScore) {
                    bestScore = score;
                    bestLeft = blastResult1;
                    bestRight = blastResult2;
                    tieCount=1;
                } else if(score == bestScore) {
                    tieCount++;
                }
            }
        }

        if(bestLeft ==null || tieCount==1 || options.randomizer == null) {
            return Arrays.asList(bestLeft, bestRight);
        } else {
            // Break ties randomly
            int selected = options.randomizer.nextInt(tieCount);

            for (BlastResult blastResult1 : leftHits) {
                for (BlastResult blastResult2 : rightHits) {
                    float penalty = pairPenalty(blastResult1, blastResult2, meantDistanceBetweenPairs, onlyProperPairs);
                    if(penalty == Float.MAX_VALUE) {
                        continue;
                    }
                    float pairScore = blastResult1.score + blastResult2.score - penalty;
                    if (pairScore == bestScore) {
                        if (selected == 0) {
                            return Arrays.asList(blastResult1, blastResult2);
                        }
                        selected--;
                    }
                }
            }
            // Reached only if the second sweep met fewer ties than the first counted; both sweeps
            // recompute identical sums, so the selected pair is always found before this point.
            throw new IllegalStateException();
        }
    }

    /**
     * Returns a penalty to subtract from the summed pair score, or Float.MAX_VALUE to forbid the
     * pair. On the same sequence it is ten times the deviation of the observed span from the
     * expected distance, relative to that distance, with the ratio capped at 6 before one extra
     * unit is added for differing orientations, so it never exceeds 70.
     */
    private static float pairPenalty(BlastResult blastResult1, BlastResult blastResult2, int meantDistanceBetweenPairs, boolean onlyProperPairs) {
        assert meantDistanceBetweenPairs>=0;
        if(blastResult1.sequenceID != blastResult2.sequenceID) {
            if(onlyProperPairs) {
                return Float.MAX_VALUE;
            } else {
                // Scores 30 and 40 give max(140, 10000) = 10000, so the pair totals 70 - 10000 and
                // any same-sequence pair, whose penalty is at most 70, is preferred.
                return Math.max((blastResult1.score+blastResult2.score)*2, 10000);
            }
        }

        // A zero expected distance would divide by zero below, so it is treated as 1.
        if(meantDistanceBetweenPairs==0) {
            meantDistanceBetweenPairs = 1;
        }
        int observedDistance;
        // The span runs from the start of the forward hit to the end of the other one: a forward
        // left hit at 100 and a right hit at 350 of length 50 give 400 - 100 = 300.
        if(blastResult1.reverse) {
            observedDistance = (blastResult1.sequencePosition + blastResult1.matchLength) - blastResult2.sequencePosition;
        } else {
            observedDistance = (blastResult2.sequencePosition + blastResult2.matchLength) - blastResult1.sequencePosition;
        }

        // An expected distance of 300 and an observed span of 330 give distance 30, a relative
        // deviation of 0.1 and a penalty of 1.
        int distance = Math.abs(observedDistance - meantDistanceBetweenPairs);
        float sizePenalty = distance / (float) meantDistanceBetweenPairs;

        if(onlyProperPairs) {
            if(blastResult1.reverse != blastResult2.reverse) {
                return Float.MAX_VALUE;
            }
            // Proper pairs must also be within half the expected distance: with 300 expected,
            // spans from 150 to 450 pass and 451 is rejected.
            if(distance > meantDistanceBetweenPairs / 2) {
                return Float.MAX_VALUE;
            }
        }
        // Beyond five times the expected distance the ratio becomes 5 plus the distance in
        // millions, capped at 6; a distance of 2,000,000 gives 7, which is cut to 6.
        if(sizePenalty> 5) {
            sizePenalty = 5+ distance/1000f/1000f;
            if(sizePenalty > 6) {
                sizePenalty=6;
            }
        }

        if(blastResult1.reverse != blastResult2.reverse) {
            sizePenalty += 1;
        }
        return 10 * sizePenalty;
    }


    /**
     * An empty list becomes null; more than one element throws, since every caller asked for a
     * single result.
     */
    private static BlastResult onlyResult(List<BlastResult> searchResults) {
        if(searchResults.isEmpty()) {
            return null;
        } else if(searchResults.size()> 1) {
            throw new IllegalStateException();
        }
        return searchResults.get(0);
    }

    /**
     * Reverse complements are only built for nucleotide scores, so other alphabets search one
     * strand; the elapsed time, including expansion, is added to the statistics when they are
     * attached.
     */
    private List<BlastResult> scoreBytes(byte[] sequenceBytes, BlastOptions options, int sequenceIfToIgnore, int maxResults, boolean exitAsSoonAsPerfectMatchFound) throws DocumentOperationException {
        long time = System.currentTimeMillis();
        byte[] sequenceBytesRev=null;
        if(scores instanceof NucleotideScores) {
            sequenceBytesRev = wordMapper.reverseComplement(sequenceBytes);
        }

        List<BlastResult> result = findHits(null, sequenceBytes, sequenceBytesRev, options, sequenceIfToIgnore, maxResults, false, exitAsSoonAsPerfectMatchFound);

        if(options.statistics != null) {
            long totalTime = System.currentTimeMillis() - time;
            options.statistics.timeTotal +=totalTime;
        }

        return result;
    }

    /**
     * Search settings read directly by the enclosing class. The gap setters check each other, so
     * mustExpandFully must be turned on before a positive maxGapsPercent, and maxGapsPercent must
     * be positive before maxGapSize is set.
     */
    public static class BlastOptions {
        private IgnoreResultCallback ignoreResultCallback;
        private IgnoreSequenceCallback ignoreSequenceCallback = null;
        private int maxGapsPercent;
        /**
         * Extra mismatches allowed during expansion, as a percent of the longest span the seed
         * could cover; the default of 100 allows a mismatch at every position.
         */
        private int maxMismatchesPercent = 100;
        private boolean mustExpandFully;
        private boolean mustFindTwoNonOverlappingWordMatches;
        private boolean debug;
        private int maxGapSize = 1;
        private int matchesRequiredAfterGap = 0;
        /**
         * Gap cost is open plus extension times size: by default a 3-base gap costs 10 + 3 = 13,
         * and beyond gapSizeToReduceExtensionCostTo0At bases the extension part stops growing.
         */
        private int gapOpenCost = 10;
        private int gapExtensionCost = 1;
        private int gapSizeToReduceExtensionCostTo0At = Integer.MAX_VALUE;
        private boolean returnFirstGoodHit = false;
        /**
         * Left null by default; the search methods then skip all timing and counting.
         */
        BlastStatistics statistics = null;
        /**
         * Null means ties keep the first best hit found; a randomizer makes the choice among equal
         * hits uniform.
         */
        private Random randomizer = null;
        private int maximumScoreDifferenceBetweenBestHitAndOtherHits = Integer.MAX_VALUE;
        /**
         * Expanded hits scoring below this are dropped; the default lets through nearly
         * everything.
         */
        private float minimumScore = -10000;
        private boolean useMutatedWordIndexLookups = false;
        /**
         * Minimum number of alignment columns; findHits also drops word hits whose diagonal cannot
         * possibly reach this overlap.
         */
        private int minOverlap = 0;

        private int minOverlapIdentityPercentage =0;
        /**
         * Gaps are not opened within this many bases of either sequence's end.
         */
        private int minGapDistanceFromEnds = 0;

        /**
         * Copies every setting except statistics, which gets a fresh empty counter so work done
         * with the copy is tallied separately.
         */
        public BlastOptions(BlastOptions options) {
            ignoreResultCallback = options.ignoreResultCallback;
            ignoreSequenceCallback = options.ignoreSequenceCallback;
            maxGapsPercent = options.maxGapsPercent;
            maxMismatchesPercent = options.maxMismatchesPercent;
            mustExpandFully = options.mustExpandFully;
            mustFindTwoNonOverlappingWordMatches = options.mustFindTwoNonOverlappingWordMatches;
            debug = options.debug;
            maxGapSize = options.maxGapSize;
            matchesRequiredAfterGap = options.matchesRequiredAfterGap;
            gapOpenCost = options.gapOpenCost;
            gapExtensionCost = options.gapExtensionCost;
            gapSizeToReduceExtensionCostTo0At = options.gapSizeToReduceExtensionCostTo0At;
            returnFirstGoodHit = options.returnFirstGoodHit;
            statistics = new BlastStatistics();
            randomizer = options.randomizer;
            maximumScoreDifferenceBetweenBestHitAndOtherHits = options.maximumScoreDifferenceBetweenBestHitAndOtherHits;
            minimumScore = options.minimumScore;
            useMutatedWordIndexLookups = options.useMutatedWordIndexLookups;
            minOverlap = options.minOverlap;
            minOverlapIdentityPercentage = options.minOverlapIdentityPercentage;
            minGapDistanceFromEnds = options.minGapDistanceFromEnds;
        }

        public BlastOptions() {
        }

        public BlastStatistics getStatistics() {
            return statistics;
        }

        public void setStatistics(BlastStatistics statistics) {
            this.statistics = statistics;
        }

        public void setMinGapDistanceFromEnds(int minGapDistanceFromEnds) {
            this.minGapDistanceFromEnds = minGapDistanceFromEnds;
        }

        /**
         * Only logs when full expansion is off, instead of throwing as the gap setters do, and
         * stores the value either way.
         */
        public void setMinOverlap(int minOverlap) {
            if(!mustExpandFully && minOverlap>0) {
                Logs.temp("Can't use setMinOverlap without using mustExpandFully");
            }
            this.minOverlap = minOverlap;
        }

        public void setMinOverlapIdentityPercentage(int minOverlapIdentityPercentage) {
            if(!mustExpandFully && minOverlapIdentityPercentage > 0) {
                Logs.temp("Can't use setMinOverlapIdentityPercentage without using mustExpandFully");
            }
            this.minOverlapIdentityPercentage = minOverlapIdentityPercentage;
        }

        /**
         * Number of bases checked after a gap when deciding whether to open it. 0 means wordSize-1.
         */
        public void setMatchesRequiredAfterGap(int matchesRequiredAfterGap) {
            this.matchesRequiredAfterGap = matchesRequiredAfterGap;
        }

        /**
         * Throws unless full expansion is already on, so setMustExpandFully(true) has to come
         * first.
         */
        public void setMaxGapsPercent(int maxGapsPercent) {
            if(maxGapsPercent>0 && !mustExpandFully) {
                throw new IllegalArgumentException("When using gaps, full expansion must be on");
            }
            this.maxGapsPercent = maxGapsPercent;
        }

        /**
         * Throws unless a positive maxGapsPercent has already been set.
         */
        public void setMaxGapSize(int maxGapSize) {
            if(maxGapsPercent<=0) {
                throw new IllegalArgumentException("There is no point setting max gap size when gaps aren't allowed. Max Gaps Percent="+ maxGapsPercent);
            }
            this.maxGapSize = maxGapSize;
        }

        /**
         * Turning full expansion off while gaps are allowed throws.
         */
        public void setMustExpandFully(boolean mustExpandFully) {
            this.mustExpandFully = mustExpandFully;
            if(!mustExpandFully && maxGapsPercent>0) {
                throw new IllegalArgumentException("When using gaps, full expansion must be on");
            }
        }

        public void setMustFindTwoNonOverlappingWordMatches(boolean mustFindTwoNonOverlappingWordMatches) {
            this.mustFindTwoNonOverlappingWordMatches = mustFindTwoNonOverlappingWordMatches;
        }

        public void setMaxMismatchesPercent(int maxMismatchesPercent) {
            this.maxMismatchesPercent = maxMismatchesPercent;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public void setGapOpenCost(int gapOpenCost) {
            this.gapOpenCost = gapOpenCost;
        }

        public void setGapExtensionCost(int gapExtensionCost) {
            this.gapExtensionCost = gapExtensionCost;
        }

        public void setGapSizeToReduceExtensionCostTo0At(int gapSizeToReduceExtensionCostTo0At) {
            this.gapSizeToReduceExtensionCostTo0At = gapSizeToReduceExtensionCostTo0At;
        }

        public void setIgnoreSequenceCallback(IgnoreSequenceCallback ignoreSequenceCallback) {
            this.ignoreSequenceCallback = ignoreSequenceCallback;
        }

        public IgnoreResultCallback getIgnoreResultCallback() {
            return ignoreResultCallback;
        }

        public IgnoreSequenceCallback getIgnoreSequenceCallback() {
            return ignoreSequenceCallback;
        }

        /**
         * Drops every hit on the query's own sequence, unlike the self-exclusion in findHits,
         * which skips only the forward hit on diagonal 0.
         */
        public void setIgnoreSelfCallback() {
            setIgnoreSequenceCallback(IGNORE_SELF);
        }

        public void setIgnoreResultCallback(IgnoreResultCallback ignoreResultCallback) {
            this.ignoreResultCallback = ignoreResultCallback;
        }

        /**
         * Called by collectHits for each expanded hit that passed the score filters; the result
         * passed is a scratch object reused for the next hit, so an implementation must not keep
         * the reference.
         */
        public static interface IgnoreResultCallback {
            public boolean ignoreResult(int sequenceIDOfSources, BlastResult result);
        }

        /**
         * Consulted for each word hit before any extension, with the query's sequence id, which is
         * -1 for external queries, and the id of the indexed sequence hit.
         */
        public static interface IgnoreSequenceCallback {
            public boolean ignoreSequence(int sequenceIDOfSource, int candidateResultSequenceID);
        }

        /**
         * Compares only the two ids, so an external query with id -1 never matches.
         */
        private static final IgnoreSequenceCallback IGNORE_SELF = new IgnoreSequenceCallback() {
            public boolean ignoreSequence(int sequenceIDOfSource, int sequenceIDOfResult) {
                return sequenceIDOfSource == sequenceIDOfResult;
            }
        };

        /**
         * Honoured only when a single result is requested: findHits then expands the first word
         * hit with more than 20 exact forward matches at once and stops if that alignment is
         * perfect.
         */
        public void setReturnFirstGoodHit(boolean returnFirstGoodHit) {
            this.returnFirstGoodHit = returnFirstGoodHit;
        }

        public void setRandomizerForPickingRandomHitFromAllBestHits(Random randomizer) {
            this.randomizer = randomizer;
        }

        /**
         * Hits scoring more than this below the best hit found so far are discarded.
         */
        public void setMaximumScoreDifferenceBetweenBestHitAndOtherHits(int maximumScoreDifferenceBetweenBestHitAndOtherHits) {
            this.maximumScoreDifferenceBetweenBestHitAndOtherHits = maximumScoreDifferenceBetweenBestHitAndOtherHits;
        }

        public int getMaximumScoreDifferenceBetweenBestHitAndOtherHits() {
            return maximumScoreDifferenceBetweenBestHitAndOtherHits;
        }

        public float getMinimumScore() {
            return minimumScore;
        }

        public void setMinimumScore(float minimumScore) {
            this.minimumScore = minimumScore;
        }

        /**
         * When on, findHits searches again with mutated word lookups if the normal search found
         * nothing or its best hit has significant gaps or mismatches.
         */
        public void setUseMutatedWordIndexLookups(boolean useMutatedWordIndexLookups) {
            this.useMutatedWordIndexLookups = useMutatedWordIndexLookups;
        }
    }
    
    /**
     * Counts identical bytes from the two positions onwards, stopping at the first difference, at
     * maxLength or at either end; ambiguity codes that the score matrix accepts do not count, and
     * a start past the end gives 0.
     */
    private static int countMatchesForward(byte[] seq0, byte[] seq1, int pos0, int pos1, int maxLength) {
        int count=0;
        int max = Math.min(maxLength, Math.min(seq0.length - pos0, seq1.length - pos1));
        while(max>0 && seq0[pos0] == seq1[pos1]) {
            max--;
            pos0++;
            pos1++;
            count++;
        }
        return count;
    }

    /**
     * Mirror of countMatchesForward walking towards index 0; starting positions of -1 give a limit
     * of 0, which covers a word that begins its sequence.
     */
    private static int countMatchesBackward(byte[] seq0, byte[] seq1, int pos0, int pos1, int maxLength) {
        int count=0;
        int max = Math.min(maxLength, Math.min(pos0 +1, pos1 +1));
        while(max>0 && seq0[pos0] == seq1[pos1]) {
            max--;
            pos0--;
            pos1--;
            count++;
        }
        return count;
    }

    /**
     * Scans each query word position, looks the words up in the index and records each surviving
     * posting as a partial match on its diagonal, separately for each strand, then lets
     * collectHits expand them. Word hits are dropped when they are the source's own diagonal, lie
     * on a pending long match, are excluded by callback, cannot reach minOverlap, or lack enough
     * exact matches around the word. A single-result search may expand one early hit and stop on a
     * perfect one, and weak results trigger one more search with mutated lookups.
     */
    private List<BlastResult> findHits(List<BlastResult> oldResult, byte[] sequenceBytes, byte[] sequenceBytesRev, BlastOptions options, int sequenceIDOfSource, int maxResults, boolean useMutatedWordIndexLookups, boolean exitAsSoonAsPerfectMatchFound) throws DocumentOperationException {
        if(!finished) {
            throw new IllegalStateException("finishedAddingSequences has not been called yet");
        }
        boolean includeReverse = sequenceBytesRev !=null;
        int extensionWordSize = wordSize;

        long time = System.currentTimeMillis();
        PartialMatches foundMatchesMap0 = new PartialMatches();
        PartialMatches foundMatchesMapRev = includeReverse ? new PartialMatches() : null;

        int queryLength = sequenceBytes.length;
        int i = 0;
        // Last query position where a whole word fits; a query shorter than a word leaves the scan
        // loop empty.
        int endPos = queryLength - extensionWordSize;
        IntArray words0 = new IntArray(wordMapper.getMaximumAmbiguity());
        IntArray wordsRev0 = includeReverse ? new IntArray(wordMapper.getMaximumAmbiguity()) : null;
        IntArray previousWords = null;
        IntArray previousWordsRev = null;

        IntArray muteIndices = useMutatedWordIndexLookups ? wordMapper.createMutatedWordStorage() : null;
        // A mutated lookup already implies one difference from the query, so its expansions start
        // with one mismatch counted.
        int initialMismatches = useMutatedWordIndexLookups ? 1 : 0;

        // Exact matches a word hit needs around the word before it is kept. It starts at
        // wordSizeExtension and only grows, when long exact runs or early full-length hits show
        // the query is well covered, and it also widens the scan stride below.
        int minDistanceThatShouldBeReachedBeforeTryingExpandForward = wordSizeExtension;

        int totalWordHits=0;
        int notIgnoredWordHits =0;
        int wordHitsThatGotToExpansion =0;
        boolean firstGoodHitTried = false;
        BlastResult perfectHit = null;

        BlastStatistics statistics = options.getStatistics();
        if(statistics!=null) {
            statistics.totalScoreSequenceCalls++;
        }

        // Pending resume positions of long forward matches, grouped into buckets by sequence id.
        // Word hits on a diagonal that is already pending are skipped.
        final int MAX_PENDING_PER_BUCKET = 10;
        // With more than one indexed sequence, ids are spread over 16 buckets by their low four
        // bits, so id 35 lands in bucket 3; each bucket holds at most 10 pending runs.
        final int bucketCount = sequences.length > 1 ? 16 : 1;
        final int bucketMask = bucketCount - 1;

        // Parallel arrays indexed by bucket and slot; only the first entries[bucket] slots of each
        // bucket are live.
        int[][] pendingDiagonal = new int[bucketCount][MAX_PENDING_PER_BUCKET];
        int[][] pendingSequenceId = new int[bucketCount][MAX_PENDING_PER_BUCKET];
        int[][] pendingResumePos = new int[bucketCount][MAX_PENDING_PER_BUCKET];
        boolean[][] pendingIsReverse = new boolean[bucketCount][MAX_PENDING_PER_BUCKET];

        int[] entries = new int[bucketCount];
        // The earliest resume position per bucket
        int[] nextWakeUpThatShouldBeChecked = new int[bucketCount];
        Arrays.fill(nextWakeUpThatShouldBeChecked, Integer.MAX_VALUE);

        // Minimum of the per-bucket values, letting the loop skip the expiry sweep until the scan
        // gets close to the earliest resume position.
        int nextWakeUpInAnyBucket = Integer.MAX_VALUE;
        // Starting far below zero keeps position 0 from counting as the successor of the last
        // position read.
        int lastWordPos = -Integer.MAX_VALUE;

        int strideExtension = useExtendedStride ? wordSizeExtension : 0;
        int strideCountdown = strideExtension;
        int minOverlap = options.minOverlap;
        int willJumpHowMuch;
        for (; i <= endPos && perfectHit == null; i += willJumpHowMuch) {
            // The sweep runs once the scan is within the current threshold of the earliest resume
            // position; each due bucket drops its expired entries and recomputes its earliest
            // remaining position.
            if(i>=nextWakeUpInAnyBucket-minDistanceThatShouldBeReachedBeforeTryingExpandForward) {
                nextWakeUpInAnyBucket =Integer.MAX_VALUE;
                for(int group=0;group<bucketCount;group++) {
                    if(nextWakeUpThatShouldBeChecked[group] -minDistanceThatShouldBeReachedBeforeTryingExpandForward<=i) {
                        nextWakeUpThatShouldBeChecked[group]=Integer.MAX_VALUE;
                        for (int j = 0; j < entries[group]; j++) {
                            if (pendingResumePos[group][j]-minDistanceThatShouldBeReachedBeforeTryingExpandForward <= i) {
                                // Remove the stale entry by moving the last entry into its slot
                                entries[group]--;
                                if (j < entries[group]) {
                                    pendingDiagonal[group][j] = pendingDiagonal[group][entries[group]];
                                    pendingSequenceId[group][j] = pendingSequenceId[group][entries[group]];
                                    pendingResumePos[group][j] = pendingResumePos[group][entries[group]];
                                    pendingIsReverse[group][j] = pendingIsReverse[group][entries[group]];
                                }
                                j--; // re-check current slot which now has different item
                            } else if(pendingResumePos[group][j] < nextWakeUpThatShouldBeChecked[group]) {
                                nextWakeUpThatShouldBeChecked[group] = pendingResumePos[group][j];
                            }
                        }
                    }
                    if(nextWakeUpThatShouldBeChecked[group]<nextWakeUpInAnyBucket) {
                        nextWakeUpInAnyBucket = nextWakeUpThatShouldBeChecked[group];
                    }
                }
            }

            // Pass 0 reads the query and pass 1 its reverse complement at the same offset, each
            // with its own previous words and partial match set.
            for(int pass=0; pass<(includeReverse?2:1); pass++) {
                boolean isReverse = pass==1;
                IntArray previous = isReverse ? previousWordsRev : previousWords;
                byte[] sequenceBytesToLock = isReverse ? sequenceBytesRev : sequenceBytes;
                IntArray words;
                // The incremental overload is used only when the scan advanced by exactly one;
                // after a wider jump the words are rebuilt from scratch into the strand's own
                // buffer.
                if(i == lastWordPos +1) {
                    words = wordMapper.wordToIntegers(previous, sequenceBytesToLock, i);
                } else {
                    words = wordMapper.wordToIntegers(sequenceBytesToLock, i, isReverse ? wordsRev0 : words0);
                }
                if(isReverse) {
                    previousWordsRev = words;
                } else {
                    previousWords = words;
                }

                PartialMatches foundMatchesMap = isReverse ? foundMatchesMapRev : foundMatchesMap0;
                IntArray wordsToUse = words;
                // Mutated lookups apply only when the position maps to a single word, replacing it
                // with the mapper's list of mutated words.
                if(words.length ==1 && useMutatedWordIndexLookups) {
                    wordMapper.getMutatedWords(muteIndices, words.array[0]);
                    wordsToUse = muteIndices;
                }

                for (int j = 0; j < wordsToUse.length; j++) {
                    int w = wordsToUse.array[j];
                    int startIndex = wordIndex.getStart(w);
                    int endIndex = wordIndex.getEnd(w);
                    for (int y = startIndex; y < endIndex; y++) {
                        int sourceSequenceID = wordIndex.getSequenceId(y);
                        int matchPosition = wordIndex.getPosition(y);
                        // The diagonal is the query position minus the indexed position; hits on
                        // one diagonal share an alignment offset.
                        int distance = i - matchPosition;
                        // Skips only the source's own forward hit on diagonal 0; its hits on other
                        // diagonals or on the reverse strand still count.
                        if(sourceSequenceID != sequenceIDOfSource || distance!=0 || isReverse) {
                            ++totalWordHits;

                            byte[] potentialMatch = sequences[sourceSequenceID];
                            boolean alreadyPending = false;
                            int bucket = sourceSequenceID & bucketMask;
                            // Linear scan of the bucket; a match means this diagonal is already
                            // covered by a long exact run still ahead of the scan.
                            for (int k = 0; k < entries[bucket]; k++) {
                                if (pendingDiagonal[bucket][k] == distance && pendingSequenceId[bucket][k] == sourceSequenceID && pendingIsReverse[bucket][k] == isReverse) {
                                    alreadyPending = true;
                                    break;
                                }
                            }
                            if (!alreadyPending
                                    && (options.ignoreSequenceCallback == null || !options.ignoreSequenceCallback.ignoreSequence(sequenceIDOfSource, sourceSequenceID))
                                    && (minOverlap <= 0 || extensionWordSize + Math.min(i, matchPosition) + Math.min(sequenceBytesToLock.length - i - extensionWordSize, potentialMatch.length - matchPosition - extensionWordSize) >= minOverlap)) {
                                ++notIgnoredWordHits;

                                // Exact matches are counted past the word without limit but before
                                // it only up to the threshold, since the backward count only has
                                // to reach it.
                                int matchesForward = countMatchesForward(sequenceBytesToLock, potentialMatch, i + extensionWordSize, matchPosition + extensionWordSize, Integer.MAX_VALUE);
                                int totalMatches = matchesForward + countMatchesBackward(sequenceBytesToLock, potentialMatch, i - 1, matchPosition - 1, minDistanceThatShouldBeReachedBeforeTryingExpandForward);
                                if (totalMatches < minDistanceThatShouldBeReachedBeforeTryingExpandForward) {
                                    continue;
                                }

                                // A long exact run raises the threshold for searches that stop on
                                // perfection to a quarter of the run length, or to half for
                                // single-result searches, minus the word size; word 11 with 89
                                // matches gives (11 + 89) / 2 - 11 = 39 for a single result.
                                int readTillHere = 0;
                                if (exitAsSoonAsPerfectMatchFound) {
                                    readTillHere = (extensionWordSize + totalMatches) / 4 - extensionWordSize;
                                }
                                if (maxResults == 1) {
                                    readTillHere = (extensionWordSize + totalMatches) / 2 - extensionWordSize;
                                }
                                if (minDistanceThatShouldBeReachedBeforeTryingExpandForward < readTillHere) {
                                    minDistanceThatShouldBeReachedBeforeTryingExpandForward = readTillHere;
                                }
                                // Runs at most one base beyond the threshold are not remembered,
                                // so their diagonal can still yield word hits later.
                                if (matchesForward > minDistanceThatShouldBeReachedBeforeTryingExpandForward + 1) {
                                    // Remember where this match ends so further word hits on this diagonal are skipped until then
                                    int resumeFrom = i + matchesForward + 1;
                                    // A new pending entry lowers the bucket's and the global
                                    // wake-up positions when it ends earlier than both.
                                    if (entries[bucket] < MAX_PENDING_PER_BUCKET) {
                                        pendingDiagonal[bucket][entries[bucket]] = distance;
                                        pendingSequenceId[bucket][entries[bucket]] = sourceSequenceID;
                                        pendingResumePos[bucket][entries[bucket]] = resumeFrom;
                                        pendingIsReverse[bucket][entries[bucket]] = isReverse;
                                        entries[bucket]++;
                                        if (resumeFrom < nextWakeUpThatShouldBeChecked[bucket]) {
                                            nextWakeUpThatShouldBeChecked[bucket] = resumeFrom;
                                        }
                                        if (resumeFrom < nextWakeUpInAnyBucket) {
                                            nextWakeUpInAnyBucket = resumeFrom;
                                        }
                                    } else if (resumeFrom > nextWakeUpThatShouldBeChecked[bucket]) {
                                        // Bucket is full: replace the entry with the nearest resume position
                                        for (int k = 0; k < entries[bucket]; k++) {
                                            if (pendingResumePos[bucket][k] == nextWakeUpThatShouldBeChecked[bucket]) {
                                                pendingDiagonal[bucket][k] = distance;
                                                pendingSequenceId[bucket][k] = sourceSequenceID;
                                                pendingResumePos[bucket][k] = resumeFrom;
                                                pendingIsReverse[bucket][k] = isReverse;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Counts every hit that passed the filters, whether or not it was
                                // made pending.
                                ++wordHitsThatGotToExpansion;
                                // At most one early expansion per call, made on the first hit with
                                // more than 20 exact forward matches.
                                if (maxResults == 1 && options.returnFirstGoodHit && matchesForward > 20 && !firstGoodHitTried) {
                                    firstGoodHitTried = true;
                                    // A one-entry match set lets the early hit go through the same
                                    // expansion and filtering as every other partial.
                                    PartialMatches singleMatch = new PartialMatches();
                                    singleMatch.add(i, distance, sourceSequenceID);
                                    long expandStart = System.currentTimeMillis();
                                    List<BlastResult> firstHits = collectHits(null, sequenceIDOfSource, singleMatch, sequenceBytesToLock, null, options, isReverse, 1, initialMismatches);
                                    BlastResult firstHit = firstHits.size() > 0 ? firstHits.get(0) : null;
                                    // Expansion time isn't counted as time finding partials
                                    time += System.currentTimeMillis() - expandStart;
                                    if (firstHit != null) {
                                        // Only an ungapped alignment spanning the whole query is
                                        // examined: zero mismatches ends the scan, otherwise the
                                        // threshold becomes the query length over mismatches plus
                                        // one, minus the word size, so a 100-base query with 3
                                        // mismatches and word 11 gives 100 / 4 - 11 = 14.
                                        if (firstHit.matchLength == queryLength
                                                && firstHit.indicesOfGapsInsertedInQueryHit.length == 0
                                                && firstHit.indicesOfGapsInsertedInSequenceHit.length == 0) {
                                            int mismatchCount = firstHit.mismatchCount;
                                            if (mismatchCount <= 3 && statistics != null) {
                                                statistics.pmFullSuccess++;
                                            }
                                            if (mismatchCount == 0) {
                                                perfectHit = firstHit;
                                                // This leaves only the loop over postings; any
                                                // remaining words and the reverse pass at this
                                                // position still run before the outer loop condition
                                                // stops the scan.
                                                break;
                                            }
                                            int skipDistance = queryLength / (mismatchCount + 1) - extensionWordSize;
                                            if (skipDistance > minDistanceThatShouldBeReachedBeforeTryingExpandForward) {
                                                minDistanceThatShouldBeReachedBeforeTryingExpandForward = skipDistance;
                                            }
                                        }
                                        // Counts every early expansion that did not end the scan,
                                        // including ones also counted in pmFullSuccess.
                                        if (statistics != null) {
                                            statistics.pmFullFail++;
                                        }
                                    }
                                }

                                try {
                                    // Every hit that passed the filters is recorded, including
                                    // ones made pending or expanded early.
                                    foundMatchesMap.add(i, distance, sourceSequenceID);
                                } catch (OutOfMemoryError e) {
                                    throw new DocumentOperationException("out of memory");
                                }
                            }
                        }
                    }
                }
            }
            // Lets the next wordToIntegers call update incrementally when it reads the following position
            lastWordPos = i;

            // Once the threshold exceeds the indexing stride, every strideExtension + 1-th
            // position jumps ahead: threshold 10 with strideExtension 2 gives (11 / 3 - 1) * 3 + 1
            // = 7.
            willJumpHowMuch = 1;
            if(minDistanceThatShouldBeReachedBeforeTryingExpandForward - strideExtension>0) {
                if(strideCountdown==0) {
                    willJumpHowMuch = ((extensionWordSize + minDistanceThatShouldBeReachedBeforeTryingExpandForward - extensionWordSize + 1) / (strideExtension + 1) - 1) * (strideExtension + 1) + 1;
                    strideCountdown = strideExtension;
                } else {
                    --strideCountdown;
                }
            }
        }

        time = System.currentTimeMillis() - time;

        if(statistics!=null) {
            statistics.timeFindPartials+=time;

            statistics.wordHits +=totalWordHits;
            statistics.wordHitsNotIgnored += notIgnoredWordHits;
            statistics.extendedWordHits += wordHitsThatGotToExpansion;
        }

        // A perfect early hit is returned alone without collecting the other partials.
        if(perfectHit != null) {
            return Collections.singletonList(perfectHit);
        }
        // The forward results seed the reverse collection, so both strands compete in one list,
        // and oldResult from an earlier call seeds the forward pass.
        List<BlastResult> results = collectHits(oldResult, sequenceIDOfSource, foundMatchesMap0, sequenceBytes, null, options, false, maxResults, initialMismatches);
        if (includeReverse) {
            results = collectHits(results, sequenceIDOfSource, foundMatchesMapRev, sequenceBytesRev, null, options, true, maxResults, initialMismatches);
        }

        // Reruns at most once, since the recursive call passes true and so never reaches this
        // branch; the current results are passed in, so mutated hits merge with them.
        if(!useMutatedWordIndexLookups && options.useMutatedWordIndexLookups && (results.isEmpty() || hasSignificantGaps(results.get(0)))) {
            results = findHits(results, sequenceBytes, sequenceBytesRev, options, sequenceIDOfSource, maxResults, true, exitAsSoonAsPerfectMatchFound);
        }
        return results;
    }


    /**
     * More than two mismatches, or any gaps beyond a single one-base gap in each sequence, count
     * as significant; two mismatches with one 1-base gap in the query do not.
     */
    private boolean hasSignificantGaps(BlastResult blastResult) {
        if(blastResult.mismatchCount>2) {
            return true;
        }
        if(hasNontrivialGaps(blastResult.sizesOfGapsInsertedInQueryHit)) {
            return true;
        }
        if(hasNontrivialGaps(blastResult.sizesOfGapsInsertedInSequenceHit)) {
            return true;
        }
        return false;
    }

    /**
     * True for two or more gaps or for one gap longer than a single base.
     */
    private boolean hasNontrivialGaps(int[] gapSizes) {
        if(gapSizes.length==0) {
            return false;
        }
        if(gapSizes.length>1) {
            return true;
        }
        if(gapSizes[0]>1) {
            return true;
        }
        return false;
    }

    /**
     * Counters and millisecond timings that the search methods add to when statistics are attached
     * to the options.
     */
    public static class BlastStatistics {
        private long totalScoreSequenceCalls = 0;
        private long totalBasesExpanded=0;
        /**
         * Counts expansions that extended 1000 or more bases beyond the word.
         */
        private long longExpansions=0;
        private long timeFindPartials=0;
        private long timeExpand=0;

        private long wordHits, wordHitsNotIgnored, extendedWordHits;
        private long totalWordHitsExpanded;
        private long totalWordHitsExpandedAndAccepted;
        private long timeSortPartials;
        private int pmFullSuccess;
        private int pmFullFail;
        private long timeIgnoreResult=0;
        private long timeTotal = 0;



        @Override
        public String toString() {
            // totalWordHitsExpanded is printed paired with longExpansions after a slash.
            return String.format("totalScoreSequenceCalls=%,d wordHits=%,d wordHitsNotIgnored=%,d extendedWordHits=%,d totalWordHitsExpanded=%,d/%,d totalWordHitsExpandedAndAccepted=%,d totalBasesExpanded=%,d pmFullSuccess=%,d pmFullFail=%,d\n" +
                            "times: total:%,d find partials:%,d sort partials:%,d expand:%,d ignoreResult:%,d",
                    totalScoreSequenceCalls, wordHits, wordHitsNotIgnored, extendedWordHits, totalWordHitsExpanded, longExpansions, totalWordHitsExpandedAndAccepted, totalBasesExpanded, pmFullSuccess, pmFullFail, timeTotal, timeFindPartials, timeSortPartials, timeExpand, timeIgnoreResult
            );
        }

        /**
         * size is the number of bases extended on both sides of the word, excluding gaps.
         */
        private void recordExpansion(int size) {
            totalBasesExpanded += size;
            if(size>=1000) {
                longExpansions++;
            }
        }

        /**
         * Sums every counter from another instance, so statistics gathered through copied options
         * can be combined.
         */
        public void add(BlastStatistics addFrom) {
            totalScoreSequenceCalls+=addFrom.totalScoreSequenceCalls;
            totalBasesExpanded+=addFrom.totalBasesExpanded;
            longExpansions+=addFrom.longExpansions;
            timeFindPartials+=addFrom.timeFindPartials;
            timeExpand+=addFrom.timeExpand;

            wordHits+=addFrom.wordHits;
            wordHitsNotIgnored+=addFrom.wordHitsNotIgnored;
            totalWordHitsExpanded+=addFrom.totalWordHitsExpanded;
            totalWordHitsExpandedAndAccepted+=addFrom.totalWordHitsExpandedAndAccepted;
            timeSortPartials+=addFrom.timeSortPartials;
            extendedWordHits +=addFrom.extendedWordHits;
            pmFullSuccess+=addFrom.pmFullSuccess;
            pmFullFail +=addFrom.pmFullFail;

            timeTotal += addFrom.timeTotal;
            timeIgnoreResult += addFrom.timeIgnoreResult;
        }
    }

    public static CharSequence createGappedSequence(CharSequence unGappedSequence, int[] indicesOfGapsInsertedInQueryHit, int[] sizesOfGapsInsertedInQueryHit) {
        return createGappedSequence(unGappedSequence, indicesOfGapsInsertedInQueryHit, sizesOfGapsInsertedInQueryHit, indicesOfGapsInsertedInQueryHit.length);
    }

    /**
     * Gap indices are positions in the gapped output: before each character, every gap whose index
     * equals the current output length is written. Indices [0, 3] with sizes [1, 2] turn ACGT into
     * -AC--GT. Indices must ascend, and a gap placed after the last character is never written,
     * which the length check turns into an exception.
     */
    public static CharSequence createGappedSequence(CharSequence unGappedSequence, int[] indicesOfGapsInsertedInQueryHit, int[] sizesOfGapsInsertedInQueryHit, int gapCount) {
        if(gapCount == 0) {
            return unGappedSequence;
        }
        StringBuilder alignedQuery = new StringBuilder(unGappedSequence.length()+gapCount);
        int indexGap = 0;
        for(int i=0; i<unGappedSequence.length(); i++) {
            for(;indexGap < gapCount && indicesOfGapsInsertedInQueryHit[indexGap] == alignedQuery.length(); indexGap ++) {
                for(int j=0; j<sizesOfGapsInsertedInQueryHit[indexGap]; j++) {
                    alignedQuery.append('-');
                }
            }
            alignedQuery.append(unGappedSequence.charAt(i));
        }
        int totalGaps=0;
        for(int i=0; i< gapCount; i++) {
            totalGaps+=sizesOfGapsInsertedInQueryHit[i];
        }
        if(alignedQuery.length() != unGappedSequence.length() + totalGaps) {
            throw new IllegalStateException();
        }
        return SequenceBuilder.createCompactCharSequence(alignedQuery.toString());
    }

    /**
     * Expands the partial word matches into hits and merges them with oldResult, keeping up to maxResults hits.
     */
    private List<BlastResult> collectHits(List<BlastResult> oldResult, int sequenceIDOfSource, PartialMatches knownMatchesMap, byte[] sequenceBytes, HashMap<Integer, BlastResult> cachedResults, BlastOptions options, boolean isReverse, int maxResults, int initialMismatches) {
        // An empty previous list is treated as none, so the checks below only need to test for
        // null.
        if(oldResult != null && oldResult.isEmpty()) {
            oldResult = null;
        }

        // With no partial matches the previous results are returned unchanged.
        if(knownMatchesMap.diagonals.length == 0) {
            if(oldResult == null) {
                return Collections.emptyList();
            }
            return oldResult;
        }


        BlastStatistics statistics = options.getStatistics();

        BlastResult bestMatch = null;
        BlastResult pendingMatch = null;
        float lowestBestScore = Float.MAX_VALUE;
        float highestBestScore = -9999999;

        // bestMatch starts as the first previous entry, which is the best because earlier
        // multi-result calls return lists sorted by descending score.
        if(oldResult != null) {
            bestMatch = oldResult.get(0);
            for(BlastResult old : oldResult) {
                lowestBestScore = Math.min(lowestBestScore, old.score);
                highestBestScore = Math.max(highestBestScore, old.score);
            }
        }

        // Random tie-breaking only applies when one result is wanted; multi-result calls keep
        // every tied hit.
        Random randomizer = maxResults>1?null:options.randomizer;

        boolean breakTiesRandomly=randomizer != null;

        long time = System.currentTimeMillis();
        // Sort the partial matches by sequence, then diagonal, then query position
        ArrayUtilities.sortTripleIntArrays(knownMatchesMap.sequenceIds.array, knownMatchesMap.diagonals.array, knownMatchesMap.queryPositions.array, 0, knownMatchesMap.diagonals.length);
        if(statistics!=null) {
            statistics.timeSortPartials += System.currentTimeMillis() - time;
        }
        if(options.debug) Logs.temp("PartiaMatches="+knownMatchesMap);

        // Tracks the query span covered by the last expansion on the current diagonal; a later
        // partial inside that span would expand into the same alignment, so it is skipped.
        int previousDistance = Integer.MIN_VALUE;
        int previousIndex2Start = -1;
        int previousIndex2End = -1;
        int lastIndex2 = -1;
        int previousWordID = -1;

        ExpandMatchResult expandMatch = new ExpandMatchResult();


        time = System.currentTimeMillis();
        for (int i = 0; i < knownMatchesMap.diagonals.length; i++) {
            int distance = knownMatchesMap.diagonals.array[i];
            int index2 = knownMatchesMap.queryPositions.array[i];
            int wordID = knownMatchesMap.sequenceIds.array[i];

            if(options.debug) Logs.temp("xMatch diag="+distance+" offset="+index2+" prev="+previousIndex2Start+","+previousIndex2End);

            // The sort makes partials on one diagonal of one sequence arrive in query order, so a
            // partial inside the previous expanded span is redundant; with
            // mustFindTwoNonOverlappingWordMatches a partial must also start a whole word after
            // the last one kept.
            if(wordID == previousWordID) {
                if(distance == previousDistance) {
                    if((index2>=previousIndex2Start && index2<=previousIndex2End) || (options.mustFindTwoNonOverlappingWordMatches && index2 < lastIndex2+wordSize)) {
                        continue;
                    }
                    lastIndex2 = index2;
                } else if(options.mustFindTwoNonOverlappingWordMatches) {
                    previousDistance = distance;
                    lastIndex2 = index2;
                    previousIndex2Start=-1;
                    previousIndex2End=-1;
                    assert false : "The following line isn't correct";
                    if(Math.abs(previousDistance-distance) > options.maxGapsPercent) {
                        continue;
                    }
                }
            }
            previousWordID = wordID;

            // Position of the word in the indexed sequence; the assertion holds because each
            // diagonal was taken from a real index position.
            int index1 = index2 - distance;
            assert index1>=0;
            byte[] potentialMatch = sequences[wordID];

            // The same ExpandMatchResult is recycled for every partial, so its values must be
            // copied out before the next iteration, which pendingMatch and the copy constructor
            // do.
            expandMatch = expandMatch(potentialMatch, sequenceBytes, potentialMatch.length, sequenceBytes.length, index1, index2, wordSize, scores, expansionThresholdRatio, options, expandMatch, initialMismatches);
            if(statistics != null) {
                statistics.totalWordHitsExpanded++;
            }
            previousDistance = distance;
            // The span is taken from every expansion, including rejected ones, so partials already
            // covered by a failed extension are skipped too.
            previousIndex2Start=index2- expandMatch.expandedBack2;
            previousIndex2End = previousIndex2Start + expandMatch.matchLength + expandMatch.indicesOfGapsInsertedInSecondSequence.length;

            if(options.debug) Logs.temp("Expand="+ expandMatch);
            // A score of 0 marks a failed full expansion; hits below the minimum score or with
            // fewer columns than minOverlap are dropped as well.
            if(expandMatch.score == 0 || Float.compare(Float.MAX_VALUE, expandMatch.score)==0 || (expandMatch.score < options.getMinimumScore()) || expandMatch.matchLength < options.minOverlap) {
                continue;
            }
            if(!meetsIdentityThreshold(options, expandMatch, potentialMatch, sequenceBytes, index1 - expandMatch.expandedBack1, index2 - expandMatch.expandedBack2)) {
                continue;
            }

            // With a best of 80 and an allowed difference of 10, a hit of 69 is dropped and one of
            // 70 kept.
            if(highestBestScore-expandMatch.score > options.getMaximumScoreDifferenceBetweenBestHitAndOtherHits()) {
                continue;
            }
            if(statistics != null) {
                statistics.totalWordHitsExpandedAndAccepted++;
            }
            // In search each call starts without results, so the best hit stored earlier for this
            // sequence, from the other strand, seeds the list; a new hit must score at least as
            // high to replace it in the map.
            if((oldResult == null || oldResult.isEmpty()) && cachedResults != null) {
                BlastResult cachedHit = cachedResults.get(wordID);
                if (cachedHit != null) {
                    if(oldResult==null) {
                        oldResult = new ArrayList<BlastResult>();
                    }
                    oldResult.add(cachedHit);
                    lowestBestScore = cachedHit.score;
                    highestBestScore = cachedHit.score;
                }
            }

            // Once the list is full, hits below the lowest kept score are skipped; ties with the
            // lowest are still admitted.
            if(oldResult != null && oldResult.size()>=maxResults && !(expandMatch.score > lowestBestScore) && !(expandMatch.score == lowestBestScore)) {
                continue;
            }
            
            // The scratch result is allocated once and overwritten for every hit.
            if(pendingMatch == null) {
                pendingMatch = new BlastResult();
            }
            pendingMatch.score = expandMatch.score;
            pendingMatch.sequenceID = wordID;
            pendingMatch.queryPosition = index2- expandMatch.expandedBack2;
            pendingMatch.sequencePosition = index1- expandMatch.expandedBack1;
            pendingMatch.matchLength = expandMatch.matchLength;
            pendingMatch.indicesOfGapsInsertedInSequenceHit = expandMatch.indicesOfGapsInsertedInFirstSequence;
            pendingMatch.indicesOfGapsInsertedInQueryHit = expandMatch.indicesOfGapsInsertedInSecondSequence;
            pendingMatch.sizesOfGapsInsertedInSequenceHit = expandMatch.sizesOfGapsInsertedInFirstSequence;
            pendingMatch.sizesOfGapsInsertedInQueryHit = expandMatch.sizesOfGapsInsertedInSecondSequence;
            pendingMatch.reverse = isReverse;
            pendingMatch.mismatchCount = expandMatch.mismatchCount;
            pendingMatch.tieCount = 0;

            // The callback sees the scratch object; a lasting copy is made only after the hit is
            // accepted.
            if(isIgnoredResult(options, sequenceIDOfSource, pendingMatch)) {
                continue;
            }
            BlastResult match = new BlastResult(pendingMatch);
            boolean isNewBest = bestMatch == null || match.score > bestMatch.score;
            // Ties with the current best are resolved by reservoir sampling: the k-th equally
            // scored hit replaces the best with probability 1/k, so each tied hit ends up chosen
            // with equal chance.
            if(!isNewBest && breakTiesRandomly && match.score == bestMatch.score) {
                bestMatch.tieCount++;
                match.tieCount = bestMatch.tieCount;
                if(randomizer.nextInt(match.tieCount + 1) == 0) {
                    isNewBest = true;
                }
            }
            if(isNewBest) {
                bestMatch = match;
                if(cachedResults != null) {
                    cachedResults.put(wordID, match);
                }
            }
            // A single-result call only tracks bestMatch and never grows oldResult.
            if(maxResults == 1) {
                lowestBestScore = bestMatch.score;
                highestBestScore = bestMatch.score;
            } else {
                // The incoming hit scored at least the lowest kept one, so evicting that lowest
                // entry never drops a better hit.
                if(oldResult != null && oldResult.size()==maxResults) {
                    // Drop the lowest scoring hit to make room
                    int replaceIndex = 0;
                    for (int j = 1; j < oldResult.size(); j++) {
                        if (oldResult.get(j).score < oldResult.get(replaceIndex).score) {
                            replaceIndex = j;
                        }
                    }
                    // The last entry moves into the freed slot, leaving the list unordered until
                    // the final sort, and the score bounds are then recomputed from what remains.
                    if(replaceIndex < oldResult.size()-1) {
                        oldResult.set(replaceIndex, oldResult.get(oldResult.size() - 1));
                    }
                    oldResult.remove(oldResult.size() - 1);
                    lowestBestScore = Float.MAX_VALUE;
                    highestBestScore = -999999;
                    for (BlastResult old : oldResult) {
                        lowestBestScore = Math.min(lowestBestScore, old.score);
                        highestBestScore = Math.max(highestBestScore, old.score);
                    }
                }

                lowestBestScore = Math.min(lowestBestScore, match.score);
                highestBestScore = Math.max(highestBestScore, match.score);
                if(oldResult==null) {
                    oldResult = new ArrayList<BlastResult>();
                }
                oldResult.add(match);
            }
        }

        if(statistics!=null) {
            statistics.timeExpand += System.currentTimeMillis() - time;
        }
        if(options.debug) Logs.temp("Best="+bestMatch);

        // Multi-result calls return the list sorted by descending score; single-result calls
        // return just the best hit.
        if(maxResults==1) {
            if(bestMatch != null) {
                return Collections.singletonList(bestMatch);
            } else {
                return Collections.emptyList();
            }
        }
        if(oldResult == null) {
            return Collections.emptyList();
        }
        if(oldResult.size() > 1) {
            Collections.sort(oldResult);
        }
        return oldResult;
    }


    /**
     * Walks the alignment columns from both starts, skipping gap runs and counting identical bytes
     * in the other columns; identity is matches times 100 over all columns, gaps included, rounded
     * down, so 100 columns with one 2-base gap and 90 matches give 90.
     */
    private boolean meetsIdentityThreshold(BlastOptions options, ExpandMatchResult result, byte[] potentialMatch, byte[] sequenceBytes, int pos1, int pos2) {
        if(options.minOverlapIdentityPercentage==0) {
            return true;
        }
        int indexGapInResult0=0;
        int indexGapInResult1=0;
        int matches=0;
        for(int idx1=0;idx1<result.matchLength;idx1++) {
            if(indexGapInResult0 < result.indicesOfGapsInsertedInFirstSequence.length && result.indicesOfGapsInsertedInFirstSequence[indexGapInResult0]==idx1) {
                int gapSize = result.sizesOfGapsInsertedInFirstSequence[indexGapInResult0];
                idx1+=gapSize-1;
                pos2+=gapSize;
                indexGapInResult0++;
            } else if(indexGapInResult1 < result.indicesOfGapsInsertedInSecondSequence.length && result.indicesOfGapsInsertedInSecondSequence[indexGapInResult1]==idx1) {
                int gapSize = result.sizesOfGapsInsertedInSecondSequence[indexGapInResult1];
                idx1+=gapSize-1;
                pos1+=gapSize;
                indexGapInResult1++;
            } else {
                if(potentialMatch[pos1++] == sequenceBytes[pos2++]) {
                    matches++;
                }
            }
        }

        int identityPercentage = matches * 100/result.matchLength;
        return identityPercentage >= options.minOverlapIdentityPercentage;

    }

    /**
     * The callback is timed only when statistics are attached.
     */
    private boolean isIgnoredResult(BlastOptions options, int sequenceIDOfSource, BlastResult pendingMatch) {
        if(options.ignoreResultCallback == null) {
            return false;
        }
        long timeIgnoreResult=0;
        if(options.statistics!=null) {
            timeIgnoreResult = System.currentTimeMillis();
        }
        boolean ignoreResult = options.ignoreResultCallback.ignoreResult(sequenceIDOfSource, pendingMatch);
        if(options.statistics!=null) {
            timeIgnoreResult = System.currentTimeMillis() - timeIgnoreResult;
            options.statistics.timeIgnoreResult += timeIgnoreResult;
        }
        return ignoreResult;
    }

    /**
     * Returns at most one hit per indexed sequence. For each strand, word hits are grouped per
     * sequence and each group is expanded on its own, with cachedResults keeping each sequence's
     * best across strands. Default options are used, the hits come sorted by descending score with
     * their sequence bytes attached, and a cancel stops the work early, returning what was found
     * so far.
     */
    public List<BlastResult> search(CharSequence query, CancelAction cancelAction) throws DocumentOperationException {
        BlastOptions options = new BlastOptions();
        HashMap<Integer, BlastResult> cachedResults = new HashMap<Integer, BlastResult>(1000);
        HashMap<Integer, PartialMatches> partialMatchesBySequence = new HashMap<Integer, PartialMatches>();
        int numberOfPasses = 1;
        if(scores instanceof NucleotideScores) {
            numberOfPasses = 2;
        }
        for(int pass=0; pass < numberOfPasses; pass++) {
            if(pass >0) {
                // The second pass reverse complements the characters before normalizing, whereas
                // scoreBytes complements the normalized bytes.
                query = SequenceUtilities.reverseComplement(query);
            }
            partialMatchesBySequence.clear();
            byte[] sequenceBytes = normalizeSequence(query);
            int endPos = sequenceBytes.length - wordSize;
            int maxWords = similarityThreshold > 0 ? 100 : 0;
            IntArray buffer = new IntArray(Math.max(wordMapper.getMaximumAmbiguity(), maxWords));
            for(int i = 0; i <=endPos; i++) {
                if(cancelAction != null && cancelAction.getCancel()) {
                    break;
                }
                IntArray words = wordMapper.wordToIntegers(sequenceBytes, i, buffer, scores, similarityThreshold);
                for(int j=0;j<words.length;j++) {
                    int w = words.array[j];
                    int startIndex = wordIndex.getStart(w);
                    int endIndex = wordIndex.getEnd(w);
                    for(int y=startIndex;y<endIndex;y++) {
                        int seqID = wordIndex.getSequenceId(y);
                        // Every posting is recorded here, with no self-exclusion, stride or
                        // pending-run filtering.
                        int distance = i-wordIndex.getPosition(y);
                        PartialMatches partialMatchingBySequence = partialMatchesBySequence.get(seqID);
                        if(partialMatchingBySequence==null) {
                            partialMatchingBySequence = new PartialMatches();
                            partialMatchesBySequence.put(seqID, partialMatchingBySequence);
                        }
                        partialMatchingBySequence.add(i, distance, seqID);
                    }
                }
            }
            Set<Integer> keys = partialMatchesBySequence.keySet();
            for(Integer k : keys) {
                if(cancelAction != null && cancelAction.getCancel()) {
                    break;
                }
                // The returned list is not used; the outcome is kept in cachedResults, keyed by
                // sequence id.
                collectHits(null, -1, partialMatchesBySequence.get(k), sequenceBytes, cachedResults, options, pass>0, 1, 0);
            }

        }
        Set<Integer> keys1 = cachedResults.keySet();
        List<BlastResult> results = new ArrayList<BlastResult>(keys1.size());
        for(Integer k : keys1) {
            if(cancelAction != null && cancelAction.getCancel()) {
                break;
            }
            BlastResult blastResult = cachedResults.get(k);
            // Attaches the stored bytes themselves, shared rather than copied.
            blastResult.sequence = sequences[k];
            results.add(blastResult);
        }
        Collections.sort(results);
        return results;
    }


    /**
     * expandedBack1 and expandedBack2 give how far the alignment start lies before the seed in the
     * first and second sequence, and gap indices count alignment columns from that start.
     */
    private static class ExpandMatchResult {
        float score;
        int expandedBack1;
        int expandedBack2;
        int matchLength;
        int[] indicesOfGapsInsertedInFirstSequence;
        int[] indicesOfGapsInsertedInSecondSequence;
        int[] sizesOfGapsInsertedInFirstSequence;
        int[] sizesOfGapsInsertedInSecondSequence;
        int mismatchCount;

        @Override
        public String toString() {
            return "ExpandMatchResult{" +
                    "score=" + score +
                    ", expandedBack1=" + expandedBack1 +
                    ", expandedBack2=" + expandedBack2 +
                    ", matchLength=" + matchLength +
                    ", indicesOfGapsInsertedInFirstSequence=" + (indicesOfGapsInsertedInFirstSequence==null? null : Arrays.toString(indicesOfGapsInsertedInFirstSequence)+":"+ Arrays.toString(sizesOfGapsInsertedInFirstSequence)) +
                    ", indicesOfGapsInsertedInSecondSequence=" + (indicesOfGapsInsertedInSecondSequence==null ? null : Arrays.toString(indicesOfGapsInsertedInSecondSequence)+":"+ Arrays.toString(sizesOfGapsInsertedInSecondSequence)) +
                    '}';
        }
    }

    /**
     * Counts how many pairs can be walked in the given direction, allowing up to maxMisMatches
     * unacceptable pairs and stopping at maxLength or either end; match, mismatch, match, mismatch
     * with one mismatch allowed returns 3.
     */
    private static int extendMatch(Scores scores, byte[] source0, int index0, byte[] sequence1, int index2, int step, int maxLength, int maxMisMatches) {
        int matchLength = 0;

        while (index0 >= 0 && index0 < source0.length && index2 >= 0 && index2 < sequence1.length) {
            if(matchLength>=maxLength) return matchLength;

            if(!isAcceptablePair(scores, source0[index0], sequence1[index2])) {
                if (maxMisMatches <= 0) {
                    return matchLength;
                }
                maxMisMatches--;
            }

            index0 += step;
            index2 += step;
            matchLength++;
        }
        return matchLength;
    }

    /**
     * Identical codes, or any pair the matrix scores zero or above, count as acceptable.
     */
    private static boolean isAcceptablePair(Scores scores, byte base0, byte base1) {
        return base0 == base1 || scores.score[base0][base1] >= 0;
    }

    /**
     * Checks the window on the far side of a gap: the pair next to the gap, the first one forward
     * or the last one backward, must be acceptable, and elsewhere up to allowedMismatches pairs
     * may fail; an empty window never matches.
     */
    private static boolean matchesWithMismatches(Scores scores, byte[] seq1, int index1, byte[] seq2, int index2, int length, int allowedMismatches, boolean isReverse) {
        if(length==0) return false;
        int mismatches = allowedMismatches;
        for (int i = 0; i < length; i++) {
            if(!isAcceptablePair(scores, seq1[index1 + i], seq2[index2 + i])) {
                // The base next to the gap must match
                if (!isReverse && i == 0) return false;
                if (isReverse && i == length - 1) return false;
                if (--mismatches < 0) return false;
            }
        }
        return true;
    }


    /**
     * Walks from the gap site in the given step direction and charges 4 for each unacceptable or
     * out-of-range pair, checking length pairs or min(3, matchesRequiredAfterGap) if larger; the
     * result is never positive.
     */
    private static int gapEndPenalty(Scores scores, byte[] seq1, int index1, byte[] seq2, int index2, int length, int matchesRequiredAfterGap, int step) {
        int penalty = 0;
        int mismatchPenalty = -4;
        int maxPos = Math.max(length, Math.min(3, matchesRequiredAfterGap));
        for (int i = 0; i < maxPos; i++) {
            index1+=step;
            index2+=step;

            if (index1 < 0 || index1 >= seq1.length || index2 < 0 || index2 >= seq2.length || !isAcceptablePair(scores, seq1[index1],seq2[index2])) {
                penalty += mismatchPenalty;
            }
        }
        return penalty;
    }

    /**
     * The better of the two ungapped scores over the two lengths given, used as the baseline a gap
     * has to beat.
     */
    private static float bestExtensionScore(Scores scores, byte[] seqA, int indexA, byte[] seqB, int indexB, boolean forward, int left, int matchLength) {
        return Math.max(extensionScore(scores, seqA, indexA, seqB, indexB, forward, left), extensionScore(scores, seqA, indexA, seqB, indexB, forward, matchLength));
    }

    /**
     * Sums matrix scores along both sequences without bounds checks, so callers must keep the
     * whole length inside both arrays.
     */
    private static float extensionScore(Scores scores, byte[] seqA, int indexA, byte[] seqB, int indexB, boolean forward, int length) {
        float score = 0;
        for (int i = 0; i < length; i++) {
            byte charA = seqA[indexA];
            byte charB = seqB[indexB];
            score += scores.score[charA][charB];
            if(forward) {
                indexA++;
                indexB++;
            } else {
                indexA--;
                indexB--;
            }
        }
        return score;
    }

    /**
     * Gap offsets and sizes kept in insertion order; backward gaps are therefore stored walking
     * away from the seed.
     */
    private static class GapList {
        private IntArray indices;
        private IntArray sizes;

        private GapList(int totalGaps) {
            indices = new IntArray(totalGaps);
            sizes = new IntArray(totalGaps);
        }

        public void add(int index, int size) {
            indices.add(index);
            sizes.add(size);
        }

        public int count() {
            return indices.length;
        }

        public int index(int i) {
            return indices.array[i];
        }

        public int size(int i) {
            return sizes.array[i];
        }
    }

    /**
     * The minimum of all three values: minOfSmaller(20, 7, 12) gives 7.
     */
    private static int minOfSmaller(int i1, int i2, int min) {
        if(i1<i2) {
            return Math.min(i1, min);
        }
        return Math.min(i2, min);
    }

    /**
     * Shared empty array returned for alignments without gaps.
     */
    private static final int[] NO_INTS = new int[0];

    /**
     * Expands a word match at index1 in seq1 and index2 in seq2 forwards and backwards, optionally inserting gaps.
     */
    private static ExpandMatchResult expandMatch(byte[] seq1, byte[] seq2, int length1, int length2, int index1, int index2, int wordSize, Scores scores, float thresholdRatio, BlastOptions options, ExpandMatchResult recycle, int initialMismatches) {
        BlastStatistics statistics = options.getStatistics();

        // Reusing the caller's object avoids an allocation per expanded partial.
        ExpandMatchResult result = recycle;
        if(result == null) {
            result = new ExpandMatchResult();
        }

        boolean expandForward = true;
        boolean expandBack = true;
        float wordScore = 0;
        // The seed score sums the matrix over the word; index1 and index2 must leave a whole word
        // in both sequences.
        for (int i = 0; i < wordSize; i++) {
            wordScore += scores.score[seq1[index1 + i]][seq2[index2 + i]];
        }
        result.score = wordScore;
        result.mismatchCount = initialMismatches;

        // Extension stops once its running score drops below this fraction of the best score so
        // far.
        double threshold = result.score*thresholdRatio;
        int matchesRequiredAfterGap = options.matchesRequiredAfterGap;
        // Zero means one less than the word size.
        if(matchesRequiredAfterGap==0) {
            matchesRequiredAfterGap = wordSize-1;
        }
        // Costs are negated so they can be added to scores.
        float gapOpenCost = -options.gapOpenCost;
        float gapExtensionCost = -options.gapExtensionCost;
        int gapSizeToReduceExtensionCostTo0At = options.gapSizeToReduceExtensionCostTo0At;
        // Four gap lists, one for each direction and sequence receiving the gap; the totals shift
        // the positions read in the other sequence.
        GapList forwardGapsInSeq2 = null;
        int forwardGapTotalInSeq2 = 0;
        GapList forwardGapsInSeq1 = null;
        int forwardGapTotalInSeq1 = 0;
        GapList backGapsInSeq2 = null;
        int backGapTotalInSeq2 = 0;
        GapList backGapsInSeq1 = null;
        int backGapTotalInSeq1 = 0;
        // Extension lengths at the last committed point on each side; the final alignment ends
        // there, so bases beyond them that lowered the score are dropped.
        int improvingPointForward = 0;
        int minimumGapFromEnd = options.minGapDistanceFromEnds;
        int improvingPointBackward = 0;

        // Longest span the seed could cover, bounded by the shorter sequence: seeds at 10 and 30
        // in sequences of 100 and 200 give min(10 + min(90, 170), 100) = 100.
        long stableSize = Math.min(Math.min(index1, index2) + Math.min(length1 - index1, length2 - index2), Math.min(seq1.length, seq2.length));
        // Five percent of 100 gives 5 gaps; one percent of 50 rounds to 0 and is raised to 1
        // because gaps were requested.
        int maxGaps = (int) (options.maxGapsPercent * stableSize / 100L);
        if(options.maxGapsPercent > 0 && maxGaps==0) {
            maxGaps = 1;
        }
        int maxAddedMismatches = (int) (options.maxMismatchesPercent * stableSize / 100L);
        if(options.maxMismatchesPercent > 0 && maxAddedMismatches==0) {
            maxAddedMismatches = 1;
        }

        // Mismatch budget left after those already implied by a mutated lookup.
        int mismatchesAllowed = maxAddedMismatches-initialMismatches;
        // Both lookahead runs and windows after a gap tolerate exactly one unacceptable pair.
        int extendMismatches = 1;
        int flankMismatches = 1;
        // Until a side has run once, the other side hands over at its first differing base, so
        // both exact-match stretches are taken before either spends mismatches or gaps.
        boolean backwardStarted = false;
        boolean forwardStarted = false;

        // The sides alternate until neither asks for another round; each round resumes at its
        // side's last committed point.
        while (expandForward || expandBack) {
            if(expandForward) {
                forwardStarted = true;
                int gapsLeft = maxGaps;
                // Working copies that are committed to the shared budget only when the score
                // improves or full expansion is on.
                int mismatchesLeft = mismatchesAllowed;
                int mismatchCount = result.mismatchCount;
                expandForward = false;
                double score = result.score;
                int offset = improvingPointForward + 1;
                // Positions just past the word, plus offset, plus the gaps inserted in the other
                // sequence: a gap in seq2 advances seq1 by its size.
                while (index1 + (wordSize-1) + offset + forwardGapTotalInSeq2 < length1 && index2 + (wordSize-1) + offset + forwardGapTotalInSeq1 < length2) {
                    int pos1 = index1 + (wordSize-1) + offset + forwardGapTotalInSeq2;
                    int pos2 = index2 + (wordSize-1) + offset + forwardGapTotalInSeq1;
                    byte base1 = seq1[pos1];
                    byte base2 = seq2[pos2];
                    if(base1 != base2 && !backwardStarted) {
                        expandForward = true;
                        expandBack = true;
                        break;
                    }
                    boolean gapInserted = false;
                    int remaining1 = length1 - pos1;
                    int remaining2 = length2 - pos2;
                    // A gap is only tried at a difference, with budget left for both a gap and a
                    // mismatch, and away from both ends.
                    if (mismatchesLeft > 0 && gapsLeft > 0 && base1 != base2 && remaining1 > minimumGapFromEnd && remaining2 > minimumGapFromEnd) {
                        // If the next up to 20 pairs continue with at most one failure, the
                        // difference is taken as a plain mismatch and no gap is tried.
                        int lookahead = minOfSmaller(20, remaining1, remaining2);
                        int ungappedRun = extendMatch(scores, seq1, pos1 + 1, seq2, pos2 + 1, 1, lookahead, extendMismatches);
                        if (ungappedRun < lookahead) {
                            int checkLength = Math.max(matchesRequiredAfterGap, ungappedRun);
                            for (int gapSize = 1; gapSize <= options.maxGapSize && !gapInserted; gapSize++) {
                                // Short windows are widened to twice the gap size, at most 8: a
                                // 3-base gap with checkLength 2 gets a 6-base window.
                                if(checkLength < 8 && checkLength < gapSize * 2) {
                                    checkLength = Math.min(gapSize*2, 8);
                                }
                                int possibleMatch1 = minOfSmaller(remaining1 - gapSize, remaining2, checkLength);
                                int possibleMatch2 = minOfSmaller(remaining2 - gapSize, remaining1, checkLength);
                                if (possibleMatch2 <= 0 && possibleMatch1 <= 0) {
                                    break;
                                }

                                // With the defaults a 2-base gap costs -10 + 2 * -1 = -12.
                                float gapCost = gapOpenCost + Math.min(gapSize, gapSizeToReduceExtensionCostTo0At) * gapExtensionCost;
                                float gapInSeq2Score = -10000;
                                float gapInSeq1Score = -10000;
                                // A gap in seq2 means seq1 skips gapSize bases, after which the
                                // window must line up.
                                if (remaining1 - gapSize >= minimumGapFromEnd && possibleMatch1 > 0 && matchesWithMismatches(scores, seq1, pos1 + gapSize, seq2, pos2, possibleMatch1, flankMismatches, false)) {
                                    int matchLength = Math.max(possibleMatch1, extendMatch(scores, seq1, pos1 + gapSize, seq2, pos2, 1, lookahead, extendMismatches));
                                    float gappedScore = gapCost + extensionScore(scores, seq1, pos1 + gapSize, seq2, pos2, true, matchLength);
                                    if (gappedScore > -10000) {
                                        float withPenalty = gappedScore + gapEndPenalty(scores, seq1, pos1, seq2, pos2, matchLength, matchesRequiredAfterGap, -1);
                                        float ungappedScore = bestExtensionScore(scores, seq1, pos1, seq2, pos2, true, matchLength, lookahead);
                                        // The gap wins when it is positive and beats the ungapped
                                        // score, or beats it by more than 12: gapped 5 against 3
                                        // wins, -2 against -15 wins, -2 against -10 loses.
                                        if (withPenalty > 0 && withPenalty > ungappedScore || withPenalty > ungappedScore + 12) {
                                            gapInSeq2Score = withPenalty;
                                        }
                                    }
                                }
                                if (remaining2 - gapSize >= minimumGapFromEnd && possibleMatch2 > 0 && matchesWithMismatches(scores, seq1, pos1, seq2, pos2 + gapSize, possibleMatch2, flankMismatches, false)) {
                                    int matchLength = Math.max(possibleMatch2, extendMatch(scores, seq1, pos1, seq2, pos2 + gapSize, 1, lookahead, extendMismatches));
                                    float gappedScore = gapCost + extensionScore(scores, seq1, pos1, seq2, pos2 + gapSize, true, matchLength);
                                    if (gappedScore > -10000) {
                                        float withPenalty = gappedScore + gapEndPenalty(scores, seq1, pos1, seq2, pos2, matchLength, matchesRequiredAfterGap, -1);
                                        float ungappedScore = bestExtensionScore(scores, seq1, pos1, seq2, pos2, true, matchLength, lookahead);
                                        if (withPenalty > 0 && withPenalty > ungappedScore || withPenalty > ungappedScore + 12) {
                                            gapInSeq1Score = withPenalty;
                                        }
                                    }
                                }

                                // A gap in seq2 is preferred on equal scores, and the smallest
                                // qualifying gap is taken because the size loop stops once one is
                                // inserted.
                                if (gapInSeq2Score > -10000 && gapInSeq2Score >= gapInSeq1Score) {
                                    gapInserted = true;
                                    if (options.debug) Logs.temp("Forward Gap size=" + gapSize + " in Seq 2 @ index " + pos1 + "," + pos2);
                                    if (forwardGapsInSeq2 == null) {
                                        forwardGapsInSeq2 = new GapList(gapSize);
                                    }
                                    // Stored as the column from the seed start, counting gaps
                                    // already inserted on this side.
                                    forwardGapsInSeq2.add(offset + (wordSize-1) + forwardGapTotalInSeq1 + forwardGapTotalInSeq2, gapSize);
                                    forwardGapTotalInSeq2 += gapSize;
                                    score += gapCost;
                                    // Stepping offset back lets the following offset++ revisit the
                                    // same column with the shifted positions, so the pair after
                                    // the gap is scored next; each gap also uses one mismatch.
                                    offset--;
                                    gapsLeft--;
                                    mismatchesLeft--;
                                } else if (gapInSeq1Score > -10000) {
                                    gapInserted = true;
                                    if (options.debug) Logs.temp("Forward Gap size=" + gapSize + " in Seq 1 @ index " + pos1 + "," + pos2);
                                    if (forwardGapsInSeq1 == null) {
                                        forwardGapsInSeq1 = new GapList(gapSize);
                                    }
                                    forwardGapsInSeq1.add(offset + (wordSize-1) + forwardGapTotalInSeq1 + forwardGapTotalInSeq2, gapSize);
                                    forwardGapTotalInSeq1 += gapSize;
                                    score += gapCost;
                                    offset--;
                                    gapsLeft--;
                                    mismatchesLeft--;
                                }
                            }
                        }
                    }

                    boolean mismatch = false;
                    if(!gapInserted) {
                        // Zero-scoring pairs count as mismatches here, although isAcceptablePair
                        // accepts them.
                        float pairScore = scores.score[base1][base2];
                        score += pairScore;
                        if (pairScore <= 0) {
                            mismatch = true;
                        }
                    }
                    boolean changed = mismatch || gapInserted;
                    if (mismatch) {
                        mismatchesLeft--;
                        mismatchCount++;
                    }
                    // With full expansion every step is committed regardless of score, so the
                    // alignment runs to the ends; otherwise only new highs are committed. Either
                    // way the backward side is given another round.
                    if (score > result.score || options.mustExpandFully) {
                        result.score = (float) score;
                        result.mismatchCount = mismatchCount;
                        threshold = result.score*thresholdRatio;
                        improvingPointForward = offset;
                        mismatchesAllowed = mismatchesLeft;
                        maxGaps = gapsLeft;
                        expandBack = true;
                    }
                    // In full expansion each mismatch or gap ends the round while budget remains,
                    // so the sides alternate one event at a time.
                    if (changed && mismatchesLeft > 0 && options.mustExpandFully) {
                        expandForward = true;
                        expandBack = true;
                        break;
                    }
                    // The walk continues while the score stays at or above the threshold and the
                    // budget is not overdrawn.
                    if (!(score < threshold) && mismatchesLeft >= 0) {
                        offset++;
                        continue;
                    }
                    // Under full expansion a drop below the threshold rejects the seed: score 0
                    // tells collectHits to discard it, while the start offsets and length are
                    // still filled in so covered partials can be skipped.
                    if (options.mustExpandFully) {
                        if (options.debug) Logs.temp("Fail1");
                        if (statistics != null) {
                            statistics.recordExpansion(improvingPointBackward + improvingPointForward);
                        }
                        result.score = 0;
                        result.expandedBack1 = improvingPointBackward + backGapTotalInSeq2;
                        result.expandedBack2 = improvingPointBackward + backGapTotalInSeq1;
                        result.matchLength = improvingPointBackward + improvingPointForward + wordSize + forwardGapTotalInSeq1 + forwardGapTotalInSeq2 + backGapTotalInSeq1 + backGapTotalInSeq2;
                        result.indicesOfGapsInsertedInFirstSequence = NO_INTS;
                        result.indicesOfGapsInsertedInSecondSequence = NO_INTS;
                        result.sizesOfGapsInsertedInFirstSequence = NO_INTS;
                        result.sizesOfGapsInsertedInSecondSequence = NO_INTS;
                        return result;
                    }
                    // Without full expansion the side just stops, keeping its last committed
                    // point.
                    break;
                }
            }

            if(expandBack) {
                // Mirror of the forward walk: offset counts bases before the seed, and inserted
                // gaps push positions further left.
                backwardStarted = true;
                int gapsLeft = maxGaps;
                int mismatchesLeft = mismatchesAllowed;
                int mismatchCount = result.mismatchCount;
                expandBack = false;
                double score = result.score;
                int offset = improvingPointBackward + 1;
                while (index1 - offset - backGapTotalInSeq2 >= 0 && index2 - offset - backGapTotalInSeq1 >= 0) {
                    int pos1 = index1 - offset - backGapTotalInSeq2;
                    int pos2 = index2 - offset - backGapTotalInSeq1;
                    byte base1 = seq1[pos1];
                    byte base2 = seq2[pos2];
                    if(base1 != base2 && !forwardStarted) {
                        expandForward = true;
                        expandBack = true;
                        break;
                    }
                    boolean gapInserted = false;
                    // Bases remaining at or before the current position, towards the start.
                    int remaining1 = pos1 + 1;
                    int remaining2 = pos2 + 1;
                    if (mismatchesLeft > 0 && gapsLeft > 0 && base1 != base2 && remaining1 > minimumGapFromEnd && remaining2 > minimumGapFromEnd) {
                        int lookahead = minOfSmaller(20, remaining1, remaining2);
                        int ungappedRun = extendMatch(scores, seq1, pos1 - 1, seq2, pos2 - 1, -1, lookahead, extendMismatches);
                        if (ungappedRun < lookahead) {
                            int checkLength = Math.max(matchesRequiredAfterGap, ungappedRun);
                            for (int gapSize = 1; gapSize <= options.maxGapSize && !gapInserted; gapSize++) {
                                if(checkLength < 8 && checkLength < gapSize*2) {
                                    checkLength = Math.min(gapSize*2, 8);
                                }
                                int possibleMatch1 = minOfSmaller(remaining1 - gapSize, remaining2, checkLength);
                                int possibleMatch2 = minOfSmaller(remaining2 - gapSize, remaining1, checkLength);
                                if (possibleMatch2 <= 0 && possibleMatch1 <= 0) {
                                    break;
                                }

                                float gapCost = gapOpenCost + Math.min(gapSize, gapSizeToReduceExtensionCostTo0At) * gapExtensionCost;
                                float gapInSeq2Score = -10000;
                                float gapInSeq1Score = -10000;
                                if (remaining1 - gapSize >= minimumGapFromEnd && possibleMatch1 > 0
                                        && matchesWithMismatches(scores, seq1, pos1 - possibleMatch1 - gapSize + 1, seq2, pos2 - possibleMatch1 + 1, possibleMatch1, flankMismatches, true)) {
                                    int matchLength = Math.max(possibleMatch1, extendMatch(scores, seq1, pos1 - gapSize, seq2, pos2, -1, lookahead, extendMismatches));
                                    float gappedScore = gapCost + extensionScore(scores, seq1, pos1 - gapSize, seq2, pos2, false, matchLength);
                                    if (gappedScore > -10000) {
                                        float withPenalty = gappedScore + gapEndPenalty(scores, seq1, pos1, seq2, pos2, matchLength, matchesRequiredAfterGap, 1);
                                        float ungappedScore = bestExtensionScore(scores, seq1, pos1, seq2, pos2, false, matchLength, lookahead);
                                        if (withPenalty > 0 && withPenalty > ungappedScore || withPenalty > ungappedScore + 12) {
                                            gapInSeq2Score = withPenalty;
                                        }
                                    }
                                }
                                if (remaining2 - gapSize >= minimumGapFromEnd && possibleMatch2 > 0
                                        && matchesWithMismatches(scores, seq1, pos1 - possibleMatch2 + 1, seq2, pos2 - possibleMatch2 - gapSize + 1, possibleMatch2, flankMismatches, true)) {
                                    int matchLength = Math.max(possibleMatch2, extendMatch(scores, seq1, pos1, seq2, pos2 - gapSize, -1, lookahead, extendMismatches));
                                    float gappedScore = gapCost + extensionScore(scores, seq1, pos1, seq2, pos2 - gapSize, false, matchLength);
                                    if (gappedScore > -10000) {
                                        float withPenalty = gappedScore + gapEndPenalty(scores, seq1, pos1, seq2, pos2, matchLength, matchesRequiredAfterGap, 1);
                                        float ungappedScore = bestExtensionScore(scores, seq1, pos1, seq2, pos2, false, matchLength, lookahead);
                                        if (withPenalty > 0 && withPenalty > ungappedScore || withPenalty > ungappedScore + 12) {
                                            gapInSeq1Score = withPenalty;
                                        }
                                    }
                                }

                                if (gapInSeq2Score > -10000 && gapInSeq2Score >= gapInSeq1Score) {
                                    gapInserted = true;
                                    if (options.debug) Logs.temp("Backward Gap size=" + gapSize + " in Seq 2 at index" + pos1 + "," + pos2);
                                    if (backGapsInSeq2 == null) {
                                        backGapsInSeq2 = new GapList(gapSize);
                                    }
                                    // Backward gaps are slid towards the seed while the score
                                    // allows, before the column is stored.
                                    backGapsInSeq2.add(extendGapPosition(offset - 1 + backGapTotalInSeq1 + backGapTotalInSeq2, seq1, pos1, backGapsInSeq1, seq2, pos2, backGapsInSeq2, scores, gapSize, wordSize), gapSize);
                                    backGapTotalInSeq2 += gapSize;
                                    score += gapCost;
                                    offset--;
                                    gapsLeft--;
                                    mismatchesLeft--;
                                } else if (gapInSeq1Score > -10000) {
                                    gapInserted = true;
                                    if (options.debug) Logs.temp("Backward Gap size=" + gapSize + " in Seq 1 at index" + pos1 + "," + pos2);
                                    if (backGapsInSeq1 == null) {
                                        backGapsInSeq1 = new GapList(gapSize);
                                    }
                                    backGapsInSeq1.add(extendGapPosition(offset - 1 + backGapTotalInSeq1 + backGapTotalInSeq2, seq2, pos2, backGapsInSeq2, seq1, pos1, backGapsInSeq1, scores, gapSize, wordSize), gapSize);
                                    backGapTotalInSeq1 += gapSize;
                                    score += gapCost;
                                    offset--;
                                    gapsLeft--;
                                    mismatchesLeft--;
                                }
                            }
                        }
                    }

                    boolean mismatch = false;
                    if (!gapInserted) {
                        float pairScore = scores.score[base1][base2];
                        score += pairScore;
                        if (pairScore <= 0) {
                            mismatch = true;
                        }
                    }
                    boolean changed = mismatch || gapInserted;
                    if (mismatch) {
                        mismatchesLeft--;
                        mismatchCount++;
                    }
                    if (score > result.score || options.mustExpandFully) {
                        result.score = (float) score;
                        result.mismatchCount = mismatchCount;
                        threshold = result.score*thresholdRatio;
                        improvingPointBackward = offset;
                        mismatchesAllowed = mismatchesLeft;
                        maxGaps = gapsLeft;
                        // Outside full expansion a backward improvement reopens the forward side;
                        // full expansion reopens both sides itself after each event.
                        if (!options.mustExpandFully) {
                            expandForward = true;
                        }
                    }
                    if (changed && mismatchesLeft > 0 && options.mustExpandFully) {
                        expandForward = true;
                        expandBack = true;
                        break;
                    }
                    if (!(score < threshold) && mismatchesLeft >= 0) {
                        offset++;
                        continue;
                    }
                    if (options.mustExpandFully) {
                        if (options.debug) Logs.temp("Fail2");
                        if (statistics != null) {
                            statistics.recordExpansion(improvingPointBackward + improvingPointForward);
                        }
                        result.score = 0;
                        result.expandedBack1 = improvingPointBackward + backGapTotalInSeq2;
                        result.expandedBack2 = improvingPointBackward + backGapTotalInSeq1;
                        result.matchLength = improvingPointBackward + improvingPointForward + wordSize + forwardGapTotalInSeq1 + forwardGapTotalInSeq2 + backGapTotalInSeq1 + backGapTotalInSeq2;
                        result.indicesOfGapsInsertedInFirstSequence = NO_INTS;
                        result.indicesOfGapsInsertedInSecondSequence = NO_INTS;
                        result.sizesOfGapsInsertedInFirstSequence = NO_INTS;
                        result.sizesOfGapsInsertedInSecondSequence = NO_INTS;
                        return result;
                    }
                    break;
                }
            }
        }

        if(statistics!=null) {
            statistics.recordExpansion(improvingPointBackward + improvingPointForward);
        }

        // The start in seq1 includes gaps inserted in seq2, since those columns still consume seq1
        // bases, and the other way round.
        result.expandedBack1 = improvingPointBackward + backGapTotalInSeq2;
        result.expandedBack2 = improvingPointBackward + backGapTotalInSeq1;
        // Columns: bases extended on both sides, the word, and every gap.
        result.matchLength = improvingPointBackward + improvingPointForward + wordSize + forwardGapTotalInSeq1 + forwardGapTotalInSeq2 + backGapTotalInSeq1 + backGapTotalInSeq2;
        // diff is the number of columns before the seed, used to convert both gap lists into
        // columns from the alignment start.
        result.indicesOfGapsInsertedInFirstSequence = gapIndices(backGapsInSeq1, forwardGapsInSeq1, improvingPointBackward + backGapTotalInSeq1 + backGapTotalInSeq2, false);
        result.indicesOfGapsInsertedInSecondSequence = gapIndices(backGapsInSeq2, forwardGapsInSeq2, improvingPointBackward + backGapTotalInSeq1 + backGapTotalInSeq2, false);
        result.sizesOfGapsInsertedInFirstSequence = gapIndices(backGapsInSeq1, forwardGapsInSeq1, improvingPointBackward + backGapTotalInSeq1 + backGapTotalInSeq2, true);
        result.sizesOfGapsInsertedInSecondSequence = gapIndices(backGapsInSeq2, forwardGapsInSeq2, improvingPointBackward + backGapTotalInSeq1 + backGapTotalInSeq2, true);
        if(options.debug) Logs.temp("result="+ result);
        return result;
    }

    /**
     * Moves a backward gap towards the word match as long as the gapped alignment scores no worse,
     * but not past the previous gaps.
     */
    private static int extendGapPosition(int gapPosition, byte[] seq1, int index1, GapList gaps1, byte[] seq2, int index2, GapList gaps2, Scores scores, int gapSize, int wordSize) {
        // Positions just after the gap site, where sliding begins.
        int pos1 = index1 + 1;
        int pos2 = index2 + 1;
        // A gap may neither slide past the end of the previous gap on either side nor more than
        // wordSize - 1 columns into the word.
        int lowestPossible = -wordSize + 1;
        if(gaps2 !=null && gaps2.count()>0) {
            lowestPossible= Math.max(lowestPossible, gaps2.index(gaps2.count()-1) + gaps2.size(gaps2.count()-1));
        }
        if(gaps1 !=null && gaps1.count()>0) {
            lowestPossible= Math.max(lowestPossible, gaps1.index(gaps1.count()-1) + gaps1.size(gaps1.count()-1));
        }
        // Moves one column at a time while the gapped pairing scores no worse than the ungapped
        // one at that column.
        while (pos1 < seq1.length && pos2 < seq2.length && gapPosition > lowestPossible) {
            float expectedScore = scores.score[seq1[pos1]][seq2[pos2]];
            if(scores.score[seq1[pos1-gapSize]][seq2[pos2]] < expectedScore) {
                break;
            }
            gapPosition--;
            pos1++;
            pos2++;
        }
        return gapPosition;
    }

    /**
     * Merges backward and forward gaps in alignment order: backward gaps are reversed and
     * converted from seed offsets into columns from the start, and forward offsets are shifted by
     * diff. With diff 10, a backward gap at 3 of size 2 becomes column 10 - 1 - 3 - 1 = 5 and a
     * forward gap at 12 becomes 22; size true yields the sizes in the same order.
     */
    private static int[] gapIndices(GapList back, GapList forward, int diff, boolean size) {
        if (back == null && forward == null) {
            return NO_INTS;
        }
        int backCount = back!=null?back.count():0;
        int forwardGapCount = forward!=null?forward.count():0;

        int[] total = new int[backCount + forwardGapCount];
        if(back != null) {
            for(int i=0; i<backCount; i++) {
                int s = back.size(backCount -1 -i);
                if(size) {
                    total[i] = s;
                } else {
                    total[i] = diff - 1 - back.index(backCount - 1 - i) - (s - 1);
                }
            }
        }
        if(forward != null) {
            for(int i=0; i<forwardGapCount; i++) {
                if(size) {
                    total[backCount +i] = forward.size(i);
                } else {
                    total[backCount +i] = diff +forward.index(i);
                }
            }
        }
        return total;
    }
}
