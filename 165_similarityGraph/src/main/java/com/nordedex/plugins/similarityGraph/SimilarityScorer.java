/*
 * Scores an alignment fragment against a reference sequence using SequenceAlignmentStatistics,
 * with the sequence type fixed at construction. It then maps each score to one of three colours by
 * threshold.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;

import java.awt.Color;

import jebl.evolution.sequences.SequenceType;

/**
* Scorer that can handle nucleotides or protein
*
*/
final class SimilarityScorer extends  DefaultSequenceGraphFactories.SequenceAlignmentScorer {
    private static Color greenColor = Color.GREEN.darker();
    private static Color yellowColor = new Color(255,255,0).darker();
    private static Color redColor = Color.RED;
    private final SequenceType sequenceType;

    public SimilarityScorer(boolean protein) {
        sequenceType = protein ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public Double getScore(char[] referenceSequence, int[] fragment) {
        // A one-character reference whose fragment starts with 1 scores 1.0 directly, without
        // calling the statistics routine.
        if(referenceSequence.length == 1 && fragment[0] == 1) {
            return 1.0;
        }
        return SequenceAlignmentStatistics.getSimilarity(referenceSequence, fragment, sequenceType);
    }

    /**
     * The checks run in order, so the lower threshold overrides the higher one: 1.0 stays green,
     * 0.5 becomes yellow and 0.2 ends red.
     */
    public Color getColor(double similarity) {
        Color color = greenColor;
        if(similarity < 0.99999)
            color = yellowColor;
        if(similarity < 0.3)
            color = redColor;
        return color;
    }
}
