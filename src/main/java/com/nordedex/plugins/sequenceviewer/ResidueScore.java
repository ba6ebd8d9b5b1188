package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * Represents a scale for scoring the residues in a sequence alignment.
 */
public interface ResidueScore {
    /**
     * Returns a score of a residue.
     * 
     * @param residue the residue to score
     * @return a double valued number between 0 and 1 indicating a score of the residue, or null if
     * it doesn't exist on the scale
     */
    Double scoreOf(char residue);

    /**
     * @return the name of the scale (e.g. "pI")
     */
    String getName();

    /**
     * @param defaultBright whether or not the default color scheme is "bright"
     * @return the color to be used for a residue at the low (0d) end of the scale
     */
    Color lowColor(boolean defaultBright);

    /**
     * @param defaultBright whether or not the default color scheme is "bright"
     * @return the color to be used for a residue at the high (1d) end of the scale
     */
    Color highColor(boolean defaultBright);
}
