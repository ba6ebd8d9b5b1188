package com.nordedex.plugins.tkfAlignment;

import jebl.evolution.sequences.State;

//Dynamic programming table filled row by row, keeping back pointers for the current row.
public abstract class ScoreTable {

    public Coordinate_2d[] backPointers;
    /**
     * Offsets as (row, column). An offset with row 0 is a move left within the same row, and
     * callers depend on that.
     */
    public final static Coordinate_2d[] directions = {
            new Coordinate_2d(-1, 0),
            new Coordinate_2d(-1, -1),
            new Coordinate_2d(0, -1)
    };    //up, diagonal, left

    //Allocates back pointers for that number of elements
    public void alloc(int nElements) {
        backPointers = new Coordinate_2d[nElements];
    }

    //Call this before calling fillCell the first time on each row
    public abstract void reset();

    /**
     * fillVertical receives the row index, while the other two receive the column index.
     */
    public abstract void fillVertical(int k, State state1);
    public abstract void fillDiagonal(int k, State state1, State state2);
    public abstract void fillHorizontal(int k, State state2);

    public abstract void finishColumn(int k);

    //lookups
    public abstract double cellScore(int k);

    /**
     * Row 0 is always filled horizontally, including cell (0, 0) with a null state2. Column 0 is
     * filled vertically. finishColumn runs after every cell.
     */
    public final void fillCell(int i, int j, State state1, State state2) {
        if (i == 0)
            this.fillHorizontal(j, state2);
        else if (j == 0)
            fillVertical(i, state1);
        else
            fillDiagonal(j, state1, state2);
        finishColumn(j);
    }


    /**
     * Fills one whole grid row i, from column 0 to seq2.length, into the current row of the table.
     */
    public final void fillColumn(int i, State state1, State[] seq2) {
        fillCell(i, 0, state1, null);
        for (int j = 1; j <= seq2.length; j++) {
            fillCell(i, j, state1, seq2[j-1]);
        }
    }

    public final Coordinate_2d getBackPointer(int j) {
        return backPointers[j];
    }

}
