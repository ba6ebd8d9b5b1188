/*
 * Helpers for degenerate primers. They count how many plain sequences an ambiguous primer stands
 * for, build a primer from the 100%-threshold consensus of an alignment region, and copy ambiguity
 * codes back into a primer up to a degeneracy limit. They also check a primer annotation against
 * each sequence of an alignment or against one sequence. DegeneratePrimer pairs a sequence with
 * its precomputed count, and expandDegenerate reads the sequence as the source of ambiguity codes.
 * countMatchingSequences reuses PrimerMatchFinder.findMatches with no mismatches and gaps matching
 * anything.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class PrimerUtilities {
    private PrimerUtilities() {
    }

    /**
     * count is set to 1 at declaration and then replaced by the constructor with the real product.
     */
    static class DegeneratePrimer {
        long count = 1;
        CharSequence sequence;

        DegeneratePrimer(CharSequence sequence) {
            this.sequence = sequence;
            count = countPossibleSequences(sequence);
        }
    }

    /**
     * Multiplies the canonical-state counts of all bases. "ACRY" gives 1*1*2*2 = 4, and an empty
     * sequence gives 1. The long product wraps silently, so 32 four-way codes such as N give 4^32
     * = 2^64, which becomes 0.
     */
    static long countPossibleSequences(CharSequence sequence) {
        long sequences = 1;
        for (int i = 0; i < sequence.length(); i++) {
            char character = sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(character);
            if (state == null) {
                throw new IllegalStateException("Degenerate primer contained unrecognizable character: " + character);
            }
            sequences *= state.getCanonicalStates().size();
        }
        return sequences;
    }

    /**
     * Uses only the primer's first interval and needs its "Sequence" qualifier. The 1-based
     * inclusive interval min..max becomes subSequence(min-1, max). A sequence counts when its
     * region has the primer's length and matches the whole primer exactly.
     */
    static int countMatchingSequences(SequenceAnnotation primer, SequenceAlignmentDocument alignmentDocument) {
        int match = 0;
        String primerSequence = primer.getQualifierValue("Sequence");
        for (SequenceDocument sequenceDocument : alignmentDocument.getSequences()) {
            SequenceAnnotationInterval interval = primer.getIntervals().get(0);
            CharSequence sequence = sequenceDocument.getCharSequence().subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
            if (interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                // The region is reverse-complemented for a right-to-left primer so that it reads
                // in the same orientation as the primer's sequence.
                sequence = SequenceUtilities.reverseComplement(sequence);
            }
            if (sequence.length() == primerSequence.length() && !PrimerMatchFinder.findMatches(sequence, primerSequence, 0, 0, 0, ProgressListener.EMPTY, true).isEmpty()) {
                match++;
            }
        }
        return match;
    }

    /**
     * Compares the region under the primer's first interval with the primer base by base.
     * primerSequence must be at least as long as that region.
     */
    static int countMismatches(SequenceAnnotation primer, SequenceDocument sequenceDocument) {
        SequenceCharSequence template = SequenceExtractionUtilities.extractIntervals(sequenceDocument, primer.getIntervals().get(0)).getCharSequence();
        String primerSequence = primer.getQualifierValue("Sequence");
        int count = 0;
        for (int i = 0; i < template.length(); i++) {
            NucleotideState sequenceState = Nucleotides.getState(template.charAt(i));
            NucleotideState primerState = Nucleotides.getState(primerSequence.charAt(i));
            // A gap on either side always counts as a mismatch.
            if(sequenceState == Nucleotides.GAP_STATE || primerState == Nucleotides.GAP_STATE) {
                count++;
                continue;
            }
            boolean match = false;
            // Two codes match when their canonical sets share a state. For example, R and G match
            // because R stands for A or G.
            for (State canonicalSequenceState : sequenceState.getCanonicalStates()) {
                for (State canonicalPrimerState : primerState.getCanonicalStates()) {
                    if (canonicalSequenceState.equals(canonicalPrimerState)) {
                        match = true;
                    }
                }
            }
            if(!match) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a 100%-threshold consensus that ignores gaps and end gaps but does not remove them,
     * then extracts the interval from it as a DegeneratePrimer. A document that cannot be loaded
     * throws DocumentOperationException, and a loaded non-alignment throws IllegalStateException.
     */
    static DegeneratePrimer createPrimerFromAlignment(final AnnotatedPluginDocument annotatedAlignmentDocument, final SequenceAnnotationInterval interval) throws DocumentOperationException {
        ConsensusOptions consensusOptions = new ConsensusOptions(new AnnotatedPluginDocument[]{annotatedAlignmentDocument});
        consensusOptions.setIgnoreEndGaps(true);
        consensusOptions.setValue("removeGaps", false);
        consensusOptions.setIgnoreGaps(true);
        consensusOptions.setConsensusThresholdPercent(100);

        PluginDocument alignmentPluginDocument = annotatedAlignmentDocument.getDocumentOrNull();
        if (DocumentType.isAlignment(alignmentPluginDocument)) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) alignmentPluginDocument;
            SequenceDocument consensus = ConsensusUtilities.createConsensus(alignmentDocument, consensusOptions, ProgressListener.EMPTY);
            SequenceDocument primer = SequenceExtractionUtilities.extractIntervals(consensus, interval);
            return new DegeneratePrimer(primer.getCharSequence());
        }
        else if (alignmentPluginDocument == null) {
            throw new DocumentOperationException("Could not load alignment");
        }
        throw new IllegalStateException("getPrimerThatBindsToAlignmnetRegion only operates on alignments");
    }

    /**
     * Copies ambiguity codes from template into primer at the same index, most degenerate first,
     * while the product of their degeneracies stays within maxDegeneracy. With N at 2, R at 5, Y
     * at 8 and a maximum of 8, N gives 4 and R gives 8, while Y would give 16 and is skipped.
     * template.sequence must be at least as long as primer.
     */
    static String expandDegenerate(String primer, DegeneratePrimer template, int maxDegeneracy) {
        final Map<Integer, List<AmbiguityPosition>> degenerateCountToAmbiguityPositions = new HashMap<Integer, List<AmbiguityPosition>>();
        // The buckets run from 4 down to 2, which are the canonical-state counts an ambiguity code
        // can have here.
        for (int i = 4; i >= 2; i--) {
            degenerateCountToAmbiguityPositions.put(i, new ArrayList<AmbiguityPosition>());
        }
        int length = primer.length();
        for (int i=0; i<length; i++) {
            char character = template.sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(character);
            if (state == null) {
                throw new IllegalStateException("Primer contained non nucleotide state: " + character);
            }
            if (!state.isAmbiguous()) {
                continue;
            }
            degenerateCountToAmbiguityPositions.get(state.getCanonicalStates().size()).add(new AmbiguityPosition(i, state));
        }

        int possibleSequencesSoFar = 1;

        // take the most degenerate positions first while the total stays within maxDegeneracy
        List<AmbiguityPosition> transferredPositions = new ArrayList<AmbiguityPosition>();
        for (int degeneracy = 4; degeneracy >= 2; degeneracy--) {
            List<AmbiguityPosition> positionsToExpand = degenerateCountToAmbiguityPositions.get(degeneracy);
            // Within a bucket, positions are taken left to right. A skipped position does not stop
            // later, smaller ones from fitting.
            for (AmbiguityPosition expandPosition : positionsToExpand) {
                int after = possibleSequencesSoFar * degeneracy;
                if (after <= maxDegeneracy) {
                    transferredPositions.add(expandPosition);
                    possibleSequencesSoFar = after;
                }
            }
        }
        char[] expandedPrimer = primer.toCharArray();
        for (AmbiguityPosition ambiguityPosition : transferredPositions) {
            // The code's first character replaces the primer's base, and positions that were not
            // chosen keep the primer's own base.
            expandedPrimer[ambiguityPosition.position] = ambiguityPosition.state.getCode().charAt(0);
        }
        return new String(expandedPrimer);
    }

    private static class AmbiguityPosition {
        int position;
        State state;

        private AmbiguityPosition(int position, State state) {
            this.position = position;
            this.state = state;
        }
    }

}
