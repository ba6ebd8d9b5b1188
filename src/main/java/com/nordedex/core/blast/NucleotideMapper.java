package com.nordedex.core.blast;

public class NucleotideMapper extends WordMapper{
    /**
     * Codes A, C, G and T as 0 to 3, so 11-letter words give 4,194,304 codes.
     */
    public NucleotideMapper(int wordLength) {
        super("Nucleotide", wordLength, "ACGT");
    }
}
