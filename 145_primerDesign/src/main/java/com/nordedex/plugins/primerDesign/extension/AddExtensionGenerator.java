/*
 * Implements a Geneious annotation generator that adds a user-chosen extension to the 5' end of
 * each selected oligo. generate reads the ExtensionOptions built by getOptions and, for every
 * primer, emits one AnnotationGeneratorResult. Each result holds a residue insertion, an optional
 * extension annotation from the options, and a primer_bind annotation when the oligo has no
 * binding annotation yet. The direction of the primer's binding interval decides where the
 * extension goes: forward primers get it at the start, reverse ones get its reverse complement at
 * the end.
 */
package com.nordedex.plugins.primerDesign.extension;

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

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * {@link com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator Annotation generator} that adds a sequence onto the 5' end of all selected primers.
 *
 */
public class AddExtensionGenerator extends SequenceAnnotationGenerator {

    private GeneiousActionOptions actionOptions;

    public AddExtensionGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    /**
     * Nests the "Add 5' Extension..." entry in a submenu under the options given to the
     * constructor and marks it as pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Add 5' Extension...", "Add restriction enzymes, markers or spacer sequence to the 5' end of your primers").setProOnly(true));
    }

    public String getHelp() {
        return "Select one or more primer sequences to add a 5' extension to it (eg. restriction enzyme or spacer sequence)";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more oligo documents, which is what lets generate cast each document to
        // OligoSequenceDocument.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(OligoSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new ExtensionOptions();
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // The cast holds because getOptions always returns ExtensionOptions.
        ExtensionOptions extensionOptions = (ExtensionOptions) options;
        for(AnnotatedPluginDocument doc : documents) {
            OligoSequenceDocument primer = (OligoSequenceDocument) doc.getDocument();
            // A binding interval running right to left marks the primer as reverse-oriented, so
            // its 5' end lies at the end of the stored sequence.
            boolean reverseOriented = primer.getBindingInterval().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            if(reverseOriented) {
                // Inserts the reverse complement of the extension at index sequenceLength, after
                // the last residue, so that it reads 5' to 3' on the primer's own strand.
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(primer.getSequenceLength(), primer.getSequenceLength(), SequenceUtilities.reverseComplement(extensionOptions.getSequence()).toString()));
            }
            else {
                // Forward primers get the extension as entered, inserted before the first residue.
                result.addResidueAdjustment(new AnnotationGeneratorResult.ResidueAdjustment(0, 0, extensionOptions.getSequence()));
            }
            // This is null unless annotating is switched on, and its interval is given in
            // coordinates of the extended sequence.
            SequenceAnnotation extensionAnnotation = extensionOptions.getAnnotation(reverseOriented, primer.getSequenceLength());
            if(extensionAnnotation != null) {
                result.addAnnotationToAdd(extensionAnnotation);
            }

            // Without an existing binding annotation, the original oligo is annotated shifted past
            // the extension: a 6-base extension on a 20-base primer gives primer_bind over 7..26.
            if(!hasPrimerBindingAnnotation(primer)) {
                int adjustment = extensionOptions.getSequence().length();
                result.addAnnotationToAdd(new SequenceAnnotation(primer.getName(),
                        "primer_bind",
                        new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(adjustment + 1, adjustment + primer.getSequenceLength())}));
            }
            results.add(result);
        }

        return results;
    }

    /**
     * Returns true as soon as any one of the three binding-related annotation types is found on
     * the oligo.
     */
    boolean hasPrimerBindingAnnotation(OligoSequenceDocument doc) {
        String[] primerAnnotations = new String[] {"primer_bind", "primer_bind_reverse", "DNA probe bind"};
        for(String annType : primerAnnotations) {
            List<SequenceAnnotation> result = SequenceUtilities.getAnnotationsOfType(doc, annType);
            if(!result.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
