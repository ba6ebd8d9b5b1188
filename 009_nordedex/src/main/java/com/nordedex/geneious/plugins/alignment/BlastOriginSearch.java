package com.nordedex.geneious.plugins.alignment;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordEncoder;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Finds a common origin for circular sequences using BLAST hits against the first sequence.
 */
public class BlastOriginSearch {

    /**
     * How far an interval must extend on both sides of the origin of the first sequence
     * to be preferred as the interval that holds the origin.
     */
    public static final int ORIGIN_MARGIN = 10;

    /**
     * Left rotation: a rotation of 2 on "ABCDE" gives "CDEAB". The rotation must lie between 0 and
     * the length.
     */
    private static CharSequence rotateSequence(CharSequence sequence, int rotation) {
        return CharSequenceUtilities.concatenate(Arrays.asList(
                sequence.subSequence(rotation, sequence.length()),
                sequence.subSequence(0, rotation))
        );
    }

    /**
     * Intersects hit intervals in the first sequence's coordinates, also against copies shifted by
     * plus or minus one length, so that overlaps across the circular join are kept. Every result
     * is normalized so its min lies in [0, length).
     */
    private static List<Interval> intersectIntervals(List<Interval> currentCommonIntervals, List<Interval> foundIntersections, int length) {
        LinkedHashSet<Interval> commonIntervalsWithCircularAlignmentCovered = new LinkedHashSet<>();
        currentCommonIntervals = removeContainedIntervals(currentCommonIntervals);
        foundIntersections = removeContainedIntervals(foundIntersections);
        for (Interval currentIntersection : currentCommonIntervals) {
            for (Interval foundIntersection : foundIntersections) {
                addNormalizedInterval(commonIntervalsWithCircularAlignmentCovered, currentIntersection.getIntersectionWith(foundIntersection), length);
                addNormalizedInterval(commonIntervalsWithCircularAlignmentCovered, currentIntersection.getIntersectionWith(foundIntersection.offsetBy(length)), length);
                addNormalizedInterval(commonIntervalsWithCircularAlignmentCovered, currentIntersection.getIntersectionWith(foundIntersection.offsetBy(-length)), length);
            }
        }
        return new ArrayList<>(removeContainedIntervals(commonIntervalsWithCircularAlignmentCovered));
    }

    /**
     * @return The same as `intervals` except any intervals that happen to be totally contained in another interval will be removed.
     */
    private static List<Interval> removeContainedIntervals(Collection<Interval> intervals) {
        // The result is sorted by min, so callers see intervals in start order.
        Set<Interval> intervalSet = new HashSet<>(intervals);
        return new ArrayList<>(intervals.stream()
                .filter(i -> !isContainedInOther(i, intervalSet))
                .sorted(Comparator.comparingInt(Interval::getMin))
                .toList());
    }

    private static boolean isContainedInOther(Interval i, Set<Interval> intervalSet) {
        for (Interval intervalToCompare : intervalSet) {
            if (intervalToCompare != i && intervalToCompare.contains(i)) return true;
        }
        return false;
    }

    /**
     * Shifts by whole lengths until min lies in [0, length); max may still exceed length. For
     * example, with length 100, [-10,5) becomes [90,105). Null or empty intersections and a
     * non-positive length are dropped.
     */
    private static void addNormalizedInterval(Set<Interval> interval, Interval intersection, int length) {
        if (intersection == null || intersection.getLength() <= 0 || length <= 0) {
            return;
        }
        while (intersection.getMin() < 0) {
            intersection = intersection.offsetBy(length);
        }
        while (intersection.getMin() >= length) {
            intersection = intersection.offsetBy(-length);
        }
        interval.add(intersection);
    }

    /**
     * Returns an integer representing the proposed origin for each sequence in the alignment.
     *
     * When a sequence needs to be reverse complemented first in order to line up with the other sequences,
     * the value N is negative and the origin of the reverse complement is -N - 1.
     *
     * @return null if no suitable common origin exists
     */
    public static int[] findCommonOrigins(int level, int wordSize, boolean isNucleotide, List<CharSequence> ungappedSequences, ProgressListener originalProgress) throws DocumentOperationException {

        // Three phases: building the index, intersecting hit intervals, and placing each
        // sequence's origin.
        CompositeProgressListener progress = new CompositeProgressListener(originalProgress, 3);

        progress.beginSubtask();
        WordEncoder encoder = isNucleotide ? WordEncoder.createNucleotide(level) : WordEncoder.createProtein(level);
        Scores scores = isNucleotide ? new NucleotideScores(5f, -4f) : new Blosum62();
        // Only the first sequence is indexed, and every other sequence is searched against it, so
        // all hit intervals are positions in the first sequence.
        GeneiousBlast blast = new GeneiousBlast(encoder, scores, 1);
        GeneiousBlast.SearchOptions options = new GeneiousBlast.SearchOptions();
        options.setWordSize(wordSize);
        // The options object is shared and mutated before each search, so the forward and reverse
        // flags must be set explicitly every time.
        options.setMaxQueryOverlap(0);

        /* Find how each sequence aligns relative to the 1st (0th index) sequence so we are able to rotate.
         * If an individual sequence aligns better as reverse then we will continue as though it was already
         * reverse complemented but make note of that fact so that it is able to be correctly reverse complemented at the end.
         * */
        CharSequence sequence0 = ungappedSequences.get(0);
        blast.addSequence(sequence0, true);
        blast.buildIndex(progress);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        int maxHits = 100;
        // We then intersect these intervals so then we are left with a set of hit regions
        // these are match in all sequences and these will be the key for finding the rotations of all sequences

        List<Interval> currentCommonIntervals = new ArrayList<>();
        progress.beginSubtask();
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, ungappedSequences.size() - 1);
        boolean[] isReversed = new boolean[ungappedSequences.size()];
        // Each sequence narrows the common intervals. An empty set at any step means no region is
        // shared by all sequences, and null is returned.
        for (int j = 1; j < ungappedSequences.size(); j++) { //first sequence is used as search sequence.
            CharSequence sequence = ungappedSequences.get(j);
            options.setForwardOnly(false);

            // The orientation is fixed here once per sequence, and both search phases then use
            // only that strand.
            Boolean reversed = isReversedMatch(sequence, blast, options);
            if (reversed == null) {
                return null;
            }
            isReversed[j] = reversed;

            subProgress.beginSubtask("Step 1: Sequence " + j + " of " + ungappedSequences.size());
            if (isReversed[j]) {
                options.setForwardOnly(false);
                options.setReverseOnly(true);
            } else {
                options.setReverseOnly(false);
                options.setForwardOnly(true);
            }

            List<Interval> intersections = findMatchIntervals(sequence, subProgress, blast, options, maxHits);

            // The first compared sequence's intervals are used as they are; later ones are
            // intersected with the result so far.
            if (j == 1) {
                currentCommonIntervals = intersections;
            } else {
                currentCommonIntervals = intersectIntervals(currentCommonIntervals, intersections, sequence0.length());
            }
            if (currentCommonIntervals.isEmpty()) {
                //no match of size level so return null which means nothing can be done to rotate the sequences
                return null;
            }
        }

        progress.beginSubtask();
        CompositeProgressListener findStartPosition = new CompositeProgressListener(progress, (ungappedSequences.size() - 1) * 2);

        //Find the standard position of each sequence so that they are all rotated to "align"

        //prefer longer match intervals
        currentCommonIntervals.sort(Comparator.comparingInt(Interval::getLength).reversed());
        Interval currentOriginOfSequence0 = currentCommonIntervals.get(0);
        int bestOriginForSequence0 = currentOriginOfSequence0.getLength() / 2;
        // try and find a "robust" origin position: an interval which covers the origin of the first sequence with a margin on both sides

        for(Interval currentHitInterval : currentCommonIntervals) {
            // An interval reaching past the end is shifted back by one length, so a span over the
            // origin shows up as a negative min.
            if(currentHitInterval.getMaxExclusive() > sequence0.length()) {
                //hit runs past the end of the first sequence, so express it relative to the origin
                currentHitInterval = currentHitInterval.offsetBy(-sequence0.length());
            }
            // For example, with a margin of 10, [-15,20) qualifies, and the origin lies 15
            // positions into it.
            if(currentHitInterval.getMin() < -ORIGIN_MARGIN && currentHitInterval.getMaxExclusive() > ORIGIN_MARGIN) {
                //interval spans the origin with more than ORIGIN_MARGIN on both sides
                currentOriginOfSequence0 = currentHitInterval;
                bestOriginForSequence0 = -currentHitInterval.getMin();//offset of the origin within the interval
                break;
            }
        }

        // A negative min is shifted forward by one length, so both the interval and its doubled
        // copy lie at non-negative positions.
        if (currentOriginOfSequence0.getMin() < 0) { //interval spans the origin, so collapse back into positive coordinates
            currentOriginOfSequence0 = currentOriginOfSequence0.offsetBy(sequence0.length());
        }
        //the same interval shifted by one sequence length
        Interval doubledInterval = currentOriginOfSequence0.offsetBy(sequence0.length());

        int[] result = new int[ungappedSequences.size()];
        // Worked example: a spanning interval [-20,30) on a 100-residue first sequence becomes
        // [80,130), and its origin offset 20 gives site 100, which wraps to 0. So the first
        // sequence keeps its own origin.
        int originSiteOfSequence0 = currentOriginOfSequence0.getMin() + bestOriginForSequence0;//origin of sequence 0 will also be at the corresponding site within the interval
        if (originSiteOfSequence0 >= sequence0.length()) {
            originSiteOfSequence0 -= sequence0.length();
        }

        // MIN_VALUE marks a result not yet found; it is never a valid encoded origin, since -1 -
        // origin cannot reach it.
        Arrays.fill(result, Integer.MIN_VALUE);
        result[0] = originSiteOfSequence0;
        //go through each sequence and find the origin which lines up with the chosen interval
        //by also searching with the sequence rotated by half its length


        for(int j = 1; j < ungappedSequences.size(); j++) { //first sequence is used as search sequence.
            String sequence = ungappedSequences.get(j).toString();
            // The half-rotated copy lets a match crossing the sequence's own end be found as one
            // hit. For example, length 7 gives an offset of 3.
            int initialOffset = sequence.length() / 2;
            CharSequence doubledSequence = rotateSequence(sequence, initialOffset);
            findStartPosition.beginSubtask("Step 2: Sequence " + j + " of " + ungappedSequences.size());
            if (isReversed[j]) {
                options.setForwardOnly(false);
                options.setReverseOnly(true);
            } else {
                options.setReverseOnly(false);
                options.setForwardOnly(true);
            }

            List<GeneiousBlast.Hit> hits = blast.search(sequence, options, maxHits, findStartPosition);
            findStartPosition.beginSubtask("Step 2: Sequence " + j + " of " + ungappedSequences.size());
            List<GeneiousBlast.Hit> doubledSequenceHits = blast.search(doubledSequence, options, maxHits, findStartPosition);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (hits.isEmpty() && doubledSequenceHits.isEmpty()) {
                throw new IllegalStateException("Should not happen because isBestReversed would have returned null earlier, causing this method to return before reaching here");
            }

            int rot = findBestOrigin(hits, currentOriginOfSequence0, doubledInterval, bestOriginForSequence0, doubledSequenceHits, initialOffset, sequence.length());
            if (rot == Integer.MIN_VALUE) {
                throw new IllegalStateException("Failed to find result for " + j);
            }
            result[j] = rot;

        }
        return result;
    }

    /**
     * Returns the origin in the searched sequence taken from the hit that overlaps the origin interval of the first
     * sequence the most. The value is -1 - origin when the hit is reversed, or Integer.MIN_VALUE if no hit overlaps.
     */
    private static int findBestOrigin(List<GeneiousBlast.Hit> hits, Interval currentOriginOfSequence0, Interval doubledInterval, int originOffset, List<GeneiousBlast.Hit> doubledSequenceHits, int initialOffset, int originalLength) {

        int maxSharedRegion = 0;
        int result = Integer.MIN_VALUE;
        //Working out where the origin of the first sequence falls in the matched region

        for (GeneiousBlast.Hit hit : hits) {
            Interval hitInterval = new Interval(hit.subjectStart, hit.subjectStart + hit.length);
            int regionSize = Math.max(overlapLength(hitInterval, currentOriginOfSequence0), overlapLength(hitInterval, doubledInterval));
            if (regionSize > maxSharedRegion) {
                maxSharedRegion = regionSize;
                int originPositionInUndoubledSequence;
                if (hitInterval.contains(currentOriginOfSequence0)) {
                    originPositionInUndoubledSequence = currentOriginOfSequence0.getMin() - hitInterval.getMin();
                } else {
                    originPositionInUndoubledSequence = doubledInterval.getMin() - hitInterval.getMin();
                }
                // Position of the origin in the searched sequence: the hit's query start, plus the
                // distance from the hit start to the interval start, plus the origin's offset
                // within the interval.
                int adjacentHitOffset = hit.queryStart + originPositionInUndoubledSequence + originOffset;
                if (hit.reversed) {
                    // Reversed hits use the same encoding as the result: -1 - origin, so an origin
                    // of 0 becomes -1.
                    adjacentHitOffset = -1 - adjacentHitOffset;
                }
                result = adjacentHitOffset;
            }
        }
        for (GeneiousBlast.Hit hit : doubledSequenceHits) {
            Interval hitInterval = new Interval(hit.subjectStart, hit.subjectStart + hit.length);
            int regionSize = Math.max(overlapLength(hitInterval, currentOriginOfSequence0), overlapLength(hitInterval, doubledInterval));
            if (regionSize > maxSharedRegion) {
                maxSharedRegion = regionSize;
                int originPositionInUndoubledSequence;
                if (hitInterval.contains(currentOriginOfSequence0)) {
                    originPositionInUndoubledSequence = currentOriginOfSequence0.getMin() - hitInterval.getMin();
                } else {
                    originPositionInUndoubledSequence = doubledInterval.getMin() - hitInterval.getMin();
                }
                int adjacentHitOffset = hit.queryStart + originPositionInUndoubledSequence + originOffset + initialOffset;
                //map back from the sequence rotated by half its length to the original sequence
                if (hit.reversed && originalLength % 2 != 0) {
                    adjacentHitOffset += 1;
                }
                if (adjacentHitOffset>= originalLength) {
                    adjacentHitOffset -= originalLength;
                }
                if (hit.reversed) {
                    adjacentHitOffset = -1 - adjacentHitOffset;
                }
                result = adjacentHitOffset;

            }
        }
        return result;
    }

    /**
     * Given two intervals, return the length of the intersection between them,
     * or 0 if the intervals don't overlap.
     */
    private static int overlapLength(Interval first, Interval second) {
        Interval intersection = first.getIntersectionWith(second);
        return intersection != null ? intersection.getLength() : 0;
    }

    /**
     * Whether the best hit of the sequence (or of the sequence rotated by half its length) is reversed.
     *
     * @return null if neither search finds a hit
     * @throws DocumentOperationException if cancelled.
     */
    private static Boolean isReversedMatch(CharSequence sequence, GeneiousBlast blast, GeneiousBlast.SearchOptions options) throws DocumentOperationException {
        options.setReverseOnly(false);
        options.setForwardOnly(false);

        // Compares the best hit of the sequence with that of its half-rotated copy. A tie picks
        // the rotated copy's hit, and null means neither found a hit.
        int offset = sequence.length() / 2;
        CharSequence rotatedSequence = rotateSequence(sequence, offset);
        GeneiousBlast.Hit firstHitInNonReversedOrientation = blast.findBestHit(sequence, options);
        GeneiousBlast.Hit firstHitInReversedOrientation = blast.findBestHit(rotatedSequence, options);

        if (firstHitInNonReversedOrientation == null && firstHitInReversedOrientation == null) {
            //no hits found
            return null;
        } else if (firstHitInNonReversedOrientation == null) {
            //only the rotated sequence has a hit
            return firstHitInReversedOrientation.reversed;
        } else if (firstHitInReversedOrientation == null) {
            //only the unrotated sequence has a hit
            return firstHitInNonReversedOrientation.reversed;
        }

        if (firstHitInNonReversedOrientation.score > firstHitInReversedOrientation.score) {
            return firstHitInNonReversedOrientation.reversed;
        } else {
            return firstHitInReversedOrientation.reversed;
        }
    }

    @Nonnull
    private static List<Interval> findMatchIntervals(CharSequence seq, ProgressListener originalProgress, GeneiousBlast blast, GeneiousBlast.SearchOptions options, int maxHits) throws DocumentOperationException {
        int offset = seq.length() / 2;
        CharSequence rotatedSequence = rotateSequence(seq, offset);

        CompositeProgressListener progress = new CompositeProgressListener(originalProgress, 2);

        progress.beginSubtask();
        List<GeneiousBlast.Hit> hits = blast.search(seq, options, maxHits, progress);
        progress.beginSubtask();
        List<GeneiousBlast.Hit> rotatedSequenceHits = blast.search(rotatedSequence, options, maxHits, progress);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        List<Interval> intersectionsUncooked = new ArrayList<>();
        for (GeneiousBlast.Hit hit : hits) {
            intersectionsUncooked.add(new Interval(hit.subjectStart, hit.subjectStart + hit.length));
        }
        for (GeneiousBlast.Hit rotatedSequenceHit : rotatedSequenceHits) {
            intersectionsUncooked.add(new Interval(rotatedSequenceHit.subjectStart, rotatedSequenceHit.subjectStart + rotatedSequenceHit.length));
        }
        // Hits containing this position get an extra copy shifted back by it. The copy is taken
        // before the loop, so the added intervals are not themselves shifted again.
        int queryStartPos = blast.getOriginOffset(0);
        // Iterate over a copy because the list is added to
        for (Interval hitInterval : new ArrayList<>(intersectionsUncooked)) {
            if (hitInterval.contains(queryStartPos)) {
                //also add the interval shifted back by the offset
                Interval doubledInterval = hitInterval.offsetBy(-queryStartPos);
                intersectionsUncooked.add(doubledInterval);
            }
        }

        return removeContainedIntervals(intersectionsUncooked);
    }
}
