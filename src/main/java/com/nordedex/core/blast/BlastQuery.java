/*
 * Holds one query sequence with its scoring matrix, extension drop-off factor, neighbourhood
 * threshold and search settings.
 */
package com.nordedex.core.blast;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

public class BlastQuery {

    public BlastQuery(String sequence, Scores scores, float extenFactor, float threshold)
    {
        this.neighbourhoodThreshold = threshold;
        this.sequence = sequence;
        this.scores = scores;
        this.extensionFactor = extenFactor;
    }

    public String sequence;
    public Scores scores = ScoresFactory.generateScores("Blosum45");
    public float extensionFactor = 0.5F;
    public long timeLimit = 5000;
    /**
     * Zero makes scoreMatches extend every hit not already covered.
     */
    public int windowSize = 0;
    public float neighbourhoodThreshold = 0.0F;
}
