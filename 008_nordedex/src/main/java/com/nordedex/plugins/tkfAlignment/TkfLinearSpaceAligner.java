package com.nordedex.plugins.tkfAlignment;

import com.nordedex.geneious.publicapi.sequence.Sequence;

//Needs to know about model parameters.  They are set by passing them into the score table
//object that does the dynamic programming.
public class TkfLinearSpaceAligner extends LinearSpaceAligner {

    /**
     * Only a TkfScoreTable is accepted, which setModelParams relies on when it casts.
     */
    public TkfLinearSpaceAligner(Sequence seq1, Sequence seq2, TkfScoreTable scoreTable) {
        super(seq1, seq2, scoreTable);
    }

    public final void setModelParams(TkfModelParams modelParams) {
        ((TkfScoreTable) scoreTable).setModelParams(modelParams);
    }
}
