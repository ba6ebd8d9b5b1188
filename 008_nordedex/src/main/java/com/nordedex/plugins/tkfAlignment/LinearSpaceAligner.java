package com.nordedex.plugins.tkfAlignment;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.Sequence.Utils;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

//Implements Hirschberg's linear space alignment using subclasses of ScoreTable.
public class LinearSpaceAligner {

    //FIELDS

    public final int rowCount;
    public final int columnCount;

    public State[] states1;
    public State[] states2;
    public int seqLength1;
    public int seqLength2;

    public SequenceType type1;
    public SequenceType type2;

    //alignedLength indicates the number of defined elements in alignedChars1
    //and alignedChars2.
    public int alignedLength = 0;

    public char[] alignedChars1;
    public char[] alignedChars2;

    public ScoreTable scoreTable;


    //Pair of rows that are swapped on each row of the alignment.
    public int[] currentRow;
    public int[] previousRow;

    public ProgressListener progressListener;

    /**
     * Grid row i stands for the first i residues of seq1, and column j for the first j residues of
     * seq2. Both include an empty prefix at index 0.
     */
    public LinearSpaceAligner(Sequence seq1, Sequence seq2, ScoreTable scoreTable) {
        seqLength1 = seq1.getSequenceString().length();
        seqLength2 = seq2.getSequenceString().length();

        this.scoreTable = scoreTable;

        type1 = Utils.getSequenceType(seq1);
        states1 = type1.toStateArray(seq1.getSequenceString());
        type2 = Utils.getSequenceType(seq2);
        states2 = type2.toStateArray(seq2.getSequenceString());

        rowCount = 1 + seqLength1;
        columnCount = 1 + seqLength2;

        //Alignment length is bounded above by the sum of the two sequence lengths.
        alignedChars1 = new char[seqLength1 + seqLength2];
        alignedChars2 = new char[seqLength1 + seqLength2];

        // Back pointers and both work rows hold exactly one grid row: columns 0 to seqLength2,
        // indexed by absolute column.
        scoreTable.alloc(columnCount);

        currentRow = new int[columnCount];
        previousRow = new int[columnCount];
     }

    //HERE IS THE ALIGNMENT ALGORITHM

    private void appendAlignedPair(State st1, State st2) {
        // Only the first character of each state name is kept, one char per alignment column.
        alignedChars1[alignedLength] = st1.getName().charAt(0);
        alignedChars2[alignedLength++] = st2.getName().charAt(0);
    }

    /**
     * Corners are inclusive grid coordinates. Pairs are appended left to right, so the upper-left
     * part of the path must always be emitted before the lower-right part.
     */
    private void alignRegion(Coordinate_2d topLeft, Coordinate_2d bottomRight)  {
        Logs.b("Doing alignment " + topLeft + " -> " + bottomRight);
        int height = 1 + bottomRight.row - topLeft.row;
        int width = 1 + bottomRight.column - topLeft.column;

        // A true return from the listener stops this region without appending anything, so the
        // result is cut short.
        if (progressListener.setProgress(((double) topLeft.row) / rowCount))
            return;

        if (width == 1) {   //if seq2 is empty
            for (int i = topLeft.row + 1; i <= bottomRight.row; i++) {
                appendAlignedPair(states1[i-1], type2.getGapState());
            }
            return;
        }
        if (height == 1) {  //if seq1 is empty
            for (int j = topLeft.column + 1; j <= bottomRight.column; j++) {
                appendAlignedPair(type1.getGapState(), states2[j-1]);
            }
            return;
        }

        // Rounds down. When height is 2, this is the top row itself.
        int middleRow = (topLeft.row + bottomRight.row) / 2;

        for (int i = topLeft.row; i <= bottomRight.row; i++) {
            int irel = i - topLeft.row;  //i relative to topLeft

            scoreTable.reset();

            //Swap the rows
            int[] tmpRow = currentRow;
            // After the swap, previousRow holds the row above and currentRow is overwritten.
            currentRow = previousRow;
            previousRow = tmpRow;

            State state1 = null;
            if (irel > 0) {
                state1 = states1[i-1];
            }
            for (int j = topLeft.column; j <= bottomRight.column; j++) {
                int jrel = j - topLeft.column;   //j relative to left

                State state2 = null;
                if (jrel > 0) {
                    state2 = states2[j-1];
                }
                scoreTable.fillCell(irel, jrel, state1, state2);
                Coordinate_2d ptr = scoreTable.getBackPointer(jrel);
                // Each middle-row cell is tagged with its own column. Below that, each cell copies
                // the tag of the cell its back pointer leads to. A left move (row offset 0) reads
                // this row and already has its j-1 entry; up and diagonal moves read the row
                // above.
                if (i == middleRow) {
                    currentRow[j] = j;
                }
                else if (i > middleRow) {
                    currentRow[j] = ptr.row == 0 ? currentRow[j + ptr.column] : previousRow[j + ptr.column];
                }
            }
        }

        // The bottom-right tag is the column where the best path crosses middleRow.
        Coordinate_2d split = new Coordinate_2d(middleRow, currentRow[bottomRight.column]);

        //Special subcase of size 2 x n
        if (height == 2) {
            //the jth element (base 1) of the sequence is that part of the lower path
            //that diverges below the middle of the top path (provided there is one).
            //This corresponds to the first position in seq 2 that maps immediately to
            //the left in the back pointers.
            int jtopLeft =  currentRow[bottomRight.column];
            // The bottom row's back pointers are still in the table. A diagonal or left pointer
            // just right of the split means seq1's residue pairs with a seq2 residue.
            boolean hasTopLeft = split.column < bottomRight.column &&
                    scoreTable.getBackPointer(split.column - topLeft.column + 1).column < 0;

            for (int j = topLeft.column + 1; j <= jtopLeft; j++) {
                appendAlignedPair(type1.getGapState(), states2[j-1]);
            }
            // Otherwise seq1's single residue goes against a gap, and the rest of seq2 follows as
            // gaps in seq1.
            if (!hasTopLeft) {
                appendAlignedPair(states1[bottomRight.row-1], type2.getGapState());
                for (int j = jtopLeft + 1; j <= bottomRight.column; j++) {
                    appendAlignedPair(type1.getGapState(), states2[j-1]);
                }
                return;
            }
            else {  //hasTopLeft is true
                appendAlignedPair(states1[bottomRight.row-1], states2[jtopLeft + 1 - 1]);
                for (int j = jtopLeft + 2; j <= bottomRight.column; j++) {
                    appendAlignedPair(type1.getGapState(), states2[j - 1]);
                }
            }
        }
        else {
            // Order matters because pairs are appended. When height is 2, splitting is skipped,
            // since the lower half could be the same region again and never shrink.
            alignRegion(topLeft, split);
            alignRegion(split, bottomRight);
        }

        return;
    }


    public final String[] align(ProgressListener progressListener) {
        this.progressListener = progressListener;
        // Only the first alignedLength chars are filled in. After cancellation this is a partial
        // alignment.
        alignRegion(new Coordinate_2d(0, 0), new Coordinate_2d(seqLength1, seqLength2));
        String align1 = new String(alignedChars1, 0, alignedLength);
        String align2 = new String(alignedChars2, 0, alignedLength);
        return new String[] {align1, align2};   //array needed so we can return two things
    }


    //CODE FOR MEASURING SCORE OF AN ALIGNMENT

    public final double forwardScore(ProgressListener progressListener) {
        // Fills the whole table row by row without tracing a path. The score is the last cell of
        // the final row, or negative infinity if cancelled.
        for (int i = 0; i < rowCount; i++) {
            if (progressListener != null && progressListener.setProgress((double) i/rowCount))
                return Double.NEGATIVE_INFINITY;
            scoreTable.reset();
            State state1 = null;
            if (i > 0)
                state1 = states1[i-1];
            scoreTable.fillColumn(i, state1, states2);
        }
        return scoreTable.cellScore(columnCount - 1);
    }

    public final double score() {
        return forwardScore(null);
    }
}
