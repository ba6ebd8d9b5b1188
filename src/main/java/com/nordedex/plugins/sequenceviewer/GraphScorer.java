package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * Represents a graph that is dynamically generated and displayed below a sequence.
 */
public interface GraphScorer {
    /**
     *
     * @param position a position in a sequence alignment
     * @return the score of the characters in each sequence at the specified position, normalized
     * to between zero and one inclusive (or null if scoring cannot be performed at this position)
     */
    Double scoreAt(int position);

    /**
     * @return the name of the graph
     */
    String getName();

    /**
     * Returns the color to use for an x-value between minimum and maximum.
     * @param interpolation number between zero and one corresponding to distance between
     *      minimum (0d) and maximum (1d)
     * @return the color to use for this x-value
     */
    Color colorFor(double interpolation);

    /**
     * ResidueBasedScorer keeps this in Preferences rather than in a field. Instances with the same
     * graph name therefore share the setting, and it outlives the object.
     */
    void setShown(boolean shown);

    boolean isShown();
}
