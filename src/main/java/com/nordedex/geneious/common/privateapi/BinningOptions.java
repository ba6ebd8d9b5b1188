/*
 * Holds the thresholds that rate chromatogram sequences and assemblies into Medium and High bins,
 * plus the two per-base confidence cut-offs that separate Low, Medium and High quality calls. The
 * constructor builds the confidence options first, then four bin-requirement objects that each
 * register their own child Options. It then wires change listeners so every Medium limit stays at
 * least as lenient as the matching High limit, and the two assembly genetic codes stay equal.
 * createPanel lays these pieces out as one scrollable Swing form.
 * documentsRequireRebuildIfOptionsChangedTo compares two instances option by option, skipping only
 * the history-tracking flag.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Inner bin classes are non-static, so their constructors register child options on, and set
 * layout flags of, the enclosing BinningOptions instance.
 */
public class BinningOptions extends Options {

    /**
     * Shared instance handed out by getActiveBinningOptions; it stays null until that getter or
     * setActiveBinningOptions is first called.
     */
    private static BinningOptions activeBinningOptions;

    /**
     * The only option that checkEqual ignores, so toggling it never makes documents need
     * rebuilding.
     */
    private Options.BooleanOption trackBinningHistoryOption;
    private static final String TRACK_BINNING_HISTORY_CODE = "trackBinningHistory";

    public static final String PER_DOCUMENT_OPTIONS_KEY = "binningOptions";

    /**
     * Read by createPanel: when true, the two explanatory header labels are left out of the form.
     */
    private boolean isPerDocumentOptions = false;

    /**
     * Per-base confidence cut-offs, each in 0..99; ensureLessOrEqual keeps medium at or below
     * high.
     */
    private Options.IntegerOption minimumMediumQualityLevel;
    private Options.IntegerOption minimumHighQualityLevel;

    private SequenceBinRequirements mediumSequenceBinRequirements;
    private SequenceBinRequirements highSequenceBinRequirements;
    private AssemblyBinRequirements mediumAssemblyBinRequirements;
    private AssemblyBinRequirements highAssemblyBinRequirements;


    /**
     * Lazily creates a default instance on the first call when none has been set, so callers never
     * receive null.
     */
    public static BinningOptions getActiveBinningOptions() {
        if (activeBinningOptions == null) {
            activeBinningOptions = new BinningOptions("");
        }
        return activeBinningOptions;
    }

    public static void setActiveBinningOptions(BinningOptions activeBinningOptions) {
        BinningOptions.activeBinningOptions = activeBinningOptions;
    }

    /**
     * Order matters: the four requirement objects must exist before ensureLessOrEqual can link
     * their options, and each listener pair is attached only once, here.
     */
    public BinningOptions(String id) {
        super(BinningOptions.class, id);

        createConfidenceOptions();

        mediumSequenceBinRequirements = new SequenceBinRequirements(false, id);
        highSequenceBinRequirements = new SequenceBinRequirements(true, id);
        // Minimum-type limits are paired medium-below-high and maximum-type limits
        // high-below-medium, so High stays at least as strict. Example: raising medium min % high
        // quality from 80 to 95 pushes high's value from 90 up to 95.
        ensureLessOrEqual(mediumSequenceBinRequirements.minimumHighQualityOption, highSequenceBinRequirements.minimumHighQualityOption);
        ensureLessOrEqual(highSequenceBinRequirements.maximumLowQualityOption, mediumSequenceBinRequirements.maximumLowQualityOption);
        ensureLessOrEqual(mediumSequenceBinRequirements.minimumSequenceLengthOption, highSequenceBinRequirements.minimumSequenceLengthOption);
        ensureLessOrEqual(highSequenceBinRequirements.maximumAmbiguitiesOption, mediumSequenceBinRequirements.maximumAmbiguitiesOption);

        // Same pairing for assemblies: high may allow no more disagreements than medium, and needs
        // at least medium's length, coverage and reference percentage.
        mediumAssemblyBinRequirements = new AssemblyBinRequirements(false, id);
        highAssemblyBinRequirements = new AssemblyBinRequirements(true, id);
        ensureLessOrEqual(highAssemblyBinRequirements.maximumMismatchesOption, mediumAssemblyBinRequirements.maximumMismatchesOption);
        ensureLessOrEqual(mediumAssemblyBinRequirements.minimumConsensusLengthOption, highAssemblyBinRequirements.minimumConsensusLengthOption);
        ensureLessOrEqual(mediumAssemblyBinRequirements.minimumMeanCoverageOption, highAssemblyBinRequirements.minimumMeanCoverageOption);
        ensureLessOrEqual(mediumAssemblyBinRequirements.minimumReferenceLengthPercentOption, highAssemblyBinRequirements.minimumReferenceLengthPercentOption);

        // keeps the genetic code of the medium and high assembly bins in sync without recursing
        final AtomicBoolean updating = new AtomicBoolean(false);
        // Setting the other option fires its own listener, which sees the flag set and returns
        // early instead of writing back.
        mediumAssemblyBinRequirements.getGeneticCodeOption().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (updating.get()) {
                    return;
                }
                updating.set(true);
                highAssemblyBinRequirements.getGeneticCodeOption().setValue(mediumAssemblyBinRequirements.getGeneticCodeOption().getValue());
                updating.set(false);
            }
        });
        highAssemblyBinRequirements.getGeneticCodeOption().addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (updating.get()) {
                    return;
                }
                updating.set(true);
                mediumAssemblyBinRequirements.getGeneticCodeOption().setValue(highAssemblyBinRequirements.getGeneticCodeOption().getValue());
                updating.set(false);
            }
        });

        // Added last, after all child options; its default comes from
        // CommonUtilities.isMooreaProject().
        trackBinningHistoryOption = addBooleanOption(TRACK_BINNING_HISTORY_CODE, "Track binning history in Notes", CommonUtilities.isMooreaProject());
    }

    /**
     * One entry per code, in the order GeneticCode.getGeneticCodesArray returns them; the first
     * entry becomes the default genetic code of each assembly bin.
     */
    static List<OptionValue> getGeneticCodeValues() {
        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        for(GeneticCode geneticCode : GeneticCode.getGeneticCodesArray()) {
            optionValues.add(getGeneticCodeOptionValue(geneticCode));
        }
        return optionValues;
    }

    /**
     * setGeneticCode uses this same mapping, so a code set through the setter matches the entry
     * built for the combo box list.
     */
    private static OptionValue getGeneticCodeOptionValue(GeneticCode geneticCode) {
        return new OptionValue(geneticCode.getName(), geneticCode.getDescription());
    }

    public SequenceBinRequirements getMediumSequenceBinRequirements() {
        return mediumSequenceBinRequirements;
    }

    public SequenceBinRequirements getHighSequenceBinRequirements() {
        return highSequenceBinRequirements;
    }

    public AssemblyBinRequirements getMediumAssemblyBinRequirements() {
        return mediumAssemblyBinRequirements;
    }

    public AssemblyBinRequirements getHighAssemblyBinRequirements() {
        return highAssemblyBinRequirements;
    }

    public int getMinimumMediumQualityLevel() {
        return minimumMediumQualityLevel.getValue();
    }

    public int getMinimumHighQualityLevel() {
        return minimumHighQualityLevel.getValue();
    }

    public boolean isTrackBinningHistory() {
        return trackBinningHistoryOption.getValue();

    }

    /**
     * Each instance owns a child Options with id quality label plus the id modifier, such as
     * "Medium" + id. It is registered under a key like "HighSequenceBin" or "MediumAssemblyBin".
     */
    private abstract class BinRequirements {
        protected Options options;
        protected String qualityLabel;

        protected BinRequirements(boolean high, String seqOrAss, String idForModifier) {
            qualityLabel = high ? "High" : "Medium";
            // Called on the enclosing BinningOptions, since this class is not itself an Options.
            setInScrollPane(false);
            options = new Options(BinningOptions.class, qualityLabel + idForModifier);
            options.setInScrollPane(false);
            addChildOptions(qualityLabel + seqOrAss + "Bin", "", "", options);
        }

        /**
         * Wraps the child options panel in a rounded border titled with the quality label, with a
         * 10x5 transparent spacer above it.
         */
        protected JPanel createBinPanel() {
            JPanel panel = new GPanel();
            panel.setBorder(new OptionsPanel.RoundedLineBorder("Requirements for " + qualityLabel + " bin", false));
            panel.setLayout(new BorderLayout());
            JPanel spacing = new GPanel();
            spacing.setOpaque(false);
            spacing.setPreferredSize(new Dimension(10, 5));
            panel.add(spacing, BorderLayout.NORTH);
            panel.add(options.getPanel(), BorderLayout.CENTER);
            return panel;
        }
    }

    /**
     * Thresholds a single sequence must meet for one bin. Defaults are min % high quality 90/80,
     * max % low quality 10/15, max ambiguities 10/20 and min length 400/300 for High/Medium.
     */
    public class SequenceBinRequirements extends BinRequirements {

        private IntegerOption minimumHighQualityOption;
        private IntegerOption maximumLowQualityOption;
        private IntegerOption maximumAmbiguitiesOption;
        private IntegerOption minimumSequenceLengthOption;


        /**
         * Private, so only the enclosing constructor creates the medium and high instances.
         */
        private SequenceBinRequirements(boolean high, String idForModifier) {
            super(high, "Sequence", idForModifier);
            setInScrollPane(false);

            // Percent limits are bounded 0..100; ambiguities share the same bound, though it is a
            // count.
            minimumHighQualityOption = options.addIntegerOption("minimumHighQuality", "Min % high quality:", high ? 90 : 80, 0, 100);
            minimumHighQualityOption.setDescription("Minimum percentage of base calls in a sequence (excluding trimmed regions) that must be high quality to achieve " + qualityLabel + " bin.");

            maximumLowQualityOption = options.addIntegerOption("maximumLowQuality", "Max % Low quality:", high ? 10 : 15, 0, 100);
            maximumLowQualityOption.setDescription("Maximum percentage of base calls in a sequence (excluding trimmed regions) that can be low quality to achieve " + qualityLabel + " bin.");

            maximumAmbiguitiesOption = options.addIntegerOption("maximumAmbiguities", "Max # ambiguities:", high ? 10 : 20, 0, 100);
            maximumAmbiguitiesOption.setDescription("Maximum number of ambiguities in a sequence (excluding trimmed regions) to achieve " + qualityLabel + " bin.");

            // Length has no practical upper bound beyond Integer.MAX_VALUE.
            minimumSequenceLengthOption = options.addIntegerOption("minimumSequenceLength", "Min sequence length:", high ? 400 : 300, 0, Integer.MAX_VALUE);
            minimumSequenceLengthOption.setDescription("Minimum sequence (excluding trimmed regions) length to achieve " + qualityLabel + " bin.");
        }

        public int getMinimumHighQuality() {
            return minimumHighQualityOption.getValue();
        }

        public int getMaximumLowQuality() {
            return maximumLowQualityOption.getValue();
        }

        public int getMaximumAmbiguities() {
            return maximumAmbiguitiesOption.getValue();
        }

        public int getMinimumSequenceLength() {
            return minimumSequenceLengthOption.getValue();
        }

        public void setMinimumHighQuality(int minimumHighQuality) {
            minimumHighQualityOption.setValue(minimumHighQuality);
        }

        public void setMaximumLowQuality(int maximumLowQuality) {
            maximumLowQualityOption.setValue(maximumLowQuality);
        }

        public void setMaximumAmbiguities(int maximumAmbiguities) {
            maximumAmbiguitiesOption.setValue(maximumAmbiguities);
        }

        public void setMinimumSequenceLength(int minimumSequenceLength) {
            minimumSequenceLengthOption.setValue(minimumSequenceLength);
        }
    }

    /**
     * Thresholds an assembled contig must meet for one bin. Only disagreements, mean coverage and
     * the consensus quality percentages differ between High and Medium defaults; consensus length
     * (300) and reference percentage (50) start the same for both.
     */
    public class AssemblyBinRequirements extends BinRequirements {

        private IntegerOption maximumMismatchesOption;
        private IntegerOption minimumConsensusLengthOption;
        private DoubleOption minimumMeanCoverageOption;
        private IntegerOption minimumReferenceLengthPercentOption;
        private IntegerOption maxStopCodonsOption;
        private IntegerOption minPercentHighQualityBasesOption;
        private IntegerOption maxPercentLowQualityBasesOption;
        private BooleanOption stopCodonsOption;
        private ComboBoxOption<OptionValue> geneticCodeOption;

        private AssemblyBinRequirements(boolean high, String idModifier) {
            super(high, "Assembly", idModifier);
            maximumMismatchesOption = options.addIntegerOption("maximumMismatches", "Max # disagreements:", high ? 5 : 10, 0, Integer.MAX_VALUE);
            maximumMismatchesOption.setDescription("The maximum number of disagreements between reads to achieve " + qualityLabel + " bin.");

            // Coverage is the one double-valued threshold; ensureLessOrEqual compares it through
            // doubleValue like the integer ones.
            minimumMeanCoverageOption = options.addDoubleOption("minimumMeanCoverage", "Min mean converage:", high ? 1.8 : 1.2, 0.0, Double.MAX_VALUE);
            minimumMeanCoverageOption.setDescription("The minimum mean coverage for an assembly to achieve " + qualityLabel + " bin.");

            options.addDivider("Consensus");

            minimumConsensusLengthOption = options.addIntegerOption("minimumConsensusLength", "Min length (approx):", 300, 0, Integer.MAX_VALUE);
            minimumConsensusLengthOption.setDescription("The minimum length of the consensus sequence to achieve " + qualityLabel + " bin. The value is approximated and may be out by a few bases.");

            minimumReferenceLengthPercentOption = options.addIntegerOption("minimumPercentageOfReferenceLength", "Min % of reference length:", 50, 0, 100);
            minimumReferenceLengthPercentOption.setDescription("The minimum % of the reference sequence length that the consensus of the reads needs to be to achieve " + qualityLabel + " bin.");

            minPercentHighQualityBasesOption = options.addIntegerOption("minPercentHighQualityBases", "Min % high quality bases:", high ? 90 : 80, 0, 100);
            minPercentHighQualityBasesOption.setDescription("Minimum percentage of base calls in a consensus (excluding trimmed regions) that must be high quality to achieve " + qualityLabel + " bin.");

            maxPercentLowQualityBasesOption = options.addIntegerOption("maxPercentLowQualityBases", "Max % low quality bases:", high ? 10 : 15, 0, 100);
            maxPercentLowQualityBasesOption.setDescription("Maximum percentage of base calls in a consensus (excluding trimmed regions) that can be low quality to achieve " + qualityLabel + " bin.");

            // The integer option has an empty label, so the checkbox text serves as its label in
            // the form.
            stopCodonsOption = options.addBooleanOption("stopCodons", "Max # stop codons", false);
            maxStopCodonsOption = options.addIntegerOption("maxNumberOfStopCodons", "", 0, 0, Integer.MAX_VALUE);
            maxStopCodonsOption.setDescription("<html>The max number of stop codons allowed <br>(for the translation frame/direction which produces the least number of stop codons)</html>");
            stopCodonsOption.addDependent(maxStopCodonsOption, true, true);

            List<OptionValue> geneticCodes = getGeneticCodeValues();
            // Uses the first genetic code as the default, so the list from getGeneticCodeValues
            // must not be empty or get(0) throws.
            geneticCodeOption = options.addComboBoxOption("geneticCode", "Default Genetic Code:", geneticCodes, geneticCodes.get(0));
            geneticCodeOption.setDescription("The default genetic code to use in translation (this will be overridden if the genetic code is annotated on the contig");
            stopCodonsOption.addDependent(geneticCodeOption, true, false);
            // Applies to the enclosing BinningOptions, not to this bin's child options.
            setHorizontallyCompact(true);
        }

        public int getMaximumDisagreements() {
            return maximumMismatchesOption.getValue();
        }

        public int getMinimumConsensusLength() {
            return minimumConsensusLengthOption.getValue();
        }

        public double getMinimumMeanCoverage() {
            return minimumMeanCoverageOption.getValue();
        }

        public int getMinimumPercentageOfReferenceLength() {
            return minimumReferenceLengthPercentOption.getValue();
        }

        public int getMinPercentHighQualityBases() {
            return minPercentHighQualityBasesOption.getValue();
        }

        public void setMinPercentHighQualityBases(int minPercentHighQualityBases) {
            minPercentHighQualityBasesOption.setValue(minPercentHighQualityBases);
        }

        public int getMaxPercentLowQualityBases() {
            return maxPercentLowQualityBasesOption.getValue();
        }

        public void setMaxPercentLowQualityBases(int maxPercentLowQualityBases) {
            maxPercentLowQualityBasesOption.setValue(maxPercentLowQualityBases);
        }

        public int getMaximumNumberOfStopCodons() {
            return maxStopCodonsOption.getValue();
        }

        /**
         * Returns the checkbox state, that is, whether the stop codon limit is to be applied at
         * all.
         */
        public boolean calculateMaximumNumberOfStopCodons() {
            return stopCodonsOption.getValue();
        }

        /**
         * Resolves the selected entry back to a GeneticCode by passing its label, as built by
         * getGeneticCodeOptionValue, to GeneticCode.valueOf.
         */
        public GeneticCode getGeneticCode() {
            return GeneticCode.valueOf(geneticCodeOption.getValue().getLabel());
        }

        /**
         * Exposed as a plain Option so the enclosing constructor can attach the listeners that
         * sync medium and high genetic codes.
         */
        public Option getGeneticCodeOption() {
            return geneticCodeOption;
        }

        public void setMaximumDisagreements(int maxDisagreements) {
            maximumMismatchesOption.setValue(maxDisagreements);
        }

        public void setMinimumMeanCoverage(double minMeanCoverage) {
            minimumMeanCoverageOption.setValue(minMeanCoverage);
        }

        public void setMinimumPercentageOfReferenceLength(int minPercentage) {
            minimumReferenceLengthPercentOption.setValue(minPercentage);
        }

        public void setMinimumConsensusLength(int minLength) {
            minimumConsensusLengthOption.setValue(minLength);
        }

        public void setMaximumNumberOfStopCodons(int maxNumberOfStopCodons) {
            maxStopCodonsOption.setValue(maxNumberOfStopCodons);
        }

        public void setGeneticCode(GeneticCode geneticCode) {
            geneticCodeOption.setValue(getGeneticCodeOptionValue(geneticCode));
        }

        @Override
        protected JPanel createBinPanel() {
            // Fixes the combo box width at 130 pixels while keeping its own preferred height,
            // before the shared panel embeds it.
            JComboBox comboBox = (JComboBox)geneticCodeOption.getComponent();
            comboBox.setPreferredSize(new Dimension(130, comboBox.getPreferredSize().height));
            return super.createBinPanel();
        }
    }

    /**
     * Labels are empty because createConfidencePanel places both spinners inline in its own text
     * legend. Defaults are 20 for medium and 40 for high.
     */
    private void createConfidenceOptions() {
        minimumMediumQualityLevel = addIntegerOption("minimumMediumQualityLevel", "", 20, 0, 99);
        minimumMediumQualityLevel.setDescription("Confidence threshold for a base to be considered medium quality");
        minimumHighQualityLevel = addIntegerOption("minimumHighQualityLevel", "", 40, 0, 99);
        minimumHighQualityLevel.setDescription("Confidence threshold for a base to be considered high quality");
        ensureLessOrEqual(minimumMediumQualityLevel, minimumHighQualityLevel);
    }

    /**
     * Keeps smaller <= larger by moving the other option whenever one crosses it. Example: medium
     * 20, high 40, user sets high to 15, so medium becomes 15. The second listener then sees equal
     * values and does nothing, so the updates do not loop.
     */
    private void ensureLessOrEqual(final Option smaller, final Option larger) {
        // Only rejects an IntegerOption paired with a non-integer option, or a DoubleOption paired
        // with a non-double one; both values are later cast to Number.
        if(smaller instanceof IntegerOption && !(larger instanceof IntegerOption) || smaller instanceof DoubleOption && !(larger instanceof DoubleOption)) {
            throw new IllegalArgumentException("Both options must be IntegerOption or DoubleOption");
        }

        smaller.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Smaller was raised past larger, so larger is lifted to match.
                if(((Number)larger.getValue()).doubleValue() < ((Number)smaller.getValue()).doubleValue()) {
                    larger.setValue(smaller.getValue());
                }
            }
        });
        larger.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Larger was lowered below smaller, so smaller is dropped to match.
                if(((Number)larger.getValue()).doubleValue() < ((Number)smaller.getValue()).doubleValue()) {
                    smaller.setValue(larger.getValue());
                }
            }
        });
    }

    /**
     * Builds a GridBag form: components with gridwidth REMAINDER take a full row, while each
     * medium bin uses width 1 so that its high bin sits beside it on the same row.
     */
    @Override
    protected JPanel createPanel() {
        JPanel panel = new GPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;

        if(!isPerDocumentOptions) {
            GLabel line1 = new GLabel("<html><font size=\"2\">These preferences control how chromatograms and assemblies are rated for quality and automatically grouped into bins</font></html>");
            GLabel line2 = new GLabel("<html><font size=\"2\">based on their quality. The various values generated by these preferences appear as columns in the document table.</fong></html>");

            panel.add(line1, c);
            panel.add(line2, c);
        }
        // Insets apply from here on, so the optional header labels sit flush and the rest is
        // padded by 5 pixels.
        c.insets = new Insets(5,5,5,5);
        panel.add(createConfidencePanel(), c);
        c.anchor = GridBagConstraints.CENTER;
        panel.add(new JLabel("Sequence binning options:"), c);
        c.gridwidth = 1;
        panel.add(mediumSequenceBinRequirements.createBinPanel(), c);
        // Ends the sequence row so the assembly heading starts a new one.
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(highSequenceBinRequirements.createBinPanel(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel("Assembly binning options:"), c);
        c.gridwidth = 1;
        panel.add(mediumAssemblyBinRequirements.createBinPanel(), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(highAssemblyBinRequirements.createBinPanel(), c);
        // Added on its own full-width row; setPerDocumentOptions may hide it.
        panel.add(trackBinningHistoryOption.getComponent(), c);
        // The scroll pane, its viewport and the wrapper are made transparent so the parent
        // background shows through the whole form.
        JScrollPane scrollPane = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(scrollPane, BorderLayout.CENTER);
        return wrapper;
    }

    /**
     * Lays out a legend row reading Low < [medium spinner] < Medium < [high spinner] < High, with
     * the confidence gradient icon beneath it.
     */
    private JPanel createConfidencePanel() {

        JPanel legendPanel = new GPanel();
        legendPanel.add(new JLabel(" Low < "));
        legendPanel.add(minimumMediumQualityLevel.getComponent());
        legendPanel.add(new JLabel(" <  " + "Medium" + "  < "));
        legendPanel.add(minimumHighQualityLevel.getComponent());
        legendPanel.add(new JLabel(" < " + "High" + " "));

        GPanel wrapperPanel = new GPanel(new BorderLayout());
        wrapperPanel.add(legendPanel, BorderLayout.CENTER);
        JLabel gradientLabel = new JLabel(IconUtilities.getIcons("confidenceGradient.png").getOriginalIcon());
        gradientLabel.setBorder(new EmptyBorder(0,0,8,0));
        wrapperPanel.add(gradientLabel, BorderLayout.SOUTH);

        wrapperPanel.setBorder(new OptionsPanel.RoundedLineBorder("Confidence / Quality", false));
        return wrapperPanel;
    }

    /**
     * True when any option other than history tracking differs, including options in the bin child
     * options.
     */
    public boolean documentsRequireRebuildIfOptionsChangedTo(BinningOptions newOptions) {
        return !checkEqual(newOptions, this);
    }

    /**
     * Checks each option of the first argument against the value of the same name in the second,
     * then recurses into each child Options by key. The recursive call passes the old child first,
     * so at that level the old child's options drive the comparison.
     */
    private static boolean checkEqual(Options newOptions, Options oldOptions) {
        for(Option option : newOptions.getOptions()) {
            if(!option.getName().equals(TRACK_BINNING_HISTORY_CODE) && !option.getValue().equals(oldOptions.getValue(option.getName()))) {
                return false;
            }
        }
        for(Map.Entry<String, Options> nameAndChildOptions : newOptions.getChildOptions().entrySet()) {
            if(!checkEqual(oldOptions.getChildOptions().get(nameAndChildOptions.getKey()), nameAndChildOptions.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The flag only takes effect the next time createPanel runs, so set it before the panel is
     * built.
     */
    public void setPerDocumentOptions(boolean perDocumentOptions) {
        trackBinningHistoryOption.setVisible(!perDocumentOptions);
        isPerDocumentOptions = perDocumentOptions;
    }
}
