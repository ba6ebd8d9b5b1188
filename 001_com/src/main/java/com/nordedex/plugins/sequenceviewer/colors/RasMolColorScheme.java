/*
 * RasMol amino acid scheme: each residue letter gets a fixed RGB background, with several letters
 * sharing one, and black text on all listed letters and gaps. Stops are black with grey text, and
 * '.' has light grey text and no fill. '-' has no fill, and unlisted characters get dark grey with
 * white text.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import java.awt.Color;

/**
 * Amino acid color scheme used in RasMol.
 */
class RasMolColorScheme extends ColorScheme {
    
    public Color foregroundColor(char c) {
        if(c == '.') return Color.lightGray;
        // 'U' gets black text here but, having no case in backgroundColor, sits on the dark grey
        // fallback.
        if( c == 'A' || c == 'C' || c == 'D' || c == 'E' || c == 'F' ||
            c == 'G' || c == 'H' || c == 'I' || c == 'K' || c == 'L' ||
            c == 'M' || c == 'N' || c == 'P' || c == 'Q' || c == 'R' ||
            c == 'S' || c == 'T' || c == 'U' || c == 'V' || c == 'W' ||
            c == 'Y' || c == '-') {
            return Color.black;
        } else if(c == '*') {
            return new Color(170,170,170);
        } else {
            return Color.white;
        }
    }

    public Color backgroundColor(char c) {
        // Shared backgrounds group residues: D and E, I, L and V, K and R, N and Q, S and T, F and
        // Y, and C and M each use one color.
        if(c == 'A') {
            return new Color(200,200,200);
        } else if(c == 'C') {
            return new Color(230,230,0);
        } else if(c == 'D') {
            return new Color(230,10,10);
        } else if(c == 'E') {
            return new Color(230,10,10);
        } else if(c == 'F') {
            return new Color(50,50,170);
        } else if(c == 'G') {
            return new Color(235,235,235);
        } else if(c == 'H') {
            return new Color(130,130,210);
        } else if(c == 'I') {
            return new Color(15,130,15);
        } else if(c == 'K') {
            return new Color(20,90,255);
        } else if(c == 'L') {
            return new Color(15,130,15);
        } else if(c == 'M') {
            return new Color(230,230,0);
        } else if(c == 'N') {
            return new Color(0,220,220);
        } else if(c == 'P') {
            return new Color(220,150,130);
        } else if(c == 'Q') {
            return new Color(0,220,220);
        } else if(c == 'R') {
            return new Color(20,90,255);
        } else if(c == 'S') {
            return new Color(250,150,0);
        } else if(c == 'T') {
            return new Color(250,150,0);
        } else if(c == 'V') {
            return new Color(15,130,15);
        } else if(c == 'W') {
            return new Color(180,90,180);
        } else if(c == 'Y') {
            return new Color(50,50,170);
        } else if(c == '*') {
            return Color.black;
        } else if(c == '-' || c == '.') {
            return null;
        } else {
            return new Color(100,100,100);
        }
    }

    public String getDisplayName() {
        return "RasMol background";
    }

    public String getShortName() {
        return "RasMol";
    }
}
