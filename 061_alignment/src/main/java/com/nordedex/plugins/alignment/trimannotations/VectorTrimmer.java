package com.nordedex.plugins.alignment.trimannotations;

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

/**
 * Generates vector annotations on sequences with a {@link TrimOptions}
 */
class VectorTrimmer {

    private final TrimOptions options;
    private final List<SequenceDocument> sequences;
    private final List<List<SequenceAnnotation>> annotations;

    /**
     * @param options         Vector trimming options
     * @param vectorSequences The documents to screen for vector
     * @param sequences       The sequences of those documents
     * @param progress        The progress
     * @throws DocumentOperationException Thrown if there was a problem getting the vector annotation options
     */
    VectorTrimmer(TrimOptions options, AnnotatedPluginDocument[] vectorSequences, List<SequenceDocument> sequences, ProgressListener progress) throws DocumentOperationException {
        this.options = options;
        this.sequences = sequences;
        if (vectorSequences.length > 0) {
            VectorAnnotationGenerator vectorAnnotationGenerator = new VectorAnnotationGenerator();
            VectorScreeningOptions vectorAnnotationOptions =
                    createOptions(vectorAnnotationGenerator, options.getDatabase(), options.getMaxMismatches());
            // Annotations are looked up by the same index as sequences, so both lists must be in
            // the same order.
            this.annotations = vectorAnnotationGenerator.generateAnnotations(vectorSequences, null, progress, vectorAnnotationOptions);
        } else {
            // Nothing is screened here and annotations stays null, so trimSequence must not be
            // called.
            this.annotations = null;
        }
    }

    TrimResult trimSequence(TrimOffsets adjoiningTrim, int sequenceIndex) throws DocumentOperationException {
        int sequenceLength = sequences.get(sequenceIndex).getSequenceLength();
        List<SequenceAnnotationInterval> annotationIntervals = collectIntervals(annotations.get(sequenceIndex));
        TrimOffsets trim = computeTrim(adjoiningTrim, annotationIntervals, sequenceLength);
        return buildResult(annotations.get(sequenceIndex), trim);
    }

    private TrimResult buildResult(List<SequenceAnnotation> vectorAnnotations, TrimOffsets trim) {
        return new TrimResult(trim, vectorAnnotations);
    }

    /**
     * Create options for the vector annotator with the vector database and mismatch options specified by the trim options.
     *
     * @param annotator     The vector annotator
     * @param vectorDatabase The vector database
     * @param mismatches    The maximum number of mismatches allowed
     * @return The options
     * @throws DocumentOperationException Thrown if there was a problem getting the vector annotation options
     */
    static VectorScreeningOptions createOptions(VectorAnnotationGenerator annotator, VectorDatabase vectorDatabase, int mismatches) throws DocumentOperationException {
        VectorScreeningOptions options = (VectorScreeningOptions) annotator.getOptions((AnnotatedPluginDocument[]) null, null);
        // The same mismatch limit is passed to both calls for the Strong class.
        options.a(MatchClassification.Strong, mismatches);
        options.b(MatchClassification.Strong, mismatches);
        options.a(vectorDatabase);
        return options;
    }

    /**
     * Find a trim that doesn't touch annotations
     *
     * @param trim        The current trim
     * @param annotations The merged vector annotation intervals
     * @param length      The length of the overall sequence
     * @return The new trim
     */
    TrimOffsets computeTrim(TrimOffsets trim, List<SequenceAnnotationInterval> annotations, int length) {
        TrimmableEnds trimmableEnds = options.getTrimmableEnds();
        // Without vector annotations the incoming trim is returned unchanged.
        if (annotations.size() == 0) {
            return trim;
        }
        // Gap indices are 1-based and inclusive, so gap.getMinimumIndex() - 1 bases lie before the
        // gap.
        SequenceAnnotationInterval gap = findLargestGap(trim, annotations, length);
        // A null gap means no base is clear of both the annotations and the adjoining trim, so the
        // whole length is trimmed.
        if (trimmableEnds == TrimmableEnds.Start) {
            return new TrimOffsets(gap == null ? length : gap.getMinimumIndex() - 1, 0);
        } else if (trimmableEnds == TrimmableEnds.End) {
            return new TrimOffsets(0, gap == null ? length : length - gap.getMaximumIndex());
        } else {
            if (gap == null) {
                return new TrimOffsets(length, 0);
            } else {
                // Length 100 with gap 21..80 gives 20:20.
                return new TrimOffsets(gap.getMinimumIndex() - 1, length - gap.getMaximumIndex());
            }
        }
    }

    private static SequenceAnnotationInterval findLargestGap(TrimOffsets adjoiningTrim, List<SequenceAnnotationInterval> annotations, int sequenceLength) {
        SequenceAnnotationInterval maxGap = null;
        List<SequenceAnnotationInterval> gappedIntervals =
                com.nordedex.geneious.common.i.a(singletonInterval(0), annotations, singletonInterval(sequenceLength + 1));
        // Consecutive entries are treated as neighbours, so the list must be in position order.
        for (int i = 0; i < gappedIntervals.size() - 1; ++i) {
            // Clamping to the adjoining trim keeps the gap out of bases already trimmed. For
            // example, adjoining start 10 and an annotation ending at 5 give gapBegin 11.
            int gapBegin = Math.max(adjoiningTrim.start, gappedIntervals.get(i).getMaximumIndex()) + 1;
            int gapEnd = Math.min(sequenceLength - adjoiningTrim.end, gappedIntervals.get(i + 1).getMinimumIndex() - 1);
            if (gapBegin <= gapEnd) {
                SequenceAnnotationInterval currentGap = new SequenceAnnotationInterval(gapBegin, gapEnd);
                // Strict < keeps the first of equal-length gaps. null is returned if every gap is
                // empty.
                if (maxGap == null || maxGap.getLength() < currentGap.getLength()) {
                    maxGap = currentGap;
                }
            }
        }
        return maxGap;
    }

    private static List<SequenceAnnotationInterval> singletonInterval(int index) {
        return Collections.singletonList(new SequenceAnnotationInterval(index, index));
    }

    private static List<SequenceAnnotationInterval> collectIntervals(List<SequenceAnnotation> annotationList) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : annotationList) {
            intervals.addAll(annotation.getIntervals());
        }
        // Intervals from all annotations are merged before the gaps between them are measured.
        return SequenceAnnotationInterval.merge(intervals, true);
    }
}
