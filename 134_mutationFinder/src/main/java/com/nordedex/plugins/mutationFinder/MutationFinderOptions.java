/*
 * Builds the option panel for calling polymorphisms and exposes the chosen settings through typed
 * getters. The constructor groups options under Find Polymorphisms, Analyze Effects on
 * Translations and Advanced, enabling or disabling each from whether the data is nucleotide, has a
 * reference, has CDS annotations on that reference and has a selection. A change listener on
 * analyzeTranslationEffects keeps the synonymous and non-synonymous choices in step with it.
 * Several getters also check isNucleotide, so for non-nucleotide data they report CDS and
 * translation features as off whatever the stored values are.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.Arrays;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Options for finding polymorphisms.
 */
public class MutationFinderOptions extends Options {	
	/**
	 * The public getters cast each option's value to the boxed type it holds.
	 */
	Options.IntegerOption minimumCoverage;
	Options.DoubleOption minimumFrequency;
	Options.BooleanOption ignoreTrims;
    Options.ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    Options.BooleanOption analyzeTranslationEffects;
    private Options.BooleanOption snpsOnly;
    private Options.BooleanOption mergeAdjacentVariations;
    private final boolean isNucleotide;

    /**
     * These four values fill the findWhere combo box; the getters compare its value to them with
     * equals, and anywhere is both the default and the disabled value.
     */
    private final OptionValue anywhere = new OptionValue("everywhere", "Inside & Outside CDS");
    final OptionValue onlyInsideCds = new OptionValue("onlyInsideCds", "Only inside CDS");
    private final OptionValue synonymousOnly = new OptionValue("synonymousOnly", "Synonymous only", "silent polymorhisms in CDS annotations");
    private final OptionValue nonSynonymousOnly = new OptionValue("nonSynonymousOnly", "Non-synonymous only", "non-silent polymorhisms in CDS annotations");
    Options.ComboBoxOption<OptionValue> findWhere;
    private Options.BooleanOption findInSelectedRegionOnly;
    Options.BooleanOption separateAnnotationsForEachVariation;

    public MutationFinderOptions(final boolean isNucleotide, boolean hasReference, boolean hasCdsAnnotations, SequenceAnnotationGenerator.SelectionRange range, boolean isContig) {
        this.isNucleotide = isNucleotide;
        // CDS-based choices need both a reference and CDS annotations on it.
        boolean cdsOptionsEnabled = hasReference && hasCdsAnnotations;

        Options findPolymorphismsOptions = addChildOptions("findPolymorphisms", "Find Polymorphisms", "");

        minimumCoverage = findPolymorphismsOptions.addIntegerOption("minimumCoverage", "Minimum Coverage", 10);
        minimumCoverage.setDescription("The minimum number of reads (that meet the minimum quality criteria) that must cover a base to consider calling a variation/SNP");
        // A fraction from 0 to 1 stepping by 0.05; 0.25 means a base must appear in a quarter of
        // the covering reads.
        minimumFrequency = findPolymorphismsOptions.addDoubleOption("minimumFrequency", "Minimum Variant Frequency", .25, 0, 1);
        minimumFrequency.setIncrement(0.05);
        minimumFrequency.setDescription("The minimum fraction of reads that must contain a base for it to be called as a variation");

        // Suffixes for the HTML descriptions: noCdsNote goes on the CDS and translation options,
        // noReferenceNote on snpsOnly and referenceNote on mergeAdjacentVariations.
        String noReferenceNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence.";
        String noCdsNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence which has CDS annotations.";
        String referenceNote = "<br><br>This option is only available on contigs/alignments that have a reference sequence";
        findWhere = findPolymorphismsOptions.addComboBoxOption("findWhere", "Find Polymorphisms",
                Arrays.asList(anywhere, onlyInsideCds, synonymousOnly, nonSynonymousOnly), anywhere);
        findWhere.setDescription("<html>Specifies where to find polymorphisms based on CDS annotations in the reference sequence" +
                                 noCdsNote + "<html>");
        onlyInsideCds.setEnabled(cdsOptionsEnabled);
        synonymousOnly.setEnabled(cdsOptionsEnabled);
        nonSynonymousOnly.setEnabled(cdsOptionsEnabled);
        // Without CDS data a saved preference is not restored and the value is forced to anywhere,
        // so an earlier CDS-only choice cannot carry into this run.
        if(!cdsOptionsEnabled) {
            findWhere.setRestorePreferenceApplies(false);
            findWhere.setValue(anywhere);
        }
        findWhere.setDisabledValue(anywhere);

        findInSelectedRegionOnly = findPolymorphismsOptions.addBooleanOption("findInSelectedRegionOnly", "In selected region only", true);
        findInSelectedRegionOnly.setDescription("Excludes polymorphisms found outside of the selected region. Only the horizontal aspect of the selection is taken into account.");
        // With no selection range the region-only filter is forced to false, disabled and kept
        // from restoring a saved true value.
        if(range == null) {
            findInSelectedRegionOnly.setRestorePreferenceApplies(false);
            findInSelectedRegionOnly.setValue(false);
            findInSelectedRegionOnly.setEnabled(false);
        }

        // Tells the user why the CDS choices are greyed out, naming the data as a contig or an
        // alignment.
        if(!hasCdsAnnotations) {
            String sequenceType = isContig ? "contig" : "alignment";
            findPolymorphismsOptions.addLabelWithIcon("<html><font color='gray'>This " + sequenceType + " does not have a reference sequence with<br>CDS annotations so some options are unavailable.</font></html>", IconUtilities.getIcons("info16.png"));
        }

        // Added to the top-level options rather than a group and hidden, so the panel never shows
        // it; isIgnoreTrims still reports its value.
        ignoreTrims = addBooleanOption("ignoreTrims", "Ignore trimmed regions", true);
        ignoreTrims.setVisible(false);

        Options translationOptions = addChildOptions("analyzeTranslations", "Analyze Effects on Translations", "");
        analyzeTranslationEffects = translationOptions.addBooleanOption("analyzeTranslationEffects", "Analyze effect of polymorphisms on translations", true);
        analyzeTranslationEffects.setDescription("<html>For regions annotated with CDS annotations the effects the variations on the translation are analyzed too to identify for example silent vs non-silent mutations. This option is slow on very large contigs. " +
                                                 noCdsNote + "</html>");
        // Reads as false while disabled, which is the case unless the data is nucleotide with a
        // reference carrying CDS annotations.
        analyzeTranslationEffects.setDisabledValue(false);
        analyzeTranslationEffects.setSpanningComponent(true);

        geneticCodeOption = GeneticCodeOption.addComboBoxOptionTo(translationOptions, "defaultGeneticCode", "Default Genetic Code");
        geneticCodeOption.setDescription("<html>The default genetic code to use when analyzing the effects of translations for CDS annotations that don't already specify their genetic code. " +
                                        noCdsNote + "</html>");
        geneticCodeOption.setEnabled(hasReference && isNucleotide);
        // Registers geneticCodeOption as a dependent of analyzeTranslationEffects, so the genetic
        // code choice follows whether translation analysis is on.
        analyzeTranslationEffects.addDependent(geneticCodeOption, true, false);
        analyzeTranslationEffects.setEnabled(hasReference && isNucleotide && cdsOptionsEnabled);

        Options advancedOptions = addChildOptions("advanced", "Advanced", "");

        snpsOnly = advancedOptions.addBooleanOption("snpsOnly", "Only Find SNPs", false);
        snpsOnly.setDescription("<html>Only finds variations that are a single base long and are not insertions or deletions. " +
                                noReferenceNote + "</html>");
        snpsOnly.setAdvanced(true);
        // Enabled only for nucleotide data with a reference; isFindSnpsOnly also checks
        // isNucleotide.
        snpsOnly.setEnabled(hasReference && isNucleotide);

        mergeAdjacentVariations = advancedOptions.addBooleanOption("mergeAdjacentVariations", "Merge adjacent variations", true);
        mergeAdjacentVariations.setDescription("<html>Directly adjacent variations (that have only a single variation and are not from separate coding regions) are merged into a single annotation. This option must be on to find tandem repeat variations. " +
                                               referenceNote + "</html>");
        mergeAdjacentVariations.setAdvanced(true);
        mergeAdjacentVariations.setEnabled(hasReference);

        // Sets the synonymous choices once for the initial translation setting, then the listener
        // repeats this after every change to it.
        checkSynonymousEnabledness();
        analyzeTranslationEffects.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkSynonymousEnabledness();
            }
        });

        // Off by default, so several variations at one position share a single annotation unless
        // the user asks otherwise.
        separateAnnotationsForEachVariation = advancedOptions.addBooleanOption("separateAnnotationsForEachVariation", "Use separate annotations for each variant at a position", false);
        separateAnnotationsForEachVariation.setAdvanced(true);
        separateAnnotationsForEachVariation.setDescription("If for a given position contains multiple variations (e.g. a heterozygote) then create a separate annotation for each variation rather than merging them in a single annotation. Variations spread across multiple columns or in regions where translation effects are analyzed are not merged.");
    }

    /**
     * Synonymous and non-synonymous filtering rely on translation analysis, so both choices take
     * their enabled state from its current value.
     */
    private void checkSynonymousEnabledness() {
        synonymousOnly.setEnabled((Boolean)analyzeTranslationEffects.getValue());
        nonSynonymousOnly.setEnabled((Boolean)analyzeTranslationEffects.getValue());
    }

    /**
     * Non-nucleotide data never reports SNP-only mode, whatever the checkbox holds.
     */
    public boolean isFindSnpsOnly() {
        return isNucleotide && (Boolean)snpsOnly.getValue();
    }

    public boolean isMergeVariations() {
        return (Boolean)mergeAdjacentVariations.getValue();
    }

    public int getMinimumCoverage() {
        return (Integer)minimumCoverage.getValue();
    }

    public double getMinimumFrequency() {
        return (Double)minimumFrequency.getValue();
    }

    public boolean isIgnoreTrims() {
        return (Boolean)ignoreTrims.getValue();
    }

    /**
     * True for every findWhere choice except anywhere, so synonymous-only and non-synonymous-only
     * also limit results to coding regions.
     */
    public boolean isCodingRegionsOnly() {
        return isNucleotide && !findWhere.getValue().equals(anywhere);
    }

    /**
     * Both this and isFindNonSynonymous are true for anywhere and onlyInsideCds; each is false
     * only under the opposite single-class choice or for non-nucleotide data.
     */
    public boolean isFindSynonymous() {
        return isNucleotide && !findWhere.getValue().equals(nonSynonymousOnly);
    }

    public boolean isFindNonSynonymous() {
        return isNucleotide && !findWhere.getValue().equals(synonymousOnly);
    }

    /**
     * Returns null for non-nucleotide data, where isAnalyzeTranslations is also false.
     */
    public GeneticCode getDefaultGeneticCode() {
        return isNucleotide ? geneticCodeOption.getValue().getGeneticCode() : null;
    }

    public boolean isAnalyzeTranslations() {
        return isNucleotide && (Boolean)analyzeTranslationEffects.getValue();
    }

    /**
     * Unlike the CDS and translation getters, this and isFindInSelectedRegionOnly do not check
     * isNucleotide.
     */
    public boolean isSeparateAnnotationsForEachVariation() {
        return (Boolean) separateAnnotationsForEachVariation.getValue();
    }

    public boolean isFindInSelectedRegionOnly() {
        return (Boolean) findInSelectedRegionOnly.getValue();
    }
}
