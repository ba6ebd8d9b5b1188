/*
 * Collects the settings for a primer extension: either bases typed by hand or the recognition site
 * of an enzyme picked in nested EnzymeOptions, plus an optional annotation for the added bases.
 * Listeners keep the form consistent. Choosing Restriction Site shows the enzyme picker, disables
 * the sequence and annotation fields and fills them from the enzyme's descriptor, while switching
 * back leaves the descriptor's bare bases for editing. AddExtensionGenerator reads the result
 * through getSequence, which strips cut-site markup, and through getAnnotation, which places the
 * annotation at the 5' end of a forward or reverse primer.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

/**
 * Options for selecting the type of primer extension, either just a fixed sequence, or a restriction site.
 */
public class ExtensionOptions extends Options {
    /**
     * These are the two values of the Extension Type combo; addingEnzyme compares the current
     * choice against addEnzyme.
     */
    private static OptionValue addSpacerSequence = new OptionValue("addSpacer", "Specify Bases");
    private static OptionValue addEnzyme = new OptionValue("addEnzyme", "Restriction Site");

    private Option typeOption;
    private StringOption sequenceOption;
    private EnzymeOptions enzymeOptions;
    private BooleanOption annotateOption;
    private StringOption annotationNameOption;
    private StringOption annotationTypeOption;

    private static final String ENZYME = "enzymeOptions";
    private static final String TYPE_OP_NAME = "typeOfExt";

    public ExtensionOptions() {
        super(AddExtensionGenerator.class);

        DocumentSearchCache<EnzymeSetDocument> enzymeSetCache = DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.DOCUMENT_TYPE);

        typeOption = addComboBoxOption(TYPE_OP_NAME, "Extension Type:", new OptionValue[] {addSpacerSequence, addEnzyme}, addSpacerSequence);

        enzymeOptions = new EnzymeOptions(enzymeSetCache);
        addChildOptions(ENZYME, null, null, enzymeOptions);

        addDivider("");

        sequenceOption = addStringOption("sequence", "Sequence:", "");

        annotateOption = addBooleanOption("annotate", "Annotate Extension", false);
        // Sets the value this option reports while disabled, which is the case in Restriction Site
        // mode.
        annotateOption.setDisabledValue(true);
        annotationNameOption = addStringOption("annotationName", "Name:", "");
        annotationTypeOption = addStringOption("annotationType", "Type:", "");
        // Ties the name and type fields to the state of the annotate checkbox.
        annotateOption.addDependent(annotationNameOption, true);
        annotateOption.addDependent(annotationTypeOption, true);

        setupTypeChangeListener();
    }

    void enzymesUpdated(DocumentSearchCache<EnzymeSetDocument> documentSearchCacheFor) {
        enzymeOptions.enzymesUpdated(documentSearchCacheFor);
    }

    private void setupTypeChangeListener() {
        // Each new choice of enzyme rewrites the sequence and the annotation name from that
        // enzyme.
        enzymeOptions.enzymeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                enzymeChanged();
            }
        });
        // Fills the fields right away only when enzyme mode is already the current type.
        if(addingEnzyme()) {
            enzymeChanged();
        }

        SimpleListener visibilityListener = new SimpleListener() {
            public void objectChanged() {
                boolean addingEnzyme = addingEnzyme();
                enzymeOptions.setVisible(addingEnzyme);
                sequenceOption.setEnabled(!addingEnzyme);
                annotateOption.setEnabled(!addingEnzyme);
                annotationTypeOption.setEnabled(!addingEnzyme);
                if(addingEnzyme) {
                    enzymeChanged();
                }
                else {
                    // Back in Specify Bases mode, the field keeps only the plain bases of the
                    // previous descriptor, so G^AATTC becomes GAATTC.
                    sequenceOption.setValue(getSequence(true));
                }
            }
        };

        typeOption.addChangeListener(visibilityListener);
        // Runs once so that visibility and enabled states match the initial type before any change
        // happens.
        visibilityListener.objectChanged();
    }

    private boolean addingEnzyme() {
        return typeOption.getValue().equals(addEnzyme);
    }

    private void enzymeChanged() {
        // The field holds the full descriptor including its cut marks, and getSequence strips them
        // when reading.
        sequenceOption.setValue(enzymeOptions.getCurrentlySelectedEnzyme().rebaseDescriptor());
        annotationNameOption.setValue(enzymeOptions.getCurrentlySelectedEnzyme().getName());
        // Enzyme-site annotations get the type restriction site because the type field is disabled
        // in this mode.
        annotationTypeOption.setDisabledValue("restriction site");
    }

    public String getSequence() {
        // In enzyme mode the field holds markup that must be stripped, while typed bases are
        // returned as entered.
        return getSequence(addingEnzyme());
    }

    private String getSequence(boolean asPlainSequence) {
        String sequence = sequenceOption.getValue();
        return asPlainSequence ? asPlainSequence(sequence) : sequence;
    }

    private static String  asPlainSequence(String sequence) {
        // Removes ^ cut marks and parenthesised cut offsets, so GAGTC(4/5) becomes GAGTC.
        return sequence.replace("^", "").replaceAll("\\(\\d+/*\\d*\\)","");
    }

    @Override
    public String verifyOptionsAreValid() {
        // A non-null message means the extension contains non-nucleotide residues, and null lets
        // the options pass.
        String message = SequenceUtilities.containsInvalidResidues(getSequence(), SequenceType.NUCLEOTIDE, false, false);
        if(message != null) {
            return "Extension must be a valid nucleotide sequence. " + message;
        }
        return null;
    }

    private static boolean palindromic(String sequence) {
        // A site equal to its own reverse complement, such as GAATTC, reads the same on both
        // strands.
        return sequence.equals(SequenceUtilities.reverseComplement(sequence).toString());
    }

    public SequenceAnnotation getAnnotation(boolean reverseOriented, int primerLength) {
        if(annotateOption.getValue()) {
            SequenceAnnotationInterval interval;
            if(reverseOriented) {
                // For reverse primers the extension sits at the end of the extended sequence: a
                // 20-base primer with a 6-base extension gives max 26 and an interval from 26 down
                // to 21.
                int max = primerLength + getSequence().length();
                interval = new SequenceAnnotationInterval(max, max - getSequence().length() + 1);
            }
            else {
                // Forward primers carry the extension in the first positions, so a 6-base
                // extension gives 1..6.
                interval = new SequenceAnnotationInterval(1, getSequence().length());
            }
            SequenceAnnotation annotation = new SequenceAnnotation(annotationNameOption.getValue(), annotationTypeOption.getValue());
            if(addingEnzyme()) {
                String value = enzymeOptions.getCurrentlySelectedEnzyme().rebaseDescriptor();
                if(palindromic(asPlainSequence(value))) {
                    // A palindromic site keeps its bounds but loses its direction.
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
                }
                // Unlike the inserted sequence, this qualifier keeps the descriptor with its cut
                // marks.
                annotation.addQualifier("Recognition pattern", value);
            }
            annotation.addInterval(interval);
            return annotation;
        }
        return null;
    }

}
