package com.nordedex.plugins.sequenceviewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Per sequence a list of several "scorers" is created which can be drawn as graphs.
 */
public class SequenceViewerGraphs {

    /** A collection of scorers for this particular sequence. */
    public List scorers = new ArrayList();
    /** the list of enabled scorers, regenerated from the list above by
     * updateEnabledScorers().
     */
    public List enabledScorers = new ArrayList();
    public SequenceCanvasPreferences preferences;


    /**
     * sequences must hold at least one row, since sequences[0] is read.
     */
    public SequenceViewerGraphs(char[][] sequences, boolean isAminoAcid,
            SequenceCanvasPreferences seqprefs) {
        this.preferences = seqprefs;
        int length = 0;
        int first = sequences[0].length;
        boolean okay = true;
        // All rows must have equal length; otherwise no scorers are created and enabledScorers
        // stays empty.
        for (char[] seq : sequences) {
            if (seq.length != first) {
                okay = false;
            }
        }
        if (!okay) {
            // graphs do not appear for unaligned sequences
            return;
        }

        // Similarity needs at least two sequences to compare.
        if (sequences.length >= 2) {
            scorers.add(new SequenceCanvasSimilarity(sequences, isAminoAcid,
                    seqprefs.prefs));
        }
        if (isAminoAcid) {
            scorers.add(new ResidueBasedScorer(sequences,
                    new ProteinHydrophobicity(),
                    seqprefs.prefs,
                    "hydrophobicity",
                    true));
            scorers.add(new ResidueBasedScorer(sequences,
                    new ProteinPI(),
                    seqprefs.prefs,
                    "pi",
                    false));
        }
        
        updateEnabledScorers();
    }


    /**
     * This method must be called when the enabled state of a scorer changes.
     * It updates the internal enabledScorers array, which can be accessed
     * directly when needed.
     */
    public final void updateEnabledScorers() {
        // A new list is built each call, so a list obtained earlier is not changed. With
        // showGraphs off, the list is empty.
        enabledScorers = new ArrayList();
        if (!preferences.showGraphs) {
            return;
        }
        for (Iterator iter = scorers.iterator(); iter.hasNext();) {
            GraphScorer scorer = (GraphScorer) iter.next();
            if (scorer.isShown()) {
                enabledScorers.add(scorer);
            }
        }
    }
    
}
