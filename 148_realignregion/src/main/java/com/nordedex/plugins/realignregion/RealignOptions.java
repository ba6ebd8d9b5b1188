/*
 * Builds the dialog for a region realignment from three parts: a range option, an optional warning
 * label and one options page per alignment operation that accepts the document. RangeSettings
 * derives the starting range and the warning from the user's sequence selection. Each aligner's
 * page has its order- or direction-changing setting locked, because RealignOperation rejects
 * output whose rows are reordered or reversed. After the dialog, RealignOperation reads back the
 * range, the aligner chosen on the page chooser and that aligner's options page.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.RangeOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

public class RealignOptions extends Options {

    /**
     * Holds the value read by getRange and written by setRange.
     */
    private final RangeOption range;
    /**
     * Parent of one child page per candidate aligner, each keyed by that aligner's unique id.
     */
    private final Options alignmentOptions;
    /**
     * Null when RangeSettings produced no warning.
     */
    private final LabelOption warning;

    RealignOptions(AnnotatedPluginDocument document, SequenceSelection selection) throws DocumentOperationException {
        final RangeSettings settings = new RangeSettings(document, selection);

        range = addCustomOption(settings.getRangeOption());
        if(settings.getWarning() == null)
            warning = null;
        else {
            warning = addLabel(settings.getWarning());
            warning.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
            // The warning describes the selection-derived range, so it is hidden as soon as the
            // range changes.
            range.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    ((JLabel)warning.getComponent()).setVisible(false);
                }
            });
        }
        // Throws when no alignment operation accepts the document, so the dialog cannot be built
        // without an aligner.
        alignmentOptions = getAlignmentOptions(document);
        addChildOptions("alignmentOptions", "", null, alignmentOptions);
    }

    /**
     * Works out the starting range and the warning from the selection before any options are
     * added.
     */
    private static class RangeSettings {
        private final RangeOption rangeOption;
        private final String warning;

        RangeSettings(AnnotatedPluginDocument document, SequenceSelection selection) throws DocumentOperationException {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document.getDocument();
            String basesString = getBasesString(alignment);

            // Row 0's length is taken as the width of the whole alignment; the default range is
            // b(1, width).
            int sequenceLength = alignment.getSequence(0).getSequenceLength();
            final com.nordedex.options.b wholeAlignmentRange = new com.nordedex.options.b(1, sequenceLength);
            com.nordedex.options.b selectedRange = wholeAlignmentRange;

            // Three cases: no selection gives the whole alignment with no warning; several
            // differing intervals give the whole alignment with a warning to set the range by
            // hand; one region gives that region, with a warning when not every row is selected.
            if(selection.getIntervals().size() == 0) {
                warning = null;
            } else if (!isSingleRegion(selection)) {
                warning = "More than one region is seleted.  The section to realign must be specified manually";
            } else {
                if(selection.getSelectedSequenceCount() < alignment.getNumberOfSequences()) {
                    warning = "Although the selected region does not include all sequences, the selected region will be realigned in all sequences.";
                } else {
                    warning = null;
                }
                Interval interval = selection.getIntervals().get(0).getResidueInterval();
                // Example: a residue interval with min 9 and maxExclusive 20 gives b(10, 20).
                selectedRange = new com.nordedex.options.b(interval.getMin()+1, interval.getMaxExclusive());
            }
            rangeOption = new RangeOption("range", "Realign " + basesString + " ", " to ", "", wholeAlignmentRange,
                    selectedRange, false);
            // Applies whenever any interval exists, including the several-region case where the
            // range stayed the whole alignment.
            if(!selection.getIntervals().isEmpty()) {
                rangeOption.setRestorePreferenceApplies(false);
            }

        }

        /**
         * Intervals count as one region when each has the same residue interval as the first, such
         * as the same columns selected in several rows; an empty list also counts as one.
         */
        private boolean isSingleRegion(SequenceSelection selection) {
            List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals();
            if(intervals.isEmpty())
                return true;
            Interval interval = intervals.get(0).getResidueInterval();
            for(int i = 1; i < intervals.size(); ++i) {
                if(!Objects.equals(intervals.get(i).getResidueInterval(), interval)) {
                    return false;
                }
            }
            return true;
        }

        RangeOption getRangeOption() {
            return rangeOption;
        }

        String getWarning() {
            return warning;
        }
    }

    /**
     * Returns "bases" when row 0 has the nucleotide alphabet and "residues" otherwise; it is used
     * in the range label and in the result description.
     */
    static String getBasesString(SequenceAlignmentDocument alignment) {
        return SequenceUtilities.getAlphabet(alignment.getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues";
    }


    /**
     * Candidates are operations in the Alignment category whose selection signatures accept the
     * document, excluding any RealignOperation and the category operation itself. Each candidate's
     * options become a child page keyed by its unique id, after its order-changing settings are
     * locked; a candidate with no options gets an empty Options for its class.
     */
    private Options getAlignmentOptions(AnnotatedPluginDocument document) throws DocumentOperationException {
        Options alignOptions = new Options(RealignOptions.class);
        DocumentOperation thisOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);
        List<DocumentOperation> availableOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (operation instanceof RealignOperation) {
                continue;
            }
            if (thisOperation != operation) {
                if (operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment &&
                        DocumentSelectionSignature.matches(operation.getSelectionSignatures(),
                                Collections.singletonList(document))) {
                    availableOperations.add(operation);
                }
            }
        }
        if (availableOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any alignment plugins for region alignment");
        }
        // With a single candidate, a divider names it, since no page chooser is added in that
        // case.
        if(availableOperations.size() == 1) {
            alignOptions.addDivider(availableOperations.get(0).getActionOptions().getName() + " Alignment Options");
        }
        List<String> displayNames = new ArrayList<String>();
        for (DocumentOperation op : availableOperations) {
            GeneiousActionOptions actionOptions = op.getActionOptions();
            String name = actionOptions.getName();
            displayNames.add(op.getUniqueId());
            Options options = op.getOptions(document);
            if (options == null) {
                options = new Options(op.getClass());
            }
            turnOffDisallowedOptions(document, options, op.getUniqueId());
            alignOptions.addChildOptions(op.getUniqueId(), name, actionOptions.getDescription(), options);
        }
        // With two or more candidates, a combo box switches pages; its value is the unique id that
        // getAlignmentOperation and getAlignmentOptions read back.
        if (availableOperations.size() >= 2) {
            alignOptions.addChildOptionsPageChooser("region_operation", "Region alignment options:", new ArrayList<String>(), Options.PageChooserType.COMBO_BOX, false);
            // Pages differ in size, so on each switch the enclosing dialog is re-packed when the
            // panel sits in a JDialog.
            alignOptions.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    if(rootPane != null) {
                        if(rootPane.getParent() instanceof JDialog) {
                            ((JDialog)rootPane.getParent()).pack();
                        }
                    }
                }
            });
        }
        return alignOptions;
    }

    /**
     * Picks the locking routine by unique-id prefix and leaves ids matching no prefix as they are.
     * For the translation alignment operation, its "alignmentOptions" child holds nested aligner
     * pages keyed by id, and each is handled by recursion.
     */
    private void turnOffDisallowedOptions(AnnotatedPluginDocument document, Options options, String alignerUniqueId) throws DocumentOperationException {
        if (alignerUniqueId.startsWith("Geneious_")) {
            turnOffGeneiousDetermineDirection(options);
        } else if (alignerUniqueId.startsWith("MUSCLE_")) {
            turnOffMuscleGroup(options);
        } else if (alignerUniqueId.startsWith("Clustal_Alignment_")) {
            turnOffClustalGroup(document, options);
        } else if(alignerUniqueId.startsWith("com.nordedex.plugins.translationalign.TranslationAlignmentOperation")) {
            //recurse into the options to see if we are using a plugin that has sub-options that need to be disabled.
            Options childOptions = (Options)options.getChildOptions().get("alignmentOptions");
            for(Map.Entry<String, Options> entry : childOptions.getChildOptions().entrySet()) {
                turnOffDisallowedOptions(document, entry.getValue(), entry.getKey());
            }
        } else if(alignerUniqueId.startsWith("MAFFT")) {
            turnOffMafftGroup(options);
        }
    }

    /**
     * Disables preserveOrder and fixes its disabled value to true; nothing happens when the page
     * has no such option.
     */
    private static void turnOffMafftGroup(Options options) {
        Options.Option preserveOrder = options.getOption("preserveOrder");
        if(preserveOrder != null) {
            preserveOrder.setEnabled(false);
            preserveOrder.setDisabledValue(true);
        }
    }

    /**
     * The key depends on row count: more than two rows picks the multiple key, otherwise the
     * pairwise key; the protein key is tried first and the nucleotide key only when it is missing.
     * Example: five rows try programOptions.PROTEIN_multiple_PRESERVE_OUTORDER, then
     * programOptions.NUCLEOTIDE_multiple_PRESERVE_OUTORDER.
     */
    private static void turnOffClustalGroup(AnnotatedPluginDocument document, Options options) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
        Options.Option stableOption = options.getOption("programOptions." +
                (alignment.getNumberOfSequences() > 2 ? "PROTEIN_multiple_PRESERVE_OUTORDER" : "PROTEIN_pairwise_PRESERVE_OUTORDER"));
        if(stableOption == null) {
            stableOption = options.getOption("programOptions." +
                    (alignment.getNumberOfSequences() > 2 ? "NUCLEOTIDE_multiple_PRESERVE_OUTORDER" : "NUCLEOTIDE_pairwise_PRESERVE_OUTORDER"));
        }
        if (stableOption != null) {
            stableOption.setEnabled(false);
            stableOption.setDisabledValue(true);
        }
    }

    /**
     * Disables -stable and fixes its disabled value to the "stable" choice.
     */
    private static void turnOffMuscleGroup(Options options) {
        Options.Option stableOption = options.getOption("-stable");
        if (stableOption != null) {
            stableOption.setEnabled(false);
            stableOption.setDisabledValue(new Options.OptionValue("stable","Preserve sequence order","Sequences in the resulting alignment will be in the same order as those selected."));
        }
    }

    /**
     * Only disables determineDirection; unlike the other routines it sets no disabled value.
     */
    private static void turnOffGeneiousDetermineDirection(Options options) {
        Options.Option determineDirection = options.getOption("determineDirection");
        if (determineDirection != null) {
            determineDirection.setEnabled(false);
        }
    }

    /**
     * Returns the operation whose unique id equals the page chooser's value; if several share that
     * id, the last one in the list wins.
     */
    DocumentOperation getAlignmentOperation() {
        String alignerId = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert alignerId != null;
        DocumentOperation op = null;
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (alignerId.equals(operation.getUniqueId())) {
                op = operation;
            }
        }
        assert op != null;
        return op;
    }

    /**
     * Uses the same lookup as getAlignmentOperation, but returns the child page stored under that
     * id by getAlignmentOptions(document).
     */
    Options getAlignmentOptions() {
        String alignerId = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert alignerId != null;
        DocumentOperation op = null;
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (alignerId.equals(operation.getUniqueId())) {
                op = operation;
            }
        }
        assert op != null;
        return alignmentOptions.getChildOptions().get(alignerId);
    }

    /**
     * The cast expects the range option's value to be a b.
     */
    com.nordedex.options.b getRange() {
        return (com.nordedex.options.b) range.getValue();
    }

    void setRange(com.nordedex.options.b range) {
        this.range.setValue(range);
    }
}
