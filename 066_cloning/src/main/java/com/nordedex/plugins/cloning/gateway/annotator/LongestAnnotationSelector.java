/*
 * For each interval, picks the annotation whose first interval is longest and marks it with a
 * hidden qualifier. It returns one annotation per map entry, in map iteration order. Each list
 * must be non-empty, which the generator ensures by creating a list only when it adds to it.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LongestAnnotationSelector {

    public static List<SequenceAnnotation> selectLongest(Map<SequenceAnnotationInterval, List<SequenceAnnotation>> results) {
        List<SequenceAnnotation> selected = new ArrayList<SequenceAnnotation>();
        for(Map.Entry<SequenceAnnotationInterval, List<SequenceAnnotation>> entry : results.entrySet()) {
            SequenceAnnotation longestForInterval = null;
            for (SequenceAnnotation sequenceAnnotation : entry.getValue()) {
                // The strict comparison keeps the earliest annotation when lengths tie.
                if(longestForInterval == null || getLength2(longestForInterval) < getLength2(sequenceAnnotation)) {
                    longestForInterval = sequenceAnnotation;
                }
            }

            // The chosen annotation is changed in place, so the caller's object gains the
            // qualifier.
            longestForInterval.addQualifier(".hidden_geneious", "true");
            selected.add(longestForInterval);
        }
        return selected;
    }

    /**
     * Only the first interval's length is measured.
     */
    private static int getLength2(SequenceAnnotation previousAnnotation) {
        return previousAnnotation.getIntervals().get(0).getLength();
    }
}
