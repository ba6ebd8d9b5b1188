/*
 * Finds where a primer binds to a sequence with a limited number of mismatches, and formats region
 * options for primer3. findMatches scans the sequence once while keeping a list of live partial
 * matches that began at earlier positions. At each base it extends every live match by that base's
 * states, turns matches that reach primer length into results, and starts new matches at the base.
 * Ambiguity codes expand into their canonical states, so one match can branch. Runs of more than
 * ten N or ? bases, found by findAmbiguousRuns, drop all live matches and block new ones.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class PrimerMatchFinder {
    private PrimerMatchFinder() {
    }

    /**
     * Reads optionKey_FROM and optionKey_TO as ints, and throws NumberFormatException if either is
     * not an integer. For INCLUDED_REGION or TARGET it returns "start,length": from 5 and to 20
     * give "5,16", and with sequenceLength 100, from 90 and to 10 give to 110 and "90,21".
     * PRIMER_PRODUCT_SIZE_RANGE gives "from-to", such as "100-300". Any other key gives "".
     */
    public static String formatRegionOption(String optionKey, Primer3Options options, int sequenceLength) {
        if (optionKey.equals("INCLUDED_REGION") ||
            optionKey.equals("TARGET") ||
            optionKey.equals("PRIMER_PRODUCT_SIZE_RANGE")) {

            int from = Integer.parseInt(options.getValueAsString(optionKey + "_FROM"));
            int to = Integer.parseInt(options.getValueAsString(optionKey + "_TO"));
            if (optionKey.equals("INCLUDED_REGION") || optionKey.equals("TARGET")) {
                //these two need to be handled differently because they have 'start,length' format rather than from - to
                if (from > to) {
                    //the region wraps around the origin of a circular sequence
                    to = to + sequenceLength;
                }
                return from + "," + (to - from + 1);
            } else {
                return from + "-" + to;    
            }
        }
        return "";
    }

    /**
     * The mismatches argument is the most mismatches a match may hold, and the two ignore
     * arguments are percentages of the primer length that bound where mismatches are allowed. The
     * method returns an empty list as soon as the listener reports cancellation.
     */
    static List<MatchResult> findMatches(CharSequence sequence, CharSequence primer, int mismatches, int startIgnoreMismatchAt, int endIgnoreAt, ProgressListener progressListener, boolean gapsAreMatchAnything) {
        sequence = CharSequenceUtilities.asUpperCase(sequence);
        primer = CharSequenceUtilities.asUpperCase(primer);
        int sequenceLength = sequence.length();
        int primerLength = primer.length();
        // This value is the lowest primer index that may mismatch, and the next is the highest.
        // For a 20-base primer with 25 and 90, the range is 5 to 17. Passing 0 and 0 gives 0 to
        // -1, so extendMatches never allows a mismatch.
        int maxPrimerIndexToIgnoreMismatch = Math.max(0, primerLength * startIgnoreMismatchAt / 100);
        int minPrimerIndexToIgnoreMismatch = primerLength * endIgnoreAt / 100 - 1;

        // Every new match starts at primer index 0, so only the first primer base's states are
        // needed for starting matches.
        Set<State> primerStates = getStates(primer, 0, gapsAreMatchAnything); //states of the first primer base, computed once
        List<MatchResult> results = new ArrayList<MatchResult>();

        // createMatch can return null, and its result is added to this list without a check.
        List<PartialMatch> current = new NullIgnoringList<PartialMatch>();

        // Progress is split into one subtask for each sequence position.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequenceLength);
        List<SequenceAnnotationInterval> ambiguousRanges = findAmbiguousRuns(sequence);
        for (int sequenceIndex = 0; sequenceIndex < sequenceLength; sequenceIndex++) {
            if (progressListener.isCanceled()) {
                return Collections.emptyList();
            }
            compositeProgressListener.beginSubtask();
            Set<State> states = getStates(sequence, sequenceIndex, gapsAreMatchAnything);
            // The loop iterates over a copy because current is changed inside it. Each match is
            // removed and replaced by its extensions, so a match that cannot be extended drops
            // out.
            for (PartialMatch partialMatch : new ArrayList<PartialMatch>(current)) {
                current.remove(partialMatch);
                // matchedCount counts bases appended after the first, so matchedCount+1 is the
                // primer index that lines up with this sequence base.
                int primerIndex = partialMatch.matchedCount+1;
                for (State state : states) {
                    for (PartialMatch partialMatchExtended : extendMatches(partialMatch, state, primer, primerIndex, mismatches, maxPrimerIndexToIgnoreMismatch, minPrimerIndexToIgnoreMismatch, gapsAreMatchAnything)) {
                        if (partialMatchExtended.sequence.length() == primerLength) {
                            results.add(partialMatchExtended.toResult());
                        } else {
                            current.add(partialMatchExtended);
                        }
                    }
                }
            }
            // Matches completed at this base were already added to results. Inside a long N or ?
            // run, every live match is dropped and none is started.
            if(isWithinIntervals(sequenceIndex, ambiguousRanges)) {
                current.clear();
                continue;
            }
            // One new match is started for each pairing of a first-primer-base state with a state
            // of this base.
            for (State primerState : primerStates) {  //begin new matches starting at this position.
                for (State sequenceState : states) {
                    current.add(createMatch(sequenceIndex, sequenceState, primerState, primerLength, mismatches, maxPrimerIndexToIgnoreMismatch));
                }
            }
            if (primerLength == 1) {
                //we have already checked for matches with the current sequence position and primerIndex == 0.
                // In the case of primerLength == 1 we have reached the end of the primer and can use this match.
                for (PartialMatch partialMatch : current) {
                    results.add(partialMatch.toResult());
                }
            }
        }
        return results;
    }

    /**
     * Intervals are 1-based and inclusive, while position is 0-based. A run stored as 4..15 covers
     * positions 3 through 14.
     */
    private static boolean isWithinIntervals(int position, List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if(position >= interval.getMinimumIndex()-1 && position < interval.getMaximumIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds runs of Ns or ?s that are longer than 10 bases
     * @param sequence The sequence from which to find the runs
     * @return the list of ambiguous runs found
     */
    static List<SequenceAnnotationInterval> findAmbiguousRuns(CharSequence sequence) {
        // Only uppercase N and ? are counted. findMatches passes an uppercased sequence.
        List<SequenceAnnotationInterval> runRegions = new ArrayList<SequenceAnnotationInterval>();
        int runLength = 0;
        for(int i=0; i<sequence.length(); i++) {
            char base = sequence.charAt(i);
            if(base == 'N' || base == '?') {
                runLength++;
            }else {
                // A run of exactly ten bases is not recorded.
                if(runLength > 10) {
                    // When i is the first base after the run, the 1-based start is i-runLength+1
                    // and the end is i. For example, 12 Ns at indices 3 to 14 end at i=15, giving
                    // 4..15.
                    runRegions.add(new SequenceAnnotationInterval(i-runLength+1, i));
                }
                runLength = 0;
            }
        }
        // A run that reaches the end of the sequence is closed here. For example, a 30-base
        // sequence ending in 12 Ns gives 19..30.
        if(runLength > 10) {
            runRegions.add(new SequenceAnnotationInterval(sequence.length() - runLength+1, sequence.length()));
        }
        return runRegions;
    }

    /**
     * For each state of the primer base at primerIndex, the method copies the match and appends
     * the primer's code. A mismatch copy is made only when the match is under the mismatch limit
     * and primerIndex lies inside the allowed range. States are compared by identity. Each branch
     * gets its own copy, so branches never share a builder.
     */
    private static List<PartialMatch> extendMatches(PartialMatch partialMatch, State sequenceState, CharSequence primer, int primerIndex, int mismatches, int maxPrimerIndexToIgnoreMismatch, int minPrimerIndexToIgnoreMismatch, boolean gapsAreMatchAnything) {
        List<PartialMatch> newMatches = new ArrayList<PartialMatch>();
        for (State primerState : getStates(primer, primerIndex, gapsAreMatchAnything)) {
            String primerCode = primerState.getCode();
            if (primerState == sequenceState) {
                PartialMatch partialMatchCopy = new PartialMatch(partialMatch);
                partialMatchCopy.append(primerCode);
                newMatches.add(partialMatchCopy);
            } else if (partialMatch.mismatches < mismatches && (primerIndex >= maxPrimerIndexToIgnoreMismatch && primerIndex <= minPrimerIndexToIgnoreMismatch)) {
                PartialMatch partialMatchCopy = new PartialMatch(partialMatch);
                partialMatchCopy.mismatches += 1;
                partialMatchCopy.append(primerCode);
                newMatches.add(partialMatchCopy);
            }
        }
        return newMatches;
    }

    /**
     * Starts a match at primer index 0. A first-base mismatch is accepted only when mismatches are
     * allowed and the allowed range begins at index 0. Otherwise the method returns null.
     */
    private static PartialMatch createMatch(int sequenceIndex, State sequenceState, State primerState, int primerLength, int mismatches, int maxPrimerIndexToIgnoreMismatch) {

        String primerCode = primerState.getCode();
        if (primerState == sequenceState) {       //match
            return new PartialMatch(sequenceIndex, primerCode, primerLength);
        } else if (mismatches > 0 && maxPrimerIndexToIgnoreMismatch == 0) {//there is an allowance for mismatches;
            PartialMatch newMatch = new PartialMatch(sequenceIndex, primerCode, primerLength);
            newMatch.mismatches++;
            return newMatch;
        }
        return null;
    }

    /**
     * An ambiguity code becomes its set of canonical states, so it matches any of them, and a
     * plain base becomes a one-element set. A gap stays as the gap state unless
     * gapsAreMatchAnything is set, in which case it goes through the same ambiguity expansion.
     */
    private static Set<State> getStates(CharSequence sequence, int sequenceIndex, boolean gapsAreMatchAnything) {
        Set<State> states = new HashSet<State>();
        NucleotideState nucleotideState = Nucleotides.getState(sequence.charAt(sequenceIndex));
        if (gapsAreMatchAnything || !nucleotideState.isGap()) {
            if (nucleotideState.isAmbiguous()) {
                states.addAll(nucleotideState.getCanonicalStates());
            } else {
                states.add(nucleotideState);
            }
        } else {
            states.add(nucleotideState);
        }
        return states;
    }

    /**
     * A completed match of the primer against the sequence.
     */
    static class MatchResult {
        /**
         * Holds the primer's codes as appended, so a mismatched position records the primer base,
         * not the template base.
         */
        CharSequence sequence;
        /**
         * A 1-based inclusive span built by toResult.
         */
        SequenceAnnotationInterval interval;
        int mismatches = 0;

        MatchResult(CharSequence sequence, SequenceAnnotationInterval interval, int mismatches) {
            this.sequence = sequence;
            this.interval = interval;
            this.mismatches = mismatches;
        }

    }

    /**
     * A match that is built up one base at a time while scanning the sequence.
     */
    private static class PartialMatch {
        /**
         * The 0-based sequence index where the match's first base lies.
         */
        int start;
        /**
         * Counts bases appended after the first, so it is always one less than the length of
         * sequence.
         */
        int matchedCount;
        /**
         * The full primer length, used as the builder's capacity and as the span of the final
         * interval.
         */
        int length;
        StringBuilder sequence;
        int mismatches;

        PartialMatch(int start, String code, int length) {
            this.start = start;
            matchedCount = 0;
            this.length = length;
            sequence = new StringBuilder(length);
            sequence.append(code);
        }

        /**
         * Copies the text into a fresh builder, so extending the copy leaves the original
         * untouched.
         */
        PartialMatch(PartialMatch toClone) {
            this.start = toClone.start;
            this.matchedCount = toClone.matchedCount;
            this.length = toClone.length;
            sequence = new StringBuilder(length);
            sequence.append(toClone.sequence.toString());
            this.mismatches = toClone.mismatches;
        }

        void append(String code) {
            assert sequence.length() < length;
            sequence.append(code);
            matchedCount++;
        }

        MatchResult toResult() {
            // For example, start 9 and length 20 give the interval 10..29.
            return new MatchResult(sequence.toString(), new SequenceAnnotationInterval(start + 1, start + length), mismatches);
        }
    }
}
