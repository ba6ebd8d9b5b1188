/*
 * Gives the letter colors for uppercase DNA bases, using darker versions of the hues the DNA
 * background scheme uses; other characters get null.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * The foreground (bases) colors to use for a DNA sequence.
 */
public class ColorSchemeDNAForegroundScheme1 extends ColorScheme {
    @Override
    public final Color colorFor(char base) {
        if (base == 'A')
            return darkRed;
        if (base == 'G')
            return darkYellow;
        if (base == 'T')
            return darkGreen;
        if (base == 'C')
            return darkBlue;
        return null;
    }

    @Override
    public final String getName() {
        return "Scheme 1";
    }
}
