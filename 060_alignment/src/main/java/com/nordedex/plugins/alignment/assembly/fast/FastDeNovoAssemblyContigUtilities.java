/*
 * Static helpers that place a read being merged into a contig relative to a read already there,
 * using hit details stored on one of the two reads, plus text logging for debugging.
 * needToReverseHitDetails settles which orientation the stored hit must be read in.
 * getRelativePosition uses that to pick a forward or reverse offset, flips its sign when the hit
 * belongs to the read being added, and can widen it by gaps already in the contig. getHitMin and
 * getHitMax turn that offset into contig coordinates for the left and right ends of the overlap.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

class FastDeNovoAssemblyContigUtilities {
    /**
     * Rebuilds the two reads as aligned text and logs them one above the other: raw bytes come
     * from the blast store by sequence number, are reverse-complemented to match the contig, get
     * their hit gaps, and the read that starts further left gets no padding.
     */
    public static void logAdjustedBlastHit(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContigSequence sequenceAlreadyInContig,
                                           FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean isOtherContigReversedComparedToThisContig, int relativePositionOfSequenceToAdd,
                                           ContigGaps hitGapsForSequenceAlreadyInContig, ContigGaps hitGapsForSequenceInContigToAdd) {
        CharSequence sequence = new ByteBackedCharSequence(contigs.blast.getSequence(sequenceAlreadyInContig.sequenceNumber));
        CharSequence otherSequence = new ByteBackedCharSequence(contigs.blast.getSequence(sequenceInContigToAdd.sequenceNumber));

        // The added read's orientation starts from the existing read's and each true flag toggles
        // it once, e.g. existing reversed, other contig reversed, added read not reversed gives
        // one toggle, so false.
        boolean reverseOtherSequence = sequenceAlreadyInContig.isReversedInContig;
        if (isOtherContigReversedComparedToThisContig) {
            reverseOtherSequence = !reverseOtherSequence;
        }
        if (sequenceInContigToAdd.isReversedInContig) {
            reverseOtherSequence = !reverseOtherSequence;
        }

        if (sequenceAlreadyInContig.isReversedInContig) {
            sequence = SequenceUtilities.reverseComplement(sequence);
        }
        if (reverseOtherSequence) {
            otherSequence = SequenceUtilities.reverseComplement(otherSequence);
        }

        sequence = hitGapsForSequenceAlreadyInContig.createGappedSequence(sequence);
        otherSequence = hitGapsForSequenceInContigToAdd.createGappedSequence(otherSequence);

        // A positive offset means the added read starts to the right, so it gets that many leading
        // gaps; otherwise the existing read is padded by the negated offset, which is nothing when
        // the offset is 0.
        if (relativePositionOfSequenceToAdd > 0) {
            otherSequence = SequenceCharSequence.withTerminalGaps(relativePositionOfSequenceToAdd, otherSequence, 0);
        } else { // relativePositionOfSequenceToAdd <= 0
            sequence = SequenceCharSequence.withTerminalGaps(-relativePositionOfSequenceToAdd, sequence, 0);
        }

        Logs.temp("Adjusted Blast Hit=" + sequence);
        Logs.temp("Adjusted Blast Hit=" + otherSequence);
    }

    /**
     * Result is the existing read's orientation XOR the hit's reverse flag, toggled again when the
     * hit lives on the added read; e.g. hit on the added read with isReverseHit true toggles
     * twice, giving just sequenceAlreadyInThisContig.isReversedInContig.
     */
    public static boolean needToReverseHitDetails(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceToAddToContig, boolean hitInfoInFirstSequence) {
        FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceToAddToContig;

        boolean isReverseHit = hitSequence.isReverseHit;
        boolean needToReverse = sequenceAlreadyInThisContig.isReversedInContig;
        if (isReverseHit) {
            needToReverse = !needToReverse;
        }
        if (!hitInfoInFirstSequence) {
            if (isReverseHit) {
                needToReverse = !needToReverse;
            }
        }
        return needToReverse;
    }

    /**
     * wantLeftHandSide asks for the added read's left end as an offset from the existing read's
     * left end; otherwise the result is the negated offset of the right ends, so negative means
     * the added read ends before the existing one.
     */
    public static int getRelativePosition(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence, boolean wantLeftHandSide, boolean adjustForGapsAlreadyInContig) {
        int relativePosition;
        {
            FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceInContigToAdd;
            FastDeNovoAssemblyContigSequence otherSequence = hitInfoInFirstSequence ? sequenceInContigToAdd : sequenceAlreadyInThisContig;

            boolean needToReverse = needToReverseHitDetails(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);
            if (needToReverse) {
                if (wantLeftHandSide) {
                    relativePosition = hitSequence.getReverseRelativePositionOfOtherSequence(otherSequence);
                } else {
                    relativePosition = -hitSequence.getForwardRelativePositionOfOtherSequence();
                }
            } else {
                if (wantLeftHandSide) {
                    relativePosition = hitSequence.getForwardRelativePositionOfOtherSequence();
                } else {
                    relativePosition = -hitSequence.getReverseRelativePositionOfOtherSequence(otherSequence);
                }
            }
        }

        // The stored offsets are measured from the hit owner's side, so when the owner is the
        // added read the sign is flipped to measure from the existing read.
        if (!hitInfoInFirstSequence) {
            relativePosition = -relativePosition;
        }

        if (adjustForGapsAlreadyInContig) {
            // only adjust for the gaps of the sequence that was already in the contig
            if (wantLeftHandSide && relativePosition > 0) {
                // Converts an ungapped offset into contig columns by adding the existing read's
                // gaps in columns 0 to the offset.
                relativePosition += sequenceAlreadyInThisContig.gapsInContig.getTotalGapsInRange(0, relativePosition);
            }
            if (!wantLeftHandSide && relativePosition < 0) {
                int ungappedLength = sequenceAlreadyInThisContig.getUngappedLength();
                // Counts gaps in the existing read's last -relativePosition positions, e.g.
                // ungapped length 50 and offset -5 gives range 45 to 49.
                relativePosition -= sequenceAlreadyInThisContig.gapsInContig.getTotalGapsInRange(ungappedLength + relativePosition, ungappedLength - 1);
            }
        }

        return relativePosition;
    }

    /**
     * Left end of the overlap in contig coordinates: the existing read's left edge, moved right
     * only when the added read starts further right.
     */
    public static int getHitMin(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence) {
        int relativePositionOfSequenceInContigToAdd = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, true);
        int hitMinInThisContig = sequenceAlreadyInThisContig.getLeftHandSidePositionInContig();
        if (relativePositionOfSequenceInContigToAdd > 0) {
            // sequence to add starts to the right of this contig's sequence
            hitMinInThisContig += relativePositionOfSequenceInContigToAdd;
        }
        return hitMinInThisContig;
    }

    /**
     * Right end of the overlap: the existing read's right edge, pulled left only when the added
     * read ends before it.
     */
    public static int getHitMax(FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence) {
        int relativePositionOfRightHandSideOfSequenceToAdd = getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, false, true);
        int hitMaxInThisContig = sequenceAlreadyInThisContig.getRightHandSidePositionInContig();
        if (relativePositionOfRightHandSideOfSequenceToAdd < 0) {
            hitMaxInThisContig -= -relativePositionOfRightHandSideOfSequenceToAdd;
        }
        return hitMaxInThisContig;
    }

    /**
     * Logs both strings and a marker line with '*' where characters differ over the shorter
     * length; firstDiff stays -1 when one string is a prefix of the other.
     */
    public static void logIfDifferent(String expect, String got) {
        if (!expect.equals(got)) {
            StringBuilder diff = new StringBuilder();
            int firstDiff = -1;
            for (int i = 0; i < Math.min(expect.length(), got.length()); i++) {
                if (expect.charAt(i) != got.charAt(i)) {
                    diff.append("*");
                    if (firstDiff == -1) {
                        firstDiff = i;
                    }
                } else {
                    diff.append(" ");
                }
            }
            Logs.temp("First diff at " + firstDiff);
            Logs.temp("expct:" + trim(expect, 1000));
            Logs.temp("got:  " + trim(got, 1000));
            Logs.temp("diff: " + trim(diff.toString(), 1000));
            // Long shared prefixes would push the first difference past the visible text, so the
            // three lines are logged again starting ten characters before it.
            if (firstDiff > 100) {
                Logs.temp("...:" + trim(expect.substring(firstDiff - 10), 1000));
                Logs.temp("...:" + trim(got.substring(firstDiff - 10), 1000));
                Logs.temp("...:" + trim(diff.substring(firstDiff - 10), 1000));

            }
        }
    }

    /**
     * Returns s unchanged when short enough; otherwise the result is maxLength characters plus
     * "...", so up to three longer than maxLength.
     */
    public static String trim(String s, int maxLength) {
        if (s.length() > maxLength) {
            s = s.substring(0, maxLength) + "...";
        }
        return s;
    }
}
