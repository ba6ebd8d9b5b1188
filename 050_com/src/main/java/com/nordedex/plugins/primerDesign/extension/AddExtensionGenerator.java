/*
 * Adds a user-chosen 5' extension to each selected oligo sequence by returning, per document, one
 * annotation generator result that inserts the extension residues and adds annotations. The
 * direction of each primer's binding interval decides where the insertion goes and whether the
 * extension is reverse-complemented. The extension text and its annotations come from the
 * ExtensionOptions instance supplied by getOptions or getGeneralOptions, which generate casts its
 * options argument to.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.operations.OperationChecks;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AnnotationFilters;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class AddExtensionGenerator extends SequenceAnnotationGenerator {
    /**
     * Parent menu options; getActionOptions places this generator's item as a submenu entry
     * beneath them.
     */
    private final GeneiousActionOptions parentOptions;

    public AddExtensionGenerator(GeneiousActionOptions parentOptions) {
        this.parentOptions = parentOptions;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions(
                "Add 5' Extension...", "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers").setProOnly(true);
        return GeneiousActionOptions.createSubmenuActionOptions(parentOptions, options);
    }

    @Override
    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more oligo documents, which lets generate cast each selected document to
        // OligoSequenceDocument.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(OligoSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new ExtensionOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new ExtensionOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments,
                                                    SelectionRange selectionRange, ProgressListener progress,
                                                    Options generateOptions) throws DocumentOperationException {
        OperationChecks.checkCanRun();
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();


        // This cast needs the options object to be an ExtensionOptions, as both options methods
        // return.
        ExtensionOptions extensionOptions = (ExtensionOptions)generateOptions;
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            OligoSequenceDocument seqDoc = (OligoSequenceDocument)doc.getDocument();
            // For a right-to-left binding primer the stored sequence runs opposite to the primer,
            // so the primer's 5' end lies at the high end of the sequence.
            boolean reversed = seqDoc.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // Both branches make an adjustment with equal start and end, placed at the sequence
            // length for reversed primers and at 0 otherwise; the reverse complement keeps the
            // extension on the primer's 5' side when read in the primer's own direction.
            if(reversed) {
                //need reverse complement of extension
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(seqDoc.getSequenceLength(), seqDoc.getSequenceLength(),
                        SequenceUtilities.reverseComplement(extensionOptions.getExtension()).toString()));
            } else {
                //just add the extension to the beginning of the primer
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, 0, extensionOptions.getExtension()));
            }

            // Annotations for the extension itself come from the options, which are given the
            // direction and the primer length so they can be placed at either end.
            for(SequenceAnnotation annotation : extensionOptions.getExtensionAnnotations(reversed, seqDoc.getSequenceLength())) {
                result.addAnnotationToAdd(annotation);
            }

            // The primer_bind annotation is only added when the filter finds none of the
            // document's annotations, so a primer that already carries annotations the filter
            // keeps gets no new one.
            if(!hasExistingAnnotations(seqDoc)) {
                //add primer bind annotation to the annotated region of the sequence
                int length = extensionOptions.getExtension().length();
                // Interval example: a 6-base extension on a 20-base primer gives 7 to 26, that is
                // the extension length plus one through the extension length plus the primer
                // length.
                SequenceAnnotation annotation = new SequenceAnnotation(seqDoc.getName(), "primer_bind",
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(length + 1, length +seqDoc.getSequenceLength())});
                result.addAnnotationToAdd(annotation);
            }

            results.add(result);
        }
        return results;
    }

    boolean hasExistingAnnotations(OligoSequenceDocument seqDoc) {
        // True when AnnotationFilters.filter, given the flag true, returns at least one of the
        // document's annotations.
        return !AnnotationFilters.filter(seqDoc.getSequenceAnnotations(), true).isEmpty();
    }
}
