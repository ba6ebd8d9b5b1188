/*
 * Builds query choices when the selection includes a sequence list. The choices are the nucleotide
 * sequences and the protein sequences drawn from the selected documents, the selected regions as
 * separate or joined queries, and the manual query. All are computed once in the constructor, and
 * entries that come back null are passed to NullIgnoringList as they are.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequenceListOptionValue;

import java.util.List;

import jebl.util.ProgressListener;

class SequenceListQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue useNucleotide;
    private final InputMethodOptionValue useProtein;
    private final InputMethodOptionValue useSelectionNotConcatenated;
    private final InputMethodOptionValue useSelectionConcatenated;

    SequenceListQueryInputMethodOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        // No label suffixes are given, because this class builds no selected-documents label.
        super(selectedDocuments, manualQueryOptions, null, null);
        AnnotatedPluginDocument[] annotatedPluginDocuments = selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocuments.size()]);
        // Each alphabet is gathered separately from the same documents; the empty progress
        // listener reports no progress.
        List<SequenceDocument> nucleotideSequenceDocuments = SequenceUtilities.getSequences(annotatedPluginDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<SequenceDocument> proteinSequenceDocuments = SequenceUtilities.getSequences(annotatedPluginDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY);

        // One document lends its own name to the choices; several are called "selected documents".
        String name = selectedDocuments.size() == 1 ? selectedDocuments.get(0).getName() : "selected documents";
        useNucleotide = SequenceListOptionValue.get("nucleotide", nucleotideSequenceDocuments, name);
        useProtein = SequenceListOptionValue.get("protein", proteinSequenceDocuments, name);
        useSelectionNotConcatenated = getUseSelectionOption(selection, name);
        useSelectionConcatenated = getUseSelectionConcatenatedOption(selection);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        return new NullIgnoringList<InputMethodOptionValue>(useNucleotide, useProtein, useSelectionNotConcatenated, useSelectionConcatenated, specifyQuery);
    }

    @Override
    List<InputMethodOptionValue> getSelectionOptions() {
       // Only the region-based choices are remembered as a preference; the nucleotide and protein
       // choices never update it.
       return new NullIgnoringList<InputMethodOptionValue>(useSelectionNotConcatenated, useSelectionConcatenated);
    }

    public boolean needToSaveQueriesToDatabase() {
        // Every choice here gives true, as for contigs.
        return true;
    }
}
