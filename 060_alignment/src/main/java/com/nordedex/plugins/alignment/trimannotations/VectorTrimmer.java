/*
 * Decides how much of each sequence to cut away because of vector hits. The constructor runs
 * vector screening once over all documents and keeps one annotation list per document.
 * getTrimResult then flattens and merges one query's annotation intervals. It picks the longest
 * stretch free of them that also lies within what the other trims leave, and trims everything
 * outside that stretch at the ends the options allow. The sequences list and the screening results
 * are read with the same query index.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.alignment.vectorscreening.MatchClassification;
import com.nordedex.plugins.alignment.vectorscreening.VectorAnnotationGenerator;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;
import com.nordedex.plugins.alignment.vectorscreening.VectorScreeningOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class VectorTrimmer {
    private final TrimOptions trimOptions;
    private final List<SequenceDocument> sequences;
    /**
     * One annotation list per input document, in document order; left null when the constructor
     * gets no documents.
     */
    private final List<List<SequenceAnnotation>> results;

    VectorTrimmer(TrimOptions trimOptions, AnnotatedPluginDocument[] documents, List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        this.trimOptions = trimOptions;
        this.sequences = sequences;
        if(documents.length > 0) {
            VectorAnnotationGenerator generator = new VectorAnnotationGenerator();
            VectorScreeningOptions vectorScreeningOptions = getOptions(generator, trimOptions.getDatabase(), trimOptions.getMinHit());
            results = generator.generateAnnotations(documents, null, progressListener, vectorScreeningOptions);
        }
        else {
            results = null;
        }
    }

    /**
     * queryIndex must point at the same query in the sequences given to the constructor and in the
     * documents screened there.
     */
    TrimResult getTrimResult(Trimmage trimmageForOtherReasons, int queryIndex) throws DocumentOperationException {
        int sequenceLength = sequences.get(queryIndex).getSequenceLength();
        // Annotations of every type count here, including the suspect-origin segments the
        // screening adds between hits, so those segments are kept out of the untrimmed region too.
        List<SequenceAnnotationInterval> mergedIntervals = mergeAndSortIntervals(results.get(queryIndex));
        Trimmage trimmage = getTrimmage(trimmageForOtherReasons, mergedIntervals, sequenceLength);
        return getTrimResult(results.get(queryIndex), trimmage);
    }

    private TrimResult getTrimResult(List<SequenceAnnotation> results, Trimmage trimmage) {
        return new TrimResult(trimmage, results);
    }

    /**
     * Static so the screening options can be built without a trimmer: one minimum score serves as
     * both the terminal and the internal threshold for strong matches, and the chosen database
     * replaces the default.
     */
    static VectorScreeningOptions getOptions(VectorAnnotationGenerator annotationGenerator, VectorDatabase database, int minimumScore) throws DocumentOperationException {
        VectorScreeningOptions options = (VectorScreeningOptions)annotationGenerator.getOptions(null, null);
        options.setMinTerminalScore(MatchClassification.Strong, minimumScore);
        options.setMinInternalScore(MatchClassification.Strong, minimumScore);
        options.setDatabase(database);
        return options;
    }

    /**
     * Intervals are 1-based and inclusive, so a kept region leaves minIndex-1 residues before it
     * and length-maxIndex after it. Example, length 100, kept region 21..80: Start gives
     * Trimmage(20, 0), End gives Trimmage(0, 20), and both ends give Trimmage(20, 20).
     */
    Trimmage getTrimmage(Trimmage trimmageForOtherReasons, List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        TrimmableEnds ends = trimOptions.getTrimmableEnds();
        // With no vector intervals nothing is trimmed here, even when trimmageForOtherReasons is
        // not empty.
        if(allIntervals.size() == 0) {
            return Trimmage.EMPTY;
        }
        SequenceAnnotationInterval regionNotToTrim = getRegionNotToTrim(trimmageForOtherReasons, allIntervals, sequenceLength);
        // When no clean region exists the whole length is trimmed from the allowed end; with both
        // ends allowed it is all counted at the start.
        if(ends == TrimmableEnds.Start) {
            return new Trimmage(regionNotToTrim == null ? sequenceLength : regionNotToTrim.getMinimumIndex() - 1, 0);
        }
        else if(ends == TrimmableEnds.End) {
            return new Trimmage(0, regionNotToTrim == null ? sequenceLength : sequenceLength - regionNotToTrim.getMaximumIndex());
        }
        else {
            if(regionNotToTrim == null) {
                return new Trimmage(sequenceLength, 0);
            }
            return new Trimmage(regionNotToTrim.getMinimumIndex() - 1, sequenceLength - regionNotToTrim.getMaximumIndex());
        }

    }

    /**
     * Returns the longest gap between consecutive intervals, clipped to the part the other trims
     * leave, or null when no gap has at least one residue; on equal lengths the earlier gap wins
     * because of the strict comparison.
     */
    private static SequenceAnnotationInterval getRegionNotToTrim(Trimmage trimmageForOtherReasons, List<SequenceAnnotationInterval> allIntervals, int sequenceLength) {
        SequenceAnnotationInterval longest = null;
        // Sentinel points at 0 and length+1 make the stretches before the first hit and after the
        // last hit candidates as well.
        List<SequenceAnnotationInterval> withStartAndEnd = Maps.list(pointIntervalList(0), allIntervals, pointIntervalList(sequenceLength + 1));
        for(int i = 0; i < withStartAndEnd.size() - 1; i++) {
            // Example, length 100, hits 1..10 and 50..60, other trims 0 at the start and 5 at the
            // end: the gaps are 1..0 (skipped), 11..49 (39 residues) and 61..95 (35 residues), so
            // 11..49 is returned.
            int start = Math.max(trimmageForOtherReasons.trimAtStart, withStartAndEnd.get(i).getMaximumIndex()) + 1;
            int end = Math.min(sequenceLength - trimmageForOtherReasons.trimAtEnd, withStartAndEnd.get(i + 1).getMinimumIndex() - 1);
            if(start <= end) {
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, end);
                if(longest == null || longest.getLength() < interval.getLength()) {
                    longest = interval;
                }
            }
        }
        return longest;
    }

    private static List<SequenceAnnotationInterval> pointIntervalList(int index) {
        return Collections.singletonList(new SequenceAnnotationInterval(index, index));
    }

    /**
     * Gathers the intervals of all annotations regardless of type; the result feeds
     * getRegionNotToTrim, whose gap scan needs the intervals sorted and non-overlapping.
     */
    private static List<SequenceAnnotationInterval> mergeAndSortIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> allIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                allIntervals.add(interval);
            }
        }
        return SequenceAnnotationInterval.merge(allIntervals, true);
    }
}
