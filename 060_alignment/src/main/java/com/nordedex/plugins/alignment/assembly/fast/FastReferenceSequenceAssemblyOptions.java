/*
 * Holds the settings for a word-index read assembler, either against a reference sequence or de
 * novo, and estimates how much memory those settings need. A sensitivity preset drives the other
 * settings: choosing a preset fires the shared change listener, which calls checkEnabled(true) to
 * write that preset's values and to enable, disable, show or hide the dependent controls. Every
 * setter for a preset-controlled value first switches the preset to custom, so the value it writes
 * is not overwritten. The memory panel exists only after createPanel runs; from then on each
 * settings change refreshes its required and available figures, and verifyOptionsAreValid rejects
 * settings whose estimate exceeds available memory.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Index and word-length getters return the current option values, so callers should read them
 * after all setters have run.
 */
public class FastReferenceSequenceAssemblyOptions extends Options{

    private IntegerOption expansionWordLength;
    private IntegerOption indexWordLength;
    private IntegerOption maxGapsPerRead;
    private IntegerOption maxMismatches;
    private IntegerOption maxAmbiguity;
    private IntegerOption maxGapSize;
    private BooleanOption doFineTuning;
    private BooleanOption fineTuneMoveReadsToMatchOtherReads;
    private BooleanOption fineTuneRemoveNearbyGaps;
    private BooleanOption fineTuneMoveNearGaps;

    /**
     * Stays null when the constructor is told not to show the sensitivity and reference controls;
     * isReferenceAssembly then falls back to whether the reference length is positive.
     */
    private BooleanOption referenceAssembly;
    /**
     * Both memory labels stay null until createMemoryPanel builds them, and the update methods
     * return early while they are null.
     */
    private JLabel memoryRequiredLabel;
    private JLabel memoryAvailableLabel;
    /**
     * Zero or less means there is no reference, which limits the sensitivity choices to the de
     * novo list and disables fine tuning and repeat filtering.
     */
    private int referenceSequenceLength;

    /**
     * Plain fields that no preset sets and no visible control edits; only the setters and getters
     * below use them.
     */
    private int matchesRequiredAfterGap = 3;
    private int gapOpenCost = 10;
    private int gapExtensionCost = 1;
    public static final OptionValue highSensitivity = new OptionValue("high", "High Sensitivity / Slow");
    private static final OptionValue mediumSensitivity = new OptionValue("medium", "Medium Sensitivity / Medium Speed");
    private static final OptionValue lowSensitivity = new OptionValue("low", "Low Sensitivity / Fast");
    private static final OptionValue readMapping = new OptionValue("readMapping", "Read Mapping / Fastest");
    private static final OptionValue customSensitivity = new OptionValue("custom", "Custom Sensitivity");
    /**
     * Read mapping appears only in the reference list, so de novo assembly can never select it.
     */
    private static final List<OptionValue> referenceAssemblySensitivityOptions = Arrays.asList(highSensitivity, mediumSensitivity, lowSensitivity, readMapping, customSensitivity);
    private static final List<OptionValue> deNovoAssemblySensitivityOptions = Arrays.asList(highSensitivity, mediumSensitivity, lowSensitivity, customSensitivity);

    private ComboBoxOption<OptionValue> sensitivityOption;
    /**
     * Re-entrancy guard: while checkEnabled is writing values, nested calls from change listeners
     * return at once.
     */
    private boolean checkingEnabled = false;
    private Option<String, ? extends JComponent> customSensitivityLabel;
    private Options fineTuningOptions;
    private BooleanOption filterRepeats;
    private IntegerOption filterRepeatsSize;
    private Option<String, ? extends JComponent> filterRepeatsLabel;
    /**
     * Input totals used only by getRequiredMemory, for the de novo index size and the result size.
     */
    private long totalNumberOfSequences;
    private long totalNumberOfBasesInSequences;
    private long longestSequenceLength;
    private BooleanOption randomlyChooseBetweeenBestMatches;


    public FastReferenceSequenceAssemblyOptions(int referenceSequenceLength) {
        this(referenceSequenceLength, true);
    }

    /**
     * Only stores the counts; the memory labels show the new estimate at the next panel refresh.
     */
    public void setNumberOfSequencesAndBases(long totalNumberOfSequences, long totalNumberOfBasesInSequences, long longestSequenceLength) {
        this.totalNumberOfSequences = totalNumberOfSequences;
        this.totalNumberOfBasesInSequences = totalNumberOfBasesInSequences;
        this.longestSequenceLength = longestSequenceLength;
    }

    /**
     * Passes false so the user's current values are kept while the memory figures and the enabled
     * controls are updated for the new length.
     */
    public void setReferenceSequenceLength(int referenceSequenceLength) {
        this.referenceSequenceLength = referenceSequenceLength;
        updateMemoryPanel();
        checkEnabled(false);
    }

    /**
     * Passing false hides the sensitivity combo and creates no reference checkbox, so
     * isReferenceAssembly depends on the reference length alone.
     */
    public FastReferenceSequenceAssemblyOptions(int referenceSequenceLength, boolean showSensitivityAndReferenceCheckbox) {
        if(showSensitivityAndReferenceCheckbox) {
            this.referenceSequenceLength = referenceSequenceLength;
            referenceAssembly = addBooleanOption("referenceAssembly", "Reference Sequence Assembly", referenceSequenceLength > 0);
            // The value is set after creation as well as given as the default, so the checkbox
            // matches the current reference even if it has no stored default.
            referenceAssembly.setValue(referenceSequenceLength > 0);
            referenceAssembly.setEnabled(referenceSequenceLength > 0);
        }

        // Medium is the initial choice, and the defaults given below match the medium preset
        // values in checkEnabled.
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity", referenceSequenceLength > 0 ? referenceAssemblySensitivityOptions : deNovoAssemblySensitivityOptions, mediumSensitivity);
        sensitivityOption.setDescription("Chooses reasonable defaults for all other settings based on your desired sensitivity/speed tradeoff.");
        if(!showSensitivityAndReferenceCheckbox) {
            sensitivityOption.setVisible(false);
        }

        customSensitivityLabel = addLabel("To specify any of the following settings, choose 'Custom Sensitivity'", true, true);
        customSensitivityLabel.setAdvanced(true);

        expansionWordLength = addIntegerOption("expansionWordLength", "Word Length:", 14, 4, 99);
        expansionWordLength.setDescription("A higher word length is faster but is less likely to find dissimilar matches.");
        expansionWordLength.setAdvanced(true);

        indexWordLength = addIntegerOption("indexWordLength", "Index Word Length:", 12, 4, 15);
        indexWordLength.setDescription("Specifies the size of words to index. A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.");
        indexWordLength.setAdvanced(true);

        // Puts the checkbox, the count field and the "times" label on one row, so together they
        // read as one sentence.
        beginAlignHorizontally(null, false);
        filterRepeats = addBooleanOption("filterRepeats", "Ignore repeated words occuring more than ", true);
        // No upper bound beyond int range; getFilterRepeats turns a disabled filter into
        // Integer.MAX_VALUE instead of using this field.
        filterRepeatsSize = addIntegerOption("filterRepeatsSize", "", 5, 1, Integer.MAX_VALUE);
        filterRepeats.setAdvanced(true);
        filterRepeatsSize.setAdvanced(true);
        filterRepeatsLabel = addLabel("times");
        filterRepeatsLabel.setAdvanced(true);
        String filterRepeatsTooltip = "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times in the reference sequence then it is not indexed.<br>" +
                "This improves assembly performance at the cost of possibly failing to assemble reads in repetative regions.</html>";
        filterRepeats.setDescription(filterRepeatsTooltip);
        filterRepeatsSize.setDescription(filterRepeatsTooltip);
        filterRepeatsLabel.setDescription(filterRepeatsTooltip);
        endAlignHorizontally();

        // Reads isReferenceAssembly while the options are still being built, so the default tracks
        // the reference length given here: 50 with a reference, 2 without.
        maxGapSize = addIntegerOption("maxGapSize", "Maximum Gap Size:", isReferenceAssembly() ? 50 : 2, 0, 999);
        maxGapSize.setAdvanced(true);
        maxGapsPerRead = addIntegerOption("maxGapsPerRead", "Maximum Gaps Per Read:", 20);
        maxGapsPerRead.setAdvanced(true);

        maxMismatches = addIntegerOption("maxMismatches", "Maximum Mismatches:", isReferenceAssembly() ? 200 : 20);
        maxMismatches.setAdvanced(true);
        maxMismatches.setDescription("The maximum number of single base mismatches allowed per read");

        maxAmbiguity = addIntegerOption("maxAmbiguity", "Maximum Ambiguity:", 4, 1, 64);
        maxAmbiguity.setDescription("The maximum ambiguity allowed in word matches. For example to allow to 2 N's to match," +
                "the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)");
        maxAmbiguity.setAdvanced(true);

        beginAlignHorizontally(null, false);
        randomlyChooseBetweeenBestMatches = addBooleanOption("randomlyChooseBetweeenBestMatches", "Randomly choose between multiple best matches", true);
        randomlyChooseBetweeenBestMatches.setDescription("<html>If a read has more than one best scoring match to the reference sequence, then randomly choose one of the best positions rather than choosing the first one found.<br>" +
                "Note that a fixed random seed is used so that repeated assemblies on the same data using identical settings will produce consistent results.</html>");
        randomlyChooseBetweeenBestMatches.setAdvanced(true);
        endAlignHorizontally();

        doFineTuning = addBooleanOption("doFineTuning", "Fine Tune Assembly", true);
        doFineTuning.setAdvanced(true);
        doFineTuning.setDescription("Fine tunes the contig after building the rough initial contig");

        // A separate Options group, so the three fine-tuning flags can be shown, hidden and
        // enabled as one unit under the doFineTuning checkbox.
        fineTuningOptions = new Options(getClass());
        fineTuneMoveReadsToMatchOtherReads = fineTuningOptions.addBooleanOption("fineTuneMoveReadsToMatchOtherReads", "Move reads to match other reads", true);
        fineTuneMoveReadsToMatchOtherReads.setAdvanced(true);
        fineTuneMoveReadsToMatchOtherReads.setDescription("<html>The initial assembly aligns each read to the reference sequence.<br>But due to read errors some reads will align differently than others.<br>" +
                "This method makes the reads align more closely with nearby reads rather than the reference.</html>");
        fineTuneRemoveNearbyGaps = fineTuningOptions.addBooleanOption("fineTuneRemoveNearbyGaps", "Remove nearby gaps", true);
        fineTuneRemoveNearbyGaps.setAdvanced(true);
        fineTuneRemoveNearbyGaps.setDescription("<html>The initial assembly aligns each read to the reference sequence.<br>But due to read errors some reads may introduce what should be the same gap into the " +
                "reference sequence at slightly different locations.<br>This method merges those gaps back together.</html>");
        fineTuneMoveNearGaps = fineTuningOptions.addBooleanOption("fineTuneMoveNearGaps", "Move reads near gaps", true);
        fineTuneMoveNearGaps.setAdvanced(true);
        fineTuneMoveNearGaps.setDescription("<html>The initial assembly aligns each read to the reference sequence.<br>But due to read errors some reads may introduce what should be the same gap into the " +
                "reads at slightly different locations.<br>This method attempts to position the gaps consistently accross the reads.</html>");
        addChildOptions("fineTuning", "Fine Tuning Options", "", fineTuningOptions);
        doFineTuning.addChildOptionsDependent(fineTuningOptions, true, true);


        // Any option change re-runs checkEnabled with presets applied. The guard skips changes
        // made while checkEnabled itself is running, and the memory refresh is queued on the Swing
        // event thread so it runs after the change has settled.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(checkingEnabled) return;
                checkEnabled(true);
                SwingUtilities.invokeLater(new Runnable() {public void run() {updateMemoryPanel();}});
            }
        });
        // Sets the first enabled and visible states without writing preset values, so the defaults
        // set above are kept.
        checkEnabled(false);

        // Keeps the index word length no larger than the word length by raising the word length:
        // with the word length at 14, setting the index to 15 raises the word length to 15.
        indexWordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int newValue = (Integer)indexWordLength.getValue();
                if(newValue > getExpansionWordLength()) {
                    expansionWordLength.setValue(newValue);
                }

            }
        });
        // The mirror rule: lowering the word length to 10 while the index is 12 pulls the index
        // down to 10.
        expansionWordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int newValue = (Integer)expansionWordLength.getValue();
                if(newValue < getIndexWordLength()) {
                    indexWordLength.setValue(newValue);
                }
            }
        });
        // Only the enabled state of the repeat-count field depends on this checkbox, so the
        // enabled state is refreshed without re-applying a preset.
        filterRepeats.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEnabled(false);
            }
        });
    }

    /**
     * Rewords the gap descriptions for the current mode, because in reference assembly gaps may
     * also go into the reference.
     */
    private void checkDescriptions() {
        maxGapSize.setDescription("The maximum size of each gap that may be inserted into " +
                                      (isReferenceAssembly() ? "either the read or reference sequence" : "reads") +
                                      ". High values of this will significantly affect performance.");
        maxGapsPerRead.setDescription("The maximum number of gaps that may be inserted into "+
                                      (isReferenceAssembly() ? "either the read or the reference sequence for each read" : "each read"));

    }

    public boolean isCustomOptions() {
        return customSensitivity.equals(sensitivityOption.getValue());
    }

    /**
     * Applies the selected preset when setValues is true, then recomputes which controls are
     * enabled and visible. The possible values are swapped first so that a mode change updates the
     * choices before the selection is read.
     */
    private void checkEnabled(boolean setValues) {
        if(checkingEnabled) return;
        checkingEnabled = true;

        if(isReferenceAssembly()) {
            sensitivityOption.setPossibleValues(referenceAssemblySensitivityOptions);
        } else {
            sensitivityOption.setPossibleValues(deNovoAssemblySensitivityOptions);
        }

        boolean isReadMapping = readMapping.equals(sensitivityOption.getValue());
        boolean isHigh = highSensitivity.equals(sensitivityOption.getValue());
        boolean isMedium = mediumSensitivity.equals(sensitivityOption.getValue());
        boolean isLow = lowSensitivity.equals(sensitivityOption.getValue());
        boolean isCustom = isCustomOptions();

        // Preset-controlled fields can be edited only in custom mode; the reference-only features
        // also need a positive reference length.
        indexWordLength.setEnabled(isCustom);
        expansionWordLength.setEnabled(isCustom);
        maxGapSize.setEnabled(isCustom);
        maxGapsPerRead.setEnabled(isCustom);
        maxMismatches.setEnabled(isCustom);
        randomlyChooseBetweeenBestMatches.setEnabled(isCustom);

        doFineTuning.setEnabled(isCustom && referenceSequenceLength > 0);
        filterRepeats.setEnabled(isCustom && referenceSequenceLength > 0);
        filterRepeatsLabel.setEnabled(isCustom && referenceSequenceLength > 0);
        maxAmbiguity.setEnabled(isCustom);
        customSensitivityLabel.setVisible(!isCustom);
        fineTuningOptions.setEnabled(isCustom && referenceSequenceLength > 0);

        // Each preset writes a full set of values, with some chosen by mode. Example: high
        // sensitivity in reference mode gives word and index length 10, gap size 100, 100 gaps per
        // read, 500 mismatches, ambiguity 16 and no repeat filtering.
        if(setValues) {
            if(isHigh) {
                expansionWordLength.setValue(10);
                indexWordLength.setValue(10);

                maxGapSize.setValue(isReferenceAssembly() ? 100 : 5);
                maxGapsPerRead.setValue(isReferenceAssembly() ? 100 : 20);
                maxMismatches.setValue(isReferenceAssembly() ? 500: 50);
                maxAmbiguity.setValue(16);
                filterRepeats.setValue(false);
            }

            else if(isMedium) {
                expansionWordLength.setValue(14);
                indexWordLength.setValue(12);

                maxGapSize.setValue(isReferenceAssembly() ? 50 : 2);
                maxGapsPerRead.setValue(20);
                maxMismatches.setValue(isReferenceAssembly() ? 200: 20);
                maxAmbiguity.setValue(4);
                filterRepeats.setValue(true);
                filterRepeatsSize.setValue(5);
            }

            else if(isLow || isReadMapping) {
                expansionWordLength.setValue(18);
                indexWordLength.setValue(13);

                maxGapSize.setValue(1);
                maxGapsPerRead.setValue(20);
                maxMismatches.setValue(20);
                maxAmbiguity.setValue(4);
                filterRepeats.setValue(true);
                filterRepeatsSize.setValue(1);
            }

            // Read mapping is the only preset that turns off fine tuning and all three of its
            // steps; every preset turns random choice between best matches back on.
            if(!isCustom) {
                boolean fineTuning = !isReadMapping;
                doFineTuning.setValue(fineTuning);
                fineTuneMoveNearGaps.setValue(fineTuning);
                fineTuneMoveReadsToMatchOtherReads.setValue(fineTuning);
                fineTuneRemoveNearbyGaps.setValue(fineTuning);
                randomlyChooseBetweeenBestMatches.setValue(true);
            }
        }
        // With zero gaps allowed per read, a gap size has no effect, so its field is disabled even
        // in custom mode.
        if(isCustom) {
            maxGapSize.setEnabled(getMaxGapsPerRead() >= 1);
        }
        filterRepeatsSize.setEnabled(isCustom && (Boolean)filterRepeats.getValue() && referenceSequenceLength > 0);
        // Fine tuning, repeat filtering and random choice of best match are shown only for
        // reference assembly.
        fineTuningOptions.setVisible(isReferenceAssembly());
        doFineTuning.setVisible(isReferenceAssembly());
        filterRepeats.setVisible(isReferenceAssembly());
        filterRepeatsLabel.setVisible(isReferenceAssembly());
        filterRepeatsSize.setVisible(isReferenceAssembly());
        randomlyChooseBetweeenBestMatches.setVisible(isReferenceAssembly());

        checkDescriptions();
        // The guard is cleared only here, so an exception thrown above would leave it set and stop
        // later checks from running.
        checkingEnabled = false;
    }

    /**
     * Random choice between best matches only takes effect in reference mode, whatever the
     * checkbox holds.
     */
    public boolean isRandomChooseBestPosition() {
        return isReferenceAssembly() && (Boolean)randomlyChooseBetweeenBestMatches.getValue();
    }

    /**
     * Shows an estimate at once, then runs a garbage collection on a background thread and posts a
     * second update to the event thread, so the available figure can reflect memory freed by the
     * collection.
     */
    private void updateMemoryPanel() {
        if(memoryRequiredLabel==null) {
            return;
        }
        updateMemoryPanelWithoutGCFirst();
        new Thread("updateMemoryPanel") {
            @Override
            public void run() {
                System.gc();
                Runnable updateComponents = new Runnable() {
                    public void run() {
                        updateMemoryPanelWithoutGCFirst();
                    }
                };
                SwingUtilities.invokeLater(updateComponents);
            }
        }.start();
    }

    /**
     * Red text marks a required figure above the available one, the same condition that makes
     * verifyOptionsAreValid fail.
     */
    private void updateMemoryPanelWithoutGCFirst() {
        if(memoryRequiredLabel==null) {
            return;
        }
        long availableMemory = SystemUtilities.getAvailableMemory();
        long requiredMemory = getRequiredMemory();
        if(memoryAvailableLabel!=null) {
            memoryAvailableLabel.setText(StringUtilities.bytesToString(availableMemory));
        }
        if(memoryRequiredLabel!=null) {
            memoryRequiredLabel.setText(StringUtilities.bytesToString(requiredMemory));
            boolean enoughMemoryAvailable = availableMemory>=requiredMemory;
            memoryRequiredLabel.setForeground(enoughMemoryAvailable ? Color.BLACK : Color.RED);
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel memoryPanel = createMemoryPanel(false);
        JPanel p = super.createPanel();
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(p, BorderLayout.CENTER);
        mainPanel.add(memoryPanel, referenceAssembly!=null ? BorderLayout.EAST : BorderLayout.SOUTH);
        return mainPanel;
    }

    /**
     * Compact mode shows only the required figure in a plain panel; the full layout adds the
     * available figure with a tooltip on how to get more memory.
     */
    private JPanel createMemoryPanel(boolean compactLayout) {
        memoryRequiredLabel = new JLabel();
        memoryAvailableLabel = new JLabel();

        JPanel panelToReturn;
        if(compactLayout) {
            panelToReturn = new JPanel();
            panelToReturn.add(new JLabel("Memory required for current settings: "));
            panelToReturn.add(memoryRequiredLabel);
        }
        else {
            OptionsPanel memoryPanel = new OptionsPanel();
            memoryPanel.setBorder(new OptionsPanel.RoundedLineBorder("Memory Usage", false));
            memoryAvailableLabel.setToolTipText(getMemoryTooltip());
            memoryPanel.addComponentWithLabel("Required: ", memoryRequiredLabel, false);
            memoryPanel.addComponentWithLabel("Available: ", memoryAvailableLabel, false).setToolTipText(getMemoryTooltip());
            panelToReturn = memoryPanel;
        }
        updateMemoryPanel();
        return panelToReturn;
    }

    @Override
    public String verifyOptionsAreValid() {
        if(SystemUtilities.getAvailableMemory()< getRequiredMemory()) {
            return "There is not enough available memory to perform the assembly.  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Lowercases the first letter of the shared suggestion so it can follow "To increase available
     * memory, " mid-sentence.
     */
    private String getMemoryTooltip() {
        String suggestion = ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        suggestion = suggestion.substring(0, 1).toLowerCase() + suggestion.substring(1);
        return "To increase available memory, "+suggestion;
    }


    /**
     * Estimates bytes as the larger of the index size and the result size, plus per-sequence
     * assembly space and 20 MB. Example in reference mode: index 12, word length 14, a
     * 3,000,000-base reference, 8,000,000 read bases and 100,000 reads. The map is 4^13 =
     * 67,108,864 bytes. One word in 3 is indexed, so 1,000,000 words at 4 bytes adds 4,000,000,
     * for an index of 71,108,864. Results are 3,000,000 + 10,000,000 = 13,000,000 bytes. The total
     * is 71,108,864 + 20,971,520 = 92,080,384 bytes.
     */
    private long getRequiredMemory()  {
        // static memory for indexing
        long memoryRequiredForIndexMap = (long)Math.pow(4, getIndexWordLength() + 1);
        // One word is indexed per (extension + 1) positions, so a larger gap between word length
        // and index length shrinks the index.
        int ratioOfWordsToIndex = getWordLengthExtension()+1;
        long memoryRequiredForIndexingBases;

        long numberOfWordsToIndex;
        int bytesRequiredPerWordIndexed;
        if(isReferenceAssembly()) {
            numberOfWordsToIndex = (long)referenceSequenceLength/ratioOfWordsToIndex;
            bytesRequiredPerWordIndexed = 4;
        }
        else {
            // De novo indexes the reads themselves, with one extra word for each sequence; 8 bytes
            // per entry are used only when both the longest read and the read count reach 256,
            // otherwise 5.
            numberOfWordsToIndex = (totalNumberOfBasesInSequences / ratioOfWordsToIndex) + totalNumberOfSequences;
            if(longestSequenceLength >= 256 && totalNumberOfSequences >= 256) {
                bytesRequiredPerWordIndexed = 8;
            }
            else {
                bytesRequiredPerWordIndexed = 5;
            }
        }
        memoryRequiredForIndexingBases = numberOfWordsToIndex * bytesRequiredPerWordIndexed;


        long memoryRequiredForIndex = memoryRequiredForIndexMap + memoryRequiredForIndexingBases;

        long memoryRequiredForAssembly;
        if(isReferenceAssembly()) {
            memoryRequiredForAssembly = 0;
        }
        else {
            memoryRequiredForAssembly = 70 * totalNumberOfSequences;      // Small amount of memory for each sequence
        }
        // About 3 bits per base plus 100 bytes per sequence for the assembled result.
        long memoryRequiredForResults = (3 * totalNumberOfBasesInSequences / 8) + (100 * totalNumberOfSequences);  // Memory for the assembled result
        final long extraMemory = 20L * 1024 * 1024;
        return Math.max(memoryRequiredForResults, memoryRequiredForIndex) + memoryRequiredForAssembly + extraMemory;  // Require at least 20MB
    }

    public int getMaximumAmbiguity() {
        return (Integer)maxAmbiguity.getValue();
    }

    /**
     * Each setter below switches to custom before writing, so that when a change listener runs
     * checkEnabled(true), no preset is written back over the new value.
     */
    public void setIndexWordLength(int wordLength) {
        setCustom();
        indexWordLength.setValue(wordLength);
    }

    public int getIndexWordLength() {
        return (Integer)indexWordLength.getValue();
    }


    public void setMaxGapsPerRead(int maxGapsPerRead) {
        setCustom();
        this.maxGapsPerRead.setValue(maxGapsPerRead);
    }

    public int getMaxGapsPerRead() {
        return (Integer)maxGapsPerRead.getValue();
    }

    public void setMaxMismatches(int maxIncorrectBasesPerRead) {
        setCustom();
        this.maxMismatches.setValue(maxIncorrectBasesPerRead);
    }

    public int getMaxMismatches() {
        return (Integer)maxMismatches.getValue();
    }

    /**
     * Always false here; no control or setter changes it.
     */
    public boolean isMustFindTwoNonOverlappingWordMatches() {
        return false;
    }

    public void setMaxGapSize(int maxGapSize) {
        setCustom();
        this.maxGapSize.setValue(maxGapSize);
    }

    public int getMaxGapSize() {
        return (Integer)maxGapSize.getValue();
    }

    public int getMatchesRequiredAfterGap() {
        return matchesRequiredAfterGap;
    }

    /**
     * Also switches the preset to custom, although no preset writes this field.
     */
    public void setMatchesRequiredAfterGap(int matchesRequiredAfterGap) {
        setCustom();
        this.matchesRequiredAfterGap = matchesRequiredAfterGap;
    }


    /**
     * Only the master checkbox is set; the three individual fine-tuning flags keep their values.
     */
    public void setFineTuning(boolean doFineTuning) {
        setCustom();
        this.doFineTuning.setValue(doFineTuning);
    }

    public boolean isDoFineTuning() {
        return (Boolean)doFineTuning.getValue();
    }

    public boolean isFineTuneMoveNearGaps() {
        return (Boolean)fineTuneMoveNearGaps.getValue();
    }

    public boolean isFineTuneMoveReadsToMatchOtherReads() {
        return (Boolean)fineTuneMoveReadsToMatchOtherReads.getValue();
    }

    public boolean isFineTuneRemoveNearbyGaps() {
        return (Boolean)fineTuneRemoveNearbyGaps.getValue();
    }

    private void setCustom() {
        sensitivityOption.setValue(customSensitivity);
    }



    /**
     * Sets cost of opening a gap.
     * @param gapOpenCost The cost of opening a gap
     */
    public void setGapOpenCost(int gapOpenCost) {
        this.gapOpenCost = gapOpenCost;
    }

    /**
     * Sets cost of extending a gap.
     * @param gapExtensionCost The cost of extending a gap
     */
    public void setGapExtensionCost(int gapExtensionCost) {
        this.gapExtensionCost = gapExtensionCost;
    }

    public int getGapOpenCost() {
        return gapOpenCost;
    }

    public int getGapExtensionCost() {
        return gapExtensionCost;
    }

    /**
     * Gets the length of the words to be expanded.
     * @return The expansion length
     */
    public int getExpansionWordLength() {
        return (Integer)expansionWordLength.getValue();
    }

    public void setExpansionWordLength(int value) {
        setCustom();
        expansionWordLength.setValue(value);
    }

    /**
     * Difference between word length and index length, never negative while the two change
     * listeners hold index ≤ word length; getRequiredMemory uses it plus one as the sampling step.
     */
    public int getWordLengthExtension() {
        return getExpansionWordLength() - getIndexWordLength();
    }

    /**
     * With the checkbox present its value wins even if the reference length is zero; without it
     * the length decides.
     */
    public boolean isReferenceAssembly() {
        if(referenceAssembly == null) {
            return referenceSequenceLength > 0;
        }
        return (Boolean)referenceAssembly.getValue();
    }

    public List<OptionValue> getReferenceSensitivityOptions() {
        return referenceAssemblySensitivityOptions;
    }

    public List<OptionValue> getDeNovoSensitivityOptions() {
        return deNovoAssemblySensitivityOptions;
    }

    /**
     * Setting a preset fires the change listener, so its values are applied through
     * checkEnabled(true) unless a check is already running.
     */
    public void setSensitivity(OptionValue value) {
        sensitivityOption.setValue(value);
    }

    public OptionValue getDefaultSensitivity() {
        return mediumSensitivity;
    }

    /**
     * Returns the repeat count limit, or Integer.MAX_VALUE when filtering is off, a limit no
     * occurrence count can exceed, so no word is skipped.
     */
    public int getFilterRepeats() {
        return ((Boolean)filterRepeats.getValue()) ? (Integer)filterRepeatsSize.getValue() : Integer.MAX_VALUE;
    }
}
