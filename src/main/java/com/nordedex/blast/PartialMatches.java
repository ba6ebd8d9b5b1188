package com.nordedex.blast;

import com.nordedex.utilities.IntArray;

/**
 * Parallel arrays: index i in queryPositions, diagonals and sequenceIds describes one word hit
 * (the query position, the query position less the position in the hit sequence, and the hit
 * sequence).
 */
public class PartialMatches {

    public IntArray queryPositions;
    public IntArray diagonals;
    public IntArray sequenceIds;

    public PartialMatches()
    {
        queryPositions = new IntArray(5);
        diagonals = new IntArray(5);
        sequenceIds = new IntArray(5);
    }

    public final void add(int queryPosition, int diagonal, int sequenceId)
    {
        queryPositions.add(queryPosition);
        diagonals.add(diagonal);
        sequenceIds.add(sequenceId);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        for(int i = 0; i < diagonals.length; i++) {
            if(i > 0) builder.append(", ");
            builder.append("seq ").append(sequenceIds.array[i]).append(" diagonal ").append(diagonals.array[i]).append(" at ").append(queryPositions.array[i]);
        }
        return builder.append("]").toString();
    }
}
