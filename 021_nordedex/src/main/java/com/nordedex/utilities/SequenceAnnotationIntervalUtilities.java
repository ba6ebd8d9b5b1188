/*
 * Flattens possibly overlapping scored intervals into non-overlapping ones, each carrying the
 * highest score that covers it. createBorders turns every interval into a start border and an end
 * border sorted by position. mergeScores then sweeps these borders while a priority queue holds
 * the scores of the intervals that are open; each time the top score changes, the span since the
 * previous change is emitted. mergeSubtract feeds left intervals with score 1 and right ones with
 * score 2, so right wins wherever they overlap, and keeps only the spans that still score 1.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class SequenceAnnotationIntervalUtilities {
    private SequenceAnnotationIntervalUtilities() {}

    /**
     * Merges together the given intervals so each output interval only has a single score set.
     *
     * @param inIntervals Input intervals
     * @param <T> Type of score
     * @return A map of merged intervals
     */
    public static <T extends Comparable<T>> Map<SequenceAnnotationInterval, T> mergeScores(
            Map<SequenceAnnotationInterval, T> inIntervals) {
        // A null comparator makes Collections.reverseOrder fall back to the reverse of natural
        // ordering.
        return mergeScores(inIntervals, null);
    }

    public static <T> Map<SequenceAnnotationInterval, T> mergeScores(
            Map<SequenceAnnotationInterval, T> inIntervals, Comparator<T> comparator) {

        // Example: [1..10] with score 5 and [4..6] with score 9 give borders start@0, start@3,
        // end@6, end@10. The sweep emits (1,3)=5, (4,6)=9 and (7,10)=5.
        List<IntervalBorder> borders = createBorders(inIntervals.keySet());

        Map<SequenceAnnotationInterval, T> outIntervals = new LinkedHashMap<SequenceAnnotationInterval, T>();

        Comparator<T> highestFirst = Collections.reverseOrder(comparator);
        PriorityQueue<T> currentOverlappingIntervals = new PriorityQueue<T>(11, highestFirst);

        boolean started = false;
        int outStart = 0;
        for(IntervalBorder b : borders) {
            T oldTopPriority = currentOverlappingIntervals.peek();

            T newScore = inIntervals.get(b.interval);
            if(b.isStart()) {
                currentOverlappingIntervals.add(newScore);
            } else {
                // remove takes out one element equal to the score. When several open intervals
                // share that score, it does not matter which copy goes.
                currentOverlappingIntervals.remove(newScore);
            }

            T newTopPriority = currentOverlappingIntervals.peek();

            // The XOR catches the queue going from empty to non-empty or back. The compare runs
            // only when both tops exist, since the XOR covers the case where exactly one is null.
            boolean changedScore = (oldTopPriority == null ^ newTopPriority == null)
                    || (oldTopPriority != null && highestFirst.compare(oldTopPriority, newTopPriority) != 0);
            if(changedScore) {
                if(oldTopPriority != null) {
                    assert started;

                    int outEnd = b.getPosition();
                    assert outStart <= outEnd;
                    // Zero-length spans are dropped, such as when two starts at one position
                    // change the top twice.
                    if(outStart < outEnd) {
                        // Positions are exclusive starts, so adding 1 turns them back into 1-based
                        // inclusive minimum indexes. Input directions are not carried into the
                        // output.
                        outIntervals.put(new SequenceAnnotationInterval(outStart + 1, outEnd, SequenceAnnotationInterval.Direction.none), oldTopPriority);
                    }
                }
                if(newTopPriority != null) {
                    outStart = b.getPosition();
                    started = true;
                }
            }
        }
        assert currentOverlappingIntervals.isEmpty();
        return Collections.unmodifiableMap(outIntervals);
    }

    public static List<SequenceAnnotationInterval> mergeSubtract(List<SequenceAnnotationInterval> left, List<SequenceAnnotationInterval> right) {
        Map<SequenceAnnotationInterval, Integer> intermediate = new HashMap<SequenceAnnotationInterval, Integer>();
        for(SequenceAnnotationInterval interval : left) {
            intermediate.put(interval, 1);
        }
        for(SequenceAnnotationInterval interval : right) {
            // An interval in both lists ends up with 2 because this put overwrites the earlier 1.
            intermediate.put(interval, 2);
        }
        Map<SequenceAnnotationInterval, Integer> merged = mergeScores(intermediate);
        List<SequenceAnnotationInterval> newLeft = new ArrayList<SequenceAnnotationInterval>();
        // Entries come in ascending position order because mergeScores fills a LinkedHashMap as it
        // sweeps.
        for(Map.Entry<SequenceAnnotationInterval, Integer> entry : merged.entrySet()) {
            if(entry.getValue() == 1) {
                newLeft.add(entry.getKey());
            }
        }
        return Collections.unmodifiableList(newLeft);
    }

    private static List<IntervalBorder> createBorders(Collection<SequenceAnnotationInterval> intervals) {
        List<IntervalBorder> borders = new ArrayList<IntervalBorder>(2 * intervals.size());
        for(SequenceAnnotationInterval interval : intervals) {
            borders.add(new IntervalBorder(IntervalBorderType.start, interval));
            borders.add(new IntervalBorder(IntervalBorderType.end, interval));
        }
        Collections.sort(borders);
        assert borders.size() == 2 * intervals.size();
        return Collections.unmodifiableList(borders);
    }

    private enum IntervalBorderType {
        start, end
    }

    private static class IntervalBorder implements Comparable<IntervalBorder> {
        final IntervalBorderType type;
        final SequenceAnnotationInterval interval;

        public IntervalBorder(IntervalBorderType type, SequenceAnnotationInterval interval) {
            this.type = type;
            this.interval = interval;
        }

        /**
         * Ties put starts before ends. With [1..6] scored 3 and [7..9] scored 5, start@6 comes
         * before end@6 and the output is (1,6)=3 and (7,9)=5. If both scores were 5, the top would
         * never change there and one span (1,9)=5 would come out.
         */
        public int compareTo(IntervalBorder o) {
            int comparison = getPosition() - o.getPosition();
            if(comparison == 0) {
                comparison = this.type.compareTo(o.type);
            }
            return comparison;
        }

        int getPosition() {
            // A start sits just before its minimum index and an end on its maximum, so 4..6 covers
            // the half-open span (3,6].
            return isStart() ? interval.getMinimumIndex() - 1 : interval.getMaximumIndex();
        }

        boolean isStart() {
            return type.equals(IntervalBorderType.start);
        }

        @Override
        public String toString() {
            // A start prints "[" before its position and an end prints "]" after it. For
            // rightToLeft intervals the two are swapped.
            return interval.getDirection().equals(SequenceAnnotationInterval.Direction.rightToLeft) ^ isStart() ? "[" + getPosition(): getPosition() + "]";
        }
    }

}
