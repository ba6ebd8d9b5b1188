/*
 * Files annotations into fixed-width bins of sequence positions, so a position or range query
 * scans only the bins it touches instead of every annotation. The constructor sizes the bin array
 * from the sequence length, add files each annotation in every bin its intervals span, and
 * findBest and the subclass lookups read those bins back. Positions are zero-based inside the
 * index while interval indices are one-based, so add subtracts one and findBestInBin adds one.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.Comparator;
import java.util.List;

/**
 * Index for looking up annotations by position.
 * Useful when you have many positions to query against a large number of annotations because it will be much more efficient than linearly searching the annotations.
 */
public class AnnotationIndex {

    /**
     * One array per bin, grown by addToBin; a null entry means an empty bin, and the whole field
     * is null when the constructor is told not to allocate.
     */
    SequenceAnnotation[][] bins;
    final int length;
    final boolean circular;
    /**
     * Read on every binIndex call, so changing it after bins are filled makes lookups use a
     * different layout from the one add used.
     */
    public static int binSize = 100;

    public AnnotationIndex(boolean allocate, int length, boolean circular) {
        this.length = length;
        this.circular = circular;
        // One bin per started block of binSize positions: with binSize 100 and length 250,
        // binIndex(249) is 2, giving three bins.
        bins = allocate ? new SequenceAnnotation[binIndex(length - 1) + 1][] : null;
    }

    int binIndex(int position) {
        return position / binSize;
    }

    /**
     * Maps a zero-based position into 0..length-1; circular sequences add length once, so -1 in a
     * 1000-long sequence becomes 999, while linear ones clamp, so 300 in a 250-long sequence
     * becomes 249.
     */
    int normalizePosition(int position) {
        if (circular) {
            if (length == 0) {
                return 0;
            }
            return (position + length) % length;
        } else {
            if (position < 0) {
                return 0;
            }
            if (position >= length) {
                return length - 1;
            }
            return position;
        }
    }

    boolean add(final SequenceAnnotation annotation) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            int startBin = binIndex(normalizePosition(interval.getMinimumIndex() - 1));
            int endBin = binIndex(normalizePosition(interval.getMaximumIndex() - 1));
            // An end bin before the start bin means the interval runs through the origin of a
            // circular sequence, so it is filed in bins 0..endBin and startBin..last.
            if (endBin < startBin) {
                for (int i = 0; i <= endBin; i++) {
                    addToBin(annotation, i);
                }
                for (int i = startBin; i <= bins.length - 1; i++) {
                    addToBin(annotation, i);
                }
            } else {
                for (int i = startBin; i <= endBin; i++) {
                    addToBin(annotation, i);
                }
            }
        }
        return true;
    }

    /**
     * Copies the bin into an array one longer and stores the annotation in the last slot, so each
     * bin keeps annotations in the order they were added.
     */
    private void addToBin(SequenceAnnotation annotation, int i) {
        if (bins[i] == null) {
            bins[i] = new SequenceAnnotation[1];
        } else {
            SequenceAnnotation[] annotations = bins[i];
            SequenceAnnotation[] annotations1 = new SequenceAnnotation[annotations.length + 1];
            System.arraycopy(annotations, 0, annotations1, 0, annotations.length);
            bins[i] = annotations1;
        }
        bins[i][bins[i].length - 1] = annotation;
    }

    /**
     *
     * @param start zero based start (inclusive)
     * @param end   zero based end (inclusive)
     * @param comparator comparator that defines the order to resolve annotations by.  passing null will just return the first annotation found.
     * @return the annotation for the range.  null if none match
     */
    public SequenceAnnotation findBest(int start, int end, Comparator<? super SequenceAnnotation> comparator) {
        // Keeps the match the comparator ranks strictly highest, so ties keep the one found first;
        // on a circular 1000-long sequence, findBest(950, 20, c) gives startBin 9 and endBin 0, so
        // bin 0 and then bin 9 are searched.
        SequenceAnnotation best = null;
        int startBin = binIndex(normalizePosition(start));
        int endBin = binIndex(normalizePosition(end));
        if (endBin < startBin) {
            for (int i = 0; i <= endBin; i++) {
                SequenceAnnotation match = findBestInBin(start, end, comparator, i);
                // Without a comparator any match will do, so the first bin that yields one ends
                // the search.
                if (comparator == null && match != null) {
                    return match;
                }
                if (match != null && (best == null || comparator.compare(match, best) > 0)) {
                    best = match;
                }
            }
            for (int i = startBin; i <= bins.length - 1; i++) {
                SequenceAnnotation match = findBestInBin(start, end, comparator, i);
                if (comparator == null && match != null) {
                    return match;
                }
                if (match != null && (best == null || comparator.compare(match, best) > 0)) {
                    best = match;
                }
            }
        } else {
            for (int i = startBin; i <= endBin; i++) {
                SequenceAnnotation match = findBestInBin(start, end, comparator, i);
                if (comparator == null && match != null) {
                    return match;
                }
                if (match != null && (best == null || comparator.compare(match, best) > 0)) {
                    best = match;
                }
            }
        }
        return best;
    }

    /**
     * Tests each annotation in bin i against the one-based range start+1..end+1, using the
     * circular intersection test for circular sequences; an annotation spanning several bins is
     * stored in each, so findBest may weigh it more than once.
     */
    private SequenceAnnotation findBestInBin(int start, int end, Comparator<? super SequenceAnnotation> comparator, int i) {
        SequenceAnnotation best = null;
        if (bins[i] != null) {
            for (SequenceAnnotation annotation : bins[i]) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for (int j = 0; j < intervals.size(); j++) {
                    SequenceAnnotationInterval interval = intervals.get(j);
                    if (circular) {
                        if (interval.intersectsWithInCircularSequence(start + 1, end + 1, length)) {
                            if (comparator == null) {
                                return annotation;
                            }
                            if (best == null || comparator.compare(annotation, best) > 0) {
                                best = annotation;
                            }
                            // One intersecting interval qualifies the annotation, so its remaining
                            // intervals are skipped.
                            break;
                        }
                    } else {
                        if (interval.intersectsWith(start + 1, end + 1)) {
                            if (comparator == null) {
                                return annotation;
                            }
                            if (best == null || comparator.compare(annotation, best) > 0) {
                                best = annotation;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return best;
    }

    public static boolean overlaps(SequenceAnnotation annotation, int position1, int allowTranslations) {
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            if (coversWithFrame(interval, position1, allowTranslations)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Besides position1 itself, an allowTranslations of 1 or more also accepts position1 shifted
     * by -3 to +3 multiples of it; getAnnotationAt passes the length for circular sequences, so
     * with length 1000 and position 50 it tests -2950 to 3050 in steps of 1000, and passes -1
     * otherwise to skip the shifts.
     */
    public static boolean coversWithFrame(SequenceAnnotationInterval interval, int position1, int allowTranslations) {
        if (interval.contains(position1)) {
            return true;
        }
        if (allowTranslations >= 1) {
            for (int i = -3; i <= +3; i++) {
                if (interval.contains(position1 + allowTranslations * i)) {
                    return true;
                }
            }
        }
        return false;
    }

}
