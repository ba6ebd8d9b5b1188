/*
 * Per-residue value for cysteine, tyrosine and tryptophan, and 0.0 for every other state.
 */
package unnamed;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

class ExtinctionCoefficient extends AminoAcidProperty {
    ExtinctionCoefficient() {
        super("Extinction coefficient");
    }

    @Override
    double getValue(AminoAcidState state) {
        if(state == AminoAcids.C_STATE) {
            return 62.5;
        } else if(state == AminoAcids.Y_STATE) {
            return 1490.0;
        } else if(state == AminoAcids.W_STATE) {
            return 5500.0;
        }
        return 0.0;
    }

    @Override
    double adjust(double raw) {
        // Whole numbers pass unchanged. A fractional value drops 62.5, so 1552.5 becomes 1490.0.
        return ((int)raw - raw) == 0 ? raw : raw - 62.5;
    }
}
