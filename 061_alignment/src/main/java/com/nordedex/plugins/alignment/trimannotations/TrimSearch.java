/*
 * Finds a trim from mismatch counts, where each MismatchCounter reports whether a 1-based position
 * matches and tracks its own count against a limit. One end is searched by stepping with
 * TrimIterator until a counter goes over its limit. Both ends are searched with a window that
 * grows on the right and shrinks on the left so that no counter is over. Counters are changed in
 * place and keep their counts after the search returns.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds trims from a sequence document based on a mismatch tolerance.
 */
class TrimSearch {

    static TrimOffsets findTrim(NucleotideSequenceDocument sequenceDocument, TrimmableEnds trimmableEnds, List<MismatchCounter> counters) {
        if (trimmableEnds == TrimmableEnds.Both) {
            return searchBothEnds(sequenceDocument, counters);
        } else {
            return searchOneEnd(sequenceDocument, trimmableEnds, counters);
        }
    }

    /**
     * Steps from one end, counting mismatches, and trims where a counter first goes over its limit.
     */

    private static TrimOffsets searchOneEnd(NucleotideSequenceDocument sequenceDocument, TrimmableEnds trimmableEnds, List<MismatchCounter> counters) {
        TrimIterator iterator = TrimIterator.create(sequenceDocument, trimmableEnds);
        while (iterator.hasNext()) {
            int index = iterator.next();
            // Only counters that disagree at this position are charged a mismatch.
            List<MismatchCounter> unmatchedCounters = filterUnmatched(counters, index);
            for (MismatchCounter c : unmatchedCounters) {
                c.increment();
                if (c.isOverLimit()) {
                    // Stops at the first counter over its limit and cuts at the step before,
                    // through getTrimIndex.
                    return TrimIterator.trimAt(sequenceDocument, trimmableEnds, iterator.getTrimIndex());
                }
            }
        }
        // No counter went over, so nothing is trimmed.
        return TrimOffsets.NONE;
    }

    /**
     * Slides an interval along the sequence and keeps track of the longest interval
     * in which no counter goes over its limit.
     */

    private static TrimOffsets searchBothEnds(NucleotideSequenceDocument sequenceDocument, List<MismatchCounter> counters) {
        SequenceCharSequence charSequence = sequenceDocument.getCharSequence();
        // 1-based position of the first non-gap base.
        int beginning = charSequence.getLeadingGapsLength() + 1;
        SequenceAnnotationInterval left = new SequenceAnnotationInterval(beginning, beginning);
        // Starts as an interval that ends before it begins.
        SequenceAnnotationInterval biggestInterval = new SequenceAnnotationInterval(beginning, beginning - 1);
        // getTrailingGapsStartIndex is 0-based, so as a 1-based bound it is the last non-gap base.
        while (left.getTo() <= charSequence.getTrailingGapsStartIndex()) {
            for (MismatchCounter c : filterUnmatched(counters, left.getTo())) {
                c.increment();
            }
            // Drops bases from the left until no counter is over, so the counts equal the
            // mismatches inside the window.
            SequenceAnnotationInterval interval = extendInterval(left, counters);
            if (interval.getLength() > biggestInterval.getLength()) {
                biggestInterval = interval;
            }
            left = advanceTo(interval);
        }
        // Converts the window to trim counts: length 10 with a best window of 3 to 8 gives 2:2.
        return new TrimOffsets(biggestInterval.getFrom() - 1, charSequence.length() - biggestInterval.getTo());
    }

    private static SequenceAnnotationInterval extendInterval(SequenceAnnotationInterval interval, List<MismatchCounter> counters) {
        // Decrementing with the same matches test as the increment undoes exactly that base's
        // charge, so matches must give the same answer for a position each time.
        while(!filterExceeded(counters).isEmpty()) {
            for (MismatchCounter c : filterUnmatched(counters, interval.getFrom())) {
                c.decrement();
            }
            interval = advanceFrom(interval);
        }
        return interval;
    }

    private static List<MismatchCounter> filterExceeded(List<MismatchCounter> counters) {
        List<MismatchCounter> over = new ArrayList<MismatchCounter>();
        for (MismatchCounter c : counters) {
            if (c.isOverLimit()) {
                over.add(c);
            }
        }
        return over;
    }

    /**
     * Builds a new list on each call and leaves the input list unchanged.
     */
    private static List<MismatchCounter> filterUnmatched(List<MismatchCounter> counters, int position) {
        List<MismatchCounter> unmatched = new ArrayList<MismatchCounter>();
        for (MismatchCounter counter : counters) {
            if (!counter.matches(position)) {
                unmatched.add(counter);
            }
        }
        return unmatched;
    }

    private static SequenceAnnotationInterval advanceFrom(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getFrom() + 1, interval.getTo());
    }

    private static SequenceAnnotationInterval advanceTo(SequenceAnnotationInterval interval) {
        return new SequenceAnnotationInterval(interval.getFrom(), interval.getTo() + 1);
    }
}
