/*
 * Scores amino acids by isoelectric point. residuePi holds raw pI values for twenty uppercase
 * codes, and the constructor scans A to Z once to find the lowest and highest of them. scoreOf
 * then rescales a residue's pI linearly into 0..1 between those bounds. highColor and lowColor
 * give the ends of the scale, cyan for high and red for low, at 255 or 135 intensity.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A pI scale for amino acids.
 */
public class ProteinPI implements ResidueScore {
    /**
     * With the table shown, minPi ends as 2.77 (D) and maxPi as 10.76 (R).
     */
    private double minPi, maxPi;

    public ProteinPI() {
        // These start values lie outside the table's range, so the first real pI replaces both;
        // letters with no entry are skipped.
        minPi = 1000;
        maxPi = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            Double pi;
            if ((pi = residuePi(c)) != null) {
                maxPi = Math.max(maxPi, pi);
                minPi = Math.min(minPi, pi);
            }
        }
    }

    public final String getName() {
        return "pI";
    }

    public final Color highColor(boolean defaultBright) {
        if (defaultBright)
            return new Color(0, 135, 135);
        return new Color(0, 255, 255);
    }

    public final Color lowColor(boolean defaultBright) {
        if (defaultBright)
            return new Color(135, 0, 0);
        return new Color(255, 0, 0);
    }

    /**
     * Example: K has pI 9.74, so (9.74 - 2.77) / (10.76 - 2.77) = 6.97 / 7.99, about 0.872. D maps
     * to 0 and R to 1.
     */
    public final Double scoreOf(char letter) {
        Double pi;
        // Unknown letters return the null before any arithmetic is done.
        if ((pi = residuePi(letter)) == null)
            return pi;
        // now normalize
        // we want to map minPi -> 0 and maxPi -> 1
        return (pi - minPi) / (maxPi - minPi);
    }

    /**
     * Returns raw pI values, not normalized, and null for any character outside the twenty
     * uppercase codes.
     */
    public static Double residuePi(char aminoAcid) {
        switch (aminoAcid) {
            case 'A' : return 6.00d;
            case 'R' : return 10.76d;
            case 'D' : return 2.77d;
            case 'N' : return 5.41d;
            case 'C' : return 5.05d;
            case 'Q' : return 5.65d;
            case 'E' : return 3.22d;
            case 'G' : return 5.97d;
            case 'H' : return 7.59d;
            case 'I' : return 6.02d;
            case 'L' : return 5.98d;
            case 'K' : return 9.74d;
            case 'M' : return 5.74d;
            case 'F' : return 5.48d;
            case 'P' : return 6.30d;
            case 'S' : return 5.68d;
            case 'T' : return 5.66d;
            case 'W' : return 5.89d;
            case 'Y' : return 5.66d;
            case 'V' : return 5.96d;
            default : return null;
        }
    }
}
