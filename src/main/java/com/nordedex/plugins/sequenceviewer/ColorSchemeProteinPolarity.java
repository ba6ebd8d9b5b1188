/*
 * Sorts uppercase amino acid codes into four groups (polar, acidic, basic and nonpolar) and
 * returns one color per group. The constructor picks the light or dark palette shades once.
 * Letters outside these groups, including B, J, O, X, Z and lowercase letters, get null.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A colour scheme for amino acids based on polarity.
 */
public class ColorSchemeProteinPolarity extends ColorScheme {
    /**
     * Set only by the constructor from the inherited palette; colorFor only reads them.
     */
    private Color polarColor, acidicColor, basicColor, nonpolarColor;
    
    public ColorSchemeProteinPolarity(boolean brightVariant) {
        if (brightVariant) {
            polarColor = green;
            acidicColor = lightRed;
            basicColor = lightBlue;
            nonpolarColor = yellow;
        } else {
            polarColor = darkGreen;
            acidicColor = darkRed;
            basicColor = darkBlue;
            nonpolarColor = darkYellow;
            
        }
    }

    @Override
    public final Color colorFor(char letter) {
        // No letter belongs to two groups, so the order of these tests does not change the result.
        if (letter == 'C' || letter == 'N' || letter =='Q' || letter == 'S' || letter == 'T' || letter == 'U' || letter == 'Y')
            return polarColor;
        if (letter == 'D' || letter == 'E')
            return acidicColor;
        if (letter == 'H' || letter == 'K' || letter =='R')
            return basicColor;
        if (letter == 'A' || letter == 'F' || letter == 'G' || letter == 'I' ||letter =='L' || letter == 'M' || letter == 'P' || letter == 'V' || letter == 'W')
            return nonpolarColor;
        return null;
    }

    @Override
    public final String getName() {
        return "Polarity";
    }
}
