/*
 * Maps the four uppercase DNA bases to light shades drawn behind each letter; any other character,
 * lowercase included, gets null.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * The background colors to use for a DNA sequence.
 */
public class ColorSchemeDNABackgroundScheme1 extends ColorScheme{
    @Override
    public final Color colorFor(char base) {
        if (base == 'A')
            return lightRed;
        if (base == 'G')
            return yellow;
        if (base == 'T')
            return green;
        if (base == 'C')
            return lightBlue;
        return null;
    }

    @Override
    public final String getName() {
        return "Scheme 1";
    }
}
