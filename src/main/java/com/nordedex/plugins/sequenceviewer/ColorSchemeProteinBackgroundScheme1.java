/*
 * Maps uppercase one-letter amino acid codes to light background colors. Most are palette entries
 * or standard colors lightened with brighter(), which is applied once or twice per hue. The
 * letters B, J, O, X and Z, and any lowercase character, fall through every test and get null.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * Background colour scheme for proteins.
 */
public class ColorSchemeProteinBackgroundScheme1 extends ColorScheme {
    @Override
    public final Color colorFor(char lcAminoAcid) {
        // Each test compares against an uppercase letter only, so a lowercase code never matches.
        if (lcAminoAcid == 'A')
            return Color.lightGray;
        if (lcAminoAcid == 'C')
            return yellow;
        if (lcAminoAcid == 'D')
            return lightRed;
        if (lcAminoAcid == 'E')
            return Color.magenta.brighter().brighter();
        if (lcAminoAcid == 'F')
            return paleGoldenrod;
        // brighter() divides each component by 0.7 and truncates: oliveDrab (107, 142, 35) becomes
        // (152, 202, 50).
        if (lcAminoAcid == 'G')
            return oliveDrab.brighter();
        // Two brighter() steps take saddleBrown (139, 69, 19) to (198, 98, 27) and then to (255,
        // 140, 38), because each component is capped at 255.
        if (lcAminoAcid == 'H')
            return saddleBrown.brighter().brighter();
        if (lcAminoAcid == 'I')
            return seaGreen.brighter();
        if (lcAminoAcid == 'K')
            return lightSkyBlue;
        if (lcAminoAcid == 'L')
            return maroon.brighter();
        if (lcAminoAcid == 'M')
            return mediumVioletRed.brighter().brighter();
        if (lcAminoAcid == 'N')
            return Color.cyan;
        if (lcAminoAcid == 'P')
            return Color.orange.brighter();
        if (lcAminoAcid == 'Q')
            return steelBlue.brighter();
        if (lcAminoAcid == 'R')
            return cadetBlue.brighter();
        if (lcAminoAcid == 'S')
            return salmon.brighter();
        if (lcAminoAcid == 'T')
            return sandyBrown.brighter();
        if (lcAminoAcid == 'U')
            return darkGoldenrod.brighter();
        if (lcAminoAcid == 'V')
            return green;
        if (lcAminoAcid == 'W')
            return Color.pink;
        if (lcAminoAcid == 'Y')
            return greenYellow;
        // Reached for B, J, O, X, Z, lowercase letters and any other character.
        return null;
    }

    @Override
    public final String getName() {
        return "Scheme 1";
    }
}
