/*
 * Amino acid scheme that fills each residue with its own background from the palette in
 * ColorScheme and picks a letter color to go with it. Letters are black for the 21 listed letters
 * and '-', grey for stop '*', light grey for '.', and white for anything else. Backgrounds are
 * absent for '-' and '.', black for '*', and dark grey (100,100,100) for unlisted letters such as
 * 'B' or 'X'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

final class BackgroundColorScheme extends ColorScheme {
    public Color foregroundColor(char c) {
        if(c == '.') return Color.lightGray;
        // Any letter missing from this list, e.g. 'X', gets white text, which sits on the dark
        // grey fallback from backgroundColor.
        if( c == 'A' || c == 'C' || c == 'D' || c == 'E' || c == 'F' ||
            c == 'G' || c == 'H' || c == 'I' || c == 'K' || c == 'L' ||
            c == 'M' || c == 'N' || c == 'P' || c == 'Q' || c == 'R' ||
            c == 'S' || c == 'T' || c == 'U' || c == 'V' || c == 'W' ||
            c == 'Y' || c == '-') {
            return Color.black;
        }else if(c == '*'){
            return new Color(170,170,170);
        }
        else {
            return Color.white;
        }

    }

    /**
     * Several entries lighten a palette color once or twice with Color.brighter. The null for '-'
     * and '.' means no fill, and ColorScheme.residueColor then falls back to the brightened
     * foreground.
     */
    public Color backgroundColor(char c) {
        if(c == 'A') {
            return Color.LIGHT_GRAY;
        } else if(c == 'C') {
            return yellow;
        } else if(c == 'D') {
            return rosyRed;
        } else if(c == 'E') {
            return Color.MAGENTA.brighter().brighter();
        } else if(c == 'F') {
            return khaki;
        } else if(c == 'G') {
            return olive.brighter();
        } else if(c == 'H') {
            return saddleBrown.brighter().brighter();
        } else if(c == 'I') {
            return seaGreen.brighter();
        } else if(c == 'K') {
            return lightSkyBlue;
        } else if(c == 'L') {
            return maroon.brighter();
        } else if(c == 'M') {
            return mediumVioletRed.brighter().brighter();
        } else if(c == 'N') {
            return Color.CYAN;
        } else if(c == 'P') {
            return Color.ORANGE.brighter();
        } else if(c == 'Q') {
            return steelBlue.brighter();
        } else if(c == 'R') {
            return cadetBlue.brighter();
        } else if(c == 'S') {
            return salmon.brighter();
        } else if(c == 'T') {
            return sandyBrown.brighter();
        } else if(c == 'U') {
            return darkGoldenrod.brighter();
        } else if(c == 'V') {
            return green;
        } else if(c == 'W') {
            return Color.PINK;
        } else if(c == 'Y') {
            return greenYellow;

        } else if(c == '*') {
          return Color.black;
        } else if(c == '-' || c == '.') {
            return null;
        } else {
            return new Color(100,100,100);
        }

    }

    public String getDisplayName() {
        return "Background 1";
    }
}
