/*
 * Builds the option panel for the attB PCR operation and turns the user's choices into inputs for
 * it. The constructor probes an external PCR product extraction operation, looked up by id, to
 * classify the sequence: it has no primer pairs, has some, or is already a PCR product. That
 * classification decides which radio choices exist and whether primer design options are added. A
 * change listener ties the primer design panel's enabled state to the radio choice. That state
 * later decides whether getResults designs primers and whether validation runs.
 * getDocumentIfUsingWholeSequence builds the product directly from the whole sequence plus any 5'
 * extensions.
 */
package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class AttBPcrOptions extends Options {
    /**
     * Null when the sequence is already a PCR product, since there is then nothing to choose.
     */
    private final RadioOption<OptionValue> whatToDoOption;
    private final Options pcrProductOptions;
    /**
     * Non-null only when the sequence has no primer pairs.
     */
    private final b primerDesignOptions;
    private final AnnotatedPluginDocument document;
    private static final String pcrProductExtracterUniqueId = "com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation";

    /**
     * Set by the constructor. NONE and WHOLE_THING come from the extraction operation's exception
     * message. ONE means the returned extraction options have no sub-options, and MULTIPLE means
     * they do.
     */
    private enum PcrProductCount {
        NONE, ONE, WHOLE_THING, MULTIPLE
    }

    @SuppressWarnings({"ConstantConditions"})
    AttBPcrOptions(AnnotatedPluginDocument document, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        this.document = document;

        Options myPcrProductOptions;
        PcrProductCount pcrProductCount;
        try {
            // The document goes in the second slot with null first, the same layout the fallback
            // uses.
            myPcrProductOptions = getPcrProductExtractionOptions(document);
            pcrProductCount = myPcrProductOptions.getOptions().isEmpty() ? PcrProductCount.ONE : PcrProductCount.MULTIPLE;
        } catch (DocumentOperationException e) {
            // The case is chosen by matching exception text exactly. Any message other than the
            // no-primer-pairs text is classed as WHOLE_THING, and the assert checks that message
            // only when assertions are enabled.
            if(e.getMessage().equals("This sequence does not have any primer pairs")) {
                pcrProductCount = PcrProductCount.NONE;
            } else {
                assert e.getMessage().equals("This sequence is already a PCR product");
                pcrProductCount = PcrProductCount.WHOLE_THING;
            }
            // Falls back to options from a synthetic document that carries a primer pair, so the
            // extraction options, including the fivePrimeExtension child, still exist.
            myPcrProductOptions = getPcrProductExtractionOptions();
        }
        whatToDoOption = getWhatToDoOptionIfNecessary(pcrProductCount);
        pcrProductOptions = myPcrProductOptions;
        // The position of the PCR product section differs by case. It is added here first
        // normally, but after the primer design section when there are no primer pairs.
        if(pcrProductOptions != null && pcrProductCount != PcrProductCount.NONE) {
            addChildOptions("pcrProduct", null, null, pcrProductOptions);
        }

        primerDesignOptions = pcrProductCount == PcrProductCount.NONE ? addPrimerDesignOptions(document, selectionRange) : null;

        if(pcrProductOptions != null && pcrProductCount == PcrProductCount.NONE) {
            addChildOptions("pcrProduct", null, null, pcrProductOptions);
        }

        // Must run after both whatToDoOption and primerDesignOptions are assigned, since the
        // listener reads both.
        makeDependent();
    }

    private static Options getPcrProductExtractionOptions(AnnotatedPluginDocument document) throws DocumentOperationException {
        return getExtractPcrProductOperation().getOptions(new AnnotatedPluginDocument[] { null, document });
    }

    private static Options getPcrProductExtractionOptions() throws DocumentOperationException {
        return getExtractPcrProductOperation().getOptions(new AnnotatedPluginDocument[] { null, getDocumentThatCanHavePcrExtracted() });
    }

    private static AnnotatedPluginDocument getDocumentThatCanHavePcrExtracted() {
        // A six-base sequence with a forward primer_bind annotation over 2 to 3 and a
        // primer_bind_reverse given as 6 to 5, both in group "1". This gives the extraction
        // operation a primer pair to build options for.
        DefaultSequenceDocument sequenceDocument = new DefaultNucleotideSequence("name", "AAAAAA");
        sequenceDocument.setAnnotations(Arrays.asList(getPrimerAnnotation("1", true, 2, 3),
                                                      getPrimerAnnotation("1", false, 6, 5)));

        return DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
    }

    private static SequenceAnnotation getPrimerAnnotation(String group, boolean forward, int from, int to) {
        final String type = forward ? "primer_bind" : "primer_bind_reverse";
        SequenceAnnotation result = new SequenceAnnotation(group, type, new SequenceAnnotationInterval(from, to));
        // The group is used both as the annotation name and as the "annotation group" qualifier.
        result.setQualifier("annotation group", group);
        return result;
    }

    public static DocumentOperation getExtractPcrProductOperation() {
        // Found by unique id through PluginUtilities rather than by a direct class reference.
        return PluginUtilities.getDocumentOperation(pcrProductExtracterUniqueId);
    }

    private void makeDependent() {
        // primerDesignOptions is non-null only in the NONE case, and whatToDoOption is then
        // non-null too, so the listener can read it.
        if (primerDesignOptions != null) {
            SimpleListener changeListener = new SimpleListener() {
                public void objectChanged() {
                    primerDesignOptions.a().setEnabled(whatToDoOption.getValue().equals(DESIGN_VALUE));
                }
            };
            whatToDoOption.addChangeListener(changeListener);
            // Run once immediately to set the starting state. With no primer pairs the default is
            // the whole-sequence choice, so the primer design panel starts disabled.
            changeListener.objectChanged();
        }
    }

    private RadioOption<OptionValue> getWhatToDoOptionIfNecessary(PcrProductCount pcrProductCount) {
        return pcrProductCount == PcrProductCount.WHOLE_THING ? null : getWhatToDoOption(pcrProductCount);
    }

    private RadioOption<OptionValue> getWhatToDoOption(PcrProductCount pcrProductCount) {
        List<OptionValue> valueList = getWhatToDoOptionValues(pcrProductCount);
        // The first value is the default, replaced by USE_EXISTING when it is present. NONE gives
        // [whole, design] defaulting to whole; ONE or MULTIPLE give [whole, useExisting]
        // defaulting to useExisting.
        RadioOption<OptionValue> whatToDoOption = addRadioOption("whatToDo", "", valueList, valueList.get(0), Alignment.VERTICAL_ALIGN);
        if(valueList.contains(USE_EXISTING_VALUE)) {
            whatToDoOption.setValue(USE_EXISTING_VALUE);
        }
        return whatToDoOption;
    }

    void setWhatToDo(OptionValue value) {
        whatToDoOption.setValue(value);
    }

    static OptionValue WHOLE_SEQUENCE_VALUE = new OptionValue("whole", "Use whole sequence as PCR product");
    static OptionValue DESIGN_VALUE = new OptionValue("design", "Design new primer pair");
    static OptionValue USE_EXISTING_VALUE = new OptionValue("useExisting", "Use existing primer pair");
    /**
     * Exactly one of USE_EXISTING and DESIGN is passed non-null, depending on whether the sequence
     * has primer pairs.
     */
    private static List<OptionValue> getWhatToDoOptionValues(PcrProductCount pcrProductCount) {
        return new NullIgnoringList<OptionValue>(
                WHOLE_SEQUENCE_VALUE,
                (pcrProductCount == PcrProductCount.NONE) ? null : USE_EXISTING_VALUE,
                (pcrProductCount == PcrProductCount.NONE) ? DESIGN_VALUE : null
        );
    }

    private b addPrimerDesignOptions(AnnotatedPluginDocument document, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        // The divider is added before the child options so the heading sits above the primer
        // design section.
        addDivider("Primer Design Options");
        b primerDesignOptions = new b(new AnnotatedPluginDocument[] { document }, selectionRange);
        addChildOptions("primerDesign", "", "", primerDesignOptions.a(), true);
        return primerDesignOptions;
    }

    /**
     * Replaces the document with one carrying designed primers when primer design is enabled. It
     * then pairs that document with pcrProductOptions in a new c.
     */
    c getResults(ProgressListener progressListener) throws DocumentOperationException {
        AnnotatedPluginDocument withPrimersAnnotated = getWithPrimersAnnotated(document, progressListener);
        return new c(withPrimersAnnotated, pcrProductOptions);
    }

    AnnotatedPluginDocument getDocumentIfUsingWholeSequence() throws DocumentOperationException {
        // Applies when there is no radio choice (the sequence is already a PCR product) or the
        // whole-sequence choice is picked; otherwise the method returns null.
        if(whatToDoOption == null || whatToDoOption.getValue() == WHOLE_SEQUENCE_VALUE) {
            // Reads the "forward" and "reverse" strings from the fivePrimeExtension child of the
            // PCR product options. If both are empty, the original document is returned untouched.
            Options fivePrimeExtensionOptions = (Options)pcrProductOptions.getChildOptions().get("fivePrimeExtension");
            String fivePrimeExtensionForward = (String)fivePrimeExtensionOptions.getOption("forward").getValue();
            String fivePrimeExtensionReverse = (String)fivePrimeExtensionOptions.getOption("reverse").getValue();
            if("".equals(fivePrimeExtensionForward) && "".equals(fivePrimeExtensionReverse)) {
                return document;
            } else {
                // Worked example: forward "GG", sequence "ATG" and reverse "AC" give the parts GG,
                // ATG and the reverse complement GT. These are joined linearly with no origin (-1)
                // into GGATGGT.
                List<SequenceDocument> parts = new ArrayList<SequenceDocument>();
                if(!"".equals(fivePrimeExtensionForward)) {
                    parts.add(getFivePrimeExtensionSequence(fivePrimeExtensionForward));
                }
                parts.add((SequenceDocument)document.getDocument());
                if(!"".equals(fivePrimeExtensionReverse)) {
                    NucleotideSequenceDocument secondFivePrimeExtension = getFivePrimeExtensionSequence(fivePrimeExtensionReverse);
                    parts.add(SequenceExtractionUtilities.reverseComplement(secondFivePrimeExtension));
                }
                SequenceDocument[] partsArray = parts.toArray(new SequenceDocument[parts.size()]);
                EditableSequenceDocument sequence = SequenceConcatenationUtilities.concatenateSequences(partsArray, false, -1);
                // Removes annotations of type "Concatenated sequence" from the joined sequence and
                // keeps all others.
                removeConcatenationAnnotations(sequence);
                return DocumentUtilities.createAnnotatedPluginDocument(sequence);
            }
        } else {
            return null;
        }
    }

    private static void removeConcatenationAnnotations(EditableSequenceDocument sequence) {
        // A copy is filtered because the result replaces the sequence's annotations in full
        // through setAnnotations.
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        List<SequenceAnnotation> concatenationAnnotations = SequenceUtilities.getAnnotationsOfType(allAnnotations, "Concatenated sequence");
        allAnnotations.removeAll(concatenationAnnotations);
        sequence.setAnnotations(allAnnotations);
    }

    private static DefaultNucleotideSequence getFivePrimeExtensionSequence(String fivePrimeExtensionReverse) {
        // Both extensions are wrapped here as a sequence named "5' extension" and dated now. The
        // caller reverse-complements the reverse one afterwards.
        return new DefaultNucleotideSequence("5' extension", "", fivePrimeExtensionReverse, new Date());
    }

    private AnnotatedPluginDocument getWithPrimersAnnotated(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if(designingPrimers()) {
            return getWithPrimersAnnotated(primerDesignOptions, document, progressListener);
        } else {
            return document;
        }
    }

    /**
     * The enabled state follows the Design radio choice through makeDependent. This is therefore
     * true only when a primer design panel exists and Design is selected.
     */
    private boolean designingPrimers() {
        return primerDesignOptions != null && primerDesignOptions.a().isEnabled();
    }

    private static AnnotatedPluginDocument getWithPrimersAnnotated(b primerDesignOptions, AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException {
        NucleotideSequenceDocument documentWithPrimersAnnotated = primerDesignOptions.a(document, progressListener);
        return DocumentUtilities.createAnnotatedPluginDocument(documentWithPrimersAnnotated);
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    public String verifyOptionsAreValid() {
        // Without primer design no checks run, and null reports the options as valid; the PCR
        // product child options are then not checked here.
        if(designingPrimers()) {
            return super.verifyOptionsAreValid();
        } else {
            return null;
        }
    }
}
