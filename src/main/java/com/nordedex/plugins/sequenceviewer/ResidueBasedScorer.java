package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * A graph where the scores of the y-values is based on the composition of amino acid residues or
 * nucleotides in a sequence.  These graphs are computed as the average of all the sequences with
 * the same weighting for each sequence.
 */
public class ResidueBasedScorer implements GraphScorer {
    private ResidueScore residueScore;
    private char[][] sequences;
    public Color lowColor, highColor;
    /**
     * Always false, so the constructor takes the non-bright colors from the scale.
     */
    private boolean defaultBright = false;
    private Preferences preferences;
    private String prefKey;
    private boolean defaultShown;

    /**
     * Constructs a graph with a given name that displays a score based on the combination of
     * residues in the given set of sequences.
     *
     * @param sequences the sequences that we wish to score residues in
     * @param residueScore each residue will have some kind of score associated with it. This score
     * should be represented with a double valued number between 0 and 1
     * @param preferences where preferences about this graph can be saved
     * @param graphName the ID of the graph - to uniquely identify it
     * @param defaultShown the default visibility of this graph
     */
    public ResidueBasedScorer(char[][] sequences, ResidueScore residueScore, Preferences preferences, String graphName, boolean defaultShown) {
        this.sequences = sequences;
        this.residueScore = residueScore;
        this.preferences = preferences;
        // The key comes from the graph name alone, so graphs with the same name share one
        // visibility setting.
        prefKey = "show_graph_" + graphName;
        this.defaultShown = defaultShown;

        lowColor = residueScore.lowColor(defaultBright);
        highColor = residueScore.highColor(defaultBright);
    }

    /**
     * Averages over only those sequences that reach this position and have a scorable residue
     * there. Shorter sequences, gaps and unknown letters are left out of both sum and count. For
     * example, scores 0.2 and 0.6 plus one gap give 0.4. Returns null when no sequence counts,
     * including when there are no sequences.
     */
    public final Double scoreAt(int position) {
        double scoreSum = 0;
        int count = 0;
        for (char[] seq : sequences) {
            Double s;
            if (position < seq.length && (s = residueScore.scoreOf(seq[position])) != null) {
                scoreSum += s;
                count++;
            }
        }
        if (count == 0)
            return null;
        return scoreSum / count;
    }

    /**
     * @return the name of the graph - very similar to the residueScore name
     */
    public final String getName() {
        return residueScore.getName();
    }

    /**
     * Linear blend from lowColor at 0 to highColor at 1, with components truncated. Red (255, 0,
     * 0) to cyan (0, 255, 255) at 0.5 gives (127, 127, 127). Values outside 0..1 can push a
     * component out of range, and Color would throw.
     */
    public final Color colorFor(double interpolation) {
        double invInterp = 1-interpolation;
        double r = lowColor.getRed() * invInterp + highColor.getRed() * interpolation;
        double g = lowColor.getGreen() * invInterp + highColor.getGreen() * interpolation;
        double b = lowColor.getBlue() * invInterp + highColor.getBlue() * interpolation;
        return new Color((int)r, (int)g, (int)b);
    }

    public final void setShown(boolean shown) {
        preferences.putBoolean(prefKey, shown);
    }

    public final boolean isShown() {
        // Returns defaultShown until setShown has stored a value under this key.
        return preferences.getBoolean(prefKey, defaultShown);
    }
}
