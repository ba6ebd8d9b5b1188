/*
 * Builds the export settings from the selected documents and answers the exporter's questions
 * about them. The case choice is always offered. A check box for flipping the case of
 * editing-history regions appears only when some selected sequence carries Insertion or
 * Replacement editing-history intervals. End-gap and all-gap choices exist only when exactly one
 * alignment is selected, and the all-gap choice only if some row has no residues. Accessors return
 * neutral answers when an option was never added, and the static helpers also feed the exporter,
 * which extracts intervals in the same nucleotide-then-protein order.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class FastaExporterOptions extends Options {

    /**
     * Created in a field initializer, so it is registered after super() and before the options
     * added in the constructor; the first value, upper case, is the default.
     */
    private final RadioOption<OptionValue> caseOption = addRadioOption("exportedSequenceCase",
            "Export sequence in:", caseOptionValues, caseOptionValues.get(0), Alignment.HORIZONTAL_ALIGN);

    /**
     * Null unless the selection contains editing-history intervals; editsInDifferentCase relies on
     * that.
     */
    private final BooleanOption editsInOppositeCaseOption;

    /**
     * This field and allGapsOption are both null unless a single alignment with an all-gap row is
     * selected, in which case both are set together.
     */
    private final Option<String, ? extends JComponent> allGapsLabel;
    private final RadioOption<OptionValue> allGapsOption;

    /**
     * Null for anything but a single alignment; getEndGapsChar then returns null and end gaps stay
     * as '-'.
     */
    private final RadioOption<EndGapCharValue> endGapsOption;
    private final List<EndGapCharValue> endGapOptionValues;

    private static List<OptionValue> caseOptionValues = Arrays.asList(
            new OptionValue("uppercase", "Upper case"),
            new OptionValue("lowercase", "Lower case")
    );

    /**
     * The second value depends on the alphabet: proteins pad missing ends with 'X' and other
     * sequences with 'N', while the first value keeps '-'.
     */
    private static List<EndGapCharValue> endGapOptionValues(boolean isProtein) {
        return Arrays.asList(
                new EndGapCharValue("missingEndsAsGaps", "gaps (-)", '-'),
                new EndGapCharValue("missingEndsAsN", isProtein ? "Xs" : "Ns", isProtein ? 'X' : 'N')
        );
    }

    /**
     * A radio value that also carries the character written in place of end gaps.
     */
    static class EndGapCharValue extends OptionValue {

        private final char character;

        public EndGapCharValue(String name, String label, char character) {
            super(name, label);
            this.character = character;
        }

        char getChar() {
            return character;
        }
    }

    private static List<OptionValue> allGapOptionValues = Arrays.asList(
            new OptionValue("remove", "Remove them completely"),
            new OptionValue("gaps", "Export them as a sequence made entirely of gaps")
    );

    /**
     * Needs at least one document, because the first one decides whether the alignment options
     * apply.
     */
    public FastaExporterOptions(AnnotatedPluginDocument[] annotatedDocuments) throws IOException {
        super(FastaExporter.class);
        // Reads every selected document's annotations up front; a failure here becomes the
        // IOException that the exporter defers.
        if(containsIntervals(extractEditingAnnotationIntervalsFromDocuments(annotatedDocuments))) {
            this.editsInOppositeCaseOption = addBooleanOption("exportInsertionsAndReplacementsInOppositeCase",
                    "Use different character case for any regions annotated by \"Editing History\" annotations", false);
        } else {
            this.editsInOppositeCaseOption = null;
        }
        PluginDocument pluginDocument = annotatedDocuments[0].getDocumentOrNull();
        if(annotatedDocuments.length > 1 || !DocumentType.isAlignment(pluginDocument)) {
            allGapsLabel = null;
            allGapsOption = null;

            endGapOptionValues = null;
            endGapsOption = null;
        } else {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            // The alphabet of the first row stands for the whole alignment when choosing between X
            // and N.
            endGapOptionValues = endGapOptionValues(SequenceUtilities.getAlphabet(alignment.getSequence(0)) == SequenceDocument.Alphabet.PROTEIN);
            endGapsOption = addRadioOption("exportMissingEndAs", "Export missing ends of alignment as:", endGapOptionValues, endGapOptionValues.get(0), Alignment.HORIZONTAL_ALIGN);
            if(hasSequencesMadeEntirelyOfGaps(alignment)) {
                allGapsLabel = addLabel("One or more sequences in this alignment are made entirely of gaps.  How do you want to treat them?");
                allGapsOption = addRadioOption("allGaps", "", allGapOptionValues, allGapOptionValues.get(0), Alignment.HORIZONTAL_ALIGN);
            } else {
                allGapsLabel = null;
                allGapsOption = null;
            }
        }
    }

    /**
     * Letters, '?' and '*' count as residues; any other character, such as '-' or '.', counts as a
     * gap.
     */
    private static Pattern notAGap = Pattern.compile("[a-zA-Z\\?\\*]");

    private static boolean hasSequencesMadeEntirelyOfGaps(SequenceAlignmentDocument d) {
        for (SequenceDocument sequence : d.getSequences()) {
            if(madeEntirelyOfGaps(sequence.getCharSequence())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no residue character occurs anywhere; for example "--..--" is all gaps, while
     * "--A-" is not.
     */
    static boolean madeEntirelyOfGaps(CharSequence sequence) {
        return !notAGap.matcher(sequence).find();
    }

    /**
     * @param documents Documents to extract sequence annotation intervals from
     * @return The lists of intervals of the nucleotide sequences followed by those of the protein sequences.
     * Each list of intervals corresponds to a sequence.
     */
    static List<List<SequenceAnnotationInterval>> extractEditingAnnotationIntervalsFromDocuments(AnnotatedPluginDocument[] documents) throws IOException {
        try {
            // Sequences from all documents are gathered by alphabet, nucleotides and then
            // proteins, and each is mapped to its list of editing intervals; Maps.list joins the
            // two per-sequence lists in that order.
            List<? extends SequenceDocument> nucleotides = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            List<? extends SequenceDocument> aminoAcids = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);
            return Maps.list(getEditingAnnotations(nucleotides), getEditingAnnotations(aminoAcids));
        } catch (DocumentOperationException e) {
            // Only the message is kept, so callers see a plain IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * One entry per sequence in input order, so positions line up with the order in which
     * sequences are written; a sequence without such annotations yields an empty list.
     */
    private static List<List<SequenceAnnotationInterval>> getEditingAnnotations(List<? extends SequenceDocument> sequences) {
        List<List<SequenceAnnotationInterval>> result = new ArrayList<List<SequenceAnnotationInterval>>();
        for(SequenceDocument doc : sequences) {
            result.add(extractInsertionsAndReplacementIntervals(doc.getSequenceAnnotations()));
        }
        return result;
    }

    /**
     * Collects every interval of the Insertion and Replacement editing-history annotations into
     * one flat list in annotation order; applyEditingCase sorts them later.
     */
    static List<SequenceAnnotationInterval> extractInsertionsAndReplacementIntervals(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : getInsertionAndReplacementAnnotations(annotations)) {
            intervals.addAll(annotation.getIntervals());
        }
        return intervals;
    }

    private static List<SequenceAnnotation> getInsertionAndReplacementAnnotations(List<SequenceAnnotation> annotations) {
        return Maps.list(
                SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Insertion"),
                SequenceUtilities.getAnnotationsOfType(annotations, "Editing History Replacement")
        );
    }

    /**
     * Decides whether the constructor adds the editing-history check box.
     */
    private static boolean containsIntervals(List<List<SequenceAnnotationInterval>> nIntervals) {
        return !Maps.list(nIntervals).isEmpty();
    }

    /**
     * False when the check box was never added, so the exporter then skips interval extraction.
     */
    public boolean editsInDifferentCase() {
        return editsInOppositeCaseOption != null && editsInOppositeCaseOption.getValue();
    }

    public boolean exportInUppercase() {
        // Compares against the first value, upper case; any other choice means lower case.
        return caseOption.getValue().equals(caseOptionValues.get(0));
    }

    /**
     * Null when no alignment options exist, which makes replaceEndGaps leave the sequence
     * unchanged.
     */
    public Character getEndGapsChar() {
        return endGapsOption == null ? null : endGapsOption.getValue().getChar();
    }

    boolean removeAllGapSequences() {
        // True only when the all-gap question was asked and its first value, removal, is chosen;
        // otherwise all-gap rows are written.
        return allGapsOption != null && allGapsOption.getValue() == allGapOptionValues.get(0);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(true, true);

        optionsPanel.addDividerWithLabel("Character case");
        optionsPanel.addSpanningComponent(getRadioPanel(caseOption));

        if(editsInOppositeCaseOption != null) {
            optionsPanel.addSpanningComponent(editsInOppositeCaseOption.getComponent());
        }

        if(endGapsOption != null) {
            optionsPanel.addDividerWithLabel("Export of alignment ends");
            optionsPanel.addSpanningComponent(getRadioPanel(endGapsOption));

            if(allGapsOption != null) {
                optionsPanel.addSpanningComponent(allGapsLabel.getComponent());
                optionsPanel.addSpanningComponent(allGapsOption.getComponent());
            }
        }

        return optionsPanel;
    }

    /**
     * Places the label and the first two radio buttons in one row; each option passed here has
     * exactly two values.
     */
    private static JPanel getRadioPanel(RadioOption<? extends OptionValue> optionsToList) {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(optionsToList.getLabel()));
        panel.add(optionsToList.getRadioButtons().get(0));
        panel.add(optionsToList.getRadioButtons().get(1));
        return panel;
    }
}
