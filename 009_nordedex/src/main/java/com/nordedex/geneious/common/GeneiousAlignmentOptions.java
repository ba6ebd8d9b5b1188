/*
 * Builds the settings panel for pairwise or multiple sequence alignment and exposes the chosen
 * settings through typed getters. The constructors store the mode flags first and then call
 * buildOptions, which adds only the controls that fit the alphabet, the pairwise or multiple mode,
 * the refinement flag and the profile flag. A control that is not built stays null, and its getter
 * falls back to a class constant. When present, the "don't align" checkbox governs the other
 * controls and a warning label. For all-circular input, a listener re-enables or disables the
 * alignment choices on each change.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import jebl.evolution.align.scores.Scores;

public class GeneiousAlignmentOptions extends Options {
    /** Options key for {@link #shouldDetermineDirection()}. */
    public static final String DETERMINE_DIRECTION_KEY = "determineDirection";

    /**
     * Combo entry for the alignment type. Each entry carries the three flags that the outer
     * getters read through getAlignmentType().
     */
    public static class AlignmentType extends Options.OptionValue {
        private final boolean isLocal;
        private final boolean isFreeEndGaps;
        private final boolean freeEndGapsInShortestSequenceOnly;


        public AlignmentType(String value, String label, boolean isLocal, boolean isFreeEndGaps, boolean freeEndGapsInShortestSequenceOnly) {
            super(value, label);
            this.isLocal = isLocal;
            this.isFreeEndGaps = isFreeEndGaps;
            this.freeEndGapsInShortestSequenceOnly = freeEndGapsInShortestSequenceOnly;
            // Enforces that "free end gaps in the shortest sequence only" requires free end gaps,
            // so (false, true) for the last two flags throws. The check runs after the fields are
            // assigned, so a rejected instance is never returned.
            if(freeEndGapsInShortestSequenceOnly  && !isFreeEndGaps) {
                throw new IllegalArgumentException();
            }
        }

        public boolean isLocal() {
            return isLocal;
        }

        public boolean isFreeEndGaps() {
            return isFreeEndGaps;
        }

        public boolean isFreeEndGapsInShortestSequenceOnly() {
            return freeEndGapsInShortestSequenceOnly;
        }
    }

    /**
     * Each matrix is non-null only when its alphabet, or a null alphabet meaning both, was given
     * at construction.
     */
    private CostMatrixOption nucleotideCostMatrix, proteinCostMatrix;
    private DoubleOption gapOpenPenalty, gapExtensionPenalty;
    /**
     * When set, this overrides both cost matrices in getScores.
     */
    private Scores customScores = null;
    private ComboBoxOption<AlignmentType> alignmentType;
    private BooleanOption determineDirection;
    private IntegerOption refinementIterations;
    private static final int defaultRefinementIterations = 2;
    private BooleanOption refineOnly;
    private static final boolean defaultRefineOnly = false;
    private BooleanOption fastGuideTree;
    private static final boolean defaultFastGuideTree = false;
    private final boolean multipleAlignment;
    private final boolean alreadyAligned;
    private final boolean profile;
    private boolean showRefinementOptions;
    private AlignmentOperation.InputProperties inputProperties;
    private final String title;
    public final Alphabet alphabet;
    private boolean aligned = false;
    private BooleanOption dontAlign;


    public GeneiousAlignmentOptions(Alphabet alignType, boolean multipleSequenceAlign, String title,
                                    boolean alreadyAligned, boolean showRefinementOptions, boolean profile) {

        // The key is computed before the fields are assigned because it must be passed to super.
        // createKey therefore takes the raw arguments.
        super(GeneiousAlignmentOptions.class, createKey(alignType, multipleSequenceAlign, alreadyAligned));
        alphabet = alignType;
        multipleAlignment = multipleSequenceAlign;
        this.title = title;
        this.alreadyAligned = alreadyAligned;
        this.showRefinementOptions = showRefinementOptions;
        this.profile = profile;
        buildOptions();
    }

    public GeneiousAlignmentOptions(Alphabet alignType, boolean multipleSequenceAlign, boolean alreadyAligned,
                                    boolean showRefinementOptions, boolean profile,
                                    AlignmentOperation.InputProperties inputProperties) {

        super(GeneiousAlignmentOptions.class, createKey(alignType, multipleSequenceAlign, alreadyAligned));
        alphabet = alignType;
        multipleAlignment = multipleSequenceAlign;
        this.alreadyAligned = alreadyAligned;
        this.showRefinementOptions = showRefinementOptions;
        this.profile = profile;
        // defaultTitle reads multipleAlignment and alreadyAligned, so those two fields must be
        // assigned before this line.
        this.title = defaultTitle();
        this.inputProperties = inputProperties;
        buildOptions();
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private String defaultTitle() {
        // Traced: multiple and already aligned gives "Rebuild or refine multiple alignment".
        // Pairwise and not aligned keeps "Pairwise alignment".
        String result = "Pairwise alignment";
        if(multipleAlignment){
            result = "multiple alignment";
            if(alreadyAligned){
                result = "Rebuild or refine multiple alignment";
            }
        } else if(alreadyAligned){
            result = "Rebuild pairwise alignment";
        }
        return result;
    }

    private static String createKey(Alphabet alignType, boolean multipleAlign, boolean alreadyAligned) {
        // A null alphabet contributes nothing, so (null, false, true) gives "falsetrue". Instances
        // with the same three inputs share a key; the title and other flags are not part of it.
        return (alignType != null ? alignType.toString() : "") + multipleAlign + alreadyAligned;
    }

    public boolean isRefineOnly() {
        // Don't-align takes precedence over refining. When the refine control was never built, the
        // constant default is returned.
        if(isDontAlign()) {
            return false;
        }
        return refineOnly == null ? defaultRefineOnly : (Boolean)refineOnly.getValue();
    }

    private void buildOptions() {
        // The label is created before the other controls and kept as a local variable so the later
        // listener can toggle it.
        LabelOption revertWarningOption = addLabelWithIcon(
                "<html><b>Creating alignment without actually aligning sequences</b></html>", StandardIcons.warning.getIcons());
                
        determineDirection = addBooleanOption(DETERMINE_DIRECTION_KEY, "Automatically determine direction (slower)", false);
        determineDirection.setDisabledValue(false);
        determineDirection.setDescription("<html>Automatically determine the orientation for each sequence by choosing the orientation that generates the best alignment.<br>" +
                "This may be up to 4 times slower than not automatically determining direction.<html>");
        // Direction only matters for nucleotides. It is hidden for protein but still built, so the
        // field is never null.
        determineDirection.setVisible(alphabet == Alphabet.NUCLEOTIDE || alphabet == null);

        AlignmentType globalAlignment = new AlignmentType("global", "Global alignment", false, false, false);
        // This shares the value "global" with globalAlignment, but the branches below never put
        // both into the same list, so each combo's values stay distinct.
        AlignmentType globalAlignmentNeedlemanWunsch = new AlignmentType("global", "Global alignment (Needleman-Wunsch)", false, false, false);
        AlignmentType globalAlignmentFreeEndGaps = new AlignmentType("globalFreeEndGaps", "Global alignment with free end gaps", false, true, false);
        AlignmentType globalAlignmentShortestFreeEndGaps = new AlignmentType("globalFreeEndGapsShortestSequenceOnly", "Global alignment with free end gaps in shortest sequence only", false, true, true);
        AlignmentType localAlignment = new AlignmentType("local", "Local alignment (Smith-Waterman)", true, false, false);

        AlignmentType[] types;
        // Every branch puts globalAlignmentFreeEndGaps first, so it is always the default
        // selection. The shortest-sequence-only variant is offered only for pairwise alignment in
        // dev mode.
        if(multipleAlignment) {
            types = new AlignmentType[] {globalAlignmentFreeEndGaps, globalAlignment};
        }
        else if (GeneiousInfo.isDevMode()) {
            types = new AlignmentType[] {globalAlignmentFreeEndGaps, globalAlignmentShortestFreeEndGaps, globalAlignmentNeedlemanWunsch, localAlignment};
        }
        else {
            types = new AlignmentType[] {globalAlignmentFreeEndGaps, globalAlignmentNeedlemanWunsch, localAlignment};
        }
        alignmentType = addComboBoxOption("alignmentType", "Alignment type:", types, types[0]);
        alignmentType.setDisabledValue(alignmentType.getDefaultValue());

        if (alphabet == Alphabet.NUCLEOTIDE || alphabet == null) {
            // The label gets an alphabet prefix only when both matrices are shown, that is, when
            // the alphabet is null.
            nucleotideCostMatrix = addCustomOption(new CostMatrixOption("nucleotideCostMatrix", alphabet == null ? "Nucleotide Cost Matrix:" : "Cost Matrix:", true));
            nucleotideCostMatrix.setDisabledValue(nucleotideCostMatrix.getDefaultValue());
        }

        if (alphabet == Alphabet.PROTEIN || alphabet == null) {
            proteinCostMatrix = addCustomOption(new CostMatrixOption("proteinCostMatrix", alphabet == null ? "Protein Cost Matrix:" : "Cost Matrix:", false));
            proteinCostMatrix.setDisabledValue(proteinCostMatrix.getDefaultValue());
        }

        // Both penalties accept values from 0 to 99999. The defaults are 12 for opening a gap and
        // 3 for extending it.
        gapOpenPenalty = addDoubleOption("gapOpenPenalty", "Gap open penalty:", 12.0, 0.0, 99999.0);
        gapExtensionPenalty = addDoubleOption("gapExtensionPenalty", "Gap extension penalty:", 3.0, 0.0, 99999.0);
        gapOpenPenalty.setDisabledValue((double) gapOpenPenalty.getDefaultValue());
        gapExtensionPenalty.setDisabledValue((double) gapExtensionPenalty.getDefaultValue());

        gapOpenPenalty.setAdvanced(true);
        gapExtensionPenalty.setAdvanced(true);

        // These are reset to null so the getters use the constant defaults whenever the refinement
        // block below is skipped.
        refineOnly = null;
        refinementIterations = null;
        fastGuideTree = null;

        if (multipleAlignment && showRefinementOptions) {
            // The iteration count and the refine-only checkbox are grouped under one shared label.
            // The iteration field therefore has an empty label of its own.
            beginAlignHorizontally("Refinement iterations:", false);

            refinementIterations = addIntegerOption("refinementIterations", "",
                    defaultRefinementIterations, 0, 99);
            refinementIterations.setDisabledValue(defaultRefinementIterations);
            refinementIterations.setAdvanced(true);
            // Refining only makes sense for input that is already aligned, so this checkbox exists
            // only then.
            if (alreadyAligned) {
                refineOnly = addBooleanOption("refineOnly", "Refine alignment only", defaultRefineOnly);
                refineOnly.setDisabledValue(defaultRefineOnly);
                refineOnly.setAdvanced(true);
            }
            endAlignHorizontally();
        }

        if (multipleAlignment && showRefinementOptions) {
            fastGuideTree = addBooleanOption("fastGuideTree", "Build guide tree via alignment (faster)", defaultFastGuideTree);
            fastGuideTree.setDisabledValue(defaultFastGuideTree);
            fastGuideTree.setAdvanced(true);
        }

        // Profile alignments get no don't-align control. dontAlign stays null there, and
        // isDontAlign reports false.
        if (!profile) {
            dontAlign = addBooleanOption("dontAlign", "Create an alignment without actually aligning the sequences", false);
            dontAlign.setAdvanced(true);
            dontAlign.setDescription("<html>Adds gaps to the end of sequences so that they are all the same length rather than doing any alignment.<br>" +
                    "Useful if you want to manually align the sequences<br>" +
                    "If circular alignment is enabled, sequences are still rotated so that their most conserved region spans the origin<br></html>");
            dontAlign.setDisabledValue(false);
            // Keeps the warning label's visibility in step with the checkbox after each change.
            dontAlign.addChangeListener(() -> revertWarningOption.setVisible(dontAlign.getValue()));
        }
        // Sets the initial visibility from the current value, since the listener fires only on
        // later changes.
        revertWarningOption.setVisible(dontAlign != null && dontAlign.getValue());

        if(inputProperties != null && inputProperties.isAllSequencesCircular()) {
            // Runs once at once and again on every change of these options. While circular
            // alignment is in effect, the free-end-gap, shortest-only and local entries plus
            // direction and refine-only are disabled, so plain global alignment is the only choice
            // left.
            Runnable checkCircularAlignmentOption = () -> {
                boolean enableMostOptionsChange = !isCircularAlignment();
                globalAlignmentFreeEndGaps.setEnabled(enableMostOptionsChange);
                globalAlignmentShortestFreeEndGaps.setEnabled(enableMostOptionsChange);
                localAlignment.setEnabled(enableMostOptionsChange);
                determineDirection.setEnabled(enableMostOptionsChange);
                determineDirection.setDisabledValue(true);
                if(refineOnly != null) {
                    refineOnly.setEnabled(enableMostOptionsChange);
                }
            };
            checkCircularAlignmentOption.run();
            addChangeListener(checkCircularAlignmentOption::run);
        }
        // Links each control that was actually built to the don't-align checkbox with the value
        // false. The null checks skip controls that this configuration never created.
        if(dontAlign != null) {
            if(determineDirection != null) {
                dontAlign.addDependent(this.determineDirection, false);
            }
            if(fastGuideTree != null) {
                dontAlign.addDependent(this.fastGuideTree, false);
            }
            dontAlign.addDependent(this.alignmentType, false);
            dontAlign.addDependent(this.gapOpenPenalty, false);
            dontAlign.addDependent(this.gapExtensionPenalty, false);
            if(nucleotideCostMatrix != null) {
                dontAlign.addDependent(this.nucleotideCostMatrix, false);
            }
            if(proteinCostMatrix != null) {
                dontAlign.addDependent(this.proteinCostMatrix, false);
            }
            if(refineOnly != null) {
                dontAlign.addDependent(this.refineOnly, false);
            }
            if(refinementIterations != null) {
                dontAlign.addDependent(this.refinementIterations, false);
            }
            dontAlign.setDisabledValue(false);
        }
    }

    private boolean isCircularAlignment() {
        if(inputProperties != null && inputProperties.isAllSequencesCircular()) {
            // Circular alignment applies only when every input is circular, and then either no
            // circular option exists or it is switched on.
            return inputProperties.getCircularAlignmentOption() == null || inputProperties.getCircularAlignmentOption().getValue();
        }
        return false;
    }

    /**
     * Sets a custom scores object to return from {@link #getScores(com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet)}.
     * When this method is used, any changes to the fields in this object will be ignored.
     * @param customScores the scores to use
     */
    public void setScores(Scores customScores) {
        this.customScores = customScores;
    }

    public Scores getScores(Alphabet alphabetType) {
        // A custom Scores object set through setScores wins regardless of the alphabet argument.
        if(customScores != null) {
            return customScores;
        }
        // Only NUCLEOTIDE selects the nucleotide matrix. Any other value, including null, reads
        // the protein matrix.
        boolean nucleotide = alphabetType == Alphabet.NUCLEOTIDE;
        return nucleotide ? ((CostMatrixOption.CostMatrixValue) nucleotideCostMatrix.getValue()).getScores() :
                ((CostMatrixOption.CostMatrixValue) proteinCostMatrix.getValue()).getScores();
    }

    public double getGapOpenPenalty() {
        return (Double) gapOpenPenalty.getValue();
    }

    public double getGapExtensionPenalty() {
        return (Double) gapExtensionPenalty.getValue();
    }

    public boolean isFreeEndGaps() {
        return getAlignmentType().isFreeEndGaps();
    }

    public boolean isFreeEndGapsShortestSequenceOnly() {
        return getAlignmentType().isFreeEndGapsInShortestSequenceOnly();
    }

    public boolean isAligned() {
        return aligned;
    }

    public boolean isLocal() {
        return getAlignmentType().isLocal();
    }

    private AlignmentType getAlignmentType() {
        return alignmentType.getValue();
    }

    public int getRefinementIterations() {
        // Reads 2 unless the refinement control was built, in which case it reads the 0 to 99
        // value the user entered.
        return refinementIterations == null  ? defaultRefinementIterations : refinementIterations.getValue();
    }

    public boolean isFastGuideTree() {
        return (fastGuideTree == null) ? defaultFastGuideTree : fastGuideTree.getValue();
    }

    public void setAlignmentType(String value) {
        // Expects an entry's value string such as "local" or "globalFreeEndGaps", not its display
        // label.
        alignmentType.setValueFromString(value);
    }

    public void setFastGuideTree(boolean fastGuideTree) {
        // This requires the guide-tree control to exist, which is only the case for multiple
        // alignment with refinement options shown.
        this.fastGuideTree.setValue(fastGuideTree);
    }

    public void setRefinementIterations(int iterations) {
        // Like the guide-tree setter, this works only when the refinement controls were built.
        this.refinementIterations.setValue(iterations);
    }

    public boolean shouldDetermineDirection() {
        // All four conditions must hold: the input is not circular, the alphabet is not protein,
        // the control exists, and it is ticked. A null alphabet passes the protein test.
        return !isCircularAlignment() && alphabet != Alphabet.PROTEIN && determineDirection != null && determineDirection.getValue();
    }

    public String getTitle() {
        return title;
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public String describe(Scores scores) {
        if(scores == null) {
            // A null argument means the scores come from this object's own alphabet, including any
            // custom scores.
            scores = getScores(alphabet);
        }
        // For example, local alignment with the default penalties gives "Local alignment
        // (Smith-Waterman) " followed by the score name and " Gap costs: 12.0,3.0".
        String descriptionOfOptions = getAlignmentType().getLabel() + " " + scores.getName() + " Gap costs: " + getGapOpenPenalty() + ","
                 + (getGapExtensionPenalty());
        if(isFreeEndGaps()){
            descriptionOfOptions += " with free end gaps";
        }
        return descriptionOfOptions;
    }

    @Override
    public String toString() {
        return describe(getScores(alphabet));
    }

    public boolean isDontAlign() {
        // This is false when the control was not built, which is the profile case.
        return dontAlign != null && dontAlign.getValue();
    }
}
