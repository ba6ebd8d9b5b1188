package unnamed;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
   A class to compute the isoelectric point of a protein sequence
*/
class IsoelectricPointCalculator {
    // A class to represent an ionizable group i.e. a D, E, C, Y, H, K or R.

    private static class IonizableGroup {
        // The amino acid state of the ionizable group (i.e. the actual D, E, C etc)
        private final AminoAcidState state;
        
        // The pKa for the ionizable group
        private final double pKa;
        
        // Whether the ionizable group is acidic or basic
        private final boolean acidic;

        private IonizableGroup(AminoAcidState state, double pKa, boolean acidic) {
            this.state = state;
            this.pKa = pKa;
            this.acidic = acidic;
        }
    }

    // The pKa values and ionization class (acidic or basic) for the ionizable groups of a protein
    private static final List<IonizableGroup> ionizableGroups = Arrays.asList(
            new IonizableGroup(AminoAcids.D_STATE, 3.9, true),
            new IonizableGroup(AminoAcids.E_STATE, 4.1, true),
            new IonizableGroup(AminoAcids.C_STATE, 8.5, true),
            new IonizableGroup(AminoAcids.Y_STATE, 10.1, true),
            new IonizableGroup(AminoAcids.H_STATE, 6.5, false),
            new IonizableGroup(AminoAcids.K_STATE, 10.8, false),
            new IonizableGroup(AminoAcids.R_STATE, 12.5, false)
    );

    // The IUPAC amino acid codes for the ambiguous codes that can represent one or more D, E, C, Y, H, K or R
    private static final List<AminoAcidState> ambiguousStates = Arrays.asList(
            AminoAcids.X_STATE,
            AminoAcids.UNKNOWN_STATE,
            AminoAcids.B_STATE,
            AminoAcids.J_STATE,
            AminoAcids.Z_STATE
    );


    /**
     * @param sequence sequence string with amino acid codes in upper case
     * @return map linking each ionizable amino acid state to a count of the number of occurrences of that amino acid in the string.
     * Ambiguous codes that can include one or more ionizable amino acids have their occurrences weighted by equally divided number
     * of possible amino acids.
     */
    private static Map<AminoAcidState, Double> countIonizableGroups(CharSequence sequence) {
        // get the number of occurrences of the ionizable amino acids
        Map<AminoAcidState, Double> occurrences = new HashMap<>();
        for (IonizableGroup group : ionizableGroups) {
            // Every ionizable state gets an entry, even with a zero count, so netCharge never
            // reads a missing key. Only upper-case codes are matched, so the caller must
            // upper-case the sequence first.
            occurrences.put(group.state, (double)CharSequenceUtilities.count(group.state.getCode().charAt(0), sequence));
        }

        // allocate the ambiguous states to possible amino acids
        for (AminoAcidState ambiguous : ambiguousStates) {
            // Each ambiguous code is spread evenly over its canonical states. For a code with 4
            // canonical states of which one is ionizable, each occurrence adds 0.25 to that state.
            double count = CharSequenceUtilities.count(ambiguous.getCode().charAt(0), sequence);
            if (count > 0) {
                //noinspection unchecked
                Set<AminoAcidState> canonicalStates = (Set<AminoAcidState>)(Set)ambiguous.getCanonicalStates();
                for (AminoAcidState canonicalState : canonicalStates) {
                    Double existing = occurrences.get(canonicalState);
                    // Canonical states that are not ionizable have no entry, and their share is
                    // dropped rather than passed on to the others.
                    if (existing != null) {
                        occurrences.put(canonicalState, existing + count/canonicalStates.size());
                    }
                }
            }
        }
        return occurrences;
    }

    /**
     * @param pKa the pKa of the ionizable group
     * @param pH the pH of the medium
     * @param numberGroups the number of ionizable groups
     * @param acidic true if the ionizable group is an acidic group
     * @return the partial charge for the ionizable group in a medium with the specified pH
     */
    private static double partialCharge(Double pKa, Double pH, Double numberGroups, Boolean acidic) {
        // This is the Henderson–Hasselbalch fraction: at pH equal to pKa the power is 0 and the
        // group carries half its charge. For D (pKa 3.9) at pH 3.9 with 2 groups, the result is
        // -1.0.
        double power = acidic ? (pKa - pH) : (pH - pKa);
        // Acidic groups go from 0 towards -numberGroups as pH rises, and basic groups go from
        // +numberGroups towards 0.
        return numberGroups / (1.0 + Math.pow(10, power)) * (acidic ? -1 : 1);
    }

    /**
     * @param occurrences map linking ionizable amino acid states to weightings
     * @param medianPH pH of medium
     * @return net charge of a protein containing specified counts of ionizable amino acid state in a medium with the specified pH
     * including the N and C terminal ionizable groups.
     */
    private static double netCharge(Map<AminoAcidState, Double> occurrences, double medianPH) {
        double charge = 0;

        // Add the partial charges for each of the ionizable groups
        for (IonizableGroup group : ionizableGroups) {
            charge += partialCharge(group.pKa, medianPH, occurrences.get(group.state), group.acidic);
        }
        // add the partial charges for the N and C terminus
        charge += partialCharge(3.6, medianPH, 1.0, true);
        // One acidic terminus (pKa 3.6) and one basic terminus (pKa 8.6) are counted once per
        // sequence, whatever its length.
        charge += partialCharge(8.6, medianPH, 1.0, false);
        return charge;
    }

    /**
     * @param occurrences the number of occurrences of the ionizable amino acids
     * @return the isoelectric point for a protein with the specified frequencies of ionizable amino acids, found by
     * bisection between pH 0 and 14.
     */
    private static double findIsoelectricPoint(Map<AminoAcidState, Double> occurrences) {
        double lowPH = 0;
        double highPH = 14;
        while (Math.abs(highPH - lowPH) > 0.0001) {
            double pH = (lowPH + highPH)/2;
            double charge = netCharge(occurrences, pH);
            // Net charge falls as pH rises, so a negative charge means the isoelectric point lies
            // below this pH.
            if (charge < 0) {
                highPH = pH;
            } else if (charge > 0) {
                lowPH = pH;
            }
        }
        // The interval halves 18 times: 14/2^17 is still above 0.0001 and 14/2^18 is not. If the
        // charge keeps one sign across 0–14, the result converges to that end.
        return (highPH + lowPH)/2;
    }

    /**
     * @param alignment the alignment containing the protein
     * @param progressListener the progress listener for the operation; 0 is returned if it is canceled
     * @return the sum over the aligned regions of the mean isoelectric point of the protein sequences in each region
     */
    static double calculateIsoelectricPoint(AlignmentData.Alignment alignment, ProgressListener progressListener) {
        if (alignment.sequenceType != SequenceType.AMINO_ACID) {
            throw new IllegalArgumentException("Isoelectric point can only be calculated for proteins");
        }

        double total = 0;
        for (IntervalMapping mapping : alignment.mappings) {
            // The divisor counts every sequence in the mapping, including any skipped below
            // because the interval lies past its end.
            int numberSequences = mapping.getSequenceIds().getLength();
            for (Integer sequenceNumber : mapping.getSequenceIds()) {
                if (progressListener.isCanceled()) {
                    // A cancel discards the partial total.
                    return 0.0;
                }
                int start = mapping.getInterval().getMin();
                int end = mapping.getInterval().getMaxInclusive();
                CharSequence sequence = alignment.getSequence(sequenceNumber);
                // Sequences can be shorter than the interval, so the end is clamped to the last
                // index. If start > end, nothing is added.
                end = Math.min(end, sequence.length()-1);
                if (start <= end) {
                    // Upper-casing is required because countIonizableGroups matches upper-case
                    // codes only.
                    sequence = sequence.subSequence(start, end+1).toString().toUpperCase();
                    double pi = findIsoelectricPoint(countIonizableGroups(sequence));
                    // Each mapping adds its mean, and mappings are summed, not averaged: sequences
                    // with pI 6 and 8 in one mapping add 7.
                    total += pi/numberSequences;
                }
            }
        }
        return total;
    }
}
