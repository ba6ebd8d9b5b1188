/*
 * Builds the query choices offered when the selected documents are alignments: a profile search
 * over the whole documents (only when the caller says profile alignment is supported), a consensus
 * of the documents, the selected regions as separate or joined queries, and the manual query. The
 * constructor computes every choice once. initialize later hands them to the base class radio
 * option and ties the consensus settings' visibility to the consensus choice. Fields the
 * constructor leaves null are passed as they are to NullIgnoringList.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;

import java.util.List;

class AlignmentQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue profileQuery;
    private final InputMethodOptionValue consensusQuery;
    private final InputMethodOptionValue useSelectionNotConcatenated;
    private final InputMethodOptionValue useSelectionConcatenated;
    /**
     * Settings of the consensus operation, looked up by id; null when the lookup finds nothing, in
     * which case addConsensusUseListener returns without doing anything.
     */
    private final Options consensusOptions;

    AlignmentQueryInputMethodOptions(SequenceSelection selection,  List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions, boolean profileAlignmentSupported) throws DocumentOperationException {
        super(selectedDocuments, manualQueryOptions, "(profile search)", "(batch profile search)");
        consensusOptions = getConsensusOptions(selectedDocuments);
        addChildOptions("consensus", "", null, consensusOptions);
        
        profileQuery = getProfileOption(selectedDocuments, profileAlignmentSupported);
        consensusQuery = new ConsensusOptionValue(consensusOptions, selectedDocuments);
        // The separate-regions choice gets the document's name only when exactly one document is
        // selected; with several, getDocumentName returns null.
        useSelectionNotConcatenated = getUseSelectionOption(selection, getDocumentName(selectedDocuments));
        // Null unless the cleaned selection covers one sequence with at least two intervals.
        useSelectionConcatenated = getUseSelectionConcatenatedOption(selection);
    }

    @Override
    List<InputMethodOptionValue> getSelectionOptions() {
        // Only the region-based choices are remembered as a preference; choosing profile or
        // consensus never updates the stored preference.
        return new NullIgnoringList<InputMethodOptionValue>(useSelectionConcatenated, useSelectionNotConcatenated);
    }

    private ProfileOptionValue getProfileOption(List<AnnotatedPluginDocument> selectedDocuments, boolean profileAlignmentSupported) throws DocumentOperationException {
        if(!profileAlignmentSupported) {
            return null;
        }
        // The label takes the one-document or batch suffix given to the base constructor, e.g. "X
        // (profile search)".
        return new ProfileOptionValue(getUseSelectedDocumentsLabel(selectedDocuments, true), selectedDocuments);
    }

    private static String getDocumentName(List<AnnotatedPluginDocument> selectedDocuments) {
        return selectedDocuments.size() == 1 ? selectedDocuments.get(0).getName() : null;
    }


    @Override
    public void initialize() {
        super.initialize();
        // Must run after super.initialize(), which creates the queryInputMethodOption that this
        // listener attaches to.
        addConsensusUseListener(consensusOptions, consensusQuery);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // Profile comes first, so when it is supported it is the default radio choice set in
        // initialize.
        return new NullIgnoringList<InputMethodOptionValue>(profileQuery, consensusQuery, useSelectionNotConcatenated, useSelectionConcatenated, specifyQuery);
    }

    @Override
    public Options getConsensusOptions() {
        return consensusOptions;
    }

    @Override
    public boolean needToSaveQueriesToDatabase() {
        // Compared by identity, so only the profile choice returns false; every other choice, and
        // every case where profileQuery is null, gives true.
        return (queryInputMethodOption.getValue() != profileQuery);
    }
}
