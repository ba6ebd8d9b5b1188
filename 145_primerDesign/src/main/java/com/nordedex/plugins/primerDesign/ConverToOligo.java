/*
 * Adds a pro-only "Convert to Oligo..." action under a submenu, reusing the primer characteristic
 * annotation generator on short nucleotide sequences. It overrides only the messages, the menu
 * placement and the handling of the selection. Both option building and annotation generation pass
 * null to the superclass in place of the caller's selection range, so a selection never reaches
 * the inherited logic.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.List;

import jebl.util.ProgressListener;

public class ConverToOligo extends PrimerCharacteristicAnnotationGenerator {
    public ConverToOligo(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    protected String getTooLongMessage(boolean multiSelect) {
        // The superclass shows this for input that is too long; the text is the same whether one
        // or several documents are selected.
        return "Only sequences of 150bp or less can be coverted to oligo sequences.";
    }

    @Override
    public String getHelp() {
        return "Select one or more short nucleotide sequences (less than 150 bp) to convert them to oligo sequences, adding them to the local primer database.";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Nests this action under the submenu described by the action options given to the
        // constructor.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Convert to Oligo...",
                "Convert plain sequences to oligo sequences and add them to the primer database").setProOnly(true));
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        return super.getOptions(documents, null);
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        return super.generateAnnotations(annotatedDocuments, null, progressListener, options);
    }
}
