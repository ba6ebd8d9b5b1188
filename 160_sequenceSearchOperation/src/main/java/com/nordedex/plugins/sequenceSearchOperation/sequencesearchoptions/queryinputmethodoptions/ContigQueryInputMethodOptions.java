/*
 * Offers the query choices for contig documents: the consensus of the selected documents, a
 * permanently disabled entry for region-based searching, and the manual query. The consensus
 * settings are fetched and attached as child options in the constructor, and initialize links
 * their visibility to the consensus choice.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.AlwaysDisabledOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConsensusOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class ContigQueryInputMethodOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue useSelectedDocuments;
    private final InputMethodOptionValue useSelectedAlternative;
    private final Options consensusOptions;

    ContigQueryInputMethodOptions(List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(selectedDocuments, manualQueryOptions, "(consensus sequence)", "(batch search consensus sequence)");
        consensusOptions = getConsensusOptions(selectedDocuments);
        addChildOptions("consensus", "", null, consensusOptions);
        useSelectedDocuments = new ConsensusOptionValue(consensusOptions, selectedDocuments);
        // Appears in the radio list only as a disabled entry; it is not among the selection
        // options, so choosing it is never stored as a preference.
        useSelectedAlternative = new AlwaysDisabledOptionValue("Selected sequences (select several to batch search)");
    }

    @Override
    List<InputMethodOptionValue> getSelectionOptions() {
        // With a single selection option, SelectionPreference.preferredValue returns this value
        // whether or not the stored name matches, so createPanel always starts on the consensus
        // choice.
        return Collections.singletonList(useSelectedDocuments);
    }

    @Override
    public void initialize() {
        super.initialize();
        addConsensusUseListener(consensusOptions, useSelectedDocuments);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        return Arrays.asList(useSelectedDocuments, useSelectedAlternative, specifyQuery);
    }

    @Override
    public Options getConsensusOptions() {
        return consensusOptions;
    }

    @Override
    public boolean needToSaveQueriesToDatabase() {
        // No choice here skips saving, unlike the profile choice for alignments.
        return true;
    }
}
