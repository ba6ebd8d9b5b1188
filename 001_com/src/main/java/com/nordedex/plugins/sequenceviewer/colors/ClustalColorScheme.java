/*
 * Nucleotide scheme with a fixed background per base: A red, G orange, C blue, and T and U sharing
 * a darker green, all with black letters. Gaps and '.' get no background, and any other code, e.g.
 * 'N', gets dark grey with white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Nucleotide color scheme as used by Clustal.
 */
public class ClustalColorScheme extends ColorScheme{

    static final Color red = Color.red;
    static final Color orange = new Color(255, 165, 0); //Orange: 255,165,0
    static final Color blue = new Color(0, 130, 255); //Blue: 0,130,255
    /**
     * Shared by T and U, so DNA and RNA bases render alike.
     */
    static final Color darkGreenShade = Color.green.darker();

    public Color foregroundColor(char c) {
        if(c == '.') return Color.lightGray;
        if( c == 'A' || c == 'G' || c == 'T' || c == 'U' || c == 'C' || c == '-') {
            return Color.black;
        }else {
            return Color.white;
        }
    }

    public Color backgroundColor(char c) {
        if(c == 'A') {
            return red;
        } else if(c == 'G') {
            return orange;
        } else if(c == 'T') {
            return darkGreenShade;
        } else if(c == 'U') {
            return darkGreenShade;
        } else if(c == 'C') {
            return blue;
        } else if(c == '-' || c == '.') {
            return null;
        } else {
            return new Color(100,100,100);
        }
    }

    public String getDisplayName() {
        return "Clustal DNA";
    }

    public String getShortName() {
        return "Clustal";
    }
}
