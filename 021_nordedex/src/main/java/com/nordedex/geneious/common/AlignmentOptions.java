/*
 * Defines the settings for pairwise or multiple sequence alignment: cost matrix, gap open and
 * extension penalties, alignment type, nucleotide direction detection, and guide-tree and
 * refinement choices for multiple alignment. The constructor stores its flags and then calls
 * createOptions, so which options exist depends on the alphabet, multipleAlignment,
 * showRefinementOptions and alreadyAligned. Every option is disabled unless the pro licence is
 * present, and each one's disabled value is set to its default. Getters for options that may not
 * have been created fall back to the DEFAULT_ constants.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.evolution.align.scores.Scores;

public class AlignmentOptions extends Options {
    public final SequenceDocument.Alphabet alphabet;
    private CostMatrixOption scoreOption;
    private DoubleOption openCost, extendCost;
    private ComboBoxOption<AlignmentType> alignmentTypeOption;
    private BooleanOption autoOrientationOption;
    private IntegerOption refinementIterationsOption;
    private BooleanOption refineAlignmentOnlyOption;
    private BooleanOption fastGuideTreeOption;
    private static final boolean DEFAULT_AUTO_ORIENTATION = false;
    private static final int DEFAULT_REFINEMENT_ITERATIONS = 2;
    private static final boolean DEFAULT_REFINE_ALIGNMENT_ONLY = false;
    private static final boolean DEFAULT_FAST_GUIDE_TREE = false;
    private final boolean multipleAlignment;
    private final boolean alreadyAligned;
    private final boolean isProfile;
    private boolean showRefinementOptions;
    private final String title;
    /**
     * Public key of the direction option, so callers can refer to it by name.
     */
    public static final String DETERMINE_DIRECTION = "determineDirection";

    /**
     * Combo-box value that carries whether the chosen alignment is local and whether end gaps are
     * free.
     */
    public static class AlignmentType extends OptionValue {
        private boolean local;
        private boolean freeEndGaps;

        AlignmentType(String label, String description, boolean isLocal, boolean freeEndGaps, boolean proOnly) {
            // The last argument is true for every type not marked pro-only, and for pro-only types
            // only when the pro version is running; pro-only descriptions are also passed through
            // License.proOnlyName.
            super(label, proOnly ? License.proOnlyName(description) : description, "", !proOnly || License.isProVersion());
            this.local = isLocal;
            this.freeEndGaps = freeEndGaps;
        }

        public boolean isLocal() {
            return local;
        }

        public boolean isFreeEndGaps() {
            return freeEndGaps;
        }
    }

    /**
     * When non-null, getScores returns this instead of the matrix chosen in scoreOption.
     */
    private Scores overrideScores = null;
    private boolean estimateCosts = false;

    public boolean isRefineAlignmentOnly() {
        // Returns false when the option was never created, which happens unless multipleAlignment,
        // showRefinementOptions and alreadyAligned are all true.
        return refineAlignmentOnlyOption == null ? false : (Boolean) refineAlignmentOnlyOption.getValue();
    }

    /**
     * @param showRefinementOptions true if the options for refinement iterations and guide tree calculation
     * method should be displayed.  Only relevant if multipleAlignment is true
     */
    public AlignmentOptions(SequenceDocument.Alphabet alphabet, boolean multipleAlignment, String title, boolean alreadyAligned, boolean showRefinementOptions, boolean isProfile) {
        // The suffix concatenates the alphabet text and the two flags; for an alphabet whose
        // toString is "NUCLEOTIDE" with multiple=true and aligned=false it is
        // "NUCLEOTIDEtruefalse", so each combination gives a distinct string, while title,
        // isProfile and showRefinementOptions do not change it.
        super(AlignmentOptions.class, preferenceSuffix(alphabet, multipleAlignment, alreadyAligned));

        this.alphabet = alphabet;
        this.multipleAlignment = multipleAlignment;
        this.title = title;
        this.alreadyAligned = alreadyAligned;
        this.showRefinementOptions = showRefinementOptions;
        this.isProfile = isProfile;
        // Must run last, because createOptions reads alphabet and the flags assigned above.
        createOptions();
    }

    private static String preferenceSuffix(SequenceDocument.Alphabet alphabet, boolean multipleAlignment, boolean alreadyAligned) {
        return alphabet.toString() + multipleAlignment + alreadyAligned;
    }

    private void createOptions() {
        boolean isNucleotide = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);
        boolean proVersion = License.isProVersion();

        if(!proVersion) {
            addLabel("Alignment options are only available in " + License.proVersionName());
            addLabel("Default settings will be used");
        }

        scoreOption = (CostMatrixOption) addCustomOption(
                new CostMatrixOption("costMatrix", "Cost Matrix:", isNucleotide));
        scoreOption.setEnabled(proVersion);
        // Setting the disabled value to the default means a non-pro user's stored or edited value
        // is not what the disabled option holds; the same pattern repeats for every option below.
        scoreOption.setDisabledValue(scoreOption.getDefaultValue());
        // Penalties default to 12 and 3 and are limited to the range 0 to 99999.
        openCost = addDoubleOption("gapOpenPenalty", "Gap open penalty:", 12.0, 0.0, 99999.0);
        extendCost = addDoubleOption("gapExtensionPenalty", "Gap extension penalty:", 3.0, 0.0, 99999.0);
        openCost.setEnabled(proVersion);
        openCost.setDisabledValue(openCost.getDefaultValue());
        extendCost.setEnabled(proVersion);
        extendCost.setDisabledValue(extendCost.getDefaultValue());

        // Both "global" types have the same label and differ only in description; multiple
        // alignment offers the plain one, pairwise the Needleman-Wunsch one, and only pairwise
        // offers the pro-only local type. Both lists start with free end gaps, which is the
        // default.
        AlignmentType globalNoFreeEnds = new AlignmentType("global", "Global alignment", false, false, false);
        AlignmentType globalAlignment = new AlignmentType("global", "Global alignment (Needleman-Wunsch)", false, false, false);
        AlignmentType globalFreeEnds = new AlignmentType("globalFreeEndGaps", "Global alignment with free end gaps", false, true, false);
        AlignmentType local = new AlignmentType("local", "Local alignment (Smith-Waterman)", true, false, true);
        AlignmentType[] options;
        if (multipleAlignment) {
            options = new AlignmentType[] {globalFreeEnds, globalNoFreeEnds};
        } else {
            options = new AlignmentType[] {globalFreeEnds, globalAlignment, local};
        }

        alignmentTypeOption = addComboBoxOption("alignmentType", "Alignment type:", options, options[0]);
        alignmentTypeOption.setEnabled(proVersion);
        alignmentTypeOption.setDisabledValue(alignmentTypeOption.getDefaultValue());

        // Direction detection is offered for nucleotides only; otherwise the field stays null and
        // getAutoOrientation returns DEFAULT_AUTO_ORIENTATION.
        if(isNucleotide) {
            autoOrientationOption = addBooleanOption(DETERMINE_DIRECTION, "Automatically determine sequences' direction", DEFAULT_AUTO_ORIENTATION);
            autoOrientationOption.setEnabled(proVersion);
            autoOrientationOption.setDisabledValue(DEFAULT_AUTO_ORIENTATION);
        } else {
            autoOrientationOption = null;
        }

        // Explicit nulls mark these options as absent so their getters fall back to the DEFAULT_
        // constants when the block below is skipped.
        refineAlignmentOnlyOption = null;
        refinementIterationsOption = null;
        fastGuideTreeOption = null;

        if(multipleAlignment && showRefinementOptions) {
            fastGuideTreeOption = addBooleanOption("fastGuideTree", "Build guide tree via alignment (faster)", DEFAULT_FAST_GUIDE_TREE);
            fastGuideTreeOption.setEnabled(proVersion);
            fastGuideTreeOption.setDisabledValue(DEFAULT_FAST_GUIDE_TREE);

            addDivider("Refinement Options");
            
            // Refining only makes sense when the input is already aligned, so the option exists
            // only then.
            if(alreadyAligned) {
                refineAlignmentOnlyOption = addBooleanOption("refineOnly", "Refine alignment only", DEFAULT_REFINE_ALIGNMENT_ONLY);
                refineAlignmentOnlyOption.setEnabled(proVersion);
                refineAlignmentOnlyOption.setDisabledValue(DEFAULT_REFINE_ALIGNMENT_ONLY);
            }

            // Iterations default to 2 and may range from 0 to 99.
            refinementIterationsOption = addIntegerOption("refinementIterations", "Refinement iterations:", DEFAULT_REFINEMENT_ITERATIONS, 0, 99);
            refinementIterationsOption.setEnabled(proVersion);
            refinementIterationsOption.setDisabledValue(DEFAULT_REFINEMENT_ITERATIONS);
        }
    }

    public void setOverrideScores(Scores overrideScores) {
        this.overrideScores = overrideScores;
    }

    public Scores getScores() {
        if (overrideScores != null) {
            return overrideScores;
        }
        // The selected cost matrix value wraps the Scores object that is returned when no override
        // is set.
        return (Scores) (((CostMatrixOption.CostMatrixValue) scoreOption.getValue()).getScores());
    }

    public double getOpenGapPenalty() {
        return (Double) openCost.getValue();
    }

    public double getExtendGapPenalty() {
        return (Double) extendCost.getValue();
    }

    public boolean isFreeGapAtEnds() {
        // Reads the flag from the selected type; the local type is built with free end gaps false.
        return getAlignmentType().isFreeEndGaps();
    }

    public boolean getEstimateCosts() {
        return estimateCosts;
    }

    public boolean isLocal() {
        return getAlignmentType().isLocal();
    }

    private AlignmentType getAlignmentType() {
        return alignmentTypeOption.getValue();
    }

    public int getRefinementIterations() {
        // Falls back to 2 when refinement options were not shown.
        return refinementIterationsOption == null ? DEFAULT_REFINEMENT_ITERATIONS : (Integer) refinementIterationsOption.getValue();
    }

    public boolean getFastGuide() {
        return fastGuideTreeOption == null ? DEFAULT_FAST_GUIDE_TREE : fastGuideTreeOption.getValue();
    }

    /**
     * The string goes to the combo option's setValueFromString; its values are labelled
     * "globalFreeEndGaps", "global" and, for pairwise only, "local".
     */
    public void setAlignmentType(String optionValueString) {
        alignmentTypeOption.setValueFromString(optionValueString);
    }

    /**
     * Requires multipleAlignment and showRefinementOptions to have been true, since only then does
     * fastGuideTreeOption exist.
     */
    public void setFastGuide(boolean use) {
        fastGuideTreeOption.setValue(use);
    }

    /**
     * Same precondition as setFastGuide: refinementIterationsOption exists only with
     * multipleAlignment and showRefinementOptions.
     */
    public void setRefinementIterations(int iterations) {
        refinementIterationsOption.setValue(iterations);
    }

    public boolean getAutoOrientation() {
        return autoOrientationOption == null ? DEFAULT_AUTO_ORIENTATION : (Boolean) autoOrientationOption.getValue();
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null argument means the current scores from getScores are used.
     */
    public String toString(Scores scores) {
        if (scores == null) {
            scores = getScores();
        }

        String label =  getAlignmentType().getLabel();
        // With default penalties this gives the type label, the matrix name and " Gap costs:
        // 12.0,3.0", followed by " with free end gaps" when the type has free end gaps.
        String s = label + " " + scores.getName() + " Gap costs: " + getOpenGapPenalty() + "," + getExtendGapPenalty();
        if (isFreeGapAtEnds()) {
            s += " with free end gaps";
        }
        return s;
    }

    @Override
    public String toString() {
        return toString(getScores());
    }
}
