/*
 * Gathers sequence statistics as labelled HTML text rows in an ordered map and shows them in a
 * read-only text pane in the "Statistics" section, under a title label with length, progress and
 * pairwise identity. Callers pass each statistic to a setter, which overwrites only its own keys,
 * then call updateDisplay to rebuild the pane's text from the map. Most setters return without
 * change on null input. Several show a grey "(Pro only)" placeholder instead of a value when
 * License.isProVersion() is false. setFrequencies builds a monospaced table of state counts and
 * percentages, with an extra GC row when nucleotide GC or AT states are present.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BorderLayout;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.math.MachineAccuracy;

/**
 * Contains all the UI code for the Statistics panel
 */
public class SequenceStatisticsPanel {
    private final SequenceViewerModel viewer;
    /**
     * Stays -1 until setPairwiseIdentity receives a non-null value; updateStatisticsTitle formats
     * it in sequence-set mode.
     */
    private double pairwiseIdentity = -1;
    private int sequenceLength;
    /**
     * A LinkedHashMap keeps keys in first-insertion order, and putting an existing key again keeps
     * its place, so rows render in the order they were first set.
     */
    Map<String, String> summaryText = new LinkedHashMap<String, String>();
    private boolean calculating;
    /**
     * Starts true, and updateDisplay clears it with getAndSet(false), so only the first display
     * schedules a revalidate; nothing shown sets it back to true.
     */
    private AtomicBoolean needsRevalidate = new AtomicBoolean(true);
    private GTextPane textPane;
    private GLabel titleLabel;
    JPanel panel;

    public SequenceStatisticsPanel(SequenceViewerModel viewer, ExpandableOptions options) {
        this.viewer = viewer;
        initComponents(options);
    }

    private void initComponents(ExpandableOptions options) {
        textPane = new GTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setOpaque(false);

        textPane.setBorder(new EmptyBorder(0, 5, 0, 0));
        textPane.setText("");

        titleLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(titleLabel);

        // Scrollbars are never shown; the pane only hosts the text.
        JScrollPane pane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(null);

        // With its wheel listeners removed, the scroll pane no longer takes wheel events, so Swing
        // passes them to the nearest ancestor that listens.
        MouseWheelListener[] mouseWheelListeners = pane.getMouseWheelListeners();
        for (MouseWheelListener listener : mouseWheelListeners) {
            pane.removeMouseWheelListener(listener);
        }

        panel = new JPanel(new BorderLayout());
        panel.add(pane, BorderLayout.CENTER);
        // The title label is the section header; updateStatisticsTitle rewrites its text.
        options.addOption("statistics", "Statistics", this.panel, titleLabel, false);
    }

    public void setIdenticalSites(Integer size, Double fractionIdentical) {
        if (fractionIdentical == null) return;
        // The fraction is printed as is with a percent sign, e.g. size 1234 and 98.76 give
        // "Identical Sites: 1,234 (98.8%)".
        String summaryText = String.format("Identical Sites: %,d", size) + " (" + formatPercent(fractionIdentical) + ")";
        this.summaryText.put("percentIdentical", summaryText);
    }

    public void setPairwiseIdentity(Double identity) {
        if (identity == null) return;
        this.pairwiseIdentity = identity;
        String identityString = "Pairwise % Identity: " + formatPercent(identity);
        this.summaryText.put("pairwiseIdentity", identityString);

    }

    public void setLength(int length) {
        // Also kept for the title label, which shows it outside calculating mode.
        this.sequenceLength = length;
        this.summaryText.put("length", "Length: " + StringUtilities.commaFormat(length));
    }

    public void setLengthStats(Integer size, Double mean, Double stdDev, Integer min, Integer max) {
        if (size == null) return;
        String entity = viewer.isSequenceSetMode() ? "Ungapped length" : "Length";
        String type = viewer.hasSequenceGraph() ? "read" : "sequence";
        String textTitle = entity + "s:";
        String meanString = "-";
        String variationString = "-";
        String minString = "-";
        String maxString = "-";
        // Without Pro only the title changes and the rows keep "-". Size above 1 fills every row.
        // Size 1 puts mean.intValue() in the title. Size 0 leaves a plain title such as "Lengths:"
        // with dashes.
        if (!License.isProVersion()) {
            textTitle = "Read Lengths <font color=gray>(Pro only)</font>:";
        }
        else if (size > 1) {
            // For example, entity "Length", size 3 and type "read" give "Lengths of 3 reads:".
            textTitle = String.format("%ss of %,d %ss:", entity, size, type);
            meanString = String.format("%1.1f", mean);
            variationString = String.format("%1.1f", stdDev);
            minString = "" + min;
            maxString = "" + max;
        }
        else if (size == 1) {
            // Single length
            textTitle = String.format("%s of %s: %,d",entity, type, mean.intValue());
        }
        // An empty value renders as a blank line, because updateDisplay ends each value with a
        // newline.
        summaryText.put("lengthSpace", "");
        this.summaryText.put("lengthTitle", textTitle);
        putSummaryRows("length", meanString, variationString, minString, maxString);
    }

    /**
     * Writes two keys, prefix + "MeanSd" and prefix + "MinMax", so each caller's block overwrites
     * only its own rows.
     */
    private void putSummaryRows(String prefix, String meanString, String variationString, String minString, String maxString) {
        this.summaryText.put(prefix + "MeanSd", "  Mean: " + meanString + "       Std Dev: " + variationString);
        this.summaryText.put(prefix + "MinMax", "  Minimum: " + minString + "    Maximum: " + maxString);
    }

    public void setCoverageStats(Integer size, Double mean, Double stdDev, Integer min, Integer max) {
        if (size == null) return;
        String textTitle = "Coverage:";
        String meanString = "-";
        String variationString = "-";
        String minString = "-";
        String maxString = "-";
        if (!License.isProVersion()) {
            textTitle = "Coverage <font color=gray>(Pro only)</font>:";
        }
        else {
            if (size > 1) {
                // Same cases as setLengthStats, e.g. size 2500 gives "Coverage of 2,500 bases:".
                textTitle = String.format("Coverage of %,d bases:", size);
                meanString = String.format("%1.1f", mean);
                variationString = String.format("%1.1f", stdDev);
                minString = "" + min;
                maxString = "" + max;
            }
            else if (size == 1) {
                // Single length
                textTitle = "Coverage of base: " + mean.intValue();
            }
        }
        summaryText.put("coverageSpace", "");
        this.summaryText.put("coverageTitle", textTitle);
        putSummaryRows("coverage", meanString, variationString, minString, maxString);
    }

    public void setNumberOfSequences(int numberOfSequences) {
        // Written only when more than one alignment exists; otherwise any earlier entry under this
        // key is left as it was.
        if (viewer.getAlignmentCount() > 1) this.summaryText.put("numberOfSequences", "Sequences: " + StringUtilities.commaFormat(numberOfSequences));
    }

    public void setIsoelectricPoint(Double pI, boolean oneSequence) {
        if (pI == null) return;
        this.summaryText.put("pI", "Isoelectric point"+(oneSequence?"":" (mean)")+": " + String.format("%1.2f", pI));
    }

    public void setMolecularWeight(Double mW, boolean oneSequence) {
        if (mW == null) return;
        // Above 1000 it switches to kDa with three decimals, e.g. 12345.6 gives "12.346 kDa",
        // while 850 gives "850.0 Da".
        String summaryText = mW > 1000 ? String.format("%1.3f", mW / 1000) + " kDa" : String.format("%1.1f", mW) + " Da";
        this.summaryText.put("molecularWeight", "Molecular weight"+(oneSequence?"":" (mean)")+": " + summaryText);
    }

    public void setExtinctionCoefficient(Double eC, boolean oneSequence) {
        if (eC == null) return;
        String eCText = "Extinction Coefficient" +(oneSequence?"":" (mean)") + ": ";
        if (!License.isProVersion()) {
            eCText += "<font color=gray>(Pro only)</font>";
        }
        else {
            // Rounded to the nearest whole number with grouping, e.g. 41940.4 gives "41,940".
            DecimalFormat coefficientFormat = new DecimalFormat(",##0");
            long coefficientLong = Math.round(eC);
            eCText += coefficientFormat.format(coefficientLong);
        }
        this.summaryText.put("extinctionCoefficient", eCText);
    }



    public void setMeanConfidence(Double meanCalledConfidence, Double meanConfidence, boolean oneSequence) {
        if (meanCalledConfidence == null) return;
        // A called confidence of exactly 0 falls back to the overall mean; the two values are then
        // identical for the "incl. trim" comparison below.
        if (meanCalledConfidence == 0) {
            meanCalledConfidence = meanConfidence;
        }
        String textSpec = "Confidence" + (oneSequence ? "" : " Mean") + ": ";
        String outputString;
        if (!License.isProVersion()) {
            outputString = textSpec + "<font color=gray>(Pro only)</font>";
        }
        else {
            outputString = textSpec + String.format("%1.1f", meanCalledConfidence);
            if (!MachineAccuracy.same(meanCalledConfidence, meanConfidence)) {
                outputString += "<font color=#696969>  (" + String.format("%1.1f", meanConfidence) + " incl. trim)</font>";
            }
        }
        this.summaryText.put("meanConfidence", outputString);
    }

    public void setExpectedErrors(Double eErrors, Double eErrorsTrim) {
        if (eErrors == null) return;
        // Same fallback as setMeanConfidence: exactly 0 is replaced by the trimmed figure before
        // the values are compared.
        if (eErrors == 0) {
            eErrors = eErrorsTrim;
        }
        String eErrorsText = "Expected Errors: ";
        String outputString;
        if (!License.isProVersion()) {
            outputString = eErrorsText + "<font color=gray>(Pro only)</font>";
        }
        else {
            outputString = eErrorsText + String.format("%1.2f", eErrors);
            if (!MachineAccuracy.same(eErrors, eErrorsTrim)) {
                outputString += "<font color=#696969>  (" + String.format("%1.2f", eErrorsTrim) + " incl. trim)</font>";
            }
        }
        this.summaryText.put("expectedErrors", outputString);
    }

    /**
     * Only the title is refreshed here; the body text waits for updateDisplay.
     */
    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        updateStatisticsTitle();
    }

    public void setFrequencies(Map<State, Integer> frequencies, boolean isConsensus, boolean group) {
        // Blank spacer row above the frequency table.
        summaryText.put("frequenciesGap", "");
        StringBuilder frequenciesSB = new StringBuilder();
        long sum = 0;
        long nonGapSum = 0;
        long nonAmbigSum = 0;
        long gcSum = 0;
        long atgcSum = 0;
        // sum counts all states, nonGapSum excludes gaps, nonAmbigSum also excludes ambiguous
        // states. For nucleotide states, gcSum counts GC and atgcSum counts GC plus AT; the
        // continue skips the AT check for GC states.
        for (Map.Entry<State, Integer> stateEntry : frequencies.entrySet()) {
            int stateCount = stateEntry.getValue();
            sum += stateCount;
            if (!stateEntry.getKey().isGap()) {
                nonGapSum += stateCount;
                if (!stateEntry.getKey().isAmbiguous()) {
                    nonAmbigSum += stateCount;
                    if (stateEntry.getKey() instanceof NucleotideState) {
                        if (Nucleotides.isGCstate(stateEntry.getKey())) {
                            gcSum += stateCount;
                            atgcSum += stateCount;
                            continue;
                        }
                        if (Nucleotides.isATstate(stateEntry.getKey())) {
                            atgcSum += stateCount;
                        }
                    }
                }
            }
        }
        if (sum > 0) {
            frequenciesSB.append("");

            // One header row, one row per state, and a final GC row only when atgcSum is positive;
            // for example, five states plus GC make seven rows.
            String[] strings = new String[frequencies.size() + (atgcSum > 0 ? 1 : 0) + 1];
            int i = 0;
            String blank = "<b></b>";
            strings[i++] = blank;
            for (Map.Entry<State, Integer> stateEntry : frequencies.entrySet()) {
                State state = stateEntry.getKey();
                strings[i++] = "<b>" + state + "</b>: ";
            }
            if (atgcSum > 0) {
                strings[strings.length - 1] = "<b>GC</b>: "; // len==..-1 so no ArrayOutOfBoundsException
            }
            // padWithSpaces is applied to all rows each time before the next column is appended.
            StringDimensionUtilities.padWithSpaces(strings);
            strings[0] += "Freq ";

            i = 1;
            for (Map.Entry<State, Integer> stateEntry : frequencies.entrySet()) {
                strings[i++] += (String.format("%,d ", stateEntry.getValue()));
            }
            if (atgcSum > 0) {
                strings[strings.length - 1] += (String.format("%,d ", gcSum));
            }
            StringDimensionUtilities.padWithSpaces(strings);

            // True when ambiguous states make up at least 0.1% of non-gap counts and some
            // unambiguous count exists; e.g. 3 ambiguous in 2000 non-gap gives 0.0015. With no
            // non-gap counts the ratio is NaN and the comparison is false.
            boolean isApproximate = ((double) (nonGapSum - nonAmbigSum) / (double) nonGapSum) >= 0.001 && nonAmbigSum > 0;

            if (!group) {
                strings[0] += "   % ";
            } else if (isApproximate) {
                strings[0] += " % non-gap ";
            } else {
                strings[0] += " % of non-gaps ";
            }

            i = 1;
            String dec = " %4.1f%%";
            for (Map.Entry<State, Integer> stateEntry : frequencies.entrySet()) {
                // Gap rows are a percent of all counts and other rows a percent of non-gap counts;
                // e.g. A 30, gaps 10 and sum 100 give A 33.3% and gaps 10.0%.
                double percent = 100.0 * stateEntry.getValue();
                if (stateEntry.getKey().isGap()) {
                    percent /= sum;
                } else {
                    percent /= nonGapSum;
                }
                strings[i++] += (String.format(dec, percent));
            }
            if (atgcSum > 0) {
                // The GC row's first percentage divides by the total including gaps.
                strings[strings.length - 1] += (String.format(dec, 100.0 * gcSum / sum));
            }

            i = 1;
            String nonAmb = null;
            // Adds a column of each unambiguous non-gap state as a percent of nonAmbigSum; gap and
            // ambiguous rows get an empty value.
            if (isApproximate) {
                StringDimensionUtilities.padWithSpaces(strings);
                if (group) {
                    // The spacing length drops the "<b></b>" prefix of the header, which takes up
                    // no visible width, so "/ambig" lands under the new column heading.
                    nonAmb = CharSequenceUtilities.repeatedCharSequence(" ", strings[0].length() - blank.length()).toString() + "   /ambig";
                }
                strings[0] += (group ? " % non-gap" : "  % non-ambig");

                String pad = "    ";
                for (Map.Entry<State, Integer> stateEntry : frequencies.entrySet()) {
                    String value = "";
                    State state = stateEntry.getKey();
                    int count = stateEntry.getValue();
                    if (!state.isAmbiguous() && !state.isGap()) {
                        value = String.format(dec, (double) (count * 100) / nonAmbigSum);
                        if (!group) {
                            value = pad + value;
                        }
                        // no value otherwise!
                    }
                    strings[i++] += value;
                }
                if (atgcSum > 0) {
                    if (!group) {
                        strings[strings.length - 1] += pad;
                    }
                    strings[strings.length - 1] += String.format(dec, 100.0 * gcSum / nonAmbigSum);
                }
            }

            strings[0] = "<b>" + strings[0] + "</b>";
            String gcLine = null;
            if (nonAmb != null) {
                // Inserts the extra "/ambig" header line right after the main header, shifting the
                // state rows down by one.
                String[] strings2 = new String[strings.length + 1];
                strings2[0] = strings[0];
                strings2[1] = "<b>" + nonAmb + "</b>";
                System.arraycopy(strings, 1, strings2, 2, strings.length - 1);
                strings = strings2;
            }
            for (String line : strings) {
                // A row whose label starts with "-" is replaced by an empty line in place and
                // appended after the table with " (of any)".
                if (line.startsWith("<b>-")) {
                    gcLine = line;
                    frequenciesSB.append("\n");
                } else {
                    frequenciesSB.append(line).append("\n");
                }
            }
            if (gcLine != null) {
                frequenciesSB.append(gcLine).append(" (of any)\n");
            }

            // Drops the final newline.
            frequenciesSB.delete(frequenciesSB.length() - "\n".length(), frequenciesSB.length());
        }
        // The consensus note is appended even when every count is zero and no table was built.
        if (isConsensus) {
            frequenciesSB.append("\n(Excludes consensus)");
        }
        // The monospaced span keeps the padded columns lined up.
        this.summaryText.put("frequencies", "<span style=\"font-family:monospaced; font-size:0.8em;\">" + frequenciesSB.toString() + "</span>");
    }

    public void updateDisplay() {
        updateStatisticsTitle();
        if (textPane != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String value : summaryText.values()) {
                stringBuilder.append(value).append("\n");
            }
            // An empty map leaves an empty string, which clears the pane.
            if (stringBuilder.length() > 0) {
                stringBuilder.delete(stringBuilder.length()-1, stringBuilder.length()); // Get rid of trailing "\n"
                stringBuilder.insert(0, "<html><pre style=\"font-size:0.9em; font-family:sans-serif;\">").append("</pre></html>");
            }
            textPane.setText(stringBuilder.toString());
            if(needsRevalidate.getAndSet(false)) {
                // The revalidate is deferred to the event queue so it runs after the new text is
                // set.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        panel.revalidate();
                    }
                });
            }
        }
    }

    private void updateStatisticsTitle() {
        if (titleLabel == null) return;
        String title = "Statistics (";
        if (calculating) {
            title += "calculating ...";
        } else {
            title += StringUtilities.commaFormat(sequenceLength);
            // For example, length 1500 with one alignment whose first sequence has 1600 gives
            // "Statistics (1,500/1,600)".
            if (viewer.getAlignmentCount() == 1 && sequenceLength != viewer.sequenceStore.getSequenceLength(0)) {
                title += "/" + StringUtilities.commaFormat(viewer.sequenceStore.getSequenceLength(0));
            }
            if (viewer.isSequenceSetMode()) {
                title += ", " + formatPercent(pairwiseIdentity);
            }
        }
        title += ")";
        titleLabel.setText(title);
    }

    private static String formatPercent(double val) {
        int decimalPlaces = 1;
        // Adds decimal places while a value below 100 still rounds to "100."; e.g. 99.97 gives
        // "100.0%" at one place, then "99.97%" at two.
        while(true) {
            String valFormatted = String.format("%1." + decimalPlaces + "f%%", val);
            if(val < 100 && valFormatted.startsWith("100.")) {
                decimalPlaces++;
                continue;
            }
            return valFormatted;
        }
    }
}
