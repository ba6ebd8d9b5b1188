/*
 * Colors amino acids by their hydrophobicity value from ProteinProperties, on a blue-to-red
 * gradient or, when alternate is set, a paler blue-to-red one. Letters are white, except for gaps,
 * stops and '.'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.ProteinProperties;

import java.awt.Color;

/**
 * Colors residues on a gradient according to their hydrophobicity.
 */
final class HydrophobicityColorScheme extends ColorScheme {
    

    private boolean alternateGradient;
    public HydrophobicityColorScheme(boolean alternate){
        alternateGradient = alternate;
    }
    public Color backgroundColor(char c) {
        // Characters with no hydrophobicity value, other than '-', '.' and '*', get dark grey.
        Double scale = ProteinProperties.getHydrophobicity(c);
        if(c=='-' || c == '.') return null;
        if(c=='*') return Color.black;
        if(scale == null) return new Color(100,100,100);
        double value = scale.doubleValue();
        if(alternateGradient){
            // A value of 0.5 gives lumin 60 and Color(195,135,195). Values from 0 to 1 keep every
            // component inside 0..255; beyond that the Color constructor throws.
            int lumin = (int)(value*120);
            return new Color(135+lumin,135,255-lumin);
        }
        // A value of 0.5 gives disp 127 and Color(127,0,128). 0 is pure blue and 1 pure red, and
        // values outside 0..1 push a component out of range.
        int disp = (int)(value*255);
        return new Color(disp,0,255- disp);
    }

    public Color foregroundColor(char c) {
        if(c == '.') return Color.lightGray;
        if(c=='*') return new Color(170,170,170);
        if(c=='-') return Color.BLACK;
        return Color.WHITE;
    }

    public String getDisplayName() {
        return "Hydrophobicity";
    }

    public String getShortName(){
        return getDisplayName();
    }
}
