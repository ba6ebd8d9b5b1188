/*
 * MacClade amino acid scheme: a fixed RGB background per residue letter. Letters are black on most
 * residues, grey on 'L' and on stops, white on unlisted codes, and light grey for '.'. '-' and '.'
 * get no background, '*' gets black, and any other character, including 'U', gets dark grey
 * (100,100,100).
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * An amino acid color scheme as used by MacClade
 */
public class MacCladeColorScheme extends ColorScheme{
    public Color foregroundColor(char c) {
        if(c == '.') return Color.lightGray;
        // 'U' is listed here and so gets black text, while backgroundColor has no 'U' case and
        // gives it the dark grey fallback.
        if( c == 'A' || c == 'C' || c == 'D' || c == 'E' || c == 'F' ||
            c == 'G' || c == 'H' || c == 'I' || c == 'K' || c == 'M' ||
            c == 'N' || c == 'P' || c == 'Q' || c == 'R' || c == 'S' ||
            c == 'T' || c == 'U' || c == 'V' || c == 'W' || c == 'Y' ||
            c == '-') {
            return Color.black;
        }else if(c == '*' || c=='L'){
            return new Color(170,170,170);
        }
         else {
            return Color.white;
        }

    }

    public Color backgroundColor(char c) {
        if(c == 'A') {
            return new Color(130,233,255);
        } else if(c == 'C') {
            return new Color(255,171,255);
        } else if(c == 'D') {
            return new Color(174,168,118);
        } else if(c == 'E') {
            return new Color(191,185,136);
        } else if(c == 'F') {
            return new Color(148,182,255);
        } else if(c == 'G') {
            return new Color(227,6,176);
        } else if(c == 'H') {
            return new Color(185,20,255);
        } else if(c == 'I') {
            return new Color(79,155,255);
        } else if(c == 'K') {
            return new Color(167,13,227);
        } else if(c == 'L') {
            return new Color(0,18,184);
        } else if(c == 'M') {
            return new Color(94,181,181);
        } else if(c == 'N') {
            return new Color(255,0,12);
        } else if(c == 'P') {
            return new Color(20,184,110);
        } else if(c == 'Q') {
            return new Color(194,1,5);
        } else if(c == 'R') {
            return new Color(214,138,255);
        } else if(c == 'S') {
            return new Color(255,223,10);
        } else if(c == 'T') {
            return new Color(176,21,26);
        } else if(c == 'V') {
            // V and W share the same green.
            return new Color(21,255,17);
        } else if(c == 'W') {
            return new Color(21,255,17);
        } else if(c == 'Y') {
            return new Color(235,144,134);
        } else if(c == '*') {
            return Color.black;
        } else if(c == '-' || c == '.') {
            return null;
        } else {
            return new Color(100,100,100);
        }

    }

    public String getDisplayName() {
        return "MacClade Protein";
    }

    public String getShortName() {
        return "MacClade";
    }
}
