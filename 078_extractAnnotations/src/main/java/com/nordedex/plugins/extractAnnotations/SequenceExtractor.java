/*
 * Builds new sequence documents from chosen intervals of one source sequence, and re-indexes
 * annotations so they point into the extracted result. Every build goes through extractIntervals,
 * which rewrites one shared ExtractionOptions object with the current call's intervals, name and
 * flags before calling SequenceExtractionUtilities. The subclasses differ in the annotations the
 * result keeps. IntervalExtractor keeps what the extraction produced. AnnotatedIntervalExtractor
 * replaces it with remapped annotations. BoundedAnnotationExtractor adds remapped annotations to
 * extracted ones that lie fully and untruncated inside the result. remapAnnotations lays intervals
 * end to end from position 1, optionally leaving gap characters out of their lengths.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Extracts all the intervals for a group of annotations out of a sequence, building a new sequence as it goes along.
 */
abstract class SequenceExtractor {

    /**
     * Reused across calls; every extractIntervals call resets all four settings it relies on, so
     * no value carries over from an earlier call.
     */
    private final SequenceExtractionUtilities.ExtractionOptions extractionOptions;
    private final SequenceDocument sourceDocument;
    private final boolean removeGaps;

    /**
     * Selects by equality with the option values; any other extraction type falls back to the
     * bounded-annotation extractor.
     */
    static SequenceExtractor create(SequenceDocument sequence, boolean removeGaps, Options.OptionValue extractionType) {
        if(extractionType.equals(ExtractAnnotationsOptions.ExtractionType.annotatedIntervals())) {
            return new AnnotatedIntervalExtractor(sequence, removeGaps);
        }
        else if(extractionType.equals(ExtractAnnotationsOptions.ExtractionType.intervalsOnly())) {
            return new IntervalExtractor(sequence, removeGaps);
        }
        else {
            return new BoundedAnnotationExtractor(sequence, removeGaps);
        }
    }

    public SequenceExtractor(SequenceDocument sourceDocument, boolean removeGaps) {
        this.sourceDocument = sourceDocument;
        this.removeGaps = removeGaps;
        // Starts with an empty interval list; the real intervals are set on each extraction.
        this.extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Collections.<SequenceAnnotationInterval>emptyList());
    }

    /**
     * padRegions is passed on as the residues-only setting; only AnnotatedIntervalExtractor passes
     * true.
     */
    protected DefaultSequenceDocument extractIntervals(List<SequenceAnnotationInterval> intervals, boolean symmetric, String name, boolean padRegions) {
        extractionOptions.setIntervals(intervals);
        extractionOptions.setMustGenerateDefaultSequenceDocument(symmetric);
        extractionOptions.setOverrideName(name);
        extractionOptions.setResiduesOnly(padRegions);
        return SequenceExtractionUtilities.extractIntervals(sourceDocument, extractionOptions);
    }

    String getName() {
        return sourceDocument.getName();
    }

    SequenceDocument getGapFreeDocument() {
        return SequenceExtractionUtilities.removeGaps(sourceDocument);
    }

    int getSequenceLength() {
        return sourceDocument.getSequenceLength();
    }

    /**
     * Adjusts the intervals of a list of annotations so they can be used with a sequence document that was built by
     * extracting the intervals from another document.
     *
     * @param original a list of annotations for the source document
     * @return a set of annotations whose intervals index the document produced when the intervals of
     * <code>original</code> have been extracted from the source document. If <code>removeGaps == true</code>, gap
     *   characters are not counted in the interval lengths.
     */
    protected Set<SequenceAnnotation> remapAnnotations(List<SequenceAnnotation> original) {
        // The linked set keeps the remapped annotations in input order.
        Set<SequenceAnnotation> matchedAnnotations = new LinkedHashSet<SequenceAnnotation>();
        // The running position is not reset between annotations, so each annotation's intervals
        // continue where the previous one ended. For example, A with lengths 10 and 5 maps to 1–10
        // and 11–15, and B with length 8 then maps to 16–23.
        int currentPosition = 0;
        for(SequenceAnnotation annotation : original) {
            SequenceAnnotation annotationCopy = annotation.copyWithoutIntervals();
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Read again for each interval because the circular branch replaces it with a
                // repeated copy.
                CharSequence sequence = sourceDocument.getCharSequence();
                if(sourceDocument.isCircular()) {
                    // Circular: the interval is shifted forward by whole sequence lengths until it
                    // starts at 1 or later. For example, on length 100, −5..10 becomes 95..110.
                    // That needs (110−1)/100+1 = 2 copies, so the gap count below reads within
                    // range.
                    while(interval.getMinimumIndex() < 1) {
                        interval = interval.offsetBy(sequence.length());
                    }
                    sequence = CharSequenceUtilities.repeatedCharSequence(
                            sequence,
                            (interval.getMaximumIndex() - 1) / sequence.length() + 1
                    );
                }
                else {
                    // Linear: the interval is clipped to 1..length and each clipped end is marked
                    // truncated. For example, 0..120 on length 100 becomes 1..100, truncated at
                    // both ends.
                    boolean truncateBefore = interval.isTruncatedAtMinimumIndex();
                    boolean truncateAfter = interval.isTruncatedAtMaximumIndex();
                    int intervalStart = interval.getMinimumIndex();
                    int intervalEnd = interval.getMaximumIndex();
                    if(intervalStart < 1) {
                        intervalStart = 1;
                        truncateBefore = true;
                    }
                    if(intervalEnd > sequence.length()) {
                        intervalEnd = sequence.length();
                        truncateAfter = true;
                    }
                    interval = new SequenceAnnotationInterval(
                            intervalStart,
                            intervalEnd,
                            interval.getDirection(),
                            truncateBefore,
                            truncateAfter
                    );
                }
                // The 1-based inclusive interval maps to subSequence(min−1, max). With gap removal
                // on, 11..20 containing three '-' characters counts as length 7.
                int intervalLength= interval.getLength();
                if(removeGaps) {
                    intervalLength -= CharSequenceUtilities.count(
                            '-',
                            sequence.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex())
                    );
                }
                // The output interval always runs left to right, so for right-to-left intervals
                // the truncation flags swap: the feature's start lies at its maximum index.
                boolean isRevComp = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
                boolean truncateAtStart = isRevComp ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
                boolean truncateAtEnd= isRevComp ? interval.isTruncatedAtMinimumIndex() : interval.isTruncatedAtMaximumIndex();
                annotationCopy.addInterval(
                        new SequenceAnnotationInterval(
                                currentPosition + 1,
                                currentPosition + intervalLength,
                                SequenceAnnotationInterval.Direction.leftToRight,
                                truncateAtStart,
                                truncateAtEnd
                        )
                );
                currentPosition += intervalLength;
            }
            matchedAnnotations.add(annotationCopy);
        }
        return matchedAnnotations;
    }

    /**
     * Extract a region from the source document as a single document
     *
     * @param annotations a group of annotations associated with this document
     * @param regions a list of intervals to be extracted from the source document
     * @param symmetric whether a {@link DefaultSequenceDocument} must be generated
     * @param name the name of the new document, or <code>null</code> to not override the name
     * @return a sequence document
     */
    protected abstract DefaultSequenceDocument buildDocument(List<SequenceAnnotation> annotations,
                                                             List<SequenceAnnotationInterval> regions, boolean symmetric, String name);

    /**
     * Returns the annotation unchanged when gaps are kept; otherwise returns the single entry of
     * the list adjusted against the source's characters.
     */
    SequenceAnnotation adjustForGaps(SequenceAnnotation annotation) {
        if(!removeGaps) {
            return annotation;
        }
        List<SequenceAnnotation> annotationsWithGaps = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(
                sourceDocument.getCharSequence(),
                Collections.singletonList(
                        annotation
                )
        );
        return annotationsWithGaps.get(0);
    }

    /**
     * Extracts only the regions and ignores the annotations argument.
     */
    static class IntervalExtractor extends SequenceExtractor {

        public IntervalExtractor(SequenceDocument sequence, boolean removeGaps) {
            super(sequence, removeGaps);
        }

        @Override
        protected DefaultSequenceDocument buildDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> regions, boolean symmetric, String name) {
            return extractIntervals(regions, symmetric, name, false);
        }
    }

    /**
     * Replaces whatever annotations the extraction produced with the remapped ones alone.
     */
    static class AnnotatedIntervalExtractor extends SequenceExtractor {

        public AnnotatedIntervalExtractor(SequenceDocument sequence, boolean removeGaps) {
            super(sequence, removeGaps);
        }

        @Override
        protected DefaultSequenceDocument buildDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> regions, boolean symmetric, String name) {
            DefaultSequenceDocument document = extractIntervals(regions, symmetric, name, true);
            document.setAnnotations(new ArrayList<SequenceAnnotation>(remapAnnotations(annotations)));
            return document;
        }
    }

    /**
     * Keeps the remapped annotations and adds those on the extracted document that sit fully
     * within it; remapped ones come first in the set's order.
     */
    static class BoundedAnnotationExtractor extends SequenceExtractor {

        public BoundedAnnotationExtractor(SequenceDocument sequence, boolean removeGaps) {
            super(sequence, removeGaps);
        }

        @Override
        protected DefaultSequenceDocument buildDocument(List<SequenceAnnotation> annotations, List<SequenceAnnotationInterval> regions, boolean symmetric, String name) {
            DefaultSequenceDocument document = extractIntervals(regions, symmetric, name, false);
            Set<SequenceAnnotation> newAnnotationSet = remapAnnotations(annotations);
            int sequenceLength = document.getSequenceLength();
            for(SequenceAnnotation annotation : document.getSequenceAnnotations()) {
                if(isWithinSequence(annotation, sequenceLength)) {
                    newAnnotationSet.add(annotation);
                }
            }
            document.setAnnotations(new ArrayList<SequenceAnnotation>(newAnnotationSet));
            return document;
        }

        /**
         * Rejects an annotation if any interval falls outside 1..length or is truncated at either
         * end; for example, on length 50, 45..55 is rejected. An annotation with no intervals
         * passes.
         */
        private static boolean isWithinSequence(SequenceAnnotation newAnnotation, int sequenceLength) {
            for(SequenceAnnotationInterval interval : newAnnotation.getIntervals()) {
                if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                    return false;
                }
                else if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                    return false;
                }
            }
            return true;
        }
    }
}
