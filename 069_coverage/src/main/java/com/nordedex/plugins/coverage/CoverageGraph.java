/*
 * Counts, for each alignment column, how many covering sequences are not reference sequences, not
 * end gaps there and not trimmed there, and records whether reversed and non-reversed sequences
 * both appear among them; it then draws this as a bar graph above the residues. setResidues must
 * run first to store the sequences. performBackgroundCalculations then fills the coverage and
 * bothStrands arrays and the maxCoverage and anyBothStrands totals, which draw and drawScaleBar
 * read. draw averages a residue range into one bar scaled against maxCoverage and colours it
 * green, yellow or red; drawScaleBar paints the colour key and a 0-to-max axis.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.common.EndGapsManagerFast;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import jebl.util.ProgressListener;

public class CoverageGraph extends SequenceGraph {

    /**
     * Per-column count of covering sequences, sized from the first sequence's length; draw only
     * uses entries that are zero or more.
     */
    private int[] coverage;
    /**
     * Per column, true when both a reversed and a non-reversed sequence count towards that column.
     */
    private boolean[] bothStrands;
    /**
     * Largest count seen during the calculation; draw divides the average by it to scale bar
     * heights.
     */
    private int maxCoverage = 0;
    private final static Color greenColor = Color.green.darker();
    private final static Color yellowColor = Color.yellow.darker();
    private final static Color redColor = Color.red.darker();
    /**
     * Set once any column has both strands; until then every non-red bar is yellow and the strand
     * key stays hidden.
     */
    private boolean anyBothStrands = false;

    private boolean defaultVisible;

    private List<CharSequence> residues;
    private CoverageOptions options;

    public CoverageGraph(boolean defaultVisible){
        this.defaultVisible = defaultVisible;
        options = new CoverageOptions();
    }

    public String getName() {
        return "Coverage";
    }

    public String getDescription() {
        return "The number of non-gap characters at each position";
    }

    /**
     * Collapses columns startResidue..endResidue into one bar: the integer average of their counts
     * sets the height, the minimum decides red highlighting, and green needs every counted column
     * to have both strands. Example: counts 3, 4, 6 with maxCoverage 12 and height 30 give average
     * 4 and top ceil(4/12*30)=10, so the bar fills the lower 10 pixels.
     */
    public void draw(GeneiousGraphics2D g, int startResidue, int endResidue, int startX, int startY, int endX, int endY, double scaleX, int extraX1, int extraY1, int extraX2, int extraY2) {

        boolean foundBothStrands = true;
        int sum = 0;
        int length = 0;

        int minValue = Integer.MAX_VALUE;
        for (int i = startResidue; i <= endResidue; i++) {
            if (coverage[i] >= 0) {
                length++;
                foundBothStrands = foundBothStrands && bothStrands[i];
                sum += coverage[i];
                minValue = Math.min(coverage[i], minValue);
            }
        }
        // A range with no counted columns draws nothing.
        if (length == 0)
            return;

        int average = sum / length;
        int height = endY - startY;

        // getMinCoverage returns 0 when highlighting is off, and no counted value is negative, so
        // this can only be true with the option on.
        boolean forceRedraw = minValue < options.getMinCoverage();

        if(average == 0 && !forceRedraw) {
            return;  // Nothing to draw when the coverage is zero and not highlighted
        }

        int top = (int) Math.ceil((double)average / (double)maxCoverage * (double)height);
        // Keeps thin low-coverage regions visible: a red bar is at least 5 pixels tall, or half
        // the height if that is smaller.
        if(forceRedraw && top < 5) {
            top = Math.min(5, height / 2);
        }

        // Bars grow up from the bottom edge, so this is the y of the bar's upper edge.
        int bottom = startY + height - top;

        if(forceRedraw) {
            g.setColor(redColor);
        } else {
            // Green also requires anyBothStrands, so a graph with no two-strand column stays
            // yellow throughout.
            g.setColor(foundBothStrands && anyBothStrands ? greenColor : yellowColor);
        }
        g.fillRect(startX, bottom, endX - startX + 1, top);

        // Draw border between backgrounds
        g.setColor(Color.black);
        g.drawLine(startX, bottom, endX, bottom);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public boolean getDefaultVisibility() {
        return defaultVisible;
    }

    public int getApproximateCalculationWorkRequiredPerResidue() {
        return Integer.MAX_VALUE;
    }

    @Override
    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    @Override
    public void setResidues(List<CharSequence> allSequences, List<NucleotideGraph> referencedGraphs, boolean editable) {
        // Only keeps the list; all counting waits for performBackgroundCalculations, which treats
        // the first entry's length as the column count.
        this.residues = allSequences;
    }

    /**
     * For each column, asks the end-gap index which sequences span it and counts the qualifying
     * ones; a name ending in " (reversed)" marks the reverse strand, and any other name marks the
     * forward strand. Cancelling returns at once, so later columns stay at 0.
     */
    public void performBackgroundCalculations(ProgressListener progress) {
        int length = residues.get(0).length();
        coverage = new int[length];
        bothStrands = new boolean[length];

        int noOfSequences = residues.size();
        SequencePropertyRetriever sequenceProperties = getSequencePropertyRetriever();

        SequenceCharSequence[] sequences = new SequenceCharSequence[noOfSequences];
        for(int i=0; i < noOfSequences; i++) {
            sequences[i] = SequenceCharSequence.valueOf(residues.get(i));
        }
        // Built once so each column visits only the sequences that span it instead of every
        // sequence.
        EndGapsManagerFast endGaps = new EndGapsManagerFast(sequences, 256);

        for(int charIndex = 0; charIndex < length; charIndex++) {
            int thisCoverage = 0;
            boolean forward = false;
            boolean reverse = false;
            for(int seqIndex : endGaps.getSequencesCoveringArray(charIndex)) {
                SequenceCharSequence seq = sequences[seqIndex];
                if(!sequenceProperties.isReferenceSequnece(seqIndex) && !seq.isEndGap(charIndex)) {
                    if(!sequenceProperties.isTrimmed(seqIndex, charIndex)) {
                        String sequenceName = sequenceProperties.getSequenceName(seqIndex);
                        if(sequenceName.endsWith(" (reversed)")) {
                            reverse = true;
                        } else {
                            forward = true;
                        }
                        thisCoverage++;
                    }
                }
                // Checked per sequence as well as per column so a deep column still responds
                // quickly to cancelling.
                if (progress.isCanceled()) {
                    return;
                }
            }

            coverage[charIndex] = thisCoverage;
            boolean thisBothStrands = forward && reverse;
            // Never cleared inside the loop, so one two-strand column is enough to keep it true.
            if(thisBothStrands) {
                anyBothStrands = true;
            }
            bothStrands[charIndex] = thisBothStrands;

            if (thisCoverage > maxCoverage) {
                maxCoverage = thisCoverage;
            }

            if (progress.isCanceled()) {
                return;
            }
        }
    }

    /**
     * After five 2-pixel gaps, splits the width into a 22% "Strands" label, a 54% four-row key, an
     * 18% column with maxCoverage at the top and 0 at the bottom, and a scale bar in the remaining
     * space. The label and key are drawn only when anyBothStrands is set. Example: a 45-pixel area
     * gives width 35, label 7, key 18 and axis ceil(6.3)=7.
     */
    public void drawScaleBar(GeneiousGraphics2D g, int startX, int startY, int endX, int endY) {
        int x = startX;
        int y = startY;
        int height = endY - startY;
        int gap = 2;
        int width = (endX - startX) - (gap * 5);

        g.setColor(Color.black);
        int strandsLabelWidth = (int)(width * 0.22);
        if(anyBothStrands) {
            g.drawStringWithinBounds("Strands", x, y, strandsLabelWidth, height, true);
        }

        x += strandsLabelWidth + gap;
        int keyWidth = (int)(width * 0.54);
        int vGap = 1;
        // Four equal rows with 1-pixel gaps (Both label, green box, One label, yellow box); height
        // 30 gives (30-4)/4 = 6 pixels each.
        int keyHeight = (height - (vGap * 4)) / 4;

        if(anyBothStrands) {
            g.drawStringWithinBounds("Both", x, y, keyWidth, keyHeight, false);
        }

        int greenRectTop = y + keyHeight + vGap;
        if(anyBothStrands) {
            g.setColor(greenColor);
            g.fillRect(x, greenRectTop, keyWidth, keyHeight);
            g.setColor(Color.black);
            g.drawRect(x, greenRectTop, keyWidth, keyHeight);
        }

        int twoLabelTop = greenRectTop + keyHeight + (vGap * 2);
        if(anyBothStrands) {
            g.drawStringWithinBounds("One", x, twoLabelTop, keyWidth, keyHeight, false);
        }

        int yellowRectTop = twoLabelTop + keyHeight + vGap;
        if(anyBothStrands) {
            g.setColor(yellowColor);
            g.fillRect(x, yellowRectTop, keyWidth, keyHeight);
            g.setColor(Color.black);
            g.drawRect(x, yellowRectTop, keyWidth, keyHeight);
        }

        y = startY;

        x = x + keyWidth + (gap * 3);

        int axisSize = (int)Math.ceil(width * 0.18) ;

        g.setColor(Color.gray);
        String maxString = "" + maxCoverage;
        g.drawStringWithinBounds(maxString, x, y, axisSize, axisSize, false);
        g.drawStringWithinBounds("0", x, y + (height - axisSize), axisSize, axisSize, false);

        int scaleBarTop = startY;
        x = x + axisSize + gap;
        // Takes whatever width remains up to endX.
        int scaleBarWidth = (endX - startX) - (x - startX);
        g.setColor(Color.black);
        // Top and bottom ticks joined by a vertical line through the middle line up with the max
        // and 0 labels.
        g.drawLine(x, scaleBarTop, x + scaleBarWidth, scaleBarTop);
        g.drawLine(x + (scaleBarWidth / 2), scaleBarTop, x + (scaleBarWidth / 2), scaleBarTop + height);
        g.drawLine(x, scaleBarTop + height, x + scaleBarWidth, scaleBarTop + height);
    }

    public int getScaleBarWidth() {
        return 45;
    }

    public int getDefaultHeight() {
        return 30;
    }

    /**
     * A checkbox and a 0-99 spinner (default 2) placed on one row; the spinner is enabled only
     * while the checkbox is ticked and reports 0 when disabled.
     */
    private static final class CoverageOptions extends Options {
        private BooleanOption showMinCoverage;
        private IntegerOption minCoverage;

        private CoverageOptions() {
            beginAlignHorizontally(null, false);
            showMinCoverage = addBooleanOption("showMin", "Highlight coverage below", false);
            minCoverage = addIntegerOption("minCoverage", "", 2, 0, 99);
            showMinCoverage.addDependent(minCoverage, true);
            minCoverage.setDisabledValue(0);
            minCoverage.setDescription("Any region where coverage is below this threshold will be rendered in red");
            showMinCoverage.setDescription("Any region where coverage is below this threshold will be rendered in red");
            endAlignHorizontally();
        }

        public int getMinCoverage() {
            // 0 turns red highlighting off, because no count is below 0.
            return showMinCoverage.getValue() ? minCoverage.getValue() : 0;
        }

        @Override
        protected JPanel createPanel() {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(new JLabel("    "), BorderLayout.WEST);
            mainPanel.add(showMinCoverage.getComponent(), BorderLayout.CENTER);

            JSpinner spinner = (JSpinner)minCoverage.getComponent();
            // A null preferred size lets Swing size the spinner from its contents.
            spinner.setPreferredSize(null);
            mainPanel.add(spinner, BorderLayout.EAST);
            return mainPanel;
        }
    }

    @Override
    public Options getOptions() {
        return options;
    }
}
