package com.nordedex.core.blast;

import com.nordedex.utilities.IntArray;

import java.util.ArrayList;

/**
 * Parallel arrays: index i in positions and in diagonals describes one hit.
 */
public class PartialMatches {

    public IntArray positions;
    public IntArray diagonals;

    public PartialMatches()
    {
        new ArrayList();
        positions = new IntArray(5);
        diagonals = new IntArray(5);
    }

    public final void add(int position, int diagonal)
    {
        positions.add(position);
        diagonals.add(diagonal);
    }
}
