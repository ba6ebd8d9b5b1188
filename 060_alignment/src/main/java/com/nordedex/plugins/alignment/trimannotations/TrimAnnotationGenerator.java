/*
 * Exposes end trimming as a sequence annotation generator. It offers a menu action for one or more
 * nucleotide sequences and builds TrimOptions from what the selection contains. It then hands the
 * options, documents and constructor flag to TrimAnnotator to produce the results.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.alignment.assembly.DocumentTypes;

import java.util.List;

import jebl.util.ProgressListener;

public class TrimAnnotationGenerator extends SequenceAnnotationGenerator{
    /**
     * Set once per instance and forwarded unchanged to every TrimAnnotator that generate creates.
     */
    private final boolean canActuallyRemoveResidues;

    public TrimAnnotationGenerator(boolean canActuallyRemoveResidues) {
        this.canActuallyRemoveResidues = canActuallyRemoveResidues;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the action under Annotate and Predict at order 0.01, adds it to the popup menu,
        // marks it pro-only, and keeps it out of the main toolbar.
        GeneiousActionOptions options = new GeneiousActionOptions("Trim Ends...", null, IconUtilities.getIcons("trim16.png", "trim24.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.01).setInPopupMenu(true).
                setProOnly(true);
        options.setInMainToolbar(false, 0.22);
        return options;
    }

    @Override
    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify low quality ends.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE nucleotide sequences, so any non-empty
        // nucleotide selection qualifies.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on getOptions having supplied TrimOptions. Any other Options type raises
        // ClassCastException.
        TrimOptions trimOptions = (TrimOptions)options;
        return new TrimAnnotator(trimOptions, progressListener, annotatedDocuments, canActuallyRemoveResidues).getResults();
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.alignment.TrimAnnotationGenerator";
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedSequences, SelectionRange selectedRange) throws DocumentOperationException {
        DocumentTypes documentTypes = new DocumentTypes(selectedSequences);
        // Both flags are computed across the whole selection, so one sequence with qualities is
        // enough to set the first flag.
        return new TrimOptions(documentTypes.hasAtLeastOneSequenceWithQualities(), documentTypes.hasTrimAnnotations());
    }
}
