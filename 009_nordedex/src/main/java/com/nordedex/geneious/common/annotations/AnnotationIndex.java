package com.nordedex.geneious.common.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Index of annotations by their location on the sequence, grouped into fixed-size buckets.
 */
public class AnnotationIndex {

    /**
     * List of annotations within some given bucket range
     */
    SequenceAnnotation buckets[][];
    /** Length of the sequence that is being indexed */
    final int length;
    /** Whether the sequence being indexed is circular */
    final boolean circular;

    /** Size of the buckets. */
    public static int BUCKET_SIZE = 100;

    /**
     * With length 250 and BUCKET_SIZE 100, bucketIndex(249) is 2, so three buckets are made.
     * Length 0 still gives one bucket, because -1 / 100 truncates to 0.
     */
    public AnnotationIndex(boolean useBuckets, int length, boolean circular) {
        this.length = length;
        this.circular = circular;
        this.buckets = useBuckets ? new SequenceAnnotation[bucketIndex(length - 1) + 1][] : null;
    }

    public AnnotationIndex(List<SequenceAnnotation> annotations, int length, boolean circular) {
        // An empty list produces an index with no buckets, so hasBuckets is false and every query
        // returns null or an empty list.
        this(!annotations.isEmpty(), length, circular);
        if (annotations.isEmpty()) {
            return;
        }
        for (SequenceAnnotation annotation : annotations) {
            addAnnotation(annotation);
        }
    }

    /**
     * @return Whether this index is internally storing annotation positions.
     */
    public boolean hasBuckets() {
        return buckets != null;
    }

    /**
     * Gets the bucket array index for a zero-based position
     * @param pos The zero-based position
     * @return The bucket array index
     */
    int bucketIndex(int pos) {
        // Rounds toward zero, so negative positions above -BUCKET_SIZE also map to bucket 0.
        return pos / BUCKET_SIZE;
    }

    /**
     * Wraps the specified position to a valid range on a circular sequence, or returns the nearest sensible position.
     * @param pos A zero-based position
     * @return The zero-based position wrapped to the range [0, length-1]. If not a circular sequence, the position
     *   is clamped to that range instead.
     */
    int wrapIndex(int pos) {
        if (circular) {
            if (length == 0) {
                return 0;
            } else {
                // Handles overshoot of up to one length either way. With length 250, -1 becomes
                // 249 and 259 becomes 9.
                return (pos + length) % length;
            }
        } else if (pos < 0) {
            return 0;
        } else if (pos >= length) {
            // On a linear sequence of length 0 this returns -1.
            return length - 1;
        } else {
            return pos;
        }
    }

    /**
     * Requires buckets, which the list constructor only creates when there is at least one
     * annotation. Always returns true.
     */
    protected boolean addAnnotation(SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Zero-length intervals cover no position and are not indexed.
            if (interval.getLength() == 0) {
                continue;
            }
            // Interval indices are 1-based, so 1 is subtracted before wrapping. On a linear
            // sequence, out-of-range ends are clamped into the first or last bucket.
            int startBucket = bucketIndex(wrapIndex(interval.getMinimumIndex() - 1));
            int endBucket = bucketIndex(wrapIndex(interval.getMaximumIndex() - 1));
            // The end wrapped into an earlier bucket than the start, so the interval crosses the
            // origin. With length 250, an interval from 240 to 260 wraps to 239 and 9, giving
            // start bucket 2 and end bucket 0. It is then stored in buckets 0 and 2.
            if (endBucket < startBucket) {
                for (int i = 0; i <= endBucket; i++) {
                    addToBucket(annotation, i);
                }
                for (int i = startBucket; i <= buckets.length - 1; i++) {
                    addToBucket(annotation, i);
                }
            } else {
                for (int i = startBucket; i <= endBucket; i++) {
                    addToBucket(annotation, i);
                }
            }
        }
        return true;
    }

    /**
     * Buckets grow by one slot per added annotation, copying the old array each time.
     */
    private void addToBucket(SequenceAnnotation annotation, int index) {
        if (buckets[index] == null) {
            buckets[index] = new SequenceAnnotation[1];
        } else {
            // Identity check, so an annotation with several intervals in one bucket is stored
            // there only once.
            for (SequenceAnnotation existingAnnotation : buckets[index]) {
                if (existingAnnotation == annotation) {
                    return;
                }
            }
            SequenceAnnotation[] newBucket = new SequenceAnnotation[buckets[index].length + 1];
            System.arraycopy(buckets[index], 0, newBucket, 0, buckets[index].length);
            buckets[index] = newBucket;
        }
        buckets[index][buckets[index].length-1] = annotation;
    }

    /**
     * Find an annotation in the given interval.
     * <p>If a comparator is specified within the set of matching annotations the one with the "greatest" value is
     * returned, otherwise the first matched annotation found is returned.</p>
     * @param min The min position in the interval (inclusive) (0-based)
     * @param max The max position in the interval (inclusive) (0-based)
     * @param comparator Used to determine the annotation with the greatest value if multiple matches are found.
     * @return Null if none found, otherwise an annotation overlapping with the specified interval.
     */
    public SequenceAnnotation findAnnotation(int min, int max, Comparator<? super SequenceAnnotation> comparator) {
        if (buckets == null) {
            return null;
        }
        SequenceAnnotation result = null;
        int firstPosition = bucketIndex(wrapIndex(min));
        int lastPosition = bucketIndex(wrapIndex(max));
        // Same origin-crossing split as in addAnnotation: the buckets from 0 to the end bucket,
        // then the buckets from the start bucket to the last.
        if (lastPosition < firstPosition) {
            for (int i = 0; i <= lastPosition; i++) {
                SequenceAnnotation newInterval = findInBucket(min, max, comparator, i);
                if (comparator == null) {
                    return newInterval;
                } else if (newInterval != null && (result == null || comparator.compare(newInterval, result) > 0)) {
                    result = newInterval;
                }
            }
            for (int i = firstPosition; i <= buckets.length - 1; i++) {
                SequenceAnnotation newInterval = findInBucket(min, max, comparator, i);
                if (comparator == null) {
                    return newInterval;
                }

                if (newInterval != null && (result == null || comparator.compare(newInterval, result) > 0)) {
                    result = newInterval;
                }
            }
        } else {
            for (int i = firstPosition; i <= lastPosition; i++) {
                SequenceAnnotation newInterval = findInBucket(min, max, comparator, i);
                if (comparator == null) {
                    return newInterval;
                } else if (newInterval != null && (result == null || comparator.compare(newInterval, result) > 0)) {
                    result = newInterval;
                }
            }
        }
        return result;
    }

    private SequenceAnnotation findInBucket(int min, int max, Comparator<? super SequenceAnnotation> comparator, int index) {
        SequenceAnnotation result = null;
        if (buckets[index] != null) {
            for (SequenceAnnotation annotation : buckets[index]) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for (int i = 0; i < intervals.size(); i++) {
                    SequenceAnnotationInterval interval = intervals.get(i);
                    // min and max are zero-based here, but interval coordinates are 1-based, hence
                    // the +1.
                    if (!circular ? interval.intersectsWith(min + 1, max + 1) :
                            interval.intersectsWithInCircularSequence(min + 1, max + 1, length)) {
                        if (comparator == null) {
                            return annotation;
                        } else if (result == null || comparator.compare(annotation, result) > 0) {
                            result = annotation;
                        }
                        // One matching interval is enough for an annotation; its remaining
                        // intervals are not tested.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Find all annotations intersecting with the given range
     * @param start The start position of the interval (zero-based)
     * @param end The end position of the interval (zero-based)
     * @return An empty list if none found, a list of annotations overlapping with the interval otherwise.
     */
    public List<SequenceAnnotation> getAnnotationsInRange(int start, int end) {
        if (buckets == null) {
            return Collections.emptyList();
        }
        // An annotation spanning several buckets is collected once; insertion order follows bucket
        // scan order.
        LinkedHashSet<SequenceAnnotation> annotations = new LinkedHashSet<SequenceAnnotation>();
        int firstPosition = bucketIndex(wrapIndex(start));
        int lastPosition = bucketIndex(wrapIndex(end));
        if (lastPosition < firstPosition) {
            for (int i = 0; i <= lastPosition; i++) {
                collectInBucket(start, end, i, annotations);
            }
            for (int i = firstPosition; i < buckets.length; i++) {
                collectInBucket(start, end, i, annotations);
            }
        } else {
            for (int i = firstPosition; i <= lastPosition; i++) {
                collectInBucket(start, end, i, annotations);
            }
        }
        return new ArrayList<SequenceAnnotation>(annotations);
    }

    private void collectInBucket(int start, int end, int index, Set<SequenceAnnotation> matches) {
        if (buckets[index] == null) {
            return;
        }
        for (SequenceAnnotation annotation : buckets[index]) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            for (int i = 0; i < intervals.size(); i++) {
                SequenceAnnotationInterval interval = intervals.get(i);
                // The range is converted from zero-based to the 1-based coordinates of the
                // intervals.
                if (circular ? interval.intersectsWithInCircularSequence(start + 1, end + 1, length)
                        : interval.intersectsWith(start + 1, end + 1)) {
                    matches.add(annotation);
                    break;
                }
            }
        }
    }

    /**
     * Determine if an annotation interval overlaps with a given position.  This method takes circular sequences
     * into account. For linear sequence, pass in 0 or less for the seqLength parameter to disable accounting for
     * circular sequences.
     * @param annotation The annotation to consider (1 based, closed interval)
     * @param position The position on the sequence to test for overlap (1 based)
     * @param seqLength the length of the sequence (0 or less if linear)
     * @return true if the annotation covers that point on the sequence
     */
    public static boolean overlapsPosition(SequenceAnnotation annotation, int position, int seqLength) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if(intervalOverlapsPosition(interval, position, seqLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine if an annotation interval overlaps with a given position.  This method takes circular sequences
     * into account. For linear sequence, pass in 0 or less for the seqLength parameter to disable accounting for
     * circular sequences.
     * @param interval The interval to consider (1 based, closed interval)
     * @param position The position on the sequence to test for overlap (1 based)
     * @param seqLength the length of the sequence (0 or less if linear)
     * @return true if the annotation covers that point on the sequence
     */
    public static boolean intervalOverlapsPosition(SequenceAnnotationInterval interval, int position, int seqLength) {
        if (interval.contains(position)) {
            return true;
        }
        // Lets interval coordinates that lie outside 1..seqLength still match. With seqLength 100,
        // an interval from 95 to 105 contains position 3 via 3 + 100 = 103.
        if (seqLength >= 1) {
            for (int i = -3; i <= 3; i++) {
                // also check the position shifted by up to three whole sequence lengths either way
                if (interval.contains(position + seqLength * i)) {
                    return true;
                }
            }
        }
        return false;
    }
}
