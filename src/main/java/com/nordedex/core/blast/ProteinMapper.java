/*
 * Builds a word mapper over twenty amino acid letters, with B, Z and J each standing for two.
 */
package com.nordedex.core.blast;

import com.nordedex.blast.WordMapper;

public class ProteinMapper extends WordMapper{
    public ProteinMapper(int wordLength) {
        super("Protein", wordLength, "GAPVILFMSCTNQHYWDEKR");
        setAmbiguity('B', "DN");
        setAmbiguity('Z', "EQ");
        setAmbiguity('J', "IL");
    }
}
