/*
 * Keeps a growing contig: the sequences placed in it, the inclusive column range they cover
 * (minLeftHandPosition to maxRightHandPosition), and a consensus byte array that holds spare space
 * at both ends. addSequence and addContig first compare the parts of the incoming read or contig
 * that hang past the shared hit against the consensus, through disagreesWithContig and
 * acceptableMatch, which may also pick extra gap columns; in test mode they return after this
 * check. On commit they insert gap columns into every member through addPaddedGaps, shift the
 * consensus to match, place the new members, widen the range, and recompute the affected consensus
 * columns with evaluateConsensus. When fine tuning, evaluateConsensus also deletes columns made
 * only of gaps and slides gaps toward the majority base. Any consensus write after the range has
 * grown needs ensureConsensusArrayCapacity first.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

class FastDeNovoAssemblyContig {

    /**
     * When true, test-only calls to addSequence return true before any check, and acceptableMatch
     * allows no mismatches at all.
     */
    static boolean DETACH_REPEATS_TESTING = false;

    //set this to a positive value to cause it to check that the consensus agrees with the underlying sequences. This is only really useful for debugging.
    public static int CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE = -1;
    //checks that there are not more than this many disagreements. Set this to -1 to skip the test.
    public static int CHECK_FEW_DISAGREEMENTS_MAX = -1;
    /**
     * Passed as doFineTuning to evaluateConsensus after each add, so it controls whether all-gap
     * columns are removed and gaps are slid during normal assembly.
     */
    public static boolean DO_FINE_TUNING = true;
    /**
     * Only takes effect together with doFineTuning; it then lets evaluateConsensus delete a column
     * in which every covering sequence has a gap.
     */
    public static boolean REMOVE_COLUMNS_OF_GAPS = true;

    /**
     * Used here only in the exception message from vertifyFewDisagreements, and as the value
     * logged when another contig is merged into this one.
     */
    int contigNumber;
    /**
     * Only the first numberOfSequences slots hold members; ensureCapacity replaces the array when
     * more room is needed.
     */
    FastDeNovoAssemblyContigSequence[] sequencesInContig;
    int numberOfSequences = 0;
    boolean isCircular;
    /**
     * Both range fields start at the opposite extreme, so the first Math.min or Math.max against a
     * real sequence position takes that position; the range is inclusive at both ends.
     */
    int minLeftHandPosition = Integer.MAX_VALUE;
    int maxRightHandPosition = Integer.MIN_VALUE;
    /**
     * Upper bound on the array size that ensureCapacity will allocate.
     */
    private final int maxContigSize;
    /**
     * Index into this array is a contig position minus minConsensusPosition; it stays null until
     * ensureConsensusArrayCapacity first runs.
     */
    private byte[] consensus;
    /**
     * Contig position stored at consensus[0]; it can be below minLeftHandPosition because the
     * array keeps slack on both sides.
     */
    private int minConsensusPosition = Integer.MIN_VALUE;

    private enum CollisionCheckingMethod {
        None, //no collision checking.
        Distance, //check that the sequences being added don't hang outside the contig too much.
        Consensus //check by building the consensus, and check that the sequence we're adding matches the overlapping bits of the consensus.
    }

    /**
     * Fixed to Consensus, so the Distance branch of disagreesWithContig and the early returns for
     * None in addSequence and addContig do not run with this setting.
     */
    private static final CollisionCheckingMethod collisionCheckingMethod = CollisionCheckingMethod.Consensus;

    /**
     * Copies the given sequences and derives the covered range from each one's left and right
     * positions; the consensus is not built here and is first allocated by a later
     * evaluateConsensus or ensureConsensusArrayCapacity.
     */
    FastDeNovoAssemblyContig(int maxContigSize, FastDeNovoAssemblyContigSequence... sequences) {
        this.maxContigSize = maxContigSize;
        sequencesInContig = new FastDeNovoAssemblyContigSequence[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            sequencesInContig[i] = sequences[i];
            minLeftHandPosition = Math.min(minLeftHandPosition, sequences[i].getLeftHandSidePositionInContig());
            maxRightHandPosition = Math.max(maxRightHandPosition, sequences[i].getRightHandSidePositionInContig());
        }
        numberOfSequences = sequences.length;
    }

    /**
     * Stores exactly two sequences in an array of capacity two; the first later add grows it
     * through ensureCapacity.
     */
    FastDeNovoAssemblyContig(FastDeNovoAssemblyContigSequence sequence1, FastDeNovoAssemblyContigSequence sequence2, int maxContigSize) {
        this.maxContigSize = maxContigSize;
        sequencesInContig = new FastDeNovoAssemblyContigSequence[2];
        numberOfSequences = 2;
        sequencesInContig[0] = sequence1;
        sequencesInContig[1] = sequence2;
    }

    /**
     * Will add sequenceToAddToContig to this contig.
     *
     * @param sequenceAlreadyInContig    - a sequence in this contig
     * @param sequenceToAddToContig      - a sequence to be added to this contig
     * @param hitInfoInFirstSequence     - true if the hit information should use information in sequenceAlreadyInContig (the default is to use
     *                                   the information in sequenceToAddToContig
     * @return true if successful, false otherwise (if a problem is detected).
     */

    public boolean addSequence(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContigSequence sequenceAlreadyInContig,
                               FastDeNovoAssemblyContigSequence sequenceToAddToContig, boolean hitInfoInFirstSequence, boolean testOnly) {
        // addSequence places a read next to an anchor sequence that shares a hit with it. It first
        // tests the read's overhangs against the consensus; if testOnly, it stops there and
        // changes nothing. Otherwise it inserts the needed gap columns into the contig, derives
        // the read's own gaps and position, appends it, widens the range and recomputes the
        // consensus over the read's span. Returns false only when the overhang check fails.
        if (collisionCheckingMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        if (DETACH_REPEATS_TESTING && testOnly) {
            return true;
        }

        // The best-hit data lives on one sequence of the pair; bestHitGapsInThisSequence describes
        // that carrier's own gaps and bestHitGapsInOtherSequence those of its partner, which is
        // why the two branches below swap them.
        final FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInContig : sequenceToAddToContig;
        boolean isReverseHit = hitSequence.isReverseHit;

        //if the orientation is wrong we reverse the blast hit information
        final ContigGaps hitGapsForSequenceAlreadyInContig;
        final ContigGaps hitGapsForSequenceToAdd;
        // If needToReverseHitDetails reports that the stored hit runs opposite to how the pair
        // lies in the contig, each gap set is reversed against the ungapped length of the sequence
        // it belongs to, so both sets end up in contig orientation.
        if (FastDeNovoAssemblyContigUtilities.needToReverseHitDetails(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence)) {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceToAddToContig.getUngappedLength());
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceAlreadyInContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence.reverse(sequenceToAddToContig.getUngappedLength());
            }
        } else {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence;
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence;
            }
        }

        // Three offsets relative to the anchor: the read's left end counting gaps, its left end
        // ignoring gaps (used to move gap coordinates between the two sequences), and its right
        // end against the anchor's right end. A negative left value means the read hangs past the
        // anchor on the left; a positive right value means it hangs past on the right.
        int relativePositionOfSequenceToAddGapAdjusted = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, true);
        int relativePositionOfSequenceToAddWithoutGaps = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, false);
        int relativePositionOfRightHandSideOfSequenceToAdd = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, false, true);
        boolean reverseSequenceToAddInThisContig;
        // The read is reversed in the contig when exactly one of the two holds: the hit is a
        // reverse hit, or the anchor is reversed. For example, a reverse hit against a reversed
        // anchor leaves the read forward.
        if (isReverseHit) {
            reverseSequenceToAddInThisContig = !sequenceAlreadyInContig.isReversedInContig;
        } else {
            reverseSequenceToAddInThisContig = sequenceAlreadyInContig.isReversedInContig;
        }

        // Raw stored bases of the read; reverse orientation is handled later by mirrored indexing
        // and the complement table rather than by building a reversed copy.
        byte[] sequenceToAdd = contigs.blast.getSequence(sequenceToAddToContig.sequenceNumber);

        // A null holder tells acceptableMatch not to record any gaps, so a test-only call leaves
        // no trace.
        GapsReference extraGaps = testOnly ? null : new GapsReference();
        // Only the overhanging parts are compared, across the whole read array (offset 0, full
        // length); the overlap itself comes from the hit and is not checked again here.
        if (disagreesWithContig(sequenceAlreadyInContig, sequenceToAdd, 0, sequenceToAdd.length, relativePositionOfSequenceToAddGapAdjusted,
                relativePositionOfRightHandSideOfSequenceToAdd,
                reverseSequenceToAddInThisContig, extraGaps, contigs.maxExpansionGapSize)) {
            if (DETACH_REPEATS_TESTING) {
            }

            return false;
        }
        if (testOnly) {
            return true;
        }

        // Carries the anchor's current contig gaps into the read's frame: gaps not already in the
        // anchor's hit are padded, shifted by the ungapped offset into read coordinates, stripped
        // of the read's hit padding, and limited to positions 1 through ungapped length minus 1,
        // so no gap lands before the first base or after the last. The read's own hit gaps and any
        // overhang gaps from acceptableMatch are added last.
        final ContigGaps finalGapsForSequenceToAdd = sequenceAlreadyInContig.gapsInContig.
                minus(hitGapsForSequenceAlreadyInContig).
                addPaddingUsing(hitGapsForSequenceAlreadyInContig).
                offsetBy(-relativePositionOfSequenceToAddWithoutGaps).
                removePaddingUsing(hitGapsForSequenceToAdd).
                trimToRange(1, sequenceToAddToContig.getUngappedLength() - 1).
                plus(hitGapsForSequenceToAdd).plus(extraGaps.extraGapsForAddedSequence);

        // Hit gaps of the anchor that the anchor does not yet carry are new columns that the whole
        // contig must receive; they are moved into contig coordinates by the anchor's position and
        // joined with the extra contig gaps from the overhang check.
        final ContigGaps paddedNewGapsForContig = hitGapsForSequenceAlreadyInContig.minus(sequenceAlreadyInContig.gapsInContig).addPaddingUsing(sequenceAlreadyInContig.gapsInContig).
                offsetBy(sequenceAlreadyInContig.positionInContig).plus(extraGaps.extraGapsForThisContig);
        // Runs before the read is appended, so the read is not in the member array and is not
        // padded a second time by these columns.
        addPaddedGaps(sequenceAlreadyInContig, paddedNewGapsForContig);

        sequenceToAddToContig.isReversedInContig = reverseSequenceToAddInThisContig;
        // The read's offset is recomputed because addPaddedGaps has just changed the anchor's
        // gaps, which the earlier value predates.
        int newRelativePositionOfSequenceToAdd = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInContig, sequenceToAddToContig, hitInfoInFirstSequence, true, true);
        sequenceToAddToContig.positionInContig = sequenceAlreadyInContig.positionInContig + newRelativePositionOfSequenceToAdd;
        // When the read starts left of the anchor, gaps inserted into its left overhang push its
        // start further left. For example, an offset of -10 with 2 extra gaps inside that overhang
        // puts the read 12 columns left of the anchor.
        if (newRelativePositionOfSequenceToAdd < 0) {
            sequenceToAddToContig.positionInContig -= extraGaps.extraGapsForAddedSequence.getTotalGapsInRange(Integer.MIN_VALUE, -newRelativePositionOfSequenceToAdd);
        }
        sequenceToAddToContig.contig = this;
        sequenceToAddToContig.gapsInContig = finalGapsForSequenceToAdd;
        sequenceToAddToContig.assertGapsAreInRange();
        // Growth happens before the store so that the slot at numberOfSequences exists; capacity
        // is limited by maxContigSize.
        ensureCapacity(numberOfSequences + 1);
        sequencesInContig[numberOfSequences++] = sequenceToAddToContig;
        // The range is widened before evaluateConsensus so that its capacity check covers any new
        // columns.
        minLeftHandPosition = Math.min(minLeftHandPosition, sequenceToAddToContig.getLeftHandSidePositionInContig());
        maxRightHandPosition = Math.max(maxRightHandPosition, sequenceToAddToContig.getRightHandSidePositionInContig());
        // Only the read's span is recomputed; columns outside it keep their earlier consensus
        // values.
        evaluateConsensus(contigs, sequenceToAddToContig.getLeftHandSidePositionInContig(), sequenceToAddToContig.getRightHandSidePositionInContig(), DO_FINE_TUNING);
        checkCorrectness(contigs, sequenceToAddToContig.sequenceNumber);
        return true;
    }

    /**
     * Both checks are off by default: with CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE at -1 no contig
     * length is small enough, and CHECK_FEW_DISAGREEMENTS_MAX at -1 fails the second test.
     */
    private void checkCorrectness(FastDeNovoAssemblyContigs contigs, int valueToLog) {
        if (getLength() <= CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE) {
            verifyConsensusCorrect(contigs);
        }
        if (CHECK_FEW_DISAGREEMENTS_MAX >= 0) {
            vertifyFewDisagreements(contigs, valueToLog);
        }
    }

    /**
     * Inserting columns makes the contig longer on one side. The side chosen is the one nearer the
     * anchor, so fewer consensus columns have to be shifted; for example, an anchor 10 columns
     * from the left end and 50 from the right grows the contig leftwards. Each member then applies
     * the same gaps in that direction, and the consensus is shifted from the column just outside
     * the first or last new gap.
     */
    private void addPaddedGaps(FastDeNovoAssemblyContigSequence sequenceAlreadyInContigWhichGapsAreCenteredAround, ContigGaps paddedNewGapsForContig) {
        // No new gap length means no member or consensus column changes.
        if (paddedNewGapsForContig.getTotalLengthOfGaps() > 0) {
            //decide where to add the gaps
            boolean expandContigToTheLeftInsteadOfRight = sequenceAlreadyInContigWhichGapsAreCenteredAround.getDistanceFromLeftHandSideOfContig() < sequenceAlreadyInContigWhichGapsAreCenteredAround.getDistanceFromRightHandSideOfContig();
            for (int i = 0; i < numberOfSequences; i++) {
                sequencesInContig[i].addPaddedGaps(paddedNewGapsForContig, expandContigToTheLeftInsteadOfRight);
            }
            if (expandContigToTheLeftInsteadOfRight) {
                pushConsensusLeft(paddedNewGapsForContig.getFirstGapPosition() - 1, paddedNewGapsForContig.getTotalLengthOfGaps());
            } else {
                pushConsensusRight(paddedNewGapsForContig.getLastGapPosition() + 1, paddedNewGapsForContig.getTotalLengthOfGaps());
            }
        }
    }

    /**
     * Mutable holder for the two gap sets acceptableMatch can produce; both start as NONE so
     * callers can add to them without null checks.
     */
    private static class GapsReference {
        ContigGaps extraGapsForThisContig = ContigGaps.NONE;
        ContigGaps extraGapsForAddedSequence = ContigGaps.NONE;
    }

    /**
     * Returns true when the read must be rejected. In Consensus mode the left overhang is walked
     * leftwards starting one column left of the anchor and one base before the point where the
     * read meets the anchor; the right overhang is walked rightwards from just past the anchor's
     * right end. Each walk is limited by the overhang length and by how far the contig extends
     * beyond the anchor on that side. For example, an offset of -8 compares up to 8 bases of the
     * read, starting from its index 7.
     */
    private boolean disagreesWithContig(FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, byte[] sequenceToAdd, int sequenceToAddOffset, int sequenceToAddLength, int relativePositionOfLeftHandSideOfSequenceToAdd, int relativePositionOfRightHandSideOfSequenceToAdd, boolean reverseHit, GapsReference extraGaps, int maxExpansionGapSize) {
        if (collisionCheckingMethod == CollisionCheckingMethod.Consensus) {
            if (relativePositionOfLeftHandSideOfSequenceToAdd < 0) {
                final int positionToCheckFromInSequenceToAdd = -relativePositionOfLeftHandSideOfSequenceToAdd - 1;
                final int positionToCheckFromInThisContig = sequenceAlreadyInContig.positionInContig - 1;
                final int maxToCheckInSequenceToAdd = -relativePositionOfLeftHandSideOfSequenceToAdd;
                final int maxToCheckInThisContig = sequenceAlreadyInContig.getDistanceFromLeftHandSideOfContig();
                final boolean dir1res = acceptableMatch(positionToCheckFromInThisContig, sequenceToAdd, sequenceToAddOffset, maxToCheckInSequenceToAdd, sequenceToAddLength, positionToCheckFromInSequenceToAdd, maxToCheckInThisContig, reverseHit , -1, extraGaps, maxExpansionGapSize);
                if (!dir1res) {
                    return true;
                }
            }
            if (relativePositionOfRightHandSideOfSequenceToAdd > 0) {
                final int positionToCheckFromInSequenceToAdd = sequenceToAddLength - relativePositionOfRightHandSideOfSequenceToAdd;
                final int maxToCheckInSequenceToAdd = relativePositionOfRightHandSideOfSequenceToAdd;
                final int maxToCheckInThisContig = sequenceAlreadyInContig.getDistanceFromRightHandSideOfContig();
                final int positionToCheckFromInThisContig = sequenceAlreadyInContig.getRightHandSidePositionInContig() + 1;
                final boolean dir2res = acceptableMatch(positionToCheckFromInThisContig, sequenceToAdd, sequenceToAddOffset, maxToCheckInSequenceToAdd, sequenceToAddLength, positionToCheckFromInSequenceToAdd, maxToCheckInThisContig, reverseHit, 1, extraGaps, maxExpansionGapSize);
                if (!dir2res) {
                    return true;
                }
            }
        } else if (collisionCheckingMethod == CollisionCheckingMethod.Distance) {
            // Distance mode rejects a read that hangs more than 30 columns past the anchor on a
            // side where the anchor, per its own test, is positioned away from that end of the
            // contig.
            if (sequenceAlreadyInContig.isPositionedAwayFromLeftHandSideOfContig() && relativePositionOfLeftHandSideOfSequenceToAdd < -30) {
                return true;
            }
            if (sequenceAlreadyInContig.isPositionedAwayFromRightHandSideOfContig() && relativePositionOfRightHandSideOfSequenceToAdd > 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if got enough matches
     */
    private boolean acceptableMatch(int positionToCheckFromInThisContig, byte[] sequenceToAdd, int sequenceToAddOffset, int maxToCheckInSequenceToAdd, int sequenceToAddLength, int positionToCheckFromInSequenceToAdd, int maxToCheckInThisContig, boolean isReverseHit, int direction, GapsReference extraGaps, int maxExpansionGapSize) {
        // acceptableMatch walks outward from the given starting column in the consensus and the
        // given base in the incoming bytes, one step at a time in the given direction, counting
        // mismatches and failing as soon as the count exceeds the budget. At a mismatch it tries
        // to account for it with a gap run already present on either side, or with a new gap of up
        // to maxExpansionGapSize on either side, and skips ahead when that gives better local
        // agreement. Any gaps chosen are stored in extraGaps only after the whole side has passed.
        assert maxToCheckInSequenceToAdd >= 0;
        assert maxToCheckInThisContig >= 0;
        // If either side has nothing left to compare, the method falls through to the final return
        // true.
        if (maxToCheckInSequenceToAdd > 0 && maxToCheckInThisContig > 0) {
            int mismatchCount = 0;
            int maxToCheck = Math.min(maxToCheckInSequenceToAdd, maxToCheckInThisContig);
            // The budget is a tenth of the compared length, held between 5 and 20: 30 compared
            // bases allow 5 mismatches, 120 allow 12, and 400 allow 20.
            int maxMismatches = Math.max(5, maxToCheck / 10);
            maxMismatches = Math.min(20, maxMismatches);
            if (DETACH_REPEATS_TESTING) {
                maxMismatches = 0;
            }
            int offsetInContig = 0;
            int offsetInSequence = 0;
            final int contigDirection = direction;
            int sequenceBase = positionToCheckFromInSequenceToAdd;
            int sequenceDirection;
            // For a reverse hit the incoming bytes are read from the other end: the start index is
            // mirrored as length - 1 - index and the step is reversed. For example, with length
            // 100 and start 7 a leftward walk begins at index 92 and steps +1; matches then
            // complements each base.
            if (isReverseHit) {
                sequenceBase = sequenceToAddLength - 1 - sequenceBase;
                sequenceDirection = -direction;
            } else {
                sequenceDirection = direction;
            }
            ContigGaps.Builder gapsInContig = null;
            ContigGaps.Builder gapsInSequence = null;
            // The offset is applied after mirroring, so the mirroring works within the window of
            // sequenceToAddLength bytes that starts at this offset; addContig relies on this to
            // pass a whole consensus array.
            sequenceBase += sequenceToAddOffset;
            // Turns the contig position into an index into this contig's consensus array.
            int contigBase = positionToCheckFromInThisContig - minConsensusPosition;
            // The offsets count steps taken on each side, not positions; they drift apart whenever
            // a gap is skipped on one side only.
            while (offsetInContig < maxToCheckInThisContig && offsetInSequence < maxToCheckInSequenceToAdd) {

                boolean isMatch = matches(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit);
                boolean introducedGap = false;
                if (!isMatch) {
                    // Lengths of the gap runs already present at the current point on each side,
                    // bounded by what remains to compare.
                    int gapSizeInSequence = getGapLength(sequenceToAdd, sequenceBase + offsetInSequence * sequenceDirection, sequenceDirection, maxToCheckInSequenceToAdd - offsetInSequence);
                    int gapSizeInContig = getGapLength(consensus, contigBase + offsetInContig * contigDirection, contigDirection, maxToCheckInThisContig - offsetInContig);
                    // The incoming side already has a gap run here: the next up to 5 bases are
                    // compared once skipping the run and once not, and a tie favours skipping.
                    // Skipping adds a gap of the run's length to the contig at the current column,
                    // so the run is kept in the merged layout.
                    if (gapSizeInSequence > 0) {
                        int charactersToCheckAfterGap = Math.min(5, Math.min(maxToCheckInSequenceToAdd - offsetInSequence - gapSizeInSequence, maxToCheckInThisContig - offsetInContig));
                        int matchesIfGapIntroduced = getMatchCount(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + (offsetInSequence + gapSizeInSequence) * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                        int matchesIfGapNotIntroduced = getMatchCount(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                        if (matchesIfGapIntroduced >= matchesIfGapNotIntroduced) {
                            if (extraGaps != null) {
                                if (gapsInContig == null) {
                                    gapsInContig = new ContigGaps.Builder();
                                }
                                gapsInContig.addGap(positionToCheckFromInThisContig + direction * offsetInContig + (direction < 0 ? 1 : 0), gapSizeInSequence);
                            }
                            offsetInSequence += gapSizeInSequence;
                            introducedGap = true;
                        }
                    } else if (gapSizeInContig > 0) {
                        int charactersToCheckAfterGap = Math.min(5, Math.min(maxToCheckInSequenceToAdd - offsetInSequence, maxToCheckInThisContig - offsetInContig - gapSizeInContig));
                        int matchesIfGapIntroduced = getMatchCount(sequenceToAdd, contigBase + (offsetInContig + gapSizeInContig) * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                        int matchesIfGapNotIntroduced = getMatchCount(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, charactersToCheckAfterGap);
                        if (matchesIfGapIntroduced >= matchesIfGapNotIntroduced) {
                            if (extraGaps != null) {
                                if (gapsInSequence == null) {
                                    gapsInSequence = new ContigGaps.Builder();
                                }
                                final int i = positionToCheckFromInSequenceToAdd + direction * offsetInSequence + (direction < 0 ? 1 : 0);
                                gapsInSequence.addGap(i, gapSizeInContig);
                            }
                            offsetInContig += gapSizeInContig;
                            introducedGap = true;
                        }
                    } else {
                        // Neither side is gapped. If at least 2 of the next up to 4 columns
                        // disagree, new gap sizes from 1 to maxExpansionGapSize are tried,
                        // smallest first, and at each size a gap in the incoming sequence is tried
                        // before a gap in the contig. A size is accepted only if the next gapSize
                        // + 3 columns after it all match and beat the count without a gap; a gap
                        // of 2 therefore needs 5 exact matches. On success both offsets jump past
                        // the verified matches.
                        int charsLeft = Math.min(maxToCheckInThisContig - offsetInContig, maxToCheckInSequenceToAdd - offsetInSequence);
                        int charsToCheck = Math.min(4, charsLeft);
                        int matchCountWithoutGap = getMatchCount(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, charsToCheck);
                        if (matchCountWithoutGap < charsToCheck - 1) {
                            for (int gapSize = 1; gapSize <= maxExpansionGapSize; gapSize++) {
                                int matchesRequiredAfterGap = gapSize + 3;
                                // Ensures the whole window after the gap fits inside both
                                // remaining limits before any bytes are read.
                                if (offsetInSequence + matchesRequiredAfterGap - 1 < maxToCheckInSequenceToAdd && offsetInContig + gapSize + matchesRequiredAfterGap - 1 < maxToCheckInThisContig) {
                                    int matchesAfterGap = getMatchCount(sequenceToAdd, contigBase + (offsetInContig + gapSize) * contigDirection, sequenceBase + offsetInSequence * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, matchesRequiredAfterGap);
                                    final boolean hasEnoughMatches = matchesAfterGap == matchesRequiredAfterGap && matchesAfterGap > matchCountWithoutGap;
                                    if (hasEnoughMatches) {
                                        if (extraGaps != null) {
                                            if (gapsInSequence == null) {
                                                gapsInSequence = new ContigGaps.Builder();
                                            }
                                            gapsInSequence.addGap(positionToCheckFromInSequenceToAdd + direction * offsetInSequence + (direction < 0 ? 1 : 0), gapSize);
                                        }
                                        offsetInContig += gapSize + matchesRequiredAfterGap;
                                        offsetInSequence += matchesRequiredAfterGap;
                                        introducedGap = true;
                                        break;
                                    }
                                }
                                if (offsetInContig + matchesRequiredAfterGap - 1 < maxToCheckInThisContig && offsetInSequence + gapSize + matchesRequiredAfterGap - 1 < maxToCheckInSequenceToAdd) {
                                    int matchesAfterGap = getMatchCount(sequenceToAdd, contigBase + offsetInContig * contigDirection, sequenceBase + (offsetInSequence + gapSize) * sequenceDirection, isReverseHit, sequenceDirection, contigDirection, matchesRequiredAfterGap);
                                    final boolean hasEnoughMatches = matchesAfterGap == matchesRequiredAfterGap && matchesAfterGap > matchCountWithoutGap;
                                    if (hasEnoughMatches) {
                                        if (extraGaps != null) {
                                            if (gapsInContig == null) {
                                                gapsInContig = new ContigGaps.Builder();
                                            }
                                            gapsInContig.addGap(positionToCheckFromInThisContig + direction * offsetInContig + (direction < 0 ? 1 : 0), gapSize);
                                        }
                                        offsetInSequence += gapSize + matchesRequiredAfterGap;
                                        offsetInContig += matchesRequiredAfterGap;
                                        introducedGap = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Every mismatch counts toward the budget, even one that a gap accounted for, so
                // each introduced gap uses up one allowed mismatch.
                if (!isMatch) {
                    mismatchCount++;
                }
                if (mismatchCount > maxMismatches) {
                    return false;
                }
                if (!introducedGap) {
                    offsetInContig++;
                    offsetInSequence++;
                }
            }
            // Reached only if this side passed, so a failed side never changes extraGaps; the left
            // and right calls each add their own gaps to the same holder.
            if (extraGaps != null) {
                if (gapsInSequence != null) {
                    extraGaps.extraGapsForAddedSequence = extraGaps.extraGapsForAddedSequence.plus(gapsInSequence.toGaps());
                }
                if (gapsInContig != null) {
                    extraGaps.extraGapsForThisContig = extraGaps.extraGapsForThisContig.plus(gapsInContig.toGaps());
                }
            }
            return true;
        }
        //nothing left to compare on this side, so accept
        return true;
    }

    /**
     * Counts how many consecutive bytes equal 45, starting at position and stepping by direction,
     * stopping after maxToCheck bytes; callers pass the remaining count so the walk does not go
     * past the compared region.
     */
    private int getGapLength(byte[] bases, int position, int direction, int maxToCheck) {
        int gapCount = 0;
        while (maxToCheck > 0 && bases[position] == 45) {
            gapCount++;
            position += direction;
            maxToCheck--;
        }
        return gapCount;
    }

    /**
     * Counts every matching column among the first maxToCheck steps instead of stopping at the
     * first mismatch; a maxToCheck of zero or less gives 0.
     */
    private int getMatchCount(byte[] otherSequence, int positionInContig, int positionInSequence, boolean isReverseHit, int sequenceDirection, int contigDirection, int maxToCheck) {
        int matchCount = 0;
        for (int i = 0; i < maxToCheck; i++) {
            boolean matches = matches(otherSequence, positionInContig + i * contigDirection, positionInSequence + sequenceDirection * i, isReverseHit);
            if (matches) {
                matchCount++;
            }
        }
        return matchCount;
    }

    /**
     * positionInContig is already an index into the consensus array. The comparison is exact byte
     * equality after optional complementing, so a lowercase base or an ambiguity code matches only
     * an identical byte.
     */
    private boolean matches(byte[] otherSequence, int positionInContig, int positionInSequence, boolean isReverseHit) {
        byte charInThisContig = consensus[positionInContig];
        byte charInSequenceToAdd = otherSequence[positionInSequence];
        if (isReverseHit) {
            charInSequenceToAdd = complement[charInSequenceToAdd];
        }
        return charInSequenceToAdd == charInThisContig;
    }

    /**
     * Will add contigToAdd to this contig.
     *
     * @param sequenceAlreadyInThisContig - a sequence in this contig
     * @param sequenceInContigToAdd       - a sequence in the contig to be added to this contig
     * @param hitInfoInFirstSequence      - true if the hit information should use information in sequenceAlreadyInThisContig (the default is to use
     *                                    the information in sequenceInContigToAdd
     * @return true if successful, false otherwise (if a problem is detected).
     */

    public boolean addContig(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContig contigToAdd, FastDeNovoAssemblyContigSequence sequenceAlreadyInThisContig,
                             FastDeNovoAssemblyContigSequence sequenceInContigToAdd, boolean hitInfoInFirstSequence, boolean testOnly) {
        // addContig merges contigToAdd into this contig through a pair of sequences, one in each,
        // that share a hit. It works out whether the other contig must be flipped, compares the
        // parts of both consensus sequences that lie outside the hit, and stops there in test
        // mode. On commit it inserts gap columns into both contigs, moves every member of
        // contigToAdd into this one at its new position and orientation, copies the consensus for
        // columns only the added contig covers, and recomputes the columns covered by both.
        // Returns false when either side fails the comparison.
        if (collisionCheckingMethod == CollisionCheckingMethod.None && testOnly) {
            return true;
        }
        final FastDeNovoAssemblyContigSequence hitSequence = hitInfoInFirstSequence ? sequenceAlreadyInThisContig : sequenceInContigToAdd;

        //if the orientation is wrong we reverse the blast hit information
        final ContigGaps hitGapsForSequenceAlreadyInContig;
        final ContigGaps hitGapsForSequenceToAdd;
        if (FastDeNovoAssemblyContigUtilities.needToReverseHitDetails(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence)) {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence.reverse(sequenceAlreadyInThisContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceInContigToAdd.getUngappedLength());
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence.reverse(sequenceAlreadyInThisContig.getUngappedLength());
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence.reverse(sequenceInContigToAdd.getUngappedLength());
            }
        } else {
            if (hitInfoInFirstSequence) {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInThisSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInOtherSequence;
            } else {
                hitGapsForSequenceAlreadyInContig = hitSequence.bestHitGapsInOtherSequence;
                hitGapsForSequenceToAdd = hitSequence.bestHitGapsInThisSequence;
            }
        }

        // Chained != acts as an exclusive or over the three flags: the added contig is flipped
        // when an odd number of them are true. A reverse hit between two forward members gives
        // true; a reverse hit with one reversed member gives false.
        boolean reverseContigToAdd = hitSequence.isReverseHit != sequenceAlreadyInThisContig.isReversedInContig != sequenceInContigToAdd.isReversedInContig;

        GapsReference extraGaps = testOnly ? null : new GapsReference();

        // check for adding contig collision
        int relativePositionOfSequenceInContigToAddGapAdjusted = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, true);
        int relativePositionOfSequenceInContigToAddWithoutGaps = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence, true, false);

        //work out the hit range in both contigs, orientated the same way as this contig
        int hitMinInThisContig = FastDeNovoAssemblyContigUtilities.getHitMin(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);
        int hitMaxInThisContig = FastDeNovoAssemblyContigUtilities.getHitMax(sequenceAlreadyInThisContig, sequenceInContigToAdd, hitInfoInFirstSequence);
        int hitMinInContigToAdd = FastDeNovoAssemblyContigUtilities.getHitMin(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence) - contigToAdd.minLeftHandPosition;
        int hitMaxInContigToAdd = FastDeNovoAssemblyContigUtilities.getHitMax(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence) - contigToAdd.minLeftHandPosition;
        // A flipped contig reads from its other end, so the bounds swap and each index k becomes
        // length - 1 - k. For example, in a contig of length 50 the range 10 to 20 becomes 29 to
        // 39.
        if (reverseContigToAdd) {
            int temp = hitMinInContigToAdd;
            hitMinInContigToAdd = hitMaxInContigToAdd;
            hitMaxInContigToAdd = temp;
            hitMinInContigToAdd = contigToAdd.getLength() - 1 - hitMinInContigToAdd;
            hitMaxInContigToAdd = contigToAdd.getLength() - 1 - hitMaxInContigToAdd;
        }


        // The left side starts one column before the hit in both contigs; the other contig has
        // hitMin columns to its left because its indices start at 0, while this contig has columns
        // down to its minLeftHandPosition.
        int positionToCheckFromInContigToAdd = hitMinInContigToAdd - 1;
        int positionToCheckFromInThisContig = hitMinInThisContig - 1;
        int maxToCheckInContigToAdd = hitMinInContigToAdd;
        int maxToCheckInThisContig = hitMinInThisContig - minLeftHandPosition;
        // The other contig's consensus is passed with its offset and length, so acceptableMatch's
        // window covers exactly its occupied columns and can mirror them when it is flipped.
        final boolean dir1res = acceptableMatch(positionToCheckFromInThisContig, contigToAdd.consensus, contigToAdd.getConsensusOffset(), maxToCheckInContigToAdd, contigToAdd.getLength(), positionToCheckFromInContigToAdd, maxToCheckInThisContig, reverseContigToAdd, -1, extraGaps, contigs.maxExpansionGapSize);
        if (!dir1res) {
            return false;
        }
        // The right side runs from just past each hit to each contig's right end.
        int positionToCheckFromInContigToAdd1 = hitMaxInContigToAdd + 1;
        int positionToCheckFromInThisContig1 = hitMaxInThisContig + 1;
        int maxToCheckInContigToAdd1 = contigToAdd.getLength() - 1 - hitMaxInContigToAdd;
        int maxToCheckInThisContig1 = maxRightHandPosition - hitMaxInThisContig;
        final boolean dir2res = acceptableMatch(positionToCheckFromInThisContig1, contigToAdd.consensus, contigToAdd.getConsensusOffset(), maxToCheckInContigToAdd1, contigToAdd.getLength(), positionToCheckFromInContigToAdd1, maxToCheckInThisContig1, reverseContigToAdd, 1, extraGaps, contigs.maxExpansionGapSize);
        if (!dir2res) {
            return false;
        }


        //got here, so we're okay to add the contig
        if (testOnly) {
            return true;
        }
        boolean logStuff = false;
        // Final offset of the pivot sequence from the anchor. When it lies to the right, gaps
        // newly added to this contig between the anchor's start and that offset push it further
        // right. When it lies to the left, the offset is measured again from the pivot's side (its
        // left or right end, depending on the flip), and new gaps in the added contig's overhang
        // push it further left.
        int relativePositionOfSequenceToAddInFinalContig = relativePositionOfSequenceInContigToAddGapAdjusted;
        if (relativePositionOfSequenceToAddInFinalContig > 0) {
            relativePositionOfSequenceToAddInFinalContig += extraGaps.extraGapsForThisContig.getTotalGapsInRange(sequenceAlreadyInThisContig.positionInContig + 1, sequenceAlreadyInThisContig.positionInContig + relativePositionOfSequenceInContigToAddGapAdjusted);
        } else if (relativePositionOfSequenceToAddInFinalContig < 0) {
            if (reverseContigToAdd) {
                relativePositionOfSequenceToAddInFinalContig = FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence, false, true);
            } else {
                relativePositionOfSequenceToAddInFinalContig = -FastDeNovoAssemblyContigUtilities.getRelativePosition(sequenceInContigToAdd, sequenceAlreadyInThisContig, !hitInfoInFirstSequence, true, true);
            }
            if (relativePositionOfSequenceToAddInFinalContig >= 0) {
                // A pivot found left of the anchor must still have a negative offset when measured
                // from the other side; anything else means the two measurements disagree.
                throw new IllegalStateException(
                        "relativePositionOfSequenceInContigToAddGapAdjusted=" + relativePositionOfSequenceInContigToAddGapAdjusted +
                                " relativePositionOfSequenceToAddInFinalContig=" + relativePositionOfSequenceToAddInFinalContig
                );
            }
            relativePositionOfSequenceToAddInFinalContig -= extraGaps.extraGapsForAddedSequence.getTotalGapsInRange(hitMinInContigToAdd + relativePositionOfSequenceInContigToAddGapAdjusted + 1, hitMinInContigToAdd);
        }
        // Applies the merge gaps to both contigs before any positions are read, so the pivot's old
        // position below already includes its own contig's new gaps.
        addGapsForContigMerging(contigs, contigToAdd, sequenceAlreadyInThisContig, sequenceInContigToAdd, extraGaps, reverseContigToAdd, relativePositionOfSequenceInContigToAddWithoutGaps, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceToAdd, false);

        int oldPositionOfSequenceInContigToAdd = sequenceInContigToAdd.positionInContig;
        int newPositionOfSequenceInContigToAdd = sequenceAlreadyInThisContig.positionInContig + relativePositionOfSequenceToAddInFinalContig;
        ensureCapacity(numberOfSequences + contigToAdd.numberOfSequences);
        int minLeftHandSideOfAddedContig = Integer.MAX_VALUE;
        int maxRightHandSideOfAddedContig = Integer.MIN_VALUE;
        // Each moved member keeps its offset from the pivot. When flipped, it is mirrored within
        // the pivot's span: position = new pivot position - old offset + (pivot gapped length -
        // member gapped length). For example, a pivot 100 long and a member 50 long at offset 30
        // ends up at the new pivot position + 20. Its gaps are reversed and its orientation flag
        // toggled to match.
        for (int i = 0; i < contigToAdd.numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence addedSequence = contigToAdd.sequencesInContig[i];
            addedSequence.contig = this;
            sequencesInContig[numberOfSequences++] = addedSequence;
            int oldPositionRelativeToSequenceInContigToAdd = addedSequence.positionInContig - oldPositionOfSequenceInContigToAdd;
            if (reverseContigToAdd) {
                addedSequence.isReversedInContig = !addedSequence.isReversedInContig;
                addedSequence.positionInContig = newPositionOfSequenceInContigToAdd - oldPositionRelativeToSequenceInContigToAdd;
                addedSequence.positionInContig += sequenceInContigToAdd.getGappedLength() - addedSequence.getGappedLength();
                addedSequence.gapsInContig = addedSequence.gapsInContig.reverse(addedSequence.getUngappedLength());
                addedSequence.assertGapsAreInRange();
            } else {
                addedSequence.positionInContig = newPositionOfSequenceInContigToAdd + oldPositionRelativeToSequenceInContigToAdd;
            }
            minLeftHandSideOfAddedContig = Math.min(minLeftHandSideOfAddedContig, addedSequence.getLeftHandSidePositionInContig());
            maxRightHandSideOfAddedContig = Math.max(maxRightHandSideOfAddedContig, addedSequence.getRightHandSidePositionInContig());
        }
        // The old range is kept to tell which columns are new, and take the added contig's
        // consensus, from those both contigs covered, which must be recomputed.
        int oldMinLeftHandPosition = minLeftHandPosition;
        int oldMaxRightHandPosition = maxRightHandPosition;
        minLeftHandPosition = Math.min(minLeftHandPosition, minLeftHandSideOfAddedContig);
        maxRightHandPosition = Math.max(maxRightHandPosition, maxRightHandSideOfAddedContig);

        // Only the overlap of the old range and the added contig's range is recomputed from the
        // reads; columns covered by just one contig keep that contig's consensus.
        int evaluateConsensusMin = Math.max(oldMinLeftHandPosition, minLeftHandSideOfAddedContig);
        int evaluateConsensusMax = Math.min(oldMaxRightHandPosition, maxRightHandSideOfAddedContig);

        // Called after the range was widened and before copyConsensus writes the new end columns.
        ensureConsensusArrayCapacity();
        // For example, if this contig started at 100 and the added one now starts at 80, its first
        // 20 consensus columns are copied into positions 80 to 99.
        if (minLeftHandSideOfAddedContig < oldMinLeftHandPosition) {
            //means that the LH end of the contig being added is to the left of this contig
            copyConsensus(minLeftHandSideOfAddedContig, oldMinLeftHandPosition - minLeftHandSideOfAddedContig, contigToAdd, reverseContigToAdd, true);
        }
        if (maxRightHandSideOfAddedContig > oldMaxRightHandPosition) {
            //means that the RH end of the contig being added is to the right of this contig
            copyConsensus(oldMaxRightHandPosition + 1, maxRightHandSideOfAddedContig - oldMaxRightHandPosition, contigToAdd, reverseContigToAdd, false);
        }


        // With a debug check enabled, the overlap is first recomputed without fine tuning and
        // checked, and then recomputed again with fine tuning and checked once more.
        if (CHECK_CONSENSUS_CORRECTNESS_MAX_SIZE > 0 || CHECK_FEW_DISAGREEMENTS_MAX >= 0) {
            evaluateConsensus(contigs, evaluateConsensusMin, evaluateConsensusMax, false);
            checkCorrectness(contigs, contigToAdd.contigNumber);
        }
        evaluateConsensus(contigs, evaluateConsensusMin, evaluateConsensusMax, DO_FINE_TUNING);
        checkCorrectness(contigs, contigToAdd.contigNumber);


        return true;
    }

    /**
     * Writes the range, the consensus and each member's gapped rendering, one line per sequence,
     * to the temporary log.
     */
    public void logContig(String message, FastDeNovoAssemblyContigs contigs) {
        Logs.temp(message + " length=" + getLength() + " minLH=" + minLeftHandPosition + " maxRH=" + maxRightHandPosition + " minCons=" + minConsensusPosition);
        Logs.temp("Cons    %s", getConsensusString());
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence seq = sequencesInContig[i];
            Logs.temp("%7d %s", seq.sequenceNumber, seq.toCharSequence(contigs));
        }
    }

    /**
     * Reconciles the gaps of the two pivot sequences before the contigs are joined. For gap sizes
     * 1, 2 and then 3 or more, gaps that one pivot has in its contig but not in its hit are moved
     * into the other pivot's frame and added to both pivots' hit gaps, first from this contig's
     * side and then from the added contig's side. The resulting hit gaps, with the extra gaps from
     * the overhang checks, are then applied to each contig, this one first.
     */
    private void addGapsForContigMerging(FastDeNovoAssemblyContigs contigs, FastDeNovoAssemblyContig contigToAdd, FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, FastDeNovoAssemblyContigSequence sequenceInContigToAdd, GapsReference extraGaps, boolean isOtherContigReversedComparedToThisContig, int relativePositionOfSequenceToAdd, ContigGaps hitGapsForSequenceAlreadyInContig, ContigGaps hitGapsForSequenceInContigToAdd, boolean logStuff) {
        ContigGaps gapsInSequenceInExistingContig = sequenceAlreadyInContig.gapsInContig;
        ContigGaps gapsInSequenceInContigToAdd = sequenceInContigToAdd.gapsInContig;
        if (isOtherContigReversedComparedToThisContig) {
            gapsInSequenceInContigToAdd = gapsInSequenceInContigToAdd.reverse(sequenceInContigToAdd.getUngappedLength());
        }
        int maxGapSizeOptimization = 3;
        if (logStuff) {
            Logs.temp("hitGapsForSequenceAlreadyInContig0=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
        }
        for (int gapSize = 1; gapSize <= maxGapSizeOptimization; gapSize++) {

            // The last pass takes every gap of size 3 or more, so with the limit of 3 the passes
            // cover sizes 1, 2 and 3 upward.
            final int gapMax = gapSize == maxGapSizeOptimization ? Integer.MAX_VALUE : gapSize;
            ContigGaps gapsToPush = gapsInSequenceInExistingContig.getGapsOfSize(gapSize, gapMax).
                    minus(hitGapsForSequenceAlreadyInContig).addPaddingUsing(hitGapsForSequenceAlreadyInContig).
                    offsetBy(-relativePositionOfSequenceToAdd).trimToRange(1, sequenceInContigToAdd.getUngappedLength() - 1 + hitGapsForSequenceInContigToAdd.getTotalLengthOfGaps());
            // The same gaps, moved back into the anchor's frame, are added to the anchor's hit
            // gaps too, so both hit gap sets describe the same shared columns.
            final ContigGaps gapsToPushBack = gapsToPush.offsetBy(relativePositionOfSequenceToAdd).removePaddingUsing(hitGapsForSequenceAlreadyInContig);
            gapsToPush = gapsToPush.removePaddingUsing(hitGapsForSequenceInContigToAdd);
            if (logStuff) {
                Logs.temp("gapsToPush1 " + gapSize + "=" + gapsToPush + " back=" + gapsToPushBack);
            }
            hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.plus(gapsToPushBack);
            hitGapsForSequenceInContigToAdd = hitGapsForSequenceInContigToAdd.plus(gapsToPush);
            if (logStuff) {
                Logs.temp("hitGapsForSequenceAlreadyInContig1=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
            }
            ContigGaps gapsToPush1 = gapsInSequenceInContigToAdd.getGapsOfSize(gapSize, gapMax).
                    minus(hitGapsForSequenceInContigToAdd).addPaddingUsing(hitGapsForSequenceInContigToAdd).
                    offsetBy(relativePositionOfSequenceToAdd).trimToRange(1, sequenceAlreadyInContig.getUngappedLength() - 1 + hitGapsForSequenceAlreadyInContig.getTotalLengthOfGaps());
            final ContigGaps gapsToPushBack1 = gapsToPush1.offsetBy(-relativePositionOfSequenceToAdd).removePaddingUsing(hitGapsForSequenceInContigToAdd);
            gapsToPush1 = gapsToPush1.removePaddingUsing(hitGapsForSequenceAlreadyInContig);
            if (logStuff) {
                Logs.temp("gapsToPush2 " + gapSize + "=" + gapsToPush1 + " back=" + gapsToPushBack1);
            }
            hitGapsForSequenceInContigToAdd = hitGapsForSequenceInContigToAdd.plus(gapsToPushBack1);
            hitGapsForSequenceAlreadyInContig = hitGapsForSequenceAlreadyInContig.plus(gapsToPush1);
            if (logStuff) {
                Logs.temp("hitGapsForSequenceAlreadyInContig2=" + hitGapsForSequenceAlreadyInContig + " hitGapsForSequenceInContigToAdd=" + hitGapsForSequenceInContigToAdd);
            }
        }
        if (logStuff) {
            FastDeNovoAssemblyContigUtilities.logAdjustedBlastHit(contigs, sequenceAlreadyInContig, sequenceInContigToAdd, isOtherContigReversedComparedToThisContig, relativePositionOfSequenceToAdd, hitGapsForSequenceAlreadyInContig, hitGapsForSequenceInContigToAdd);
        }
        //apply the gaps to both contigs
        addGapsForContigMergingDo(sequenceAlreadyInContig, hitGapsForSequenceAlreadyInContig, isOtherContigReversedComparedToThisContig, false, extraGaps.extraGapsForThisContig, logStuff);
        contigToAdd.addGapsForContigMergingDo(sequenceInContigToAdd, hitGapsForSequenceInContigToAdd, isOtherContigReversedComparedToThisContig, true, extraGaps.extraGapsForAddedSequence, logStuff);
    }

    /**
     * Runs on the contig that owns the pivot sequence, so for the added contig the range fields
     * read below are that contig's own. Its hit gaps are reversed into its own orientation when
     * flipped, and its extra gaps, which are counted from 0 in this contig's orientation, are
     * mirrored over its length when flipped and then shifted by its minLeftHandPosition into its
     * positions.
     */
    private void addGapsForContigMergingDo(FastDeNovoAssemblyContigSequence sequenceAlreadyInContig, ContigGaps hitGaps, boolean isOtherContigReversedComparedToThisContig, boolean isOtherContig, ContigGaps extraGaps, boolean logStuff) {
        if (isOtherContig) {
            if (isOtherContigReversedComparedToThisContig) {
                hitGaps = hitGaps.reverse(sequenceAlreadyInContig.getUngappedLength());
                extraGaps = extraGaps.reverse(maxRightHandPosition - minLeftHandPosition + 1);
            }
            extraGaps = extraGaps.offsetBy(minLeftHandPosition);
        }

        //now add
        final ContigGaps paddedNewGapsForThisContig = hitGaps.minus(sequenceAlreadyInContig.gapsInContig).addPaddingUsing(sequenceAlreadyInContig.gapsInContig).
                offsetBy(sequenceAlreadyInContig.positionInContig).plus(extraGaps);
        if (logStuff) {
            Logs.temp("hitGaps=" + hitGaps);
            Logs.temp("sequenceAlreadyInContig.gapsInContig=" + sequenceAlreadyInContig.gapsInContig);
            Logs.temp("sequenceAlreadyInContig.positionInContig=" + sequenceAlreadyInContig.positionInContig);
            Logs.temp("extraGaps=" + extraGaps);
            Logs.temp("paddedNewGapsForThisContig=" + paddedNewGapsForThisContig);
        }
        addPaddedGaps(sequenceAlreadyInContig, paddedNewGapsForThisContig);
    }

    /**
     * Grows to one and a half times the required size plus one, capped at maxContigSize; for
     * example, a requirement of 10 gives 16 slots. Only the used slots are copied across.
     */
    private void ensureCapacity(int requiredCapacity) {
        if (sequencesInContig.length < requiredCapacity) {
            int newCapacity = requiredCapacity * 3 / 2 + 1;
            if (newCapacity > maxContigSize) {
                newCapacity = maxContigSize;
            }
            FastDeNovoAssemblyContigSequence[] newArray = new FastDeNovoAssemblyContigSequence[newCapacity];
            System.arraycopy(sequencesInContig, 0, newArray, 0, numberOfSequences);
            sequencesInContig = newArray;
        }
    }

    public int getSize() {
        return numberOfSequences;
    }

    //sanity checks
    public void vertifyFewDisagreements(FastDeNovoAssemblyContigs contigs, int valueToLog) {
        // Counts, for each member, the columns from its left end up to but not including its right
        // end where its base and the consensus differ and neither is '-'. Above
        // CHECK_FEW_DISAGREEMENTS_MAX it logs the whole contig and throws IllegalStateException.
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence seq = sequencesInContig[i];
            int mismatchCount = 0;
            for (int j = seq.getLeftHandSidePositionInContig(); j < seq.getRightHandSidePositionInContig(); j++) {
                char seqChar = (char) seq.getCharInSequence(contigs.blast.getSequence(seq.sequenceNumber), j);
                char consensusChar = (char) consensus[j - minConsensusPosition];
                if (seqChar != consensusChar) {
                    if (seqChar != '-' && consensusChar != '-') {
                        mismatchCount++;
                    }
                }
            }
            if (mismatchCount > CHECK_FEW_DISAGREEMENTS_MAX) {
                logContig("Sequence " + seq.sequenceNumber + " has too many disagreements " + mismatchCount, contigs);
                throw new IllegalStateException("When adding to " + contigNumber + " with " + valueToLog);
            }
        }
    }

    private int getLength() {
        return maxRightHandPosition - minLeftHandPosition + 1;
    }

    /**
     * Saves the current consensus, recomputes the whole range without fine tuning, and compares
     * the two; the recomputed version is kept either way. A difference is logged and stops the run
     * through assert false only when assertions are enabled.
     */
    public void verifyConsensusCorrect(FastDeNovoAssemblyContigs contigs) {
        String currentConsensus = getConsensusString();
        evaluateConsensus(contigs, minLeftHandPosition, maxRightHandPosition, false);
        String correctConsensus = getConsensusString();
        if (!currentConsensus.equals(correctConsensus)) {
            logContig("x", contigs);
            FastDeNovoAssemblyContigUtilities.logIfDifferent(correctConsensus, currentConsensus);
            assert false;
        }
    }

    /**
     * Each column from minLeftHandPosition up to maxPositionToPushLeft takes the value found
     * distance columns to its right; going upward reads each source before it is overwritten, and
     * the loop stops before reading past maxRightHandPosition.
     */
    private void pushConsensusLeft(int maxPositionToPushLeft, int distance) {
        if (distance == 0) {
            return;
        }
        ensureConsensusArrayCapacity();
        for (int index = minLeftHandPosition; index <= maxPositionToPushLeft && index + distance <= maxRightHandPosition; index++) {
            consensus[index - minConsensusPosition] = consensus[index - minConsensusPosition + distance];
        }
    }

    /**
     * The mirror of pushConsensusLeft: going downward from maxRightHandPosition, each column takes
     * the value distance columns to its left, never reading left of minLeftHandPosition.
     */
    private void pushConsensusRight(int minPositionToPushRight, int distance) {
        if (distance == 0) {
            return;
        }
        ensureConsensusArrayCapacity();
        for (int index = maxRightHandPosition; index >= minPositionToPushRight && index - distance >= minLeftHandPosition; index--) {
            consensus[index - minConsensusPosition] = consensus[index - minConsensusPosition - distance];
        }
    }

    /**
     * Recomputes the whole range with fine tuning on.
     */
    public void fineTune(FastDeNovoAssemblyContigs contigs) {
        evaluateConsensus(contigs, minLeftHandPosition, maxRightHandPosition, true);
    }

    /**
     * Recomputes each consensus column in the range from the members covering it, using the shared
     * overlapping-sequences storage in contigs to find them. The range may grow while the loop
     * runs, and the index steps back by one to revisit a column after one was deleted or a gap was
     * moved.
     */
    public void evaluateConsensus(FastDeNovoAssemblyContigs contigs, int fromIndexInclusive, int toIndexInclusive, boolean doFineTuning) {
        ensureConsensusArrayCapacity();
        FastDeNovoAssemblyOverlappingSequences overlappingSequences = contigs.overlappingSequencesStorage;
        overlappingSequences.setContig(this, fromIndexInclusive, toIndexInclusive);
        for (int index = overlappingSequences.getFromIndexInclusive(); index <= overlappingSequences.getToIndexInclusive(); index++) {
            overlappingSequences.setIndex(index);

            // Bytes other than A, C, G, T and '-' add to totalCount only, so they make a majority
            // harder to reach without voting for anything.
            int aCount = 0, gCount = 0, tCount = 0, cCount = 0, gapCount = 0, totalCount = 0;
            for (int i = 0; i < overlappingSequences.getNumberOfOverlappingSequences(); i++) {

                FastDeNovoAssemblyContigSequence sequence = overlappingSequences.getOverlappingSequence(i);
                if (index >= sequence.getLeftHandSidePositionInContig() && index <= sequence.getRightHandSidePositionInContig()) {
                    byte[] sequenceBases = contigs.blast.getSequence(sequence.sequenceNumber);
                    byte charInSequence = sequence.getCharInSequence(sequenceBases, index);
                    totalCount++;
                    if (charInSequence == 'G') {
                        gCount++;
                    } else if (charInSequence == 'T') {
                        tCount++;
                    } else if (charInSequence == 'C') {
                        cCount++;
                    } else if (charInSequence == 'A') {
                        aCount++;
                    } else if (charInSequence == '-') {
                        gapCount++;
                    }
                }
            }
            // A base wins only with a strict majority: with 5 covering reads minRequired is 2 and
            // 3 A's give 'A'; with 2 A's and 2 C's out of 4 nothing wins.
            int minRequired = totalCount / 2;
            byte consenusChar;
            if (aCount > minRequired) {
                consenusChar = 'A';
            } else if (cCount > minRequired) {
                consenusChar = 'C';
            } else if (gCount > minRequired) {
                consenusChar = 'G';
            } else if (tCount > minRequired) {
                consenusChar = 'T';
            } else if (gapCount > minRequired) {
                consenusChar = '-';
            } else if (gapCount == 0) {
                consenusChar = 'N';
            } else {
                //they were probably mix of A,C,G,T and - and none over half
                minRequired = (totalCount - gapCount) / 2;
                if (aCount > minRequired) {
                    consenusChar = 'A';
                } else if (cCount > minRequired) {
                    consenusChar = 'C';
                } else if (gCount > minRequired) {
                    consenusChar = 'G';
                } else if (tCount > minRequired) {
                    consenusChar = 'T';
                } else {
                    //no base is in the majority
                    consenusChar = 'N';
                }
            }
            consensus[index - minConsensusPosition] = consenusChar;
            // Also true for a column no member covers, since 0 equals 0. The array is shifted only
            // from the right end of the evaluated range inward; columns inside the range are
            // recomputed as the loop goes on. Members covering the column lose that gap, and
            // members starting to its right move one column left.
            if (gapCount == totalCount && REMOVE_COLUMNS_OF_GAPS && doFineTuning) {
                shuffleConsensusInFromRight(overlappingSequences.getToIndexInclusive());
                //all consistent, so all must be gaps, so can delete column
                for (int i = 0; i < numberOfSequences; i++) {
                    FastDeNovoAssemblyContigSequence sequence = sequencesInContig[i];
                    if (sequence.getRightHandSidePositionInContig() >= index) {
                        if (sequence.getLeftHandSidePositionInContig() <= index) {
                            int paddedPosition = index - sequence.getLeftHandSidePositionInContig();
                            int unpaddedPosition = sequence.gapsInContig.getUnpaddedPosition(paddedPosition);
                            // The column is expected to be a gap in every covering member; a
                            // mismatch here is only logged and the gap is deleted regardless.
                            if (!sequence.gapsInContig.isGap(paddedPosition)) {
                                Logs.temp("not a gap in sequence " + sequence.sequenceNumber + " " + sequence.getLeftHandSidePositionInContig() + " -> " + sequence.getRightHandSidePositionInContig());
                                Logs.temp("gaps=" + sequence.gapsInContig);
                                Logs.temp("index=" + index);
                            }
                            sequence.gapsInContig = sequence.gapsInContig.deleteGap(unpaddedPosition);
                            sequence.assertGapsAreInRange();
                        } else {
                            sequence.positionInContig--;
                        }
                    }
                }
                overlappingSequences.columnDeleted();
                //go back
                index--;
            } else {
                //see what is the most common char (excluding gaps). If they were gaps originally, we might need to push the gap onto that, but might be shared with others gap so can't just change them
                int mostCommonCharCount = 0;
                byte mostCommonChar = 0;
                if (aCount > mostCommonCharCount) {
                    mostCommonChar = 'A';
                    mostCommonCharCount = aCount;
                }
                if (tCount > mostCommonCharCount) {
                    mostCommonChar = 'T';
                    mostCommonCharCount = tCount;
                }
                if (gCount > mostCommonCharCount) {
                    mostCommonChar = 'G';
                    mostCommonCharCount = gCount;
                }
                if (cCount > mostCommonCharCount) {
                    mostCommonChar = 'C';
                    mostCommonCharCount = cCount;
                }

                // Gap sliding: for each covering member with a gap here, other than at its last
                // column, the first non-gap base to the right is found; if it is the most common
                // base, the gap moves one column right so that base fills this column. The range
                // is extended to that base's column so it is recomputed, and this column is
                // revisited afterwards.
                if (gapCount > 0 && mostCommonCharCount > 0 && doFineTuning) {
                    boolean movedGap = false;
                    for (int i = 0; i < overlappingSequences.getNumberOfOverlappingSequences(); i++) {

                        FastDeNovoAssemblyContigSequence sequence = overlappingSequences.getOverlappingSequence(i);
                        if (index >= sequence.getLeftHandSidePositionInContig() && index <= sequence.getRightHandSidePositionInContig() - 1) {
                            byte[] sequenceBases = contigs.blast.getSequence(sequence.sequenceNumber);
                            byte charInSequence = sequence.getCharInSequence(sequenceBases, index);
                            if (charInSequence == '-') {
                                //we need to loop up beyond this gap in each sequence to see if we can push the gap down
                                int nextIndex = index + 1;
                                while (nextIndex <= sequence.getRightHandSidePositionInContig() && sequence.getCharInSequence(sequenceBases, nextIndex) == '-') {
                                    nextIndex++;
                                }
                                if (sequence.getCharInSequence(sequenceBases, nextIndex) == mostCommonChar) {
                                    // When the next base is the member's last column the gap is
                                    // deleted at sequence.length - 1 instead of being moved.
                                    if (sequence.getRightHandSidePositionInContig() == nextIndex) {
                                        sequence.gapsInContig = sequence.gapsInContig.deleteGap(sequence.length - 1);
                                    } else {
                                        sequence.gapsInContig = sequence.gapsInContig.moveGapRight(index - sequence.getLeftHandSidePositionInContig());
                                    }
                                    sequence.assertGapsAreInRange();
                                    movedGap = true;
                                    overlappingSequences.setToIndexInclusiveToAtLeast(nextIndex);
                                }
                            }
                        }
                    }
                    if (movedGap) {
                        index--;
                    }
                } else if (consenusChar == '-' && DO_FINE_TUNING) {
                }
            }
        }
    }

    /**
     * Reallocates when there is no array yet or the range has outgrown it. The new array adds a
     * quarter of the range length at each end: a range of 100 columns gives 150 bytes starting 25
     * before minLeftHandPosition. Old content is copied to the same contig positions and clipped
     * to fit.
     */
    void ensureConsensusArrayCapacity() {
        if (consensus == null || minLeftHandPosition < minConsensusPosition || maxRightHandPosition > minConsensusPosition + consensus.length - 1) {
            int minLength = maxRightHandPosition - minLeftHandPosition + 1;
            int extraLengthToAllocateAtEachEnd = minLength / 4;
            byte[] newConsensus = new byte[minLength + (extraLengthToAllocateAtEachEnd) * 2];
            int newMinConsensusPosition = minLeftHandPosition - extraLengthToAllocateAtEachEnd;
            if (consensus != null) {
                int positionToCopyTo = minConsensusPosition - newMinConsensusPosition;
                int positionToCopyFrom = 0;
                int lengthToCopy = consensus.length;
                if (positionToCopyTo < 0) {
                    positionToCopyFrom = -positionToCopyTo;
                    lengthToCopy -= positionToCopyFrom;
                    positionToCopyTo = 0;
                }
                if (lengthToCopy > newConsensus.length - positionToCopyTo) {
                    lengthToCopy = newConsensus.length - positionToCopyTo;
                }
                System.arraycopy(consensus, positionToCopyFrom, newConsensus, positionToCopyTo, lengthToCopy);
            }
            consensus = newConsensus;
            minConsensusPosition = newMinConsensusPosition;
        }
    }

    /**
     * Moves the columns after startPositionToCopyTo, up to maxRightHandPosition, one step left so
     * they start at startPositionToCopyTo, then shrinks the range by one column on the right.
     */
    private void shuffleConsensusInFromRight(int startPositionToCopyTo) {
        System.arraycopy(consensus, startPositionToCopyTo - minConsensusPosition + 1, consensus, startPositionToCopyTo - minConsensusPosition, maxRightHandPosition - startPositionToCopyTo);
        maxRightHandPosition--;
    }

    /**
     * Copies the consensus from the contig to add, but reverse complementing it if needed
     *
     * @param addFromLeft       - if true add from the previous left hand side, otherwise from the previous right hand side
     */
    private void copyConsensus(int startPositionToCopyTo, int numberToCopy, FastDeNovoAssemblyContig copyFrom, boolean reverseComplement, boolean addFromLeft) {
        // Destination column i is startPositionToCopyTo + i. When adding on the left, sources run
        // from the added contig's left end, or backwards from its right end if it is flipped; when
        // adding on the right they come from its right end, or from its left end if flipped. For
        // example, 3 columns on the right of a flipped contig come from min + 2, min + 1 and min,
        // each complemented.
        for (int i = 0; i < numberToCopy; i++) {
            final int sourceIndex;
            if (addFromLeft) {
                if (reverseComplement) {
                    sourceIndex = copyFrom.maxRightHandPosition - i;
                } else {
                    sourceIndex = copyFrom.minLeftHandPosition + i;
                }
            } else {
                if (reverseComplement) {
                    sourceIndex = copyFrom.minLeftHandPosition + (numberToCopy - 1) - i;
                } else {
                    sourceIndex = copyFrom.maxRightHandPosition - (numberToCopy - 1) + i;
                }
            }

            byte charToCopy = copyFrom.consensus[sourceIndex - copyFrom.minConsensusPosition];
            if (reverseComplement) {
                charToCopy = complement[charToCopy];
            }
            int destinationIndex = startPositionToCopyTo + i;
            consensus[destinationIndex - minConsensusPosition] = charToCopy;
        }

    }

    /**
     * Reads only the occupied columns, starting at the array index of minLeftHandPosition.
     */
    public String getConsensusString() {
        final int length = getLength();
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            byte c = consensus[i + getConsensusOffset()];
            b.append((char) c);
        }
        return StringUtilities.extract(b);
    }

    /**
     * Array index that holds minLeftHandPosition.
     */
    private int getConsensusOffset() {
        return minLeftHandPosition - minConsensusPosition;
    }

    /**
     * Each member is mirrored within the contig: its new start is minLeftHandPosition plus its old
     * distance from the right end, so with a range of 0 to 99 a member 10 columns from the right
     * moves to 10. Gaps are reversed and flags toggled; the consensus is reversed in place by
     * swapping from both ends with complementing, and the middle column of an odd length is
     * complemented once.
     */
    public void reverseComplement(FastDeNovoAssemblyContigs contigs) {
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence sequence = sequencesInContig[i];
            sequence.positionInContig = minLeftHandPosition + sequence.getDistanceFromRightHandSideOfContig();
            sequence.gapsInContig = sequence.gapsInContig.reverse(sequence.getUngappedLength());
            sequence.isReversedInContig = !sequence.isReversedInContig;
            sequence.assertGapsAreInRange();
        }
        //now reverse complement the consensus
        for (int i = minLeftHandPosition, j = maxRightHandPosition; i <= j; i++, j--) {
            if (i == j) {
                consensus[i - minConsensusPosition] = complement[consensus[i - minConsensusPosition]];
            } else {
                byte leftChar = consensus[i - minConsensusPosition];
                byte rightChar = consensus[j - minConsensusPosition];
                consensus[i - minConsensusPosition] = complement[rightChar];
                consensus[j - minConsensusPosition] = complement[leftChar];
            }
        }
        checkCorrectness(contigs, 0);
    }

    /**
     * Needs a strict majority: 2 reversed members out of 4 gives false.
     */
    public boolean areMostSequencesReversed() {
        int numberReversed = 0;
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence sequence = sequencesInContig[i];
            if (sequence.isReversedInContig) {
                numberReversed++;
            }
        }
        return numberReversed > numberOfSequences / 2;
    }

    /**
     * Identity for every byte except upper and lower case A, C, G, T and U, so '-' and 'N' pass
     * through unchanged. U maps to A while A maps back to T, so applying the table twice does not
     * restore U.
     */
    public static final byte[] complement = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            complement[i] = (byte) i;
        }
        complement['A'] = 'T';
        complement['T'] = 'A';
        complement['U'] = 'A';
        complement['G'] = 'C';
        complement['C'] = 'G';
        complement['a'] = 't';
        complement['t'] = 'a';
        complement['u'] = 'a';
        complement['g'] = 'c';
        complement['c'] = 'g';
    }

}
