/*
 * Turns primer matches into a trim. It runs primer annotation on a single sequence, works out from
 * the matched intervals how much to cut at each end, and returns that together with the
 * annotations.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationGenerator;
import com.nordedex.plugins.alignment.primerscreening.PrimerAnnotationOptions;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class PrimerTrimmer {
    static TrimResult getTrimResult(PrimerAnnotationOptions options, SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {

        int sequenceLength = document.getSequenceLength();
        // The document is wrapped in a one-element list, so get(0) picks this sequence's
        // annotations.
        List<SequenceAnnotation> results = PrimerAnnotationGenerator.generateAnnotations(progressListener, options, Collections.singletonList(document)).get(0);

        Trimmage trimmage = getTrimmage(results, sequenceLength);
        return new TrimResult(trimmage, results);
    }

    private static Trimmage getTrimmage(List<SequenceAnnotation> annotations, int sequenceLength) {
        int forward = 0;
        int reverse = sequenceLength;
        for (SequenceAnnotation annotation : annotations) {
            // Only each annotation's first interval counts. Forward matches push the left cut out
            // to their furthest end, and other directions pull the right boundary to one before
            // their end.
            SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
            int to = interval.getTo();
            if(interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                forward = Math.max(to, forward);
            } else {
                reverse = Math.min(to - 1, reverse);
            }
        }
        // For length 100, a forward match ending at 20 and a reverse one ending at 81 give
        // Trimmage(20, 20). No matches give Trimmage(0, 0).
        return new Trimmage(forward, sequenceLength - reverse);
    }
}
