/*
 * Turns the annotations of one sequence document, and those of its sequence tracks, into newly
 * extracted sequence documents. extract() matches the document's own annotations first and then
 * each track's annotations. Each set is sorted by start, filtered by the options, mapped to a
 * SingleMatch and folded into one running TotalMatch. getDocuments() then turns that total into
 * documents. The nested subclasses choose what the total is: a yes/no existence flag, one merged
 * MatchGroup, a list of per-annotation documents, or a pooled interval list. extract() must run
 * before getDocuments(), because only a completed extract() assigns the total.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.ExtractedAnnotationDocumentBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.IntervalUtilities;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * MatchExtractor knows how to produce one or more documents from a {@link SequenceExtractor} and a list of annotations.
 */
abstract class MatchExtractor<SingleMatch, TotalMatch> {

    /**
     * Shared by every subclass to build output documents and to read the source name and length;
     * one extractor serves one source sequence.
     */
    protected final SequenceExtractor extractor;

    protected MatchExtractor(SequenceExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * The mode is picked as follows: whole-sequence extraction gives the existence check; joined
     * matches give the inverted form when includeMatches is true and the joined form otherwise; in
     * all other cases includeMatches gives one document per uncovered region and its absence gives
     * one document per annotation. The raw return type is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    static MatchExtractor create(SequenceDocument sequence, boolean removeGaps, ExtractAnnotationsOptions options,
                                 boolean includeMatches) {
        SequenceExtractor extractor = options.createSequenceExtractor(sequence, removeGaps);
        if(options.isWholeSequenceExtraction()) {
            return new ExistenceMatchExtractor(extractor, includeMatches);
        }
        else if(options.isJoinMatches()) {
            return includeMatches ? new InvertedMatchExtractor(extractor) : new JoinedMatchExtractor(extractor);
        }
        else {
            return includeMatches ? new PerIntervalExtractor(extractor) : new PerAnnotationExtractor(extractor);
        }
    }

    /**
     * Called once for each annotation that has intervals and passes the options filter, in sorted
     * order.
     */
    protected abstract SingleMatch matchAnnotation(SequenceAnnotation annotation);

    /**
     * Folds one match into the running total and returns the new total; mutable totals may return
     * the same object they were given.
     */
    protected abstract TotalMatch combine(SingleMatch annotationGroup, TotalMatch totalMatch);

    /**
     * Seed value for the fold; extract() asks for a fresh one on each run.
     */
    protected abstract TotalMatch initialTotal();

    /**
     * Turns the finished total into output documents; may throw, and getDocuments() passes that
     * on.
     */
    protected abstract List<SequenceDocument> createDocuments(TotalMatch totalMatch) throws DocumentOperationException;

    /**
     * Matches a list of annotations with a {@link SequenceTrack}.
     *
     * @param annotations the annotations to match
     * @param track the source of the annotations, or <code>null</code> if the annotations belong to the document itself
     * @return the matches, or <code>null</code> if the operation was canceled
     */
    private List<SingleMatch> matchAll(List<SequenceAnnotation> annotations, SequenceTrack track,
                                       ExtractAnnotationsOptions options, CompositeProgressListener progress) {
        // Sorting a copy leaves the caller's annotation list in its original order.
        List<SequenceAnnotation> sorted = new ArrayList<SequenceAnnotation>(annotations);
        Collections.sort(sorted, annotationOrder);
        List<SingleMatch> matched = new ArrayList<SingleMatch>();
        for(SequenceAnnotation annotation : sorted) {
            // Checked before each annotation; the null return makes extract() stop without
            // assigning totalMatch.
            if(progress.isCanceled()) {
                return null;
            }
            // The subtask starts for every annotation, including skipped ones, so progress moves
            // once per annotation either way.
            progress.beginSubtask();
            // Annotations with no intervals are never matched; the comparator sorts them first.
            if(!annotation.getIntervals().isEmpty()) {
                if(options.matches(annotation, track)) {
                    matched.add(matchAnnotation(annotation));
                }
            }
        }
        return matched;
    }

    /** Performs the extraction. Call {@link #getDocuments()} to get the result. */
    void extract(SequenceDocument document, ExtractAnnotationsOptions options, CompositeProgressListener progress) {
        TotalMatch currentTotal = initialTotal();

        // A null track tells the options filter that these annotations belong to the document
        // itself.
        List<SingleMatch> matchingDocumentAnnotations = matchAll(document.getSequenceAnnotations(), null, options, progress);
        if(matchingDocumentAnnotations == null) return;
        currentTotal = combineAll(matchingDocumentAnnotations, currentTotal);

        // Each track's annotations are sorted and folded on their own after the document's, so the
        // combined order is sorted within each group, not across them.
        for(SequenceTrack track : getTracks(document)) {
            // Fetching the track annotations reports no progress of its own, because it uses the
            // empty listener.
            List<SingleMatch> matchingTrackAnnotations = matchAll(
                    track.getSequenceAnnotations(ProgressListener.EMPTY),
                    track,
                    options, progress
            );
            if(matchingTrackAnnotations == null) return;
            currentTotal = combineAll(matchingTrackAnnotations, currentTotal);
        }

        totalMatch = currentTotal;
    }

    /**
     * A document without a track manager contributes no tracks, so only its own annotations are
     * matched.
     */
    private static List<SequenceTrack> getTracks(SequenceDocument document) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
        return trackManager == null ? Collections.<SequenceTrack>emptyList() : trackManager.getTracks();
    }

    /**
     * Orders annotations by the minimum index of their first listed interval; for example, starts
     * 50 and 10 give 10 then 50. Collections.sort is stable, so equal starts keep their input
     * order.
     */
    private static final Comparator<SequenceAnnotation> annotationOrder = new Comparator<SequenceAnnotation>() {
        @Override
        public int compare(SequenceAnnotation a1, SequenceAnnotation a2) {
            return Integer.compare(startIndex(a1), startIndex(a2));
        }

        private int startIndex(SequenceAnnotation a1) {
            List<SequenceAnnotationInterval> intervals1 = a1.getIntervals();
            // An empty interval list maps to Integer.MIN_VALUE, which places such annotations
            // ahead of every real start.
            return intervals1.isEmpty() ? Integer.MIN_VALUE : intervals1.get(0).getMinimumIndex();
        }
    };

    /**
     * Left fold over the matches in list order, continuing from the total built so far.
     */
    private TotalMatch combineAll(List<SingleMatch> matchingAnnotations, TotalMatch currentTotal) {
        TotalMatch newTotal = currentTotal;
        for(SingleMatch document : matchingAnnotations) {
            newTotal = combine(document, newTotal);
        }
        return newTotal;
    }

    /**
     * Stays null until an extract() call runs to completion.
     */
    private TotalMatch totalMatch;

    List<SequenceDocument> getDocuments() throws DocumentOperationException {
        return createDocuments(totalMatch);
    }

    /**
     * Every matched annotation yields true and totals are ORed from false, so the total is true
     * exactly when at least one annotation passed the filter.
     */
    static class ExistenceMatchExtractor extends MatchExtractor<Boolean,Boolean> {

        private final boolean matchFlag;

        ExistenceMatchExtractor(SequenceExtractor extractor, boolean matchFlag) {
            super(extractor);
            this.matchFlag = matchFlag;
        }

        @Override
        protected Boolean matchAnnotation(SequenceAnnotation annotation) {
            return true;
        }

        @Override
        protected Boolean combine(Boolean matched, Boolean alreadyMatched) {
            return matched || alreadyMatched;
        }

        @Override
        protected Boolean initialTotal() {
            return false;
        }

        @Override
        protected List<SequenceDocument> createDocuments(Boolean matched) {
            // If the total equals matchFlag, nothing is produced; otherwise the gap-free copy of
            // the whole source is the only document. For example, with matchFlag false and one
            // match, the whole sequence is returned; with no match the list is empty.
            return matched == matchFlag ? Collections.<SequenceDocument>emptyList()
                    : Collections.singletonList(extractor.getGapFreeDocument());
        }
    }

    /**
     * Each match becomes a one-annotation MatchGroup, and all of them are merged into a single
     * group seeded with the source name.
     */
    abstract static class CombinedMatchExtractor extends MatchExtractor<MatchGroup,MatchGroup> {

        CombinedMatchExtractor(SequenceExtractor extractor) {
            super(extractor);
        }

        @Override
        protected MatchGroup matchAnnotation(SequenceAnnotation annotation) {
            return new MatchGroup(annotation);
        }

        @Override
        protected MatchGroup combine(MatchGroup next, MatchGroup total) {
            // merge() mutates the total in place and returns it, so the seed group collects every
            // annotation.
            return total.merge(next);
        }

        @Override
        protected MatchGroup initialTotal() {
            // The seed group has no annotations of its own, only the source name as the start of
            // the label.
            return new MatchGroup(extractor.getName());
        }
    }

    /**
     * Produces one document holding every matched interval, labelled with the joined names.
     */
    static class JoinedMatchExtractor extends CombinedMatchExtractor {

        JoinedMatchExtractor(SequenceExtractor extractor) {
            super(extractor);
        }

        @Override
        protected List<SequenceDocument> createDocuments(MatchGroup totalMatch) {
            List<SequenceAnnotation> annotations = totalMatch.getOrientedAnnotations();
            List<SequenceAnnotationInterval> allIntervals = collectIntervals(annotations);
            // The interval list is empty only when nothing matched, since annotations without
            // intervals never reach the group.
            if(allIntervals.size() > 0) {
                return Collections.singletonList(extractor.buildDocument(annotations, allIntervals, false, totalMatch.getLabel()));
            }
            else {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Returns the parts of positions 1 to the sequence length not covered by the given intervals.
     * For example, covering 10–20 of a 100-residue sequence leaves the regions before 10 and after
     * 20.
     */
    List<SequenceAnnotationInterval> invert(List<SequenceAnnotationInterval> intervals) throws DocumentOperationException {
        List<SequenceAnnotationInterval> result = IntervalUtilities.subtract(
                Collections.singletonList(new SequenceAnnotationInterval(1, extractor.getSequenceLength())),
                intervals
        );
        // An empty remainder means the intervals cover the whole sequence, so no region can be
        // extracted.
        if(result.isEmpty()) {
            throw new DocumentOperationException("Inverse could not be extracted because the entire sequence matches your criteria");
        }
        return result;
    }

    /**
     * Produces one document from the regions that no matched interval covers, with no annotations
     * and no name override.
     */
    static class InvertedMatchExtractor extends CombinedMatchExtractor {

        InvertedMatchExtractor(SequenceExtractor extractor) {
            super(extractor);
        }

        @Override
        protected List<SequenceDocument> createDocuments(MatchGroup totalMatch) throws DocumentOperationException {
            List<SequenceAnnotationInterval> allIntervals = collectIntervals(totalMatch.getOrientedAnnotations());
            // When every interval of the group runs right to left, the collected interval list is
            // reversed before the subtraction.
            if(totalMatch.isReversed()) {
                Collections.reverse(allIntervals);
            }
            // Throws when the matches cover the whole sequence; the exception leaves
            // getDocuments().
            List<SequenceAnnotationInterval> invertedIntervals = invert(allIntervals);
            return Collections.singletonList(extractor.buildDocument(
                    Collections.<SequenceAnnotation>emptyList(),
                    invertedIntervals,
                    false,
                    null
            ));
        }
    }

    /**
     * Accumulates annotations in merge order, a display label, and whether every interval seen
     * runs right to left.
     */
    static class MatchGroup {
        /**
         * Starts true and is only ANDed afterwards; a group whose annotations have no intervals,
         * such as the seed, stays true.
         */
        private boolean allReversed = true;
        private StringBuilder label;
        private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        MatchGroup(SequenceAnnotation firstAnnotation) {
            annotations.add(firstAnnotation);
            for(SequenceAnnotationInterval interval : firstAnnotation.getIntervals()) {
                // Any left-to-right interval in the first annotation clears the flag for this
                // group.
                allReversed &= SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection();
            }
            label = new StringBuilder(firstAnnotation.getName());
        }

        /**
         * Records whether a merge has happened yet, which picks the label separator.
         */
        private boolean merged = false;

        MatchGroup merge(MatchGroup other) {
            annotations.addAll(other.annotations);
            allReversed &= other.allReversed;
            // The first merge adds " - " and later ones a space; for example, seed "seq" plus
            // "geneA" and "geneB" gives "seq - geneA geneB".
            label.append(merged ? " " : " - ").append(other.label);
            merged = true;
            return this;
        }

        MatchGroup(String name) {
            this.label = new StringBuilder(name);
        }

        boolean isReversed() {
            return allReversed;
        }

        String getLabel() {
            return label.toString();
        }

        /**
         * Returns a copy, reversed when every interval runs right to left, so the group's own list
         * is never reordered.
         */
        public List<SequenceAnnotation> getOrientedAnnotations() {
            ArrayList<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(annotations);
            if(allReversed) {
                Collections.reverse(result);
            }
            return result;
        }
    }

    /**
     * Flattens intervals in annotation order, keeping each annotation's own interval order. The
     * result is a fresh ArrayList, so callers can reverse it in place.
     */
    static List<SequenceAnnotationInterval> collectIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> allIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotation annotation : annotations) {
            allIntervals.addAll(annotation.getIntervals());
        }
        return new ArrayList<SequenceAnnotationInterval>(allIntervals);
    }

    /**
     * Builds one finished document per matched annotation during matching; the total is just the
     * list of those documents in match order.
     */
    static class PerAnnotationExtractor extends MatchExtractor<SequenceDocument,List<SequenceDocument>> {

        PerAnnotationExtractor(SequenceExtractor extractor) {
            super(extractor);
        }

        @Override
        protected SequenceDocument matchAnnotation(SequenceAnnotation annotation) {
            List<SequenceAnnotation> singleAnnotationList = Collections.singletonList(annotation);
            // Extracts only this annotation's intervals with symmetric output, naming the result
            // "source name - annotation name".
            DefaultSequenceDocument result = extractor.buildDocument(
                    singleAnnotationList,
                    collectIntervals(singleAnnotationList),
                    true,
                    extractor.getName() + " - " + annotation.getName()
            );
            // Wraps the extracted sequence together with the annotation, which is adjusted for
            // removed gaps when gap removal is on.
            return new ExtractedAnnotationDocumentBuilder().build(
                    result,
                    extractor.adjustForGaps(annotation),
                    null
            );
        }

        /**
         * Appends in place and returns the same list, so the seed list from initialTotal() ends up
         * holding every document.
         */
        protected List<SequenceDocument> appendDocument(SequenceDocument document, List<SequenceDocument> total) {
            total.add(document);
            return total;
        }

        protected List<SequenceDocument> newDocumentList() {
            return Lists.newArrayList();
        }

        /**
         * Returns the collected documents unchanged.
         */
        protected List<SequenceDocument> keepDocuments(List<SequenceDocument> documents) throws DocumentOperationException {
            return documents;
        }

        @Override
        protected List<SequenceDocument> initialTotal() {
            return newDocumentList();
        }

        @Override
        protected List<SequenceDocument> createDocuments(List<SequenceDocument> documents) throws DocumentOperationException {
            return keepDocuments(documents);
        }

        @Override
        protected List<SequenceDocument> combine(SequenceDocument document, List<SequenceDocument> total) {
            return appendDocument(document, total);
        }
    }

    /**
     * Pools the intervals of all matched annotations, then builds one document for each region of
     * the sequence that none of them covers.
     */
    static class PerIntervalExtractor extends MatchExtractor<List<SequenceAnnotationInterval>,List<SequenceAnnotationInterval>> {

        PerIntervalExtractor(SequenceExtractor extractor) {
            super(extractor);
        }

        @Override
        protected List<SequenceAnnotationInterval> matchAnnotation(SequenceAnnotation annotation) {
            // Returns the annotation's own interval list; appendIntervals copies its elements into
            // the total and does not add to this list.
            return annotation.getIntervals();
        }

        protected List<SequenceAnnotationInterval> appendIntervals(List<SequenceAnnotationInterval> intervals, List<SequenceAnnotationInterval> total) {
            total.addAll(intervals);
            return total;
        }

        protected List<SequenceAnnotationInterval> newIntervalList() {
            return Lists.newArrayList();
        }

        protected List<SequenceDocument> buildDocuments(List<SequenceAnnotationInterval> intervals) throws DocumentOperationException {
            List<SequenceDocument> result = new ArrayList<SequenceDocument>();
            // With no matches, the one inverted region is the whole sequence, so a single
            // full-length document results. invert() throws when the matches cover everything.
            for(SequenceAnnotationInterval interval : invert(intervals)) {
                result.add(extractor.buildDocument(Collections.<SequenceAnnotation>emptyList(),
                        Collections.singletonList(interval),
                        true,
                        null
                ));
            }
            return result;
        }

        @Override
        protected List<SequenceAnnotationInterval> initialTotal() {
            return newIntervalList();
        }

        @Override
        protected List<SequenceDocument> createDocuments(List<SequenceAnnotationInterval> sequenceAnnotationIntervals) throws DocumentOperationException {
            return buildDocuments(sequenceAnnotationIntervals);
        }

        @Override
        protected List<SequenceAnnotationInterval> combine(List<SequenceAnnotationInterval> annotationIntervals, List<SequenceAnnotationInterval> totalIntervals) {
            return appendIntervals(annotationIntervals, totalIntervals);
        }
    }
}
