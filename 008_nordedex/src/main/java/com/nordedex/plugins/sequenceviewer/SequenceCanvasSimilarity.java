/*
 * Computes, once at construction, a per-column similarity score in the range 0 to 1 for a set of
 * aligned sequences and serves it as a graph through the GraphScorer methods. Scores are mapped to
 * three colours by threshold, and whether the graph is shown is stored in the preferences under
 * one key that defaults to shown.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Color;
import java.util.prefs.Preferences;

import jebl.evolution.align.ProfileCharacter;
import jebl.evolution.align.scores.AminoAcidScores;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;

public class SequenceCanvasSimilarity implements GraphScorer {
    /**
     * One score per column of the first sequence, each clamped to 0..1.
     */
    public double[] scores;
    public Preferences preferences;

    public final Double scoreAt(int position) {
        return scores[position];
    }

    private static Color highColor = Color.GREEN.darker();
    private static Color mediumColor = new Color(255, 255, 0).darker();
    private static Color lowColor = Color.RED;

    /**
     * Uses a +1 match, -1 mismatch matrix for the sequence type, extended to score gaps, and
     * scores each column's profile against itself; rows shorter than the first sequence count as a
     * gap at the missing columns, and columns past its length are ignored.
     */
    public SequenceCanvasSimilarity(char[][] sequenceCharacters, boolean isProtein, Preferences preferences) {
        long start = System.currentTimeMillis();
        this.preferences = preferences;
        SequenceType type;
        Scores scores;
        if (isProtein) {
            type = SequenceType.AMINO_ACID;
            scores = new AminoAcidScores(1.0f, -1.0f);
        } else {
            type = SequenceType.NUCLEOTIDE;
            scores = new NucleotideScores(1.0f, -1.0f);
        }
        scores = Scores.includeGaps(scores, -1.0f, 1.0f);
        int stateCount = type.getStateCount();
        int length = sequenceCharacters[0].length;

        this.scores = new double[length];

        ProfileCharacter profileString = new ProfileCharacter(stateCount);

        for (int i = 0; i < length; ++i) {
            profileString.clear();

            for (char[] sequenceCharacter : sequenceCharacters) {
                profileString.addCharacter(i < sequenceCharacter.length ? sequenceCharacter[i] : '-', 1);
            }

            float score = ProfileCharacter.scoreSelf(profileString, scores);
            // Self-scores outside about -1 to 1 abort the computation with an exception.
            if (score < -1.1 || score > 1.1) {
                throw new RuntimeException("invalid score =" + score);
            }
            // Maps -1..1 onto 0..1, e.g. -1 gives 0, 0 gives 0.5 and 1 gives 1.
            score = (score + 1) / 2;
            if (score < 0) {
                score = 0;
            }
            if (score > 1) {
                score = 1;
            }
            this.scores[i] = score;

        }

        long end = System.currentTimeMillis();
        long diff = end - start;
        Logs.logFineSilently("took " + diff + " milliseconds to generate similarity");
    }

    public final String getName() {
        return "Similarity";
    }

    public final Color colorFor(double score) {
        Color color = highColor; // similarity was high

        // Only a fully conserved column (score of about 1) is green; 0.3 up to that is yellow,
        // e.g. 0.5, and below 0.3 is red.
        if (score < 0.99999) {
            color = mediumColor;
        }
        if (score < 0.3) {
            color = lowColor;
        }

        return color;
    }

    public final void setShown(boolean shown) {
        // The same key is read by isShown, which treats a missing value as shown.
        preferences.putBoolean("show_graph_similarity", shown);
    }

    public final boolean isShown() {
        return preferences.getBoolean("show_graph_similarity", true);
    }
}
