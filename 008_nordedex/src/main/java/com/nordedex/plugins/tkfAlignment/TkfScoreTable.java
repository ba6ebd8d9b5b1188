package com.nordedex.plugins.tkfAlignment;

//ScoreTable implementation using the TKF probability model to score.
public abstract class TkfScoreTable extends ScoreTable {

    public TkfModelParams modelParams;

    /**
     * Params pass through setModelParams, so a subclass override also sees them here.
     */
    public TkfScoreTable(TkfModelParams modelParams) {
        this();
        setModelParams(modelParams);
    }

    /**
     * modelParams stays null until setModelParams is called.
     */
    public TkfScoreTable() {}

    public void setModelParams(TkfModelParams modelParams) {
        this.modelParams = modelParams;
    }


}
