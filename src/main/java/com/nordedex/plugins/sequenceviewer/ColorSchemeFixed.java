/*
 * Returns one color, fixed at construction, for every character, and reports the name it was
 * given.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A color scheme that always returns the same color.
 */
public class ColorSchemeFixed extends ColorScheme {
    private Color color;
    private String schemeName;

    public ColorSchemeFixed(Color color, String schemeName) {
        this.color = color;
        this.schemeName = schemeName;
    }

    /**
     * The character is ignored, so a null color given to the constructor is returned for every
     * letter.
     */
    @Override
    public final Color colorFor(char letter) {
        return color;
    }

    @Override
    public final String getName() {
        return schemeName;
    }
}
