/*
 * Builds the query input choices for a sequence search: the selected documents, the current
 * sequence selection used either as is or concatenated, and the inherited manual query choice. The
 * constructor creates each choice once from the selection and the input documents. The list
 * methods then return those same instances, and the save check compares the chosen value against
 * the stored documents choice by identity.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SelectedSequencesOptionValue;

import java.util.List;

class SequenceQueryInputMethodOptions extends QueryInputMethodOptions {

    private final InputMethodOptionValue useSelectionNotConcatenated;
    private final SelectedSequencesOptionValue useSelectedDocuments;
    private final InputMethodOptionValue useSelectionConcatenated;

    SequenceQueryInputMethodOptions(SequenceSelection sequenceSelection, List<AnnotatedPluginDocument> inputs, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        super(inputs, manualQueryOptions, "", "(batch search)");
        String usedSelectedDocumentsLabel = getUseSelectedDocumentsLabel(inputs, true);
        useSelectedDocuments = new SelectedSequencesOptionValue(usedSelectedDocumentsLabel, inputs);

        useSelectionNotConcatenated = getUseSelectionOption(sequenceSelection, null);
        useSelectionConcatenated = getUseSelectionConcatenatedOption(sequenceSelection);

    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        // The inherited specifyQuery choice comes last in this fixed order.
        return new NullIgnoringList<InputMethodOptionValue>(useSelectedDocuments, useSelectionNotConcatenated, useSelectionConcatenated, specifyQuery);
    }

    /**
     * Returns only the plain selection choice, never the concatenated one.
     */
    InputMethodOptionValue getSelectionOptionValue() {
        return useSelectionNotConcatenated;
    }

    @Override
    List<InputMethodOptionValue> getSelectionOptions() {
        return new NullIgnoringList<InputMethodOptionValue>(useSelectionNotConcatenated, useSelectionConcatenated);
    }

    @Override
    public boolean needToSaveQueriesToDatabase() {
        // The comparison is by reference, so only the documents choice built in the constructor
        // returns false; either selection choice or the manual query returns true.
        return queryInputMethodOption.getValue() != useSelectedDocuments;
    }
}
