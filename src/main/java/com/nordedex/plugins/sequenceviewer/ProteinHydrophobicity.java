/*
 * Holds a fixed hydrophobicity table for twenty uppercase amino acid codes, already scaled to 0..1
 * with F at 1 and R at 0. It also supplies the end colors for drawing the scale: red for high
 * scores and cyan for low.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A hydrophobicity scale for amino acids.
 */
public class ProteinHydrophobicity implements ResidueScore {
    public final String getName() {
        return "Hydrophobicity";
    }
    
    /**
     * The true flag gives the 135-level shade and false gives full 255 intensity.
     */
    public final Color highColor(boolean defaultBright) {
        if (defaultBright)
            return new Color(135, 0, 0);
        return new Color(255, 0, 0);
    }
    
    public final Color lowColor(boolean defaultBright) {
        if (defaultBright)
            return new Color(0, 135, 135);
        return new Color(0, 255, 255);
    }
    
    public final Double scoreOf(char aminoAcid) {
        switch (aminoAcid) {
            case 'A' : return 0.616;
            case 'R' : return 0d;
            case 'D' : return 0.028;
            case 'N' : return 0.236;
            case 'C' : return 0.680;
            case 'Q' : return 0.251;
            case 'E' : return 0.043;
            case 'G' : return 0.501;
            case 'H' : return 0.165;
            case 'I' : return 0.943;
            case 'L' : return 0.943;
            case 'K' : return 0.283;
            case 'M' : return 0.738;
            case 'F' : return 1d;
            case 'P' : return 0.711;
            case 'S' : return 0.359;
            case 'T' : return 0.450;
            case 'W' : return 0.878;
            case 'Y' : return 0.880;
            case 'V' : return 0.825;
            default : return null;
        }
    }
}
