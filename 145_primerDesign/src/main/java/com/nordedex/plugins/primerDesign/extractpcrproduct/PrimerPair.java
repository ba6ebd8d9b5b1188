/*
 * Holds a forward and a reverse primer annotation together with the length and circularity of
 * their sequence, checks that they can bound a PCR product, and derives that product's interval.
 * validate returns the first problem found as a message, or null, and getProductInterval throws
 * for a pair that fails it.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class PrimerPair {

    final SequenceAnnotation forwardPrimer;
    final SequenceAnnotation reversePrimer;

    /**
     * Copied from the sequence at construction, so later changes to the sequence are not seen.
     */
    private boolean circular;
    private int sequenceLength;

    PrimerPair(SequenceAnnotation forwardPrimer, SequenceAnnotation reversePrimer, SequenceDocument sequence) {
        this.forwardPrimer = forwardPrimer;
        this.reversePrimer = reversePrimer;
        sequenceLength = sequence.getSequenceLength();
        circular = sequence.isCircular();
    }

    /**
     * @return An error message if this is not a valid primer pair or null if valid
     */
    String validate() {
        // Checks run in a fixed order and only the first failure is reported; interval counts come
        // first because later steps read interval 0.
        if(forwardPrimer.getIntervals().size() == 0) {
            return "Forward primer has no intervals";
        }

        if(reversePrimer.getIntervals().size() == 0) {
            return "Reverse primer has no intervals";
        }

        if(forwardPrimer.getIntervals().size() > 1) {
            return "Forward primer has more than one interval";
        }

        if(reversePrimer.getIntervals().size() > 1) {
            return "Reverse primer has more than one interval";
        }

        SequenceAnnotationInterval forwardInterval = (SequenceAnnotationInterval)forwardPrimer.getIntervals().get(0);
        SequenceAnnotationInterval reverseInterval = (SequenceAnnotationInterval)reversePrimer.getIntervals().get(0);

        // On a circular sequence the wrap-around overlap test runs first; when it finds nothing,
        // the plain intersectsWith test still runs.
        if(circular && forwardInterval.intersectsWithInCircularSequence(reverseInterval, sequenceLength)) {
            return "Primers overlap";
        } else if(forwardInterval.intersectsWith(reverseInterval)) {
            return "Primers overlap";
        }

        SequenceAnnotationInterval.Direction forwardDirection = forwardInterval.getDirection();
        SequenceAnnotationInterval.Direction reverseDirection = reverseInterval.getDirection();

        // Same direction is reported before the invalid-direction checks, so two bothWays primers
        // give 'Both primers are on the same strand'.
        if(forwardDirection == reverseDirection) {
            return "Both primers are on the same strand";
        }

        if(forwardDirection == SequenceAnnotationInterval.Direction.bothWays || forwardDirection == SequenceAnnotationInterval.Direction.none) {
            return "Forward primer has invalid direction (" + forwardDirection.name() + ")";
        }
        if(reverseDirection == SequenceAnnotationInterval.Direction.bothWays || reverseDirection == SequenceAnnotationInterval.Direction.none) {
            return "Reverse primer has invalid direction (" + reverseDirection.name() + ")";
        }

        if(forwardDirection != SequenceAnnotationInterval.Direction.leftToRight) {
            return "Forward primer is on reverse strand";
        }

        if(reverseDirection != SequenceAnnotationInterval.Direction.rightToLeft) {
            return "Reverse primer is on forward strand";
        }


        // Linear sequences need the forward primer to end before the reverse primer ends; circular
        // sequences skip this because getProductInterval handles a product that wraps.
        if(!circular && forwardInterval.getTo() >= reverseInterval.getTo()) {
            return "Forward primer is to the right of the reverse primer";
        }

        return null;
    }

    public String getForwardExtension() {
        // Extension qualifier text, possibly null; the options dialog counts null as length 0.
        return forwardPrimer.getQualifierValue("Extension");
    }

    public String getReverseExtension() {
        return reversePrimer.getQualifierValue("Extension");
    }

    SequenceAnnotationInterval getProductInterval() {
        String invalidReason = validate();
        if(invalidReason != null) {
            throw new IllegalStateException("Primer pair is not valid: " + invalidReason);
        }
        // The product ends at the reverse primer's getFrom position.
        int reverseTo = ((SequenceAnnotationInterval)reversePrimer.getIntervals().get(0)).getFrom();
        int forwardFrom = ((SequenceAnnotationInterval)forwardPrimer.getIntervals().get(0)).getFrom();
        // When the end lies before the start, the end is pushed past the sequence length: length
        // 1000, forward from 900 and reverse from 100 give 900 to 1100, while 10 and 300 give 10
        // to 300.
        int length = reverseTo < forwardFrom ? sequenceLength : 0;
        return new SequenceAnnotationInterval(forwardFrom, reverseTo + length);
    }

}
