/*
 * Holds the alignment-specific primer design options and turns an alignment into the consensus
 * sequence that primers are designed on. The constructor takes its settings from the
 * "Generate_Consensus" operation and offers identity thresholds of 100, 75 and 50 percent. It adds
 * a quality-weighted choice only when that operation has such a threshold enabled, and a listener
 * disables the end-gap option while the quality choice is selected. getConsensusForPrimerDesign
 * copies the chosen values into the consensus options and checks that each one took effect. It
 * then runs the consensus and replaces columns covered by too few sequences with N.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class DesignOnAlignmentOptions extends Options {
    private ComboBoxOption<OptionValue> percentMatchOption;
    private IntegerOption minNumSeqsToMatch;
    private BooleanOption ignoreEndGapsOption;
    /**
     * The name of each percent choice is the string written into the consensus threshold option;
     * for example, choosing the 75% entry writes "75".
     */
    private OptionValue match100Percent = new OptionValue("100", "regions with 100% identity");
    private OptionValue match75Percent = new OptionValue("75", "regions with at least 75% identity");
    private OptionValue match50Percent = new OptionValue("50", "regions with at least 50% identity");
    private OptionValue matchHighestQuality = new OptionValue("quality", "the highest quality consensus");
    /**
     * Fetched once from the consensus operation for the given document and changed again on each
     * consensus request, so its settings carry over between calls.
     */
    private final ConsensusOptions consensusOptions;
    /**
     * Used only to place the parent's maximum degeneracy component in this panel.
     */
    private Primer3Options parent;
    private static final String QUALITY_WEIGHTED_CONSENSUS_NAME = "weighted_60";
    private static final String THRESHOLD_PERCENT_OPTION_NAME = "thresholdPercent";

    DesignOnAlignmentOptions(AnnotatedPluginDocument document, int numSequences, Primer3Options parent) throws DocumentOperationException {
        super(PrimerAnnotationGenerator.class);
        this.parent = parent;
        consensusOptions = (ConsensusOptions)getConsensusOperation().getOptions(new AnnotatedPluginDocument[]{document});
        // Masking later indexes the consensus and every alignment row by the same column, so the
        // consensus must keep its gap columns to stay aligned.
        consensusOptions.setAlwaysRemoveGaps(false);

        List<OptionValue> possibleValues = new ArrayList<OptionValue>();
        possibleValues.add(match100Percent);
        possibleValues.add(match75Percent);
        possibleValues.add(match50Percent);

        boolean hasWeightedOption = false;
        //only offer the quality option if the consensus operation has an enabled weighted threshold
        Option<?,?> thresholdPercentageOption = consensusOptions.getOption(THRESHOLD_PERCENT_OPTION_NAME);
        // The quality choice is added when at least one of the consensus threshold values is both
        // enabled and named QUALITY_WEIGHTED_CONSENSUS_NAME.
        for(OptionValue ov : ((ComboBoxOption<OptionValue>)thresholdPercentageOption).getPossibleOptionValues()) {
            if(ov.isEnabled() && ov.getName().equals(QUALITY_WEIGHTED_CONSENSUS_NAME)) {
                hasWeightedOption = true;
            }
        }
        if(hasWeightedOption) {
            possibleValues.add(matchHighestQuality);
        }

        beginAlignHorizontally(null, false);
        percentMatchOption = addComboBoxOption("numSeqsToMatch", "Design primers to match ", possibleValues, match75Percent);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Default 1, range 1 to numSequences; a value of 1 skips masking entirely.
        this.minNumSeqsToMatch = addIntegerOption("numSeqs", "Only design on regions with a coverage of at least", 1, 1, numSequences);
        addLabel(" sequences");

        endAlignHorizontally();
        this.ignoreEndGapsOption = addBooleanOption("ignoreEndGaps", "Allow design over end gaps", true);
        // Passing true gives the text "Ignores gaps ..."; false would give "Ignores end gaps ...".
        ignoreEndGapsOption.setDescription(getIgnoreGapsDescription(true));
        // This is the value the option reports while the listener below keeps it disabled, which
        // happens whenever the quality consensus is chosen.
        ignoreEndGapsOption.setDisabledValue(true);

        SimpleListener listener = new SimpleListener() {
            // Set during an update so that a change event fired from inside setEnabled returns at
            // once instead of recursing.
            AtomicBoolean updating = new AtomicBoolean(false);
            public void objectChanged() {
                //guard against re-entrant updates
                if(updating.getAndSet(true))
                    return;

                // The choices are compared by identity, which works because the combo box holds
                // these same OptionValue instances.
                boolean usingQuality = percentMatchOption.getValue() == matchHighestQuality;
                ignoreEndGapsOption.setEnabled(!usingQuality);

                updating.set(false);
            }
        };
        percentMatchOption.addChangeListener(listener);
        // Run once so that the enabled state matches the default 75% choice, which leaves the
        // end-gap option enabled.
        listener.objectChanged();
    }

    private String getIgnoreGapsDescription(boolean ignoreEndGaps) {
        return "<html>Ignores "+(ignoreEndGaps ? "" : "end ")+"gaps when designing primers. It this is turned on, use the coverage option above to<br>" +
                "set the number of sequences that must cover a position before a primer will match.</html>";
    }

    /**
     * @return A consensus with regions that have less than the minimum coverage masked out
     * @throws DocumentOperationException
     */
    AnnotatedPluginDocument getConsensusForPrimerDesign(AnnotatedPluginDocument alignment) throws DocumentOperationException {
        DocumentOperation operation = getConsensusOperation();
        // The quality choice maps to the weighted threshold name; every other choice passes its
        // own name, such as "50".
        boolean useQualityWeightedConsensus = percentMatchOption.getValue() == matchHighestQuality;
        String thresholdPercentValue = useQualityWeightedConsensus ? QUALITY_WEIGHTED_CONSENSUS_NAME : percentMatchOption.getValue().getName();
        // Each setting must both report success and read back the same value; the first one that
        // fails throws a RuntimeException naming that option, and nothing is run.
        if(consensusOptions.setStringValue(THRESHOLD_PERCENT_OPTION_NAME, thresholdPercentValue) && consensusOptions.getValueAsString(THRESHOLD_PERCENT_OPTION_NAME).equals(thresholdPercentValue)) {
            if(consensusOptions.setValue("noConsensusEndGaps", ignoreEndGapsOption.getValue()) &&
                    (Boolean)consensusOptions.getValue("noConsensusEndGaps") == ignoreEndGapsOption.getValue()) {
                if(consensusOptions.setValue("callWhenGapInBestStates", "?") && (consensusOptions.getValue("callWhenGapInBestStates")).equals("?")) {
                    if(consensusOptions.setValue("removeGaps", false) && !((Boolean)consensusOptions.getValue("removeGaps"))) {

                    //Now run the operation.
                        List<AnnotatedPluginDocument> results = operation.performOperation(ProgressListener.EMPTY, consensusOptions, new AnnotatedPluginDocument[]{alignment});
                        // A null result from the operation is passed on as null instead of raising
                        // an error.
                        if(results == null) {
                            return null;
                        }
                        // Only the first result document is used.
                        AnnotatedPluginDocument consensus = results.get(0);
                        //now mask out regions that do not have enough coverage
                        if(minNumSeqsToMatch.getValue() > 1) {
                            // The consensus must be loadable before it can be masked; if it is
                            // not, a DocumentOperationException is raised.
                            PluginDocument pluginDocument = consensus.getDocumentOrNull();
                            if(pluginDocument == null) {
                                throw new DocumentOperationException("Could not load consensus sequence");
                            }
                            if(pluginDocument instanceof NucleotideSequenceDocument) {
                                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)pluginDocument;
                                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)alignment.getDocumentOrNull();
                                if(alignmentDocument == null) {
                                    throw new DocumentOperationException("Could not load alignment document");
                                }
                                CharSequence maskedSequenceChars = getSequenceWithRegionsWithNotEnoughCoverageMaskedOut(sequence.getCharSequence(), alignmentDocument, minNumSeqsToMatch.getValue());
                                // The new document carries only the consensus name and the masked
                                // residues.
                                return DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence(pluginDocument.getName(), maskedSequenceChars));
                            } else {
                                throw new IllegalStateException("Consensus operation produced a non nucleotide sequence from a nucleotide alignment");
                            }
                        } else {
                            // With a minimum of 1 the consensus is returned unmasked, so even
                            // columns that no sequence covers stay unchanged here.
                            return consensus;
                        }
                        
                    } else {
                        throw new RuntimeException("removeGaps option not set!");
                    }
                } else {
                    throw new RuntimeException("callWhenGapInBestStates option not set!");
                }
            } else {
                throw new RuntimeException("noConsensusEndGaps option not set!");
            }
        } else {
            throw new RuntimeException(THRESHOLD_PERCENT_OPTION_NAME + " option not set!");
        }

    }

    /**
     * Looks the consensus operation up by id; if it is absent, the error message names the
     * preferences menu path for the current platform.
     */
    private static DocumentOperation getConsensusOperation() throws DocumentOperationException {
        DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            throw new DocumentOperationException("Primer design cannot be performed currently because the Generate consensus sequence plugin is not installed.\n\nPlease check you plugin preferences by selecting "+(SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));
        }
        return consensusOperation;
    }

    /**
     * @return The sequence with the regions that have less than {@code minNumSeqsToMatch} sequences covering it set to N's
     */
    static CharSequence getSequenceWithRegionsWithNotEnoughCoverageMaskedOut(CharSequence original, SequenceAlignmentDocument alignment, int minNumSeqsToMatch) throws DocumentOperationException {
        // Each alignment row must be at least as long as the original, because every column index
        // is read from every row.
        char[] maskedSequenceChars = new char[original.length()];
        List<SequenceDocument> alignmentSequences = alignment.getSequences();
        boolean noSequencesMatchedCoverage = true;
        // A row counts toward column i only if it has no '-' there and i is not inside a "trimmed"
        // annotation. For example, with a minimum of 3 and four rows, one gap and one trimmed row
        // leave a count of 2, so column i becomes 'N'.
        for(int i=0; i<maskedSequenceChars.length; i++) {
            int numSeqsAtI = 0;
            for(SequenceDocument seq : alignmentSequences) {
                boolean gap = seq.getCharSequence().charAt(i) == '-';
                if(!gap && !isTrimmed(i, seq)) {
                    numSeqsAtI++;
                }
            }
            if(numSeqsAtI < minNumSeqsToMatch) {
                maskedSequenceChars[i] = 'N';
            } else {
                maskedSequenceChars[i] = original.charAt(i);
                noSequencesMatchedCoverage = false;
            }
        }
        // Also raised when every column was masked, or when the original is empty and the loop
        // never runs.
        if(noSequencesMatchedCoverage) {
            throw new DocumentOperationException("There are no regions that consist of "+minNumSeqsToMatch + " sequences");
        }
        return new String(maskedSequenceChars);
    }

    /**
     * Returns true if the 0-based position falls inside any interval of an annotation whose type
     * is exactly "trimmed".
     */
    private static boolean isTrimmed(int position, SequenceDocument seq) {
        List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
        for(SequenceAnnotation annotation : annotations) {
            if(annotation.getType().equals("trimmed")) {
                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                for(SequenceAnnotationInterval interval : intervals) {
                    // The intervals use 1-based positions, so column 0 is tested as residue 1.
                    if(interval.contains(position+1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Wraps the default option layout in a labelled section that begins with the parent's maximum
     * degeneracy control.
     */
    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        panel.addDividerWithLabel("Alignment Specific Options");
        panel.addComponent(parent.getMaximumDegeneracyComponent(), true);
        panel.addComponent(super.createPanel(), true);
        return panel;
    }
}
