/*
 * Builds the settings panel for sequence alignment and passes the chosen values to the aligner
 * through typed getters. Both constructors store the alphabet and the mode flags, then
 * createOptions adds the cost matrix, the gap penalties, the alignment type and, depending on the
 * flags, the orientation and refinement options. Each option is enabled only under a pro license.
 * An option that a mode does not create stays null, and its getter falls back to a fixed default.
 * A "don't align" switch, added last, has the alignment options registered as its dependents and
 * forces isRefineAlignmentOnly to false; setOverrideScores can replace the cost matrix's scores.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.evolution.align.scores.Scores;

public class GeneiousAlignmentOptions extends Options {
    public final SequenceDocument.Alphabet alphabet;
    private CostMatrixOption scoreOption;
    private DoubleOption openCost;
    private DoubleOption extendCost;
    /**
     * When non-null, getScores returns this instead of the scores of the selected cost matrix.
     */
    private Scores overrideScores = null;

    private ComboBoxOption<AlignmentType> alignmentTypeOption;
    private BooleanOption autoOrientationOption;
    private IntegerOption refinementIterationsOption;
    private static final int DEFAULT_REFINEMENT_ITERATIONS = 2;
    private BooleanOption refineAlignmentOnlyOption;
    private static final boolean DEFAULT_REFINE_ALIGNMENT_ONLY = false;
    private BooleanOption fastGuideTreeOption;
    private static final boolean DEFAULT_FAST_GUIDE_TREE = false;

    /**
     * These mode flags are fixed at construction and read by createOptions, so both constructors
     * assign them before calling it.
     */
    private final boolean multipleAlignment;
    private final boolean alreadyAligned;
    private final boolean isProfile;

    private boolean showRefinementOptions;
    private final String title;
    public static final String DETERMINE_DIRECTION = "determineDirection";
    private BooleanOption dontAlign;

    /**
     * Uses the caller's title as given, while the other constructor derives a title from the mode
     * flags.
     */
    public GeneiousAlignmentOptions(SequenceDocument.Alphabet alph, boolean multipleAlignment, String title, boolean alreadyAligned, boolean showRefinementOptions, boolean isProfile) {
        super(GeneiousAlignmentOptions.class, preferenceSuffix(alph, multipleAlignment, alreadyAligned));
        alphabet = alph;
        this.multipleAlignment = multipleAlignment;
        this.title = title;
        this.alreadyAligned = alreadyAligned;
        this.showRefinementOptions = showRefinementOptions;
        this.isProfile = isProfile;
        createOptions();
    }

    public GeneiousAlignmentOptions(SequenceDocument.Alphabet alph, boolean multipleAlignment, boolean alreadyAligned, boolean showRefinementOptions, boolean isProfile) {
        super(GeneiousAlignmentOptions.class, preferenceSuffix(alph, multipleAlignment, alreadyAligned));
        alphabet = alph;
        this.multipleAlignment = multipleAlignment;
        this.alreadyAligned = alreadyAligned;
        this.showRefinementOptions = showRefinementOptions;
        this.isProfile = isProfile;
        // createTitle reads multipleAlignment and alreadyAligned, so it has to run after both are
        // assigned, as it does here.
        this.title = createTitle();
        createOptions();
    }

    /**
     * Picks a label from the two mode flags: multiple or pairwise, with the rebuild wording when
     * the input is already aligned.
     */
    private String createTitle() {
        String result;
        if (multipleAlignment) {
            result = "multiple alignment";
            if (alreadyAligned) {
                result = "Rebuild or refine multiple alignment";
            }
        } else {
            result = "Pairwise alignment";
            if (alreadyAligned) {
                result = "Rebuild pairwise alignment";
            }
        }
        return result;
    }

    /**
     * Joins the alphabet's string form with "true" or "false" for each flag, so each combination
     * of alphabet and flags gives the superclass a different suffix.
     */
    private static String preferenceSuffix(SequenceDocument.Alphabet alph, boolean multipleAlignment, boolean alreadyAligned) {
        return alph.toString() + multipleAlignment + alreadyAligned;
    }


    /**
     * Don't-align mode takes precedence and reports false. Otherwise the option exists only for an
     * already-aligned multiple alignment with refinement options shown, and when it is absent the
     * default of false is returned.
     */
    public boolean isRefineAlignmentOnly() {
        if ((Boolean) dontAlign.getValue()) {
            return false;
        }
        return refineAlignmentOnlyOption == null ? DEFAULT_REFINE_ALIGNMENT_ONLY : (Boolean) refineAlignmentOnlyOption.getValue();
    }

    private void createOptions() {

        boolean nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;

        // Without a pro license, two labels say that defaults apply, and each option below is
        // disabled with a disabled value.
        boolean isPro = License.isProVersion();
        if (!isPro) {
            addLabel("Alignment options are only available in " + License.proVersionName());
            addLabel("Default settings will be used");
        }
        this.scoreOption = addCustomOption(new CostMatrixOption("costMatrix", "Cost Matrix:", nucleotide));
        this.scoreOption.setEnabled(isPro);
        // The disabled value is the option's own default, so a disabled matrix reports the
        // default; most options below follow the same pattern.
        this.scoreOption.setDisabledValue(scoreOption.getDefaultValue());

        // The gap penalties default to 12 and 3, and each accepts values from 0 to 99999.
        this.openCost = addDoubleOption("gapOpenPenalty", "Gap open penalty:", 12.0, 0.0, 99999.0);
        this.extendCost = addDoubleOption("gapExtensionPenalty", "Gap extension penalty:", 3.0, 0.0, 99999.0);
        this.openCost.setEnabled(isPro);
        this.openCost.setDisabledValue(openCost.getDefaultValue());
        this.extendCost.setEnabled(isPro);
        this.extendCost.setDisabledValue(extendCost.getDefaultValue());

        AlignmentType global = new AlignmentType("global", "Global alignment", false, false, false);
        // Shares the name "global" with the plain global type, but only one of the two goes into a
        // given list, so a value stored as "global" maps to whichever one this mode offers.
        AlignmentType needlemanWunsch = new AlignmentType("global", "Global alignment (Needleman-Wunsch)", false, false, false);
        AlignmentType freeEndGaps = new AlignmentType("globalFreeEndGaps", "Global alignment with free end gaps", false, true, false);
        // The only pro-only type: License.proOnlyName wraps its label, and it is enabled only
        // under a pro license.
        AlignmentType smithWaterman = new AlignmentType("local", "Local alignment (Smith-Waterman)", true, false, true);
        AlignmentType[] types;
        if (multipleAlignment) {
            // The first entry, global with free end gaps, becomes the default in both modes.
            types = new AlignmentType[] {freeEndGaps, global};
        } else {
            types = new AlignmentType[] {freeEndGaps, needlemanWunsch, smithWaterman};
        }
        alignmentTypeOption = addComboBoxOption("alignmentType", "Alignment type:", types, types[0]);
        alignmentTypeOption.setEnabled(isPro);
        alignmentTypeOption.setDisabledValue(alignmentTypeOption.getDefaultValue());
        // Direction detection is offered only for nucleotide sequences; for any other alphabet the
        // field stays null and getAutoOrientation reports false.
        if (nucleotide) {
            autoOrientationOption = addBooleanOption(DETERMINE_DIRECTION, "Automatically determine sequences' direction", true);
            autoOrientationOption.setEnabled(isPro);
            // Unlike the other options, the disabled value here is false although the default is
            // true, so without pro this option reports false.
            autoOrientationOption.setDisabledValue(false);
        } else {
            autoOrientationOption = null;
        }
        // Set to null so that the getters can tell which optional options this mode did not
        // create.
        this.refineAlignmentOnlyOption = null;
        this.refinementIterationsOption = null;
        this.fastGuideTreeOption = null;

        // A multiple alignment with refinement shown gets the fast guide tree and iteration
        // options; the refine-only option is added only when the input is also already aligned.
        if (multipleAlignment && showRefinementOptions) {
            fastGuideTreeOption = addBooleanOption("fastGuideTree", "Build guide tree via alignment (faster)", false);
            fastGuideTreeOption.setEnabled(isPro);
            fastGuideTreeOption.setDisabledValue(DEFAULT_FAST_GUIDE_TREE);
            
            addDivider("Refinement Options");
            if (alreadyAligned) {
                refineAlignmentOnlyOption = addBooleanOption("refineOnly", "Refine alignment only", DEFAULT_REFINE_ALIGNMENT_ONLY);
                refineAlignmentOnlyOption.setEnabled(isPro);
                refineAlignmentOnlyOption.setDisabledValue(DEFAULT_REFINE_ALIGNMENT_ONLY);
            }
            // Defaults to 2 iterations and accepts values from 0 to 99.
            refinementIterationsOption = addIntegerOption("refinementIterations", "Refinement iterations:", DEFAULT_REFINEMENT_ITERATIONS, 0, 99);
            refinementIterationsOption.setEnabled(isPro);
            refinementIterationsOption.setDisabledValue(DEFAULT_REFINEMENT_ITERATIONS);

        }
        // Added after every other option so that each one that exists can be registered as its
        // dependent; the null checks skip options that this mode did not create.
        dontAlign = addBooleanOption("dontAlign", "Create an alignment without actually aligning the sequences", false);
        dontAlign.setAdvanced(true);
        dontAlign.setDescription("<html>Adds gaps to the end of sequences so that they are all the same length rather than doing any alignment.<br>Useful if you want to manually align the sequences</html>");
        if(autoOrientationOption != null) {
            dontAlign.addDependent(autoOrientationOption, false);
        }
        if(fastGuideTreeOption != null) {
            dontAlign.addDependent(fastGuideTreeOption, false);
        }
        dontAlign.addDependent(alignmentTypeOption, false);
        dontAlign.addDependent(openCost, false);
        dontAlign.addDependent(extendCost, false);
        dontAlign.addDependent(scoreOption, false);
        if(refineAlignmentOnlyOption != null) {
            dontAlign.addDependent(refineAlignmentOnlyOption, false);
        }
        if(refinementIterationsOption != null) {
            dontAlign.addDependent(refinementIterationsOption, false);
        }
        dontAlign.setDisabledValue(false);
        dontAlign.setEnabled(isPro);
    }

    public void setOverrideScores(Scores overrideScores) {
        this.overrideScores = overrideScores;
    }

    /**
     * An override set through setOverrideScores wins; otherwise the scores come from the selected
     * cost matrix.
     */
    public Scores getScores() {
        if (overrideScores != null) {
            return overrideScores;
        }
        return (scoreOption.getValue()).getScores();
    }

    public double getOpenGapPenalty() {
        return openCost.getValue();
    }

    public double getExtendGapPenalty() {
        return extendCost.getValue();
    }

    /**
     * Reads the flag from the selected alignment type, and only the free-end-gaps type sets it.
     */
    public boolean isFreeGapAtEnds() {
        return getAlignmentType().isFreeEndGaps();
    }

    private boolean estimateCosts = false;
    
    public boolean getEstimateCosts() {
        return estimateCosts;
    }

    /**
     * Only the Smith-Waterman type is built with local set, so this is true only when that type is
     * selected.
     */
    public boolean isLocal() {
        return getAlignmentType().isLocal();
    }

    private AlignmentType getAlignmentType() {
        return alignmentTypeOption.getValue();
    }

    /**
     * When this mode has no refinement option, the default of 2 iterations is reported.
     */
    public int getRefinementIterations() {
        return refinementIterationsOption == null ? DEFAULT_REFINEMENT_ITERATIONS : refinementIterationsOption.getValue();
    }

    public boolean getFastGuide() {
        return fastGuideTreeOption == null ? DEFAULT_FAST_GUIDE_TREE : fastGuideTreeOption.getValue();
    }
    
    /**
     * Takes the name of an alignment type, such as "local" or "globalFreeEndGaps", not its label.
     */
    public void setAlignmentType(String alignmentType) {
        alignmentTypeOption.setValueFromString(alignmentType);
    }

    /**
     * Needs the fast guide tree option, which exists only for a multiple alignment with refinement
     * options shown.
     */
    public void setFastGuide(boolean fastGuide) {
        fastGuideTreeOption.setValue(fastGuide);
        
    }
    
    /**
     * Needs the iteration option, which is created under the same conditions as the fast guide
     * tree option.
     */
    public void setRefinementIterations(int iterations) {
        refinementIterationsOption.setValue(iterations);
    }

    public boolean getAutoOrientation() {
        return autoOrientationOption == null ? false : (Boolean) autoOrientationOption.getValue();
    }


    public String getTitle() {
        return title;
    }

    /**
     * @return A concise description of these options, including alignment type, scores, gap open and gap extension costs and freeEndGaps.
     */

    public String toString(Scores scores) {
    	
    	// A null argument falls back to getScores, so any override is still honoured.
    	if(scores == null)
    		scores = getScores();
    	
        String label = getAlignmentType().getLabel();
        
        // For Needleman-Wunsch with the default penalties, this gives the type's label, the
        // scores' name, then "Gap costs: 12.0,3.0".
        String result = label + " " + scores.getName() + " Gap costs: " + getOpenGapPenalty() + "," + getExtendGapPenalty();
        if (isFreeGapAtEnds()) {
            result = result + " with free end gaps";
        }
        return result;
    }
    
    @Override
    public String toString() {
    	return toString(getScores());
    }
    
    /**
     * A selectable alignment type that carries the local and free-end-gaps flags, which the outer
     * getters read from the selected value.
     */
    public static class AlignmentType extends OptionValue {
        private boolean local;
        private boolean freeEndGaps;

        public AlignmentType(String name, String label, boolean local, boolean freeEndGaps, boolean proOnly) {
            // A pro-only type gets a wrapped label and is enabled only under a pro license, while
            // every other type is always enabled; the description is empty.
            super(name, proOnly ? License.proOnlyName(label) : label, "", !proOnly || License.isProVersion());
            this.local = local;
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
     * Reports the switch directly; isRefineAlignmentOnly checks this first.
     */
    public boolean isDontAlign() {
        return (Boolean) dontAlign.getValue();
    }
}
