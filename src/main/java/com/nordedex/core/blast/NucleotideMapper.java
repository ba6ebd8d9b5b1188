/*
 * Builds a word mapper over A, C, G and T, then lets U read as T and each IUPAC ambiguity code
 * stand for the bases it covers.
 */
package com.nordedex.core.blast;

import com.nordedex.blast.WordMapper;

public class NucleotideMapper extends WordMapper{
    public NucleotideMapper(int wordLength) {
        super("Nucleotide", wordLength, "ACGT");
        setAmbiguity('U', "T");
        setAmbiguity('R', "AG");
        setAmbiguity('Y', "CT");
        setAmbiguity('S', "CG");
        setAmbiguity('W', "AT");
        setAmbiguity('K', "GT");
        setAmbiguity('M', "AC");
        setAmbiguity('B', "CGT");
        setAmbiguity('D', "AGT");
        setAmbiguity('H', "ACT");
        setAmbiguity('V', "ACG");
        setAmbiguity('N', "ACGT");
    }
}
