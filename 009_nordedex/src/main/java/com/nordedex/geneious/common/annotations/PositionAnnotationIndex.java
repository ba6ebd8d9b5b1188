package com.nordedex.geneious.common.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An index for finding annotations at a specific position on a sequence.
 */
public class PositionAnnotationIndex extends AnnotationIndex {

    public PositionAnnotationIndex(List<SequenceAnnotation> annotations, int length, boolean circular) {
        super(annotations, length, circular);
    }

    /**
     * Returns null when there are no buckets, when the bucket is empty, or when wrapIndex gives a
     * negative position, as it does for a linear sequence of length 0.
     */
    private SequenceAnnotation[] getBucket(int position) {
        if (buckets == null) {
            return null;
        }
        int wrappedPos = wrapIndex(position);
        if (wrappedPos < 0) {
            return null;
        } else {
            int bucket = bucketIndex(wrappedPos);
            return buckets[bucket];
        }
    }

    /**
     * Test if there is an annotation at the specified (zero-based) position
     * @param pos The position on the sequence
     * @return True if there is at least one annotation, otherwise false.
     */
    public boolean hasAnnotationAt(int pos) {
        SequenceAnnotation[] bucket = getBucket(pos);
        if (bucket == null) {
            return false;
        }
        for (SequenceAnnotation annotation : bucket) {
            // The position is converted to 1-based. Passing -1 as the length on linear sequences
            // turns off the whole-length shifts in intervalOverlapsPosition.
            if (overlapsPosition(annotation, pos + 1, circular ? length : -1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find annotations at the specified position.
     * @param pos The zero-based position
     * @return The annotations overlapping that position, or an empty list if there are none
     */
    public List<SequenceAnnotation> getAnnotationsAt(int pos) {
        SequenceAnnotation[] bucket = getBucket(pos);
        if (bucket == null) {
            return Collections.emptyList();
        }
        // The list is only created on the first match; with no match the shared immutable empty
        // list is returned.
        List<SequenceAnnotation> result = null;
        for (SequenceAnnotation annotation : bucket) {
            if (overlapsPosition(annotation, pos + 1, circular ? length : -1)) {
                if(result == null) {
                    result = new ArrayList<SequenceAnnotation>();
                }
                result.add(annotation);
            }
        }
        return result == null ? Collections.<SequenceAnnotation>emptyList() : result;
    }

    /**
     * Test if there is an annotation on the specified range
     *
     * @param start Beginning of the range (zero based)
     * @param end   End of the range (zero based)
     * @return True if there are any annotations on the given interval
     */
    public boolean hasAnnotationInRange(int start, int end) {
        // With no comparator, the first annotation found in the range is enough to answer.
        return findAnnotation(start, end, null) != null;
    }
}
