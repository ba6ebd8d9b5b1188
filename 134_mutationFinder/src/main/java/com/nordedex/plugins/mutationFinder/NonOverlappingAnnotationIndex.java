package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

/**
 * An Annotation Index for efficiently looking up annotations by position.
 * This subclass takes the list of annotations as input and does it's best to throw out any offending annotations that overlap.
 * Generally useful when you need to do otherwise inefficient queries such as "give me all annotations at this position".
 * Throwing out annotations is the simplest way of dealing with this input set efficiently.
 *
 */
public class NonOverlappingAnnotationIndex extends AnnotationIndex {

    /**
     * Annotations are taken in list order, and one is dropped if any of its intervals meets an
     * annotation already kept, so earlier annotations win. An empty list leaves bins null.
     */
    public NonOverlappingAnnotationIndex(List<SequenceAnnotation> annotations, int length, boolean circle) {
        super(!annotations.isEmpty(), length, circle);

        if (annotations.isEmpty()) {
            return;
        }
        for (SequenceAnnotation annotation : annotations) {
            if (isNonOverlapping(annotation)) {
                add(annotation);
            }
        }
    }

    public SequenceAnnotation getAnnotationAt(int position) {
        if (bins == null) {
            return null;
        }

        // Negative only for far-negative circular positions or a zero-length linear sequence.
        // Checking only this position's bin is enough, because add stores each annotation in every
        // bin it spans.
        int index = normalizePosition(position);
        if (index < 0) {
            return null;
        }
        int bin = binIndex(index);
        if (bins[bin] == null) {
            return null;
        }
        for (SequenceAnnotation annotation : bins[bin]) {
            // Passing length on circular sequences also matches intervals whose coordinates run
            // past the origin. -1 tests the position alone.
            if (overlaps(annotation, index + 1, circular ? length : -1)) {
                return annotation;
            }
        }
        return null;
    }

    boolean isNonOverlapping(SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if (findBest(interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, null) != null) {
                return false;
            }
        }
        return true;
    }

}
