/*
 * Colors each residue by its score from ProteinHydrophobicity, shifting from blue toward red as
 * the score rises; the bright variant uses a narrower, lighter band. The scheme takes its name
 * from the scale.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A colour scheme based on the hydrophobicity of an amino acid residue.
 */
public class ColorSchemeProteinHydrophobicity extends ColorScheme {
    public ResidueScore hydrophobicity = new ProteinHydrophobicity();
    private boolean brightVariant;
    public ColorSchemeProteinHydrophobicity(boolean brightVariant) {
        this.brightVariant = brightVariant;
    }

    @Override
    public final Color colorFor(char letter) {
        Double score;
        // Letters without a hydrophobicity score, such as U or any lowercase letter, get no color.
        if ((score = hydrophobicity.scoreOf(letter)) == null)
            return null;
        double scoreD = score;
        if (brightVariant) {
            // Scores run from 0 to 1. With score 0.5, val is 60, giving (195, 135, 195). Score 1
            // gives (255, 135, 135). In the other branch, F (score 1) gives pure red and R (score
            // 0) gives pure blue.
            int val = (int) (scoreD * 120);
            return new Color(135+val, 135, 255-val);
        }
        else {
            int val = (int) (scoreD * 255);
            return new Color(val, 0, 255-val);
        }
    }

    @Override
    public final String getName() {
        return hydrophobicity.getName();
    }
}
