/*
 * Walks the non-gap span of a sequence one base at a time, starting next to the kept end and
 * moving toward the end being trimmed, so callers can score or stop at each step. next returns a
 * 1-based position, and getTrimIndex turns the step before the latest into a cut point. trimAt
 * turns that cut point into TrimOffsets. EndIterator moves rightward from the leading gaps, and
 * StartIterator moves leftward from the trailing gaps.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Iterator;

/**
 * Steps through possible trims from one side of a sequence.
 */
abstract class TrimIterator implements Iterator<Integer> {
    protected final SequenceCharSequence sequence;

    /**
     * 0-based index of the latest position visited; previous holds the one before it. Both start
     * on the gap just outside the span.
     */
    protected int position;
    protected int previous;

    TrimIterator(SequenceDocument sequenceDocument) {
        this.sequence = sequenceDocument.getCharSequence();
        // Runs after sequence is set, because getFirstIndex reads it.
        this.previous = getFirstIndex();
        this.position = previous;
    }

    @Override
    public boolean hasNext() {
        // Stops once the next index would reach the far boundary; with no non-gap bases the first
        // check already fails.
        return nextIndex() != getLastIndex();
    }

    @Override
    public Integer next() {
        previous = position;
        position = nextIndex();
        // Shifted to 1-based for callers.
        return position + 1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove");
    }

    /**
     * @return The index at which to trim, based on the position before the last iteration.
     */
    abstract int getTrimIndex();

    abstract int getFirstIndex();

    protected abstract int getLastIndex();

    protected abstract int nextIndex();

    static TrimIterator create(SequenceDocument sequenceDocument, TrimmableEnds trimEnds) {
        if (trimEnds == TrimmableEnds.End) {
            return new EndIterator(sequenceDocument);
        } else {
            assert trimEnds == TrimmableEnds.Start;
            return new StartIterator(sequenceDocument);
        }
    }

    private static class EndIterator extends TrimIterator {
        EndIterator(SequenceDocument sequenceDocument) {
            super(sequenceDocument);
        }

        @Override
        protected int getFirstIndex() {
            return sequence.getLeadingGapsLength() - 1;
        }

        @Override
        protected int getLastIndex() {
            return sequence.getTrailingGapsStartIndex();
        }

        @Override
        protected int nextIndex() {
            return position + 1;
        }

        @Override
        int getTrimIndex() {
            // Cuts after the previous position: trimAt keeps bases 1 to previous+1 and trims the
            // rest of the end.
            return previous + 1;
        }
    }

    private static class StartIterator extends TrimIterator {
        StartIterator(SequenceDocument sequenceDocument) {
            super(sequenceDocument);
        }

        @Override
        protected int getFirstIndex() {
            return sequence.getTrailingGapsStartIndex();
        }

        @Override
        protected int getLastIndex() {
            return sequence.getLeadingGapsLength() - 1;
        }

        @Override
        protected int nextIndex() {
            return position - 1;
        }

        @Override
        int getTrimIndex() {
            // Cuts before the previous position: as a start offset, it trims 0-based bases 0 to
            // previous-1.
            return previous;
        }
    }

    static TrimOffsets trimAt(NucleotideSequenceDocument document, TrimmableEnds trimmableEnds, int trim) {
        if (trimmableEnds == TrimmableEnds.Start) {
            return new TrimOffsets(trim, 0);
        } else {
            assert trimmableEnds == TrimmableEnds.End;
            // The end offset counts from the full length, gaps included: length 10 with trim 7
            // trims 3.
            return new TrimOffsets(0, document.getSequenceLength() - trim);
        }
    }
}
