/*
 * Sorts one primer annotation interval into a PrimerAnnotationState by where it sits relative to
 * the sequence ends. The static entry points build a forward or reverse checker, and each supplies
 * the direction and start position it expects. getState then tests, in order, a null interval, a
 * direction mismatch and an exact start match. Any interval that passes the first two tests but
 * fails the last is ContainsPcrProduct.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

abstract class PrimerAnnotationChecker {
    enum PrimerAnnotationState {
        WrongNumberOfIntervals,
        NotPointingInward,
        IsPcrProduct,
        ContainsPcrProduct;
    }

    static PrimerAnnotationState classify(SequenceAnnotationInterval interval) {
        return new ForwardPrimerChecker(interval).getState();
    }

    /**
     * The reverse case needs the sequence length because its expected start is the last position
     * rather than a fixed one.
     */
    static PrimerAnnotationState classifyReverse(SequenceAnnotationInterval interval, int sequenceLength) {
        return new ReversePrimerChecker(interval, sequenceLength).getState();
    }

    private final SequenceAnnotationInterval interval;

    /**
     * Being private, this constructor lets only the nested checker classes extend this class.
     */
    private PrimerAnnotationChecker(SequenceAnnotationInterval interval) {
        this.interval = interval;
    }

    abstract SequenceAnnotationInterval.Direction getDirection();

    abstract int getExpectedFrom();

    /**
     * Direction is tested before position, so a wrongly oriented interval is NotPointingInward
     * even if it starts at the expected position.
     */
    protected PrimerAnnotationState getState() {
        if (interval == null) {
            return PrimerAnnotationState.WrongNumberOfIntervals;
        } else if (interval.getDirection() != getDirection()) {
            return PrimerAnnotationState.NotPointingInward;
        } else if (getExpectedFrom() == interval.getFrom()){
            return PrimerAnnotationState.IsPcrProduct;
        } else {
            return PrimerAnnotationState.ContainsPcrProduct;
        }
    }

    private static class ForwardPrimerChecker extends PrimerAnnotationChecker {
        ForwardPrimerChecker(SequenceAnnotationInterval interval) {
            super(interval);
        }

        @Override
        SequenceAnnotationInterval.Direction getDirection() {
            return SequenceAnnotationInterval.Direction.leftToRight;
        }

        @Override
        int getExpectedFrom() {
            return 1;
        }
    }

    private static class ReversePrimerChecker extends PrimerAnnotationChecker {
        private final int sequenceLength;

        ReversePrimerChecker(SequenceAnnotationInterval interval, int sequenceLength) {
            super(interval);
            this.sequenceLength = sequenceLength;
        }

        @Override
        SequenceAnnotationInterval.Direction getDirection() {
            return SequenceAnnotationInterval.Direction.rightToLeft;
        }

        @Override
        int getExpectedFrom() {
            // With sequenceLength 500, a rightToLeft interval whose from is 500 gives
            // IsPcrProduct, and any other from gives ContainsPcrProduct.
            return sequenceLength;
        }
    }
}
