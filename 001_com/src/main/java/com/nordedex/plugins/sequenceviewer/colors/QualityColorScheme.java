/*
 * Colors residues by sequencing quality in three bands, with thresholds read from the active
 * binning options on every call. For a given sequence it uses that sequence's quality at the
 * position and falls back to the fallback scheme's background when there are no qualities. When
 * sequenceIndex is -1 it takes the highest quality among the sequences that may cover the column.
 * Because it declares itself sequence dependent, the manager asks it per position rather than
 * through the character tables.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.awt.Color;

public class QualityColorScheme extends ColorScheme {

    private final SequenceViewerModel sequenceViewer;
    private final ColorScheme fallbackScheme;


    public QualityColorScheme(SequenceViewerModel sequenceViewer, ColorScheme fallbackScheme) {
        this.sequenceViewer = sequenceViewer;
        this.fallbackScheme = fallbackScheme;
    }

    @Override
    public boolean isSequenceDependent() {
        return true;
    }

    @Override
    public Color foregroundColorAt(int sequenceIndex, int alignmentPosition, char currentResidue) {
        // Text is black except on '.', which is light gray.
        if(currentResidue == '.') {
            return Color.lightGray;
        } else {
            return Color.black;
        }
    }

    @Override
    public Color residueColorAt(int sequenceIndex, int alignmentPosition, char currentResidue) {
        // The zoomed-out color reuses the quality band.
        return backgroundColorAt(sequenceIndex, alignmentPosition, currentResidue);
    }

    private static final Color LOW_QUALITY_COLOR = new Color(0, 100, 255);
    private static final Color MEDIUM_QUALITY_COLOR = new Color(75, 175, 255);
    private static final Color HIGH_QUALITY_COLOR = new Color(150, 250, 255);


    @Override
    public Color backgroundColorAt(int sequenceIndex, int alignmentPosition, char currentResidue) {
        // If we are dealing with a sequence, then get the quality from the sequence. Otherwise use the best
        // quality among the sequences covering this position.
        int quality = Integer.MIN_VALUE;
        if(sequenceIndex != -1) {
            // A '.' inside a sequence gets no background.
            if(currentResidue == '.') {
                return null;
            }
            NucleotideGraph graph = sequenceViewer.annotationIndex.getNucleotideGraph(sequenceIndex);
            if(graph == null || !graph.hasSequenceQualities()) {
                // Sequences with no graph or no qualities take the fallback scheme's per-character
                // background.
                return fallbackScheme.backgroundColor(currentResidue);
            } else {
                quality = graph.getSequenceQuality(alignmentPosition);
            }
        } else if(currentResidue == '-') {
            quality = Integer.MIN_VALUE;
        } else {
            // Sequences with no qualities are skipped; if none have any, quality stays at
            // MIN_VALUE and no color is returned.
            int[] potentialSequencesCoveringArray = sequenceViewer.sequenceStore.sequenceGraph.getPotentialSequencesCoveringArray(alignmentPosition);
            for (int i : potentialSequencesCoveringArray) {
                NucleotideGraph graph = sequenceViewer.annotationIndex.getNucleotideGraph(i);
                if(graph == null || !graph.hasSequenceQualities()) {
                    continue;
                }
                int currentQuality = graph.getSequenceQuality(alignmentPosition);
                if(currentQuality > quality) {
                    quality = currentQuality;
                }
            }
        }
        if(quality == Integer.MIN_VALUE) {
            return null;
        }
        // With a medium threshold of 20 and a high threshold of 40, quality 19 is low, 40 is still
        // medium because the high test is strict, and 41 is high.
        if(quality < BinningOptions.getActiveBinningOptions().getMinimumMediumQualityLevel()) {
            return LOW_QUALITY_COLOR;
        } else if(quality > BinningOptions.getActiveBinningOptions().getMinimumHighQualityLevel()) {
            return HIGH_QUALITY_COLOR;
        } else {
            return MEDIUM_QUALITY_COLOR;
        }
    }

    @Override
    public Color[] getForegroundColors() {
        return new Color[] {LOW_QUALITY_COLOR, MEDIUM_QUALITY_COLOR, HIGH_QUALITY_COLOR, HIGH_QUALITY_COLOR, null};
    }

    @Override
    public Color[] getBackgroundColors() {
        return new Color[] {Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    /**
     * Uppercase A, G, T, U and C get fixed text colors; every other character, lowercase included,
     * gets none.
     */
    @Override
    public Color foregroundColor(char ch) {
        if (ch == 'A') {
            return darkRed;
        } else if (ch == 'G') {
            return darkYellow;
        } else if (ch == 'T') {
            return darkGreen;
        } else if (ch == 'U') {
            return darkGreen;
        } else if (ch == 'C') {
            return darkBlue;
        } else {
            return null;
        }
    }

    @Override
    public Color backgroundColor(char ch) {
        // No per-character background, so table-based lookups never color the background.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Quality";
    }

    @Override
    public String getShortName() {
        return "Quality";
    }

    @Override
    public boolean needsSequenceContext() {
        return true;
    }
}
