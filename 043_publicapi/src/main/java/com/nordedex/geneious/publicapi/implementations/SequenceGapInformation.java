/*
 * Maps between gapped and ungapped residue indices of one sequence and rewrites annotation
 * intervals for gap removal or insertion. The constructor scans the region between leading and
 * trailing gaps once. Every blockSize positions it stores the count of gaps so far, and for every
 * blockSize-th residue it stores that residue's gapped position. Lookups jump to the nearest
 * stored entry and walk at most one block, so larger blocks trade lookup time for smaller tables.
 * A sequence with no gaps keeps no tables, and the instance mappings return their input unchanged.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SequenceGapInformation {

    private final int leadingGapsLength;
    private final int trailingGapsStartIndex;

    /**
     * Entry b counts all gaps, leading gaps included, before gapped position leadingGapsLength + b
     * * blockSize.
     */
    private final int[] gapsBeforeBlock;
    /**
     * Entry b is the gapped position of residue b * blockSize.
     */
    private final int[] gappedIndexOfUngappedBlock;

    private final int gappedSequenceLength;
    private final int ungappedSequenceLength;
    private final SequenceCharSequence gapSequence;


    private final int blockSize;
    private final int blockShift;
    private final int blockMask;

    /**
     * Static, so setting it changes the block size of every instance built afterwards.
     */
    static int blockShiftOverride = -1; // -1 means don't override, >=0 means specific value.


    public SequenceGapInformation(CharSequence sequence) {
        this.gapSequence = SequenceCharSequence.valueOf(sequence);

        this.leadingGapsLength = gapSequence.getLeadingGapsLength();
        this.trailingGapsStartIndex = gapSequence.getTrailingGapsStartIndex();
        this.gappedSequenceLength = gapSequence.length();

        // A block is one position up to 2,000,000 characters and grows to 4, 8 and 16 positions
        // above 2, 4 and 10 million.
        if(blockShiftOverride >= 0) {
            blockShift = blockShiftOverride;
        } else if(gappedSequenceLength > 10000000) {
            blockShift = 4; // 16
        } else if(gappedSequenceLength > 4000000) {
            blockShift = 3; // 8
        } else if(gappedSequenceLength > 2000000) {
            blockShift = 2; // 4
        } else {
            blockShift = 0;  // 1
        }
        blockSize = (1 << blockShift);
        blockMask = blockSize - 1;

        int internalGapsCount = gapSequence.countGaps(leadingGapsLength, trailingGapsStartIndex);
        int internalSequenceLength = gapSequence.getInternalSequenceLength();
        this.ungappedSequenceLength = internalSequenceLength - internalGapsCount;

        // The two lengths match only when the sequence has no gaps at all, and then no tables are
        // built.
        if(ungappedSequenceLength == gappedSequenceLength) {
            this.gapsBeforeBlock = null;
            this.gappedIndexOfUngappedBlock = null;
        } else {
            this.gapsBeforeBlock = new int[(internalSequenceLength + blockSize - 1)  / blockSize];
            this.gappedIndexOfUngappedBlock = new int[(ungappedSequenceLength + blockSize - 1)  / blockSize];

            int ungappedIndex = 0;
            int gapsBeforePos = leadingGapsLength;

            int gapsFilled = 0;
            int currentGapBlock = 0;
            int unGappedFilled = 0;
            int currentUnGappedBlock = 0;

            // Example with blockSize 1 and "--AC-G": positions 2 to 5 give gapsBeforeBlock {2, 2,
            // 2, 3} and gappedIndexOfUngappedBlock {2, 3, 5}.
            for(int gappedPos=leadingGapsLength; gappedPos<trailingGapsStartIndex; gappedPos++) {
                if(gapsFilled == 0) {
                    gapsBeforeBlock[currentGapBlock++] = gapsBeforePos;
                    gapsFilled = blockSize;
                }
                gapsFilled--;


                if(gapSequence.charAt(gappedPos) == '-') {
                    gapsBeforePos++;
                } else {
                    if(unGappedFilled == 0) {
                        gappedIndexOfUngappedBlock[currentUnGappedBlock++] = gappedPos;
                        unGappedFilled = blockSize;
                    }
                    unGappedFilled--;
                    ungappedIndex++;
                }

            }
            assert ungappedIndex == this.ungappedSequenceLength;
        }
    }


    private boolean hasNoGaps() {
        return gapsBeforeBlock == null;
    }

    /**
     * Returns the residue at gappedIndex or, for a gap, the residue before it. Inside leading gaps
     * this is -1, inside trailing gaps it is the last residue, and past the end the index is
     * extrapolated. For "--AC-G", index 4 starts from the stored 2 gaps, adds the gap at 4, and
     * gives 4 - 3 = 1, the C.
     */
    public int getUngappedIndexOfThisOrPreviousResidue(int gappedIndex) {
        if (hasNoGaps()) return gappedIndex;
        if(gappedIndex < 0) return gappedIndex;
        if(gappedIndex < leadingGapsLength) {
            return -1;
        }
        if(gappedIndex >= gappedSequenceLength) {
            return this.getUngappedSequenceLength() + (gappedIndex - gappedSequenceLength);
        }
        if(gappedIndex >= trailingGapsStartIndex) {
            return this.getUngappedSequenceLength() - 1;
        }

        int block = (gappedIndex-leadingGapsLength) >> blockShift;

        int gapsBeforePos = gapsBeforeBlock[block];

        int gappedPos= (block << blockShift) + leadingGapsLength;

        while (gappedPos <= gappedIndex) {
            {
                if(this.gapSequence.isGap(gappedPos)) {
                    gapsBeforePos++;
                }
            }
            gappedPos++;
        }
        int ungappedIndex = gappedIndex - gapsBeforePos;
        assert ungappedIndex >= 0;

        return ungappedIndex;
    }

    /**
     * Inside the internal region, a position is a gap when it maps to the same residue as the
     * position before it. The first residue compares 0 with -1, so it is not a gap.
     */
    public boolean isGap(int gappedIndex) {
        if (hasNoGaps()) return false;
        if(gappedIndex < 0 || gappedIndex >= gappedSequenceLength) return false;
        if(gappedIndex < leadingGapsLength || gappedIndex >= trailingGapsStartIndex)
            return true;

        int ungapped = getUngappedIndexOfThisOrPreviousResidue(gappedIndex);
        return ungapped == getUngappedIndexOfThisOrPreviousResidue(gappedIndex-1);
    }

    /**
     * A gap maps to its previous residue, so adding one gives the next residue; a leading gap
     * turns -1 into 0.
     */
    public int getUngappedIndexOfThisOrNextResidue(int gappedIndex) {
        if (hasNoGaps()) return gappedIndex;
        int ungapped = getUngappedIndexOfThisOrPreviousResidue(gappedIndex);
        if(isGap(gappedIndex)) {
            ungapped++;
        }
        return ungapped;
    }

    /**
     * Calculates the ungapped index of this or next residue not caching the gaps. A naive implementation that should
     * be used when we take advantage of a short sequence length to just recalculate the gaps.
     *
     * @param gapSequence The sequence
     * @param gappedIndex The gapped index
     * @return The ungapped index of the current or next base ahead of the index provided
     */
    public static int getUngappedIndexOfThisOrNextResidue(SequenceCharSequence gapSequence, int gappedIndex) {
        if(gappedIndex < 0) return gappedIndex;
        if(gappedIndex >= gapSequence.length()) return gappedIndex - gapSequence.count('-');
        if(gappedIndex <= gapSequence.getLeadingGapsLength()) return 0;

        // Counts residues strictly before gappedIndex, which equals the index of the next residue
        // when gappedIndex is a gap. For "--AC-G", index 4 gives 2, the G.
        int gaps = 0;
        int i = gapSequence.getLeadingGapsLength();
        while(i < gappedIndex && i < gapSequence.getTrailingGapsStartIndex()) {
            if(!gapSequence.isGap(i)) {
                gaps++;
            }
            i++;
        }
        return gaps;
        
    }

    /**
     * Calculates the ungapped index of this or previous residue not caching the gaps. A naive implementation that should
     * be used when we take advantage of a short sequence length to just recalculate the gaps.
     *
     * @param gapSequence The sequence
     * @param gappedIndex The gapped index
     * @return The ungapped index of the current base or the previous base before the index provided
     */
    public static int getUngappedIndexOfThisOrPreviousResidue(SequenceCharSequence gapSequence, int gappedIndex) {
        if(gappedIndex < 0) return gappedIndex;
        if(gappedIndex >= gapSequence.length()) return gappedIndex - gapSequence.count('-');
        if(gappedIndex < gapSequence.getLeadingGapsLength()) return -1;

        int gaps = 0;
        int i = gapSequence.getLeadingGapsLength();
        while(i < gappedIndex && i < gapSequence.getTrailingGapsStartIndex()) {
            if(!gapSequence.isGap(i)) {
                gaps++;
            }
            i++;
        }
        // A gap at i means the wanted residue is the one before, so one is taken off. For index 4
        // of "--AC-G", the count of 2 becomes 1.
        if(gapSequence.isGap(i)) {
            gaps--;
        }
        return gaps;
        
    }

    
    public int getGappedIndex(int ungappedIndex) {
        if (hasNoGaps()) return ungappedIndex;
        if(ungappedIndex < 0) return ungappedIndex;
        if(ungappedIndex >= getUngappedSequenceLength()) {
            // Past the last residue, the index is extrapolated beyond the gapped length in long
            // arithmetic and clamped below Integer.MAX_VALUE.
            long candidate = (long) gappedSequenceLength + (ungappedIndex - getUngappedSequenceLength());
            if(candidate >= Integer.MAX_VALUE) {
                candidate = Integer.MAX_VALUE - 1;
            }
            return (int)candidate;
        }

        int startOfBlock = ungappedIndex >> blockShift;
        //noinspection MismatchedReadAndWriteOfArray
        int[] gappedIndexOfUngappedBlock = this.gappedIndexOfUngappedBlock;
        int gappedIndex = gappedIndexOfUngappedBlock[startOfBlock];
        // Starts at the block's first residue and steps forward, counting only residues, until
        // ungappedIndex is reached. With blockSize 4, residue 6 starts at the stored position of
        // residue 4 and passes two more residues plus any gaps between them.
        int gapsUpToNow = startOfBlock << blockShift;

        while(gapsUpToNow < ungappedIndex) {
            gappedIndex++;
            if(!gapSequence.isGap(gappedIndex)) {
                gapsUpToNow++;
            }
        }
        return gappedIndex;
    }

    public int getUngappedSequenceLength() {
        return ungappedSequenceLength;
    }

    public int getGappedSequenceLength() {

        return gappedSequenceLength;
    }


    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> annotations) {
        // An empty input yields the unmodifiable Collections.emptyList(); any other input yields a
        // new ArrayList.
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation sequenceAnnotation : annotations) {
            SequenceAnnotation newSA = new SequenceAnnotation(sequenceAnnotation.getName(), sequenceAnnotation.getType());
            for(SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
                newSA.addInterval(interval.adjustIntervalForGapRemoval(this));
            }

            // An annotation is kept, with its qualifiers copied, only if its adjusted interval
            // list is not empty. The insertion variant below keeps every annotation.
            if(!newSA.getIntervals().isEmpty()) {
                newSA.setQualifiers(sequenceAnnotation.getQualifiers());
                result.add(newSA);
            }
        }
        return result;
    }

    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation sequenceAnnotation : annotations) {
            SequenceAnnotation newSA = new SequenceAnnotation(sequenceAnnotation.getName(), sequenceAnnotation.getType());
            for(SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
                newSA.addInterval(interval.adjustIntervalForGapInsertion(this));

            }
            newSA.setQualifiers(sequenceAnnotation.getQualifiers());
            result.add(newSA);
        }
        return result;
    }
}
