/*
 * Collects blastn hits for a batch of queries and turns them into vector annotations, one list per
 * query sequence. Each setPropertyFields call marks the start of the next query's results. It
 * closes the current map of interval to best score into an annotation list and opens a new map, so
 * list positions follow query order; getAnnotations closes the last one. Hits are classified with
 * MatchClassification and passed through mergeScores. Short unhit stretches between or after hits
 * become Segment of Suspect Origin annotations.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class VectorHitCallback extends RetrieveCallback {
    /**
     * Best score per exact hit interval for the query being received; null before the first
     * setPropertyFields and after getAnnotations closes the last query.
     */
    private Map<SequenceAnnotationInterval, Integer> currentIntervalScores = null;
    /**
     * Finished lists, one per query in order; its size is the index of the query currently being
     * received.
     */
    private List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();

    private final CompositeProgressListener progressListener;
    private final List<SequenceDocument> sequences;
    private final VectorScreeningOptions options;
    private final String group;

    VectorHitCallback(ProgressListener progressListener, List<SequenceDocument> sequences, VectorScreeningOptions options) {
        // One subtask per sequence; a subtask begins as each query's results start.
        this.progressListener = new CompositeProgressListener(progressListener, sequences.size());
        this.sequences = sequences;
        this.options = options;
        group = "vector_annotation_" + System.currentTimeMillis();
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        Integer queryBegin = (Integer)document.getFieldValue("queryStart");
        if(queryBegin == null) {
            throw new IllegalStateException("Document doesn't have a queryStart field: " + document);
        }
        Integer queryEnd = (Integer)document.getFieldValue("queryEnd");
        if(queryEnd == null) {
            throw new IllegalStateException("Document doesn't have a queryEnd field: " + document);
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(queryBegin, queryEnd);
        Integer score = (Integer) document.getFieldValue("score");
        if(score == null) {
            throw new IllegalStateException("Document doesn't have a score field: " + document);
        }
        // Repeated hits on the same interval keep the highest score, e.g. scores 27 then 30 on
        // 5..40 store 30; different intervals stay separate even when they overlap.
        if(currentIntervalScores.containsKey(interval)) {
            score = Math.max(currentIntervalScores.get(interval), score);
        }
        currentIntervalScores.put(interval, score);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
        super.setPropertyFields(searchResultProperties, defaultSortingField);
        // The null check skips the first call, when no query's results have been collected yet.
        if(currentIntervalScores != null) {
            annotations.add(getAnnotationsForCurrentSequence());
        }
        currentIntervalScores = new HashMap<SequenceAnnotationInterval, Integer>();
        // No subtask is begun once every sequence already has a finished list.
        if(annotations.size() < sequences.size()) {
            progressListener.beginSubtask();
        }
    }

    /**
     * Closes the last query's map once, then nulls it so repeated calls do not append again. If no
     * results arrived at all, one empty list per sequence is returned, so the result can still be
     * indexed by query.
     */
    List<List<SequenceAnnotation>> getAnnotations() {
        if(currentIntervalScores != null && this.annotations.size() < sequences.size()) {
            this.annotations.add(getAnnotationsForCurrentSequence());
            currentIntervalScores = null;
        }
        if(this.annotations.isEmpty()) {
            List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();
            for(int i=0; i<sequences.size(); i++) {
                annotations.add(Collections.<SequenceAnnotation>emptyList());
            }
            return annotations;
        }
        return this.annotations;
    }

    List<SequenceAnnotation> getAnnotationsForCurrentSequence() {
        // Indexes sequences by annotations.size(), which is the current query's position because
        // earlier queries are already added.
        int sequenceLength = sequences.get(annotations.size()).getSequenceLength();
        Map<SequenceAnnotationInterval,MatchClassification> hitClassification =
                classifyHits(currentIntervalScores, sequenceLength, options);
        return getSequenceAnnotations(hitClassification, options, sequenceLength);
    }

    /**
     * The gap arithmetic expects entries in ascending position order. Intervals are 1-based and
     * inclusive, so getMinimumIndex()-1 and getMaximumIndex() act as a 0-based start and an
     * exclusive end.
     */
    private List<SequenceAnnotation> getSequenceAnnotations(Map<SequenceAnnotationInterval, MatchClassification> hitClassifications, VectorScreeningOptions options, int sequenceLength) {
        if(hitClassifications.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        int previousHitEndExclusive = 0;
        int segmentOfSuspectOriginMaxLength = options.getSegmentOfSuspectOriginMaxLength();

        for(Map.Entry<SequenceAnnotationInterval, MatchClassification> entry : hitClassifications.entrySet()) {
            SequenceAnnotationInterval interval = entry.getKey();
            MatchClassification matchClassification = entry.getValue();

            int hitBegin = interval.getMinimumIndex()-1;
            int numResiduesBetweenHits = hitBegin - previousHitEndExclusive;

            // Example, previous hit 1..20 and next hit 31..50: previousHitEndExclusive is 20,
            // hitBegin is 30, gap 10, so segment 21..30 is added if the maximum length exceeds 10.
            // A gap equal to the maximum is not annotated, and a leading gap before the first hit
            // is measured from 0.
            if(0 < numResiduesBetweenHits && numResiduesBetweenHits < segmentOfSuspectOriginMaxLength) {
                result.add(getSuspectOriginAnnotation(1+previousHitEndExclusive, hitBegin));
            }

            previousHitEndExclusive = interval.getMaximumIndex();
            result.add(getHitAnnotation(matchClassification, interval));
        }

        // Trailing stretch, e.g. length 100 and last hit ending at 95: leftOver is 5, giving
        // segment 96..100 when that is under the maximum.
        int leftOver = sequenceLength - previousHitEndExclusive;
        if(previousHitEndExclusive != 0 && leftOver > 0 && leftOver < segmentOfSuspectOriginMaxLength) {
            result.add(getSuspectOriginAnnotation(previousHitEndExclusive+1, sequenceLength));
        }

        return Collections.unmodifiableList(result);
    }

    private static SequenceAnnotation getHitAnnotation(MatchClassification matchClassification, SequenceAnnotationInterval interval) {
        // The name uses the classification constant in lower case, e.g. Strong gives "Vector
        // (strong hit)".
        return new SequenceAnnotation("Vector (" +matchClassification.name().toLowerCase()+" hit)", matchClassification.getAnnotationType(), interval);
    }

    private static SequenceAnnotation getSuspectOriginAnnotation(int from, int to) {
        // Suspect segments carry no direction and use the vector_suspect type.
        return new SequenceAnnotation("Segment of Suspect Origin", "vector_suspect", new SequenceAnnotationInterval(from, to, SequenceAnnotationInterval.Direction.none));
    }

    /**
     * Hits for which forBlastHit returns null are dropped; the rest go through mergeScores with
     * the reverse of the strong-to-weak comparator.
     */
    private static Map<SequenceAnnotationInterval, MatchClassification> classifyHits(Map<SequenceAnnotationInterval, Integer> hitScores, int sequenceLength, VectorScreeningOptions options) {
        Map<SequenceAnnotationInterval, MatchClassification> result = new HashMap<SequenceAnnotationInterval, MatchClassification>();
        for(Map.Entry<SequenceAnnotationInterval, Integer> entry : hitScores.entrySet()) {
            MatchClassification classification = MatchClassification.forBlastHit(entry.getKey(), entry.getValue(), sequenceLength, options);
            if(classification != null) {
                result.put(entry.getKey(), classification);
            }
        }
        return SequenceAnnotationIntervalUtilities.mergeScores(result, Collections.reverseOrder(MatchClassification.getComparatorStrongToWeak()));
    }
}
