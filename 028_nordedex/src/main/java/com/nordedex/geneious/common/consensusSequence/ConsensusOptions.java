/*
 * Builds the options for calling a consensus from alignments: threshold, gap handling, quality
 * assignment, trimming to the reference, gap removal and a name suffix. The two document-based
 * constructors inspect the documents and pass two flags to the five-flag constructor. One flag
 * says whether every non-reference row is a chromatogram graph, which allows the highest-quality
 * threshold. The other says whether every alignment uses free end gaps, which turns on ignoring
 * end gaps by default. The five-flag constructor adds the options in display order and links them
 * with dependents and change listeners. Getters then read the current values. The remove-gaps,
 * append-text and no-quality threshold options may be left null, so only some accessors can be
 * used in every configuration.
 */
package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ArrayUtilities;

import java.util.Arrays;

import org.virion.jam.util.SimpleListener;

public final class ConsensusOptions extends Options {

	/**
	 * getConsensusGapPolicy only returns ignore or asCanonicalState.
	 */
	public enum GapPolicy {
		ignore, asCanonicalState, asAmbiguity
	}

	/*
                         * The following are set from the options, but are independant of the alignment
                         */

    private final ComboBoxOption<ThresholdOptionValue> consensusThresholdPercentOption;
    /**
     * Null unless the constructor was asked for the extra no-quality threshold.
     */
    private final ComboBoxOption<ThresholdOptionValue> consensusThresholdPercentOptionWhenNoQuality;
    private final BooleanOption ignoreGapsOption;
    private final BooleanOption ignoreEndGapsOption;
    private final BooleanOption removeGaps;
    private final BooleanOption trimToReference;
    private final StringOption callWhenGapInBestStates;
    private final BooleanOption appendTextToNameOfConsensus;
    private final StringOption textToAppendToNameOfConsensus;
    private final BooleanOption mapQualityOption;
    private final ComboBoxOption mapQualityMethodOption;

    /**
     * MAP_SUMMED and MAP_HIGHEST are the only choices in mapQualityMethodOption;
     * isMapQualitySummed compares the selection against MAP_SUMMED.
     */
    private static final OptionValue MAP_HIGHEST = new OptionValue("mapHighest", "Highest", "Single highest quality from contributing bases");
    private static final OptionValue MAP_SUMMED = new OptionValue("mapSummed", "Total", "Sum quality of contributing bases minus non-contributing bases");
    private final IntegerOption qualityThresholdOption;

    private static final String HIGHEST_QUALITY_LABEL = "Highest Quality";

    /**
     * Index order is relied on. setConsensusThresholdPercent picks index value/25, so indexes 0 to
     * 4 hold 0, 25, 50, 75 and 100 percent, and index 5 holds the highest-quality value.
     */
    private final ThresholdOptionValue[] thresholdValues;

    public static final String REMOVE_GAPS_KEY = "removeGaps";

    /**
     * The option name is the percentage, prefixed with "weighted_" when weighted by quality. The
     * highest-quality entry is therefore named "weighted_60" and does not clash with the plain
     * percentages.
     */
    private static class ThresholdOptionValue extends OptionValue {
        private final int thresholdPercent;
        private final boolean isWeightedByQuality;

        private ThresholdOptionValue(int thresholdPercent, String humanReadableLabel, boolean isWeightedByQuality, boolean indentDescription, String description) {
            super((isWeightedByQuality ? "weighted_" : "")+thresholdPercent, humanReadableLabel, description, indentDescription);
            this.thresholdPercent = thresholdPercent;
            this.isWeightedByQuality = isWeightedByQuality;
        }

        private ThresholdOptionValue(int thresholdPercent, String humanReadableLabel) {
            // e.g. 25 gives the label "25%" and uses the text as the description.
            this(thresholdPercent, thresholdPercent + "%", false, true, humanReadableLabel);
        }

        private ThresholdOptionValue(int thresholdPercent, String name, String description) {
            // e.g. (0, "Majority", ...) gives the label "0% - Majority".
            this(thresholdPercent, thresholdPercent + "% - " + name, false, true, description);
        }

        boolean isWeightedByQuality() {
            return isWeightedByQuality;
        }

        int getThresholdPercent() {
            return thresholdPercent;
        }
    }

    /**
     * Returns true only if every document is an alignment whose rows, apart from the contig
     * reference, are all NucleotideGraphSequenceDocuments. An empty array returns true because the
     * loop never runs.
     */
    private static boolean isAlignmentOfGraphs(AnnotatedPluginDocument[] annotatedDocuments) {
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if (!DocumentType.isAlignment(document)) {
                return false;
            }
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                // The contig reference row is not required to be a graph sequence.
                if(i == contigReferenceSequenceIndex) {
                    continue;
                }
                if (!(alignment.getSequence(i) instanceof NucleotideGraphSequenceDocument)) {
                    return false;
                }
            }
        }
        return true;
    }

    public ConsensusOptions(AnnotatedPluginDocument... annotatedDocuments) {
        this(true, annotatedDocuments);
    }
    
    public ConsensusOptions(boolean showRemoveGaps, AnnotatedPluginDocument... annotatedDocuments) {
        // Always shows trim-to-reference and never adds the separate no-quality threshold.
        this(isAlignmentOfGraphs(annotatedDocuments), isAllFreeEndGaps(annotatedDocuments), showRemoveGaps, true, false);
    }

    private static boolean isAllFreeEndGaps(AnnotatedPluginDocument[] annotatedDocuments) {
        // With no documents, end gaps are not ignored by default, unlike isAlignmentOfGraphs,
        // which returns true for an empty array.
        if(annotatedDocuments.length == 0) {
            return false;
        }
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if(!DocumentType.isAlignment(document)) {
                return false;
            }
            if(!((SequenceAlignmentDocument)document).isFreeEndGapAlignment()) {
                return false;
            }
        }
        return true;
    }

    public ConsensusOptions(boolean allowHighestQuality, boolean ignoreEndGapsByDefault, boolean showTrimToReference) {
        // Adds no remove-gaps or append-text options, so isRemoveGaps returns false and the name
        // suffix is empty.
        this(allowHighestQuality, ignoreEndGapsByDefault, false, showTrimToReference, false);
    }

    /**
     * @param ignoreEndGapsByDefault should the generated consensus default to ignoring free end gaps.  Note that this doesn't (and can't be) enforced by the options.
     * @param allowHighestQualityConsensus should the user be able to choose "highest quality" for the consensus
     * @param addRemoveGaps should the consensus be able to have gaps removed from the final sequence
     * @param showTrimToReference whether to show an option to trim the consensus to the extent of the reference sequence in the contig.  True by default.
     * @param showThresholdWithoutQualityOption whether to add an extra threshold option to be used for when some (or all) of the contigs don't have quality values.
     *                                          {@code allowHighestQualityConsensus} must also be true when this is true.
     */
    public ConsensusOptions(boolean allowHighestQualityConsensus, boolean ignoreEndGapsByDefault, boolean addRemoveGaps, boolean showTrimToReference, boolean showThresholdWithoutQualityOption) {
        super(ConsensusOptions.class, allowHighestQualityConsensus ? "_contig" : "");
        // The no-quality threshold only applies when the highest-quality choice exists, so the
        // combination is rejected up front.
        if(showThresholdWithoutQualityOption && !allowHighestQualityConsensus) {
            throw new IllegalArgumentException("allowHighestQualityConsensus=false && showThresholdWithoutQualityOption=true");
        }
        // Threshold 60 and weighted by quality; allowHighestQualityConsensus is passed as the
        // indentDescription argument.
        final ThresholdOptionValue highestQuality = new ThresholdOptionValue(60, HIGHEST_QUALITY_LABEL, true, allowHighestQualityConsensus, "Use chromatogram quality to call the best base");
        thresholdValues = new ThresholdOptionValue[] {
                new ThresholdOptionValue(0, "Majority", "Most common bases (Fewest ambiguities)"),
                new ThresholdOptionValue(25, "Bases matching at least 25% of the sequences"),
                new ThresholdOptionValue(50, "Strict","Bases matching at least 50% of the sequences"),
                new ThresholdOptionValue(75, "Bases matching at least 75% of the sequences"),
                new ThresholdOptionValue(100, "Identical", "Bases matching all sequences (Most ambiguities)"),
                highestQuality,
        };
        // valuesWithoutQuality feeds the no-quality combo box, whose default is
        // thresholdValues[3], the 75% entry.
        final ThresholdOptionValue[] valuesWithoutQuality = ArrayUtilities.copyOf(thresholdValues, 5);

        // The default is Majority (0%), or highest quality when that is allowed; the assert
        // catches a reordering of the array.
        ThresholdOptionValue defaultValue = thresholdValues[0];
        if(allowHighestQualityConsensus) {
            defaultValue = thresholdValues[5];
            assert defaultValue.getLabel().equals(HIGHEST_QUALITY_LABEL) : "Consensus options have been changed. Default value must be updated";
        }

        consensusThresholdPercentOption = addComboBoxOption("thresholdPercent", "Threshold:", thresholdValues, defaultValue);
        // Majority is the value reported while this box is disabled.
        consensusThresholdPercentOption.setDisabledValue(thresholdValues[0]);

        if(showThresholdWithoutQualityOption) {
            consensusThresholdPercentOptionWhenNoQuality = addComboBoxOption("thresholdPercentNoQuality", "Threshold when no quality:", valuesWithoutQuality, thresholdValues[3]);
            consensusThresholdPercentOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Enables the no-quality threshold only while the main threshold is the
                    // highest-quality entry.
                    consensusThresholdPercentOptionWhenNoQuality.setEnabled(consensusThresholdPercentOption.getValue().equals(thresholdValues[5]));
                }
            });
            // Sets the initial enabled state, because the listener only runs on later changes.
            consensusThresholdPercentOptionWhenNoQuality.setEnabled(consensusThresholdPercentOption.getValue().equals(thresholdValues[5]));
            consensusThresholdPercentOptionWhenNoQuality.setDescription("If the data contains at least 1 sequence without quality, then this threshold setting will be used instead.");
        } else {
            consensusThresholdPercentOptionWhenNoQuality = null;
        }

        ignoreGapsOption = addBooleanOption("noConsensusGaps", "Ignore Gaps", false);
        ignoreGapsOption.setDescription("<html>When selected, gaps in a column are treated as if that row didn't exist. Otherwise, gaps count the same way as N for DNA or X for amino acids.<br>" +
                "<b>Free end gaps</b> can be turned on or off using 'Free End Gap Alignment' in the Sequence menu.");
        ignoreGapsOption.setDisabledValue(false);

        // This row groups the Assign Quality checkbox with its method combo box. Both are shown
        // only when highest quality is allowed.
        beginAlignHorizontally("", false);
        mapQualityOption = addBooleanOption("mapQuality", "Assign Quality", true);
        mapQualityOption.setDescription("Assign quality scores to the consensus sequence based on the quality of contributing bases");
        mapQualityOption.setDisabledValue(false);
        mapQualityOption.setEnabled(allowHighestQualityConsensus);
        mapQualityOption.setVisible(allowHighestQualityConsensus);
        mapQualityOption.setProOnly(true);

        mapQualityMethodOption = addComboBoxOption("mapQualityMethod", "", Arrays.asList(MAP_SUMMED, MAP_HIGHEST), MAP_SUMMED);
        mapQualityMethodOption.setDescription("The method used for assigning quality to the consensus");
        // The method combo is registered as a dependent of the Assign Quality checkbox.
        mapQualityOption.addDependent(mapQualityMethodOption, true);
        mapQualityMethodOption.setVisible(allowHighestQualityConsensus);
        mapQualityMethodOption.setProOnly(true);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        BooleanOption useQualityThresholdOption = addBooleanOption("useQualityThreshold", "Call N if quality below", false);
        final String description = "If the quality (confidence) assigned to the consensus is below the threshold, call an N ambiguity.";
        useQualityThresholdOption.setDescription(description);
        useQualityThresholdOption.setDisabledValue(false);
        useQualityThresholdOption.setVisible(allowHighestQualityConsensus);
        useQualityThresholdOption.setProOnly(true);

        // Range 0 to 100, default 20, and 0 while disabled.
        qualityThresholdOption = addIntegerOption("qualityThreshold", "", 20, 0, 100);
        qualityThresholdOption.setDescription(description);
        qualityThresholdOption.setDisabledValue(0);
        qualityThresholdOption.setVisible(allowHighestQualityConsensus);
        // This builds a chain: Assign Quality controls the "Call N" checkbox, which in turn
        // controls the threshold field.
        mapQualityOption.addDependent(useQualityThresholdOption, true);
        useQualityThresholdOption.addDependent(qualityThresholdOption, true);
        endAlignHorizontally();


        // Disables Ignore Gaps whenever highest quality is the selected threshold. It is called
        // once straight away so the initial state matches the default.
        final SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                ignoreGapsOption.setEnabled(!(consensusThresholdPercentOption.getValue().equals(highestQuality)));
            }
        };
        consensusThresholdPercentOption.addChangeListener(listener);
        listener.objectChanged();

        ignoreEndGapsOption = addBooleanOption("noConsensusEndGaps", "Ignore end gaps", false);
        ignoreEndGapsOption.setDescription("When selected, gaps in a column at either end of each sequence are treated as if that row didn't exist. Otherwise, gaps are treated as specified by the ignore gaps option");
        ignoreEndGapsOption.setDisabledValue(false);
        // The end-gaps option is added as a dependent of Ignore Gaps with the flag false, the
        // opposite flag to the quality dependents.
        ignoreGapsOption.addDependent(ignoreEndGapsOption, false);
        ignoreEndGapsOption.setVisible(false);
        // This option is hidden and excluded from restore-default and restore-preference handling,
        // and its value comes from ignoreEndGapsByDefault or setIgnoreEndGaps.
        ignoreEndGapsOption.setRestoreDefaultApplies(false);
        ignoreEndGapsOption.setRestorePreferenceApplies(false);
        if(ignoreEndGapsByDefault) {
            ignoreEndGapsOption.setValue(true);
        }

        trimToReference = addBooleanOption("trimToReference", "Trim to reference sequence", false);
        trimToReference.setDescription("If selected, the consensus sequence will not extend past the reference sequence in the contig");
        trimToReference.setDisabledValue(false);

        // When hidden, the option is forced to false, so isTrimToReference returns false.
        if(!showTrimToReference) {
            trimToReference.setVisible(false);
            trimToReference.setValue(false);
        }

        // removeGaps, appendText and textToAppend exist only together; otherwise all three stay
        // null.
        if(addRemoveGaps) {
            removeGaps = addBooleanOption(REMOVE_GAPS_KEY, "Remove gaps from consensus", true);
            removeGaps.setDescription("Remove gaps from the generated consensus sequence");
            removeGaps.setAdvanced(true);
            removeGaps.setDisabledValue(true);

            beginAlignHorizontally(null, false);
            appendTextToNameOfConsensus = addBooleanOption("appendText", "Append text to name of alignment", true);
            appendTextToNameOfConsensus.setAdvanced(true);

            textToAppendToNameOfConsensus = addStringOption("textToAppend", "", "consensus sequence");
            textToAppendToNameOfConsensus.setAdvanced(true);

            appendTextToNameOfConsensus.addDependent(textToAppendToNameOfConsensus, true);
            endAlignHorizontally();
        }else {
            removeGaps = null;
            appendTextToNameOfConsensus = null;
            textToAppendToNameOfConsensus = null;
        }

        // Hidden, and empty by default. verifyOptionsAreValid rejects values longer than one
        // character.
        callWhenGapInBestStates = addStringOption("callWhenGapInBestStates", "Base to call when gap in best states", "");
        callWhenGapInBestStates.setValue("");
        callWhenGapInBestStates.setVisible(false);
    }

    /**
     * Requires the remove-gaps option, i.e. addRemoveGaps was true; true both disables and hides
     * it.
     */
    public void setAlwaysRemoveGaps(boolean alwaysRemoveGaps) {
        if(removeGaps == null) {
            throw new IllegalStateException("alwaysRemoveGaps is only possible if remove gaps option is added");
        }
        removeGaps.setEnabled(!alwaysRemoveGaps);
        removeGaps.setVisible(!alwaysRemoveGaps);
    }

    public String getTextToAppendToGeneratedConsensusName() {
        if(appendTextToNameOfConsensus != null && appendTextToNameOfConsensus.getValue()) {
            // Adds a leading space, e.g. the default gives " consensus sequence".
            return " " + textToAppendToNameOfConsensus.getValue();
        }
        return "";
    }

    public int getConsensusThresholdPercent() {
        return consensusThresholdPercentOption.getValue().getThresholdPercent();
    }

    /**
     * @return The threshold to use for chromatograms without quality.  If {@link #isConsensusWeightedByQuality()} is false, this is just {@link #getConsensusThresholdPercent()}
     */
    public int getConsensusThresholdPercentWithoutQuality() {
        // In the weighted case this reads the no-quality box, so it needs
        // showThresholdWithoutQualityOption to have been true.
        if(isConsensusWeightedByQuality()) {
            return consensusThresholdPercentOptionWhenNoQuality.getValue().getThresholdPercent();
        } else {
            return consensusThresholdPercentOption.getValue().getThresholdPercent();
        }
    }

    public boolean isConsensusWeightedByQuality() {
    	return consensusThresholdPercentOption.getValue().isWeightedByQuality();
    }

    public boolean mapQuality() {
        return (Boolean)mapQualityOption.getValue();
    }

    public void setMapQuality(boolean mapQuality) {
        mapQualityOption.setValue(mapQuality);
    }

    public int getQualityThreshold() {
        return qualityThresholdOption.getValue();
    }

    public void setQualityThreshold(int threshold) {
        qualityThresholdOption.setValue(threshold);
    }

    public double getMinimumSupport() {
        // Converts the percentage to a fraction, e.g. 75 gives 0.75, and the highest-quality entry
        // gives 0.6.
        return getConsensusThresholdPercent() * .01;
    }

    public boolean isIgnoreGaps() {
		return ignoreGapsOption.getValue();
	}
    
    public boolean isIgnoreEndGaps() {
	    return ignoreEndGapsOption.getValue();
    }

    public boolean isTrimToReference() {
        return trimToReference.getValue();
    }

    public void setIgnoreEndGaps(boolean ignoreEndGaps) {
        ignoreEndGapsOption.setValue(ignoreEndGaps);
    }

    public void setIgnoreGaps(boolean ignoreGaps) {
    	ignoreGapsOption.setValue(ignoreGaps);
    }

	public void setConsensusThresholdPercent(int value) {
    	// Only multiples of 25 pass; the index is value/25, e.g. 75 selects index 3.
    	if(value % 25 != 0) {
    		throw new IllegalArgumentException("Expected multiple of 25%, got " + value + '%');
    	}
    	consensusThresholdPercentOption.setValue(thresholdValues[value / 25]);
	}
    
	public GapPolicy getConsensusGapPolicy() {
		// asAmbiguity is never returned here.
		return isIgnoreGaps() ? GapPolicy.ignore : GapPolicy.asCanonicalState;
	}

    public boolean isRemoveGaps() {
        return removeGaps != null && removeGaps.getValue();
    }

    public Character getBaseToCallWhenGapInBestStates() {
        String val = callWhenGapInBestStates.getValue();
        // An empty string means no base is set, reported as null.
        if(val.length() == 0) {
            return null;
        }
        return val.charAt(0);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Returning null means the options are valid.
        if(callWhenGapInBestStates.getValue().length() > 1) {
            return "Base to call when gap in best states must be one character long.";
        }
        return null;
    }

    public void setRemoveGaps(boolean removeGaps) {
        this.removeGaps.setValue(removeGaps);
    }

    public boolean isMapQualitySummed() {
        return mapQualityMethodOption.getValue().equals(MAP_SUMMED);
    }

    public void setMapQualitySummed(boolean mapQualitySummed) {
        mapQualityMethodOption.setValue(mapQualitySummed ? MAP_SUMMED : MAP_HIGHEST);
    }
}
