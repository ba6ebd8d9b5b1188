/*
 * Holds a gapped sequence as a leading gap count, the ungapped characters, their internal gap
 * layout in a ContigGaps, and a trailing gap count, so gap edits change only the counts or the
 * gaps object and never the characters. charAt and isGap take a padded index, subtract the leading
 * gaps, treat anything outside the internal span as a gap, and otherwise let ContigGaps map it to
 * an unpadded position. asSequenceCharSequence turns the parts back into one gapped sequence.
 */
package com.nordedex.geneious.common.contig;

import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * A mutable gapped sequence with no thread safety.
 * The correct handling of gaps is done by this class so that the underlying sequence does not need to be modified.
 * <p/>
 * The instance variables are public, be careful.
 */
public class SequenceCharSequenceWithGaps {
    public int leadingGapsLength;
    public int trailingGapsLength;
    public CharSequence internalSequence;
    public ContigGaps gaps;

    /**
     * Splits an existing gapped sequence: its internal gaps become a ContigGaps, and the stored
     * characters have those gaps removed.
     */
    public SequenceCharSequenceWithGaps(SequenceCharSequence sequence) {
        leadingGapsLength = sequence.getLeadingGapsLength();
        trailingGapsLength = sequence.getTrailingGapsLength();
        gaps = ContigGaps.forGappedSequence(sequence.getInternalCharSequence());
        internalSequence = SequenceUtilities.removeGaps(sequence.getInternalCharSequence());
    }

    /**
     * Only negative terminal gap counts are rejected; the internal sequence and gaps are stored as
     * given.
     */
    public SequenceCharSequenceWithGaps(int leadingGapsLength, int trailingGapsLength, CharSequence internalSequence, ContigGaps gaps) {
        if(leadingGapsLength < 0) {
            throw new IllegalArgumentException("leadingGapsLength=" + leadingGapsLength);
        }
        if(trailingGapsLength < 0) {
            throw new IllegalArgumentException("trailingGapsLength=" + trailingGapsLength);
        }
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;
        this.internalSequence = internalSequence;
        this.gaps = gaps;
    }

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    /**
     * Example: 3 leading gaps, 10 characters and 2 internal gaps make index 15 the first trailing
     * column.
     */
    public int getTrailingGapsStartIndex() {
        return leadingGapsLength + internalSequence.length() + gaps.getTotalLengthOfGaps();
    }

    public char charAt(int index) {
        int innerIndex = index - leadingGapsLength;
        if(innerIndex < 0) return '-';
        // Any index past the internal span returns '-', including indexes beyond length().
        if(innerIndex >= gaps.getTotalLengthOfGaps() + internalSequence.length()) return '-';
        if(gaps.isGap(innerIndex)) return '-';
        return internalSequence.charAt(gaps.getUnpaddedPosition(innerIndex));
    }

    public int length() {
        return leadingGapsLength + trailingGapsLength + internalSequence.length() + gaps.getTotalLengthOfGaps();
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    public boolean isGap(int index) {
        int innerIndex = index - leadingGapsLength;
        if(innerIndex < 0) return true;
        if(innerIndex >= gaps.getTotalLengthOfGaps() + internalSequence.length()) return true;
        return gaps.isGap(innerIndex);
    }

    public int getInternalCharSequenceLength() {
        return internalSequence.length() + gaps.getTotalLengthOfGaps();
    }

    public void deleteGapsMutable(int startPosition, int endPosition) {
        // endPosition is exclusive, so for example start 4 and end 7 delete three columns, each at
        // index 4.
        int gapsToDelete = endPosition - startPosition;
        int position = startPosition;
        for(int i = 0; i < gapsToDelete; i++) {
            deleteGapMutable(position);
            //*do not* increment position. the gaps have just changed
        }
    }

    /**
     * Indexes below leadingGapsLength shorten the leading gaps, and indexes at or past the
     * trailing start shorten the trailing gaps. Anything else is mapped to an unpadded position,
     * and deleteGap returns a new gaps object.
     */
    public void deleteGapMutable(int index) {
        if(index < leadingGapsLength) {
            --leadingGapsLength;
        }else if(index >= getTrailingGapsStartIndex()) {
            --trailingGapsLength;
        } else {
            gaps = gaps.deleteGap(gaps.getUnpaddedPosition(index - leadingGapsLength));
        }
    }

    public void insertGapMutable(int index) {
        // Uses <= so an insert exactly at the first internal column grows the leading gaps: with 2
        // leading gaps, inserting at 2 gives 3 leading gaps.
        if(index <= leadingGapsLength) {
            ++leadingGapsLength;
        }else if(index >= getTrailingGapsStartIndex()) {
            ++trailingGapsLength;
        } else {
            gaps = gaps.addGap(gaps.getUnpaddedPosition(index - leadingGapsLength));
        }
    }

    public SequenceCharSequence asSequenceCharSequence() {
        // An ImmutableSequence inserts the gaps from positions and sizes itself. Any other
        // CharSequence is expanded with its internal gaps, wrapped with the terminal gaps, and
        // then compacted.
        if(internalSequence instanceof ImmutableSequence) {
            return ((ImmutableSequence)internalSequence).insertGaps(leadingGapsLength, trailingGapsLength, gaps.getPositions(), gaps.getSizes());            
        }
        return SequenceBuilder.createCompactCharSequence(SequenceCharSequence.withTerminalGaps(leadingGapsLength, gaps.createGappedSequence(internalSequence), trailingGapsLength));        
    }
}
