package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * The foreground text colours for a protein sequence.
 */
public class ColorSchemeProteinForegroundScheme1 extends ColorScheme {
    @Override
    public final Color colorFor(char lcAminoAcid) {
        if (lcAminoAcid == 'A')
            return Color.black;
        if (lcAminoAcid == 'C')
            return darkYellow;
        if (lcAminoAcid == 'D')
            return darkRed;
        if (lcAminoAcid == 'E')
            return Color.magenta;
        if (lcAminoAcid == 'F')
            return Color.darkGray;
        if (lcAminoAcid == 'G')
            return oliveDrab;
        if (lcAminoAcid == 'H')
            return saddleBrown;
        if (lcAminoAcid == 'I')
            return seaGreen;
        if (lcAminoAcid == 'K')
            return Color.blue;
        if (lcAminoAcid == 'L')
            return maroon;
        if (lcAminoAcid == 'M')
            return mediumVioletRed;
        // darker() multiplies each component by 0.7 and truncates, so cyan (0, 255, 255) becomes
        // (0, 178, 178).
        if (lcAminoAcid == 'N')
            return Color.cyan.darker();
        if (lcAminoAcid == 'P')
            return Color.orange;
        if (lcAminoAcid == 'Q')
            return steelBlue;
        if (lcAminoAcid == 'R')
            return cadetBlue;
        if (lcAminoAcid == 'S')
            return salmon;
        if (lcAminoAcid == 'T')
            return sandyBrown;
        if (lcAminoAcid == 'U')
            return darkGoldenrod;
        if (lcAminoAcid == 'V')
            return darkGreen;
        // pink (255, 175, 175) darkened becomes (178, 122, 122).
        if (lcAminoAcid == 'W')
            return Color.pink.darker();
        if (lcAminoAcid == 'Y')
            return deepGreen;
        // B, J, O, X, Z and lowercase letters have no text color here.
        return null;
    }

    @Override
    public final String getName() {
        return "Scheme 1";
    }
}
