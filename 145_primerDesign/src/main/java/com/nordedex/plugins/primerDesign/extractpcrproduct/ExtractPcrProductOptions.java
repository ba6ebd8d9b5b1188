/*
 * Builds the dialog for PCR product extraction from the primer sets of the selected sequences and
 * exposes the user's choice to the operation. The constructor fails early when nothing can be
 * extracted, then offers an extract-one / extract-all radio. Extract-one is backed by forward and
 * reverse primer combo boxes whose values are list indices, plus a label that a listener rewrites
 * after each change to show either a product length or a red error. That label text doubles as
 * validation state: verifyOptionsAreValid reads it back, so the listener, the label format and
 * PRODUCT_LENGTH_MESSAGE must stay in step.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

public class ExtractPcrProductOptions extends Options {

    /**
     * Radio values compared by identity against extractionTypeOption.getValue() in the listeners
     * and in verifyOptionsAreValid.
     */
    private OptionValue extractOne;
    private final OptionValue extractAll;
    private final RadioOption<Options.OptionValue> extractionTypeOption;
    /**
     * The combo boxes and the label are created only when a single sequence has both forward and
     * reverse primers; otherwise these fields stay null.
     */
    private ComboBoxOption<Options.OptionValue> forwardPrimerOption;
    private ComboBoxOption<Options.OptionValue> reversePrimerOption;
    private Option<String, ?extends JComponent> ifValidPrimersShowBpAndIfInvalidShowErrorLabel;
    /**
     * Prefix that marks the label as a valid product length; verifyOptionsAreValid tests the
     * tag-stripped label text for it.
     */
    private static final String PRODUCT_LENGTH_MESSAGE = "Product Length: ";

    public ExtractPcrProductOptions(List<PcrPrimerSet> primerSet) throws DocumentOperationException {
        super(ExtractPcrProductOptions.class);

        // Choosing primers by hand is only possible when exactly one sequence was selected.
        final PcrPrimerSet singleSet = primerSet.size() == 1 ? primerSet.get(0) : null;

        // True when the one set has at least one forward and one reverse primer, even if no
        // group-matched pair was found, because the user can combine primers by hand.
        boolean primersHaveAnyPrimerPairs = singleSet != null && singleSet.getForwardPrimers().size() > 0 && singleSet.getReversePrimers().size() > 0;
        int pcrProductsCount = 0;
        for (PcrPrimerSet pcrPrimerSet : primerSet) {
            pcrProductsCount += pcrPrimerSet.getPairCount();
        }
        // Java binds && before ||, so this is true for several sequences with at least one pair in
        // total, or for any number of sequences with two or more pairs; one sequence with a single
        // pair gives false.
        boolean allPrimersHaveAtLeastOnePrimerPair = primerSet.size() > 1 && pcrProductsCount > 0 || pcrProductsCount > 1;
        if (!allPrimersHaveAtLeastOnePrimerPair && !primersHaveAnyPrimerPairs) {
            throw new DocumentOperationException(
                    "<html><b>" + (primerSet.size() > 1 ? "These sequences do" : "This sequence does")+ " not have any primer pairs.</b><br><br>" +
                    "Add primer pairs using 'Design New Primers' or 'Test with Saved Primers' from the primers menu.</html>"
            );
        }
        extractOne = new OptionValue("extractOne", "Extract one PCR product", null, primersHaveAnyPrimerPairs);
        extractAll = new OptionValue("extractAll", "Extract all PCR products", null, allPrimersHaveAtLeastOnePrimerPair);
        // extractOne is the initially selected value.
        extractionTypeOption = addRadioOption("extractionType", "", new OptionValue[]{extractOne, extractAll}, extractOne, Alignment.VERTICAL_ALIGN);
        if(primersHaveAnyPrimerPairs) {
            List<SequenceAnnotation> forwardAnnotations = singleSet.getForwardPrimers();
            List<SequenceAnnotation> reverseAnnotations = singleSet.getReversePrimers();
            List<OptionValue> forwardPrimerValues = new ArrayList<OptionValue>();
            for (int i=0; i< forwardAnnotations.size(); i++) {
                SequenceAnnotation forwardAnnotation = forwardAnnotations.get(i);
                // The value name is the list index as text, which getForwardPrimer parses back; an
                // empty annotation name is shown as Unnamed Primer.
                forwardPrimerValues.add(new OptionValue("" + i, forwardAnnotation.getName().length() == 0 ? "Unnamed Primer" : forwardAnnotation.getName(), getPrimerDescription(forwardAnnotation)));
            }

            // Defaults to the first primer; the list is non-empty because
            // primersHaveAnyPrimerPairs checked both sizes.
            forwardPrimerOption = addComboBoxOption("forwardPrimer", "Forward Primer:", forwardPrimerValues, forwardPrimerValues.get(0));

            List<OptionValue> reversePrimerValues = new ArrayList<OptionValue>();
            for (int i=0; i< reverseAnnotations.size(); i++) {
                SequenceAnnotation reverseAnnotation = reverseAnnotations.get(i);
                reversePrimerValues.add(new OptionValue("" + i, reverseAnnotation.getName().length() == 0 ? "Unnamed Primer" : reverseAnnotation.getName(), getPrimerDescription(reverseAnnotation)));
            }

            reversePrimerOption = addComboBoxOption("reversePrimer", "Reverse Primer:", reversePrimerValues, reversePrimerValues.get(0));
            // Placeholder text until primerSelectionChangedListener runs at the end of this block.
            ifValidPrimersShowBpAndIfInvalidShowErrorLabel = addLabel(PRODUCT_LENGTH_MESSAGE + "0 bp", true, true);

            final SimpleListener primerSelectionChangedListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Does nothing while extract-all is selected, so the blank text set by the
                    // other listener stays.
                    if(extractionTypeOption.getValue() != extractOne) {
                        return;
                    }
                    int forward = getForwardPrimer();
                    int reverse = getReversePrimer();
                    // Builds the pair directly from the chosen indices, so any combination is
                    // checked, not only group-matched pairs.
                    PrimerPair primerPair = singleSet.createPrimerPair(forward, reverse);
                    String invalidReason = primerPair.validate();
                    if(invalidReason != null) {
                        ifValidPrimersShowBpAndIfInvalidShowErrorLabel.setValue("<html><b><font color=\"RED\">" + invalidReason + "</font><b></html>");
                    } else {
                        int forwardExtensionLength = primerPair.getForwardExtension() == null ? 0 : primerPair.getForwardExtension().length();
                        int reverseExtensionLength = primerPair.getReverseExtension() == null ? 0 : primerPair.getReverseExtension().length();
                        int totalExtensionLength = forwardExtensionLength +  reverseExtensionLength;
                        // Shown length is the product interval plus the Extension qualifier text
                        // lengths, e.g. a 200bp interval with a 10-character forward extension
                        // shows 210bp (incl. 10bp extensions).
                        ifValidPrimersShowBpAndIfInvalidShowErrorLabel.setValue("<html>" + PRODUCT_LENGTH_MESSAGE + "<b>" + (primerPair.getProductInterval().getLength() + totalExtensionLength ) + "bp</b>" + (totalExtensionLength == 0 ? "" : " (incl. " + totalExtensionLength + "bp extensions)") + "<html>");
                    }
                }
            };
            extractionTypeOption.addDependent(extractOne, forwardPrimerOption, true);
            extractionTypeOption.addDependent(extractOne, reversePrimerOption, true);
            extractionTypeOption.addDependent(extractOne, ifValidPrimersShowBpAndIfInvalidShowErrorLabel, true);


            SimpleListener extractionTypeChangedListener = new SimpleListener() {
                public void objectChanged() {
                    if(extractionTypeOption.getValue() == extractOne) {
                        primerSelectionChangedListener.objectChanged();
                    } else {
                        // Blanks the label for extract-all; verifyOptionsAreValid does not read it
                        // in that mode.
                        ifValidPrimersShowBpAndIfInvalidShowErrorLabel.setValue(" ");
                    }
                }
            };
            extractionTypeOption.addChangeListener(extractionTypeChangedListener);
            // Run once now so the label matches the initial radio choice before the primer
            // listeners are attached.
            extractionTypeChangedListener.objectChanged();

            forwardPrimerOption.addChangeListener(primerSelectionChangedListener);
            reversePrimerOption.addChangeListener(primerSelectionChangedListener);
            // Runs again after registration, filling the label for the default first/first primer
            // combination.
            primerSelectionChangedListener.objectChanged();
        }
        if(allPrimersHaveAtLeastOnePrimerPair) {
            // Hint lines that addDependent ties to the extract-all choice.
            Option<String, ?extends JComponent>  allPrimersMustBeAnnotatedOption = addLabel("<html><i>Note: Primers must be annotated</i></html>", true, true);
            Option<String, ?extends JComponent>  allPrimersMustBeAnnotatedOption2 = addLabel("<html><i>using primer tools in Geneious</i></html>", true, true);
            extractionTypeOption.addDependent(extractAll,allPrimersMustBeAnnotatedOption, true);
            extractionTypeOption.addDependent(extractAll,allPrimersMustBeAnnotatedOption2, true);

        }
    }

    private static String getPrimerDescription(SequenceAnnotation annotation) {
        // Summary built from the first interval's length and the Tm and %GC qualifiers, e.g. 20bp,
        // Tm: 58, GC: 50%.
        return ((SequenceAnnotationInterval) annotation.getIntervals().get(0)).getLength() + "bp, Tm: " + annotation.getQualifierValue("Tm")  + ", GC: " + annotation.getQualifierValue("%GC") + "%";
    }

    public int getForwardPrimer() {
        // Parses the index stored as the value name; only usable when the combo boxes were built,
        // i.e. for a single sequence with primers in both directions.
        return Integer.valueOf(forwardPrimerOption.getValue().toString());
    }

    public int getReversePrimer() {
        return Integer.valueOf(reversePrimerOption.getValue().toString());
    }

    public String verifyOptionsAreValid() {
        if(extractionTypeOption.getValue() == extractOne) {
            // Validity is read back from the label: the stripped text starts with
            // PRODUCT_LENGTH_MESSAGE only after the listener found the pair valid, otherwise it
            // holds the error reason.
            String validPrimersMessage = Utils.stripHtmlTags((String)ifValidPrimersShowBpAndIfInvalidShowErrorLabel.getValue());
            if(validPrimersMessage.startsWith(PRODUCT_LENGTH_MESSAGE)) {
                return null;
            }
            return "Selected primers are not a valid pair: " + validPrimersMessage;
        }
        return null;
    }

    public boolean isExtractAll() {
        return extractionTypeOption.getValue().equals(extractAll);
    }
}
