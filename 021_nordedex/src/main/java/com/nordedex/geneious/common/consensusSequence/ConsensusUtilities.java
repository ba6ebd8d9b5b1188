/*
 * Derives a consensus sequence from a sequence alignment one column at a time. createConsensus
 * collects the states of the rows covering each column, leaving out the reference row and trimmed
 * regions. It picks a RowWeighter for quality weighting or for end gaps and calls
 * getConsensusState. That method turns the weighted states into frequencies through
 * computeFrequencies, ranks the candidate states and merges the top ones with a StateAmbiguiser
 * until the minimum support is met. The column codes are joined, optionally stripped of gaps, and
 * wrapped in a new sequence document.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.common.EndGapsManager;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

public class ConsensusUtilities {
    private ConsensusUtilities() {}

    
    /**
     * Gives N for nucleotides and X for amino acids; any other type yields null, which
     * StateAmbiguiser's constructor replaces with the type's own unknown state.
     */
    static State getUnknownState(SequenceType sequenceType) {
        if(sequenceType.equals(SequenceType.NUCLEOTIDE)) {
            return Nucleotides.N_STATE;
        } else if(sequenceType.equals(SequenceType.AMINO_ACID)) {
            return AminoAcids.X_STATE;
        } else {
            return null;
        }
    }
    /**
     * Weights are looked up by position in the state list handed to computeFrequencies, not by
     * alignment row; ONE weights every entry equally.
     */
    public interface RowWeighter {
        RowWeighter ONE = new RowWeighter() {
            public double getWeight(int rowIndex) {
                return 1;
            }
        };

        double getWeight(int rowIndex);
    }
    /**
     * Returns each state's share of the total weight, or null when nothing was counted. An
     * ambiguous state splits its weight evenly over its canonical states: A and R (A or G) at
     * weight 1 each give A 1.5 and G 0.5 out of 2, so 0.75 and 0.25.
     */
    private static double[] computeFrequencies(List<State> states, ConsensusParameters params, RowWeighter rowWeighter) {
        double[] frequencies = new double[params.sequenceType.getStateCount()];
        double totalWeight = 0;
        int rowNumber = 0;
        for (State state : states) {
            // Under the ignore policy a gap adds neither weight nor counts, but rowNumber still
            // advances so later weights stay matched to their entries.
            if (!params.getGapPolicy().equals(ConsensusOptions.GapPolicy.ignore) || !state.isGap()) {
                // The 0.0001 floor means a zero or negative weight still counts a little toward
                // its states.
                double weight = Math.max(0.0001, rowWeighter.getWeight(rowNumber));
                totalWeight += weight;
                Set<? extends State> stateToCount;
                // Under asCanonicalState a gap is counted as itself; every other state counts
                // through its canonical set.
                if (state.isGap() && params.getGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState)) {
                    stateToCount = Collections.singleton(state);
                } else {
                    stateToCount = state.getCanonicalStates();
                }
                double stateWeight = weight / stateToCount.size();
                for (State state1 : stateToCount) {
                    frequencies[state1.getIndex()] += stateWeight;
                }
            }
            rowNumber++;
        }
        // Nothing counted, e.g. an all-gap column under the ignore policy, leaves totalWeight at
        // zero.
        if (MachineAccuracy.same(0.0, totalWeight)) {
            return null;
        }
        for (int index = 0; index < frequencies.length; index++) {
            frequencies[index] /= totalWeight;
        }
        return frequencies;
    }

    /**
     * Takes the most frequent state, then folds in the next most frequent through the ambiguiser
     * until the summed frequency reaches the minimum support; a state tied with the last one taken
     * is folded in as well. With A 0.5, G 0.3, C 0.2 and support 0.7: A gives 0.5, G is merged
     * into R for 0.8, then C stops the loop, so R is returned.
     */
    public static State getConsensusState(List<State> states, final ConsensusParameters params, RowWeighter rowWeighter) {
        //compute frequency of states
        final double[] frequencies = computeFrequencies(states, params, rowWeighter);
        if (frequencies == null) {
            // With nothing counted the column becomes a gap under asCanonicalState, otherwise N or
            // X, or null for other sequence types.
            return params.getGapPolicy().equals(ConsensusOptions.GapPolicy.asCanonicalState) ? params.sequenceType.getGapState() : getUnknownState(params.sequenceType);
        }
        // Taking 1e-6 off absorbs rounding so frequencies that sum to exactly the threshold still
        // count as enough; the result never drops below zero.
        final double minimumSupport = Math.max(0.0, params.getMinimumSupport() - 0.000001);
        //grab the minimal set of states with cumulative freq above cut-off
        Arrays.sort(params.sequenceStates, new Comparator<State>() {
            // Sorts in descending frequency; signum turns the double difference into -1, 0 or 1
            // for the int result.
            public int compare(State state1, State state2) {
                return (int) Math.signum(frequencies[state2.getIndex()] - frequencies[state1.getIndex()]);
            }
        });

        double lastFrequency = 0.0;
        double totalFrequency = 0.0;
        State consensusState = null;

        StateAmbiguiser stateAmbiguiser = params.getStateAmbiguiser();

        for (State state : params.sequenceStates) {
            double previousFrequency = lastFrequency;
            lastFrequency = frequencies[state.getIndex()];
            // The first, most frequent state is always taken whatever the support.
            if (consensusState == null) {
                consensusState = state;
                totalFrequency += lastFrequency;
            } else if (totalFrequency >= minimumSupport && lastFrequency != previousFrequency) {
                break;
            } else {
                consensusState = stateAmbiguiser.getAmbiguousState(consensusState, state);
                totalFrequency += lastFrequency;
            }
        }

        // If we've reached the end of this list of states and we still don't have
        // enough configured support for the rows then return the gap state.
        if (totalFrequency < minimumSupport) {
            // Reached when even all candidates together fall short, e.g. when the requested
            // support exceeds their summed frequency.
            consensusState = params.sequenceType.getGapState();
        }

        return consensusState;
    }

    /**
     * Positions are 1-based here, so callers pass the column plus one; an empty list gives false.
     */
    private static boolean isWithinIntervals(java.util.List<SequenceAnnotationInterval> intervals, int position) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.contains(position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if the progress listener cancels, and throws IllegalArgumentException for an
     * alignment with no sequences. The column count comes from the first row, so every row is
     * taken to have the aligned length.
     */
    public static DefaultSequenceDocument createConsensus(final SequenceAlignmentDocument alignment, final ConsensusOptions options, final ProgressListener progressListener) {
        final SequenceDocument[] sequenceDocs= alignment.getSequences().toArray(new SequenceDocument[0]);
        final int sequenceCount = sequenceDocs.length;
        final SequenceCharSequence[] sequences = new SequenceCharSequence[sequenceCount];
        int rnaSeqCount = 0;
        for (int i=0; i<sequenceDocs.length; i++) {
            sequences[i] = sequenceDocs[i].getCharSequence();
            if(sequenceDocs[i] instanceof NucleotideSequenceDocument && SequenceUtilities.isPredominantlyRna(sequences[i], -1)) {
                rnaSeqCount++;
            }
        }
        // More than half of the rows must look like RNA, e.g. 2 of 3 but not 2 of 4; then each T
        // is written as U.
        boolean isRnaAlignment = rnaSeqCount > sequenceCount/2;
        StringBuilder sb = new StringBuilder();

        boolean ignoreEndGaps = options.isIgnoreEndGaps();
        // Supplies the indices of the rows covering each column; rows it leaves out are treated
        // below as end gaps.
        EndGapsManager endGapsManager = new EndGapsManager(sequences, 100);

        final List<List<SequenceAnnotationInterval>> trimmedIntervals = new java.util.ArrayList<List<SequenceAnnotationInterval>>();
        List<SequenceAnnotationInterval> allRegions = new java.util.ArrayList<SequenceAnnotationInterval>();

        for (SequenceDocument doc : sequenceDocs) {
            java.util.List<SequenceAnnotationInterval> intervals = new java.util.ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(doc, "trimmed")) {
                intervals.addAll(annotation.getIntervals());
            }
            trimmedIntervals.add(intervals);
            allRegions.addAll(intervals);
        }

        // The merged union of every row's trimmed regions lets columns outside all of them skip
        // the per-row interval test.
        allRegions = SequenceAnnotationInterval.merge(allRegions, true);

        // Must stay before sequenceDocs[0] and sequences[0] are read; the annotation pass above is
        // harmless with zero rows.
        if(sequenceCount == 0) {
            throw new IllegalArgumentException("No sequences in alignment: " + alignment.getName());
        }
        final SequenceDocument sampleSequence = sequenceDocs[0];
        // A value of -1 means no reference, which disables trim-to-reference below.
        int referenceIndex = alignment.getContigReferenceSequenceIndex();

        final int alignedSequenceLength = sequences[0].length();
        final SequenceType sequenceType = SequenceUtilities.getSequenceType(sampleSequence);

        ConsensusParameters params = new ConsensusParameters(options, sequenceType);

        // Maps each position in states back to its alignment row so the quality weighter can find
        // the right document; it is rewritten every column.
        final int[] rowIndices = new int[sequenceCount];
        List<State> states = new ArrayList<State>(sequenceCount);
        final boolean shouldWeightByQuality = options.isConsensusWeightedByQuality();
        for(int c=0; c < alignedSequenceLength; c++) {
            // Checked once per column; a true return cancels the whole consensus.
            if(progressListener.setProgress((double)c/(double)alignedSequenceLength)) {
                return null;
            }
            int size = 0;
            states.clear();

            boolean withinRegion = isWithinIntervals(allRegions, c + 1);        // If no trim regions intervals == false

            boolean containsReference = false;
            final int[] sequencesWithResidue = endGapsManager.getSequencesCovering(c);
            for (int s : sequencesWithResidue) {
                // Let's note whether the reference sequence has a residue at this location
                if(s == referenceIndex) {
                    // The reference row is only noted and never votes.
                    containsReference = true;
                } else if (withinRegion && isWithinIntervals(trimmedIntervals.get(s), c + 1)) {       // Don't add states for sequences that have been trimmed
                } else {
                    rowIndices[size] = s;
                    size++;
                    char nucleotide = sequences[s].charAt(c);
                    State state = sequenceType.getState(nucleotide);
                    states.add(state);
                }
            }
            // With trim-to-reference on, a column the reference does not cover is written as a gap
            // without any vote.
            if(!containsReference && referenceIndex != -1 && options.isTrimToReference()) {
                sb.append("-");
                continue;
            }

            final RowWeighter rowWeighter;
            if(shouldWeightByQuality) {
                final int column = c;
                // Weights a row by its quality at this column, clamped at zero; a row without
                // qualities gives 0, which computeFrequencies raises to its floor. The cast
                // requires every row to be a NucleotideGraphSequenceDocument.
                rowWeighter = new RowWeighter() {
                    public double getWeight(int row) {
                        int rowIndex = rowIndices[row];
                        final NucleotideGraphSequenceDocument document = (NucleotideGraphSequenceDocument)sequenceDocs[rowIndex];
                        if(!document.hasSequenceQualities()) {
                            return 0;
                        }
                        return Math.max(0, document.getSequenceQuality(column));
                    }
                };
            } else {
                // Rows not covering this column; unless end gaps are ignored they become one extra
                // gap entry weighted by their number, e.g. 3 covering rows in a 5-row alignment
                // add one gap of weight 2.
                final int gapsInEndRegions = sequenceCount - sequencesWithResidue.length;
                if(!ignoreEndGaps && gapsInEndRegions != 0) {
                    // The extra entry sits right after the real states, at index size, which is
                    // how the weighter recognises it.
                    final int endGapRow = size;
                    states.add(sequenceType.getState('-'));
                    rowWeighter = new RowWeighter() {
                        public double getWeight(int rowIndex) {
                            if(rowIndex == endGapRow) {
                                return gapsInEndRegions;
                            }
                            return 1;
                        }
                    };
                } else {
                    rowWeighter = RowWeighter.ONE;
                }
            }

            String code = getConsensusState(states, params, rowWeighter).getCode();
            if(isRnaAlignment && code.equals("T")) {
                code = "U";
            }
            sb.append(code);
        }

        String seqChars = sb.toString();
        if(options.isRemoveGaps()) {
            // Runs after all columns, so columns voted as gaps and those filled by
            // trim-to-reference both disappear.
            seqChars = seqChars.replace("-", "");
        }

        String seqName = alignment.getName();
        if(seqName.equals("")) {
            // An empty alignment name is replaced before the configured suffix is appended.
            seqName = "unnamed alignment";
        }
        return SequenceUtilities.createSequenceDocument(sequenceType, seqName + options.getTextToAppendToGeneratedConsensusName(), "", seqChars, new Date());
    }
}
