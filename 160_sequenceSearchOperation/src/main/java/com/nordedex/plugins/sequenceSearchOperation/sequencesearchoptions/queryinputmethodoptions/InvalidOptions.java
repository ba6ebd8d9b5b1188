/*
 * Stands in for selections that cannot be searched (no documents, or documents of mixed types):
 * the radio list shows the given message as an always-disabled entry followed by the manual query.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.AlwaysDisabledOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class InvalidOptions extends QueryInputMethodOptions {
    private final InputMethodOptionValue useSelected;

    InvalidOptions(List<AnnotatedPluginDocument> selectedDocuments, String invalidOptionsMessage, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        // Null label suffixes are never read, because this class never calls
        // getUseSelectedDocumentsLabel.
        super(selectedDocuments, manualQueryOptions, null, null);
        useSelected = new AlwaysDisabledOptionValue(invalidOptionsMessage);
    }

    @Override
    List<InputMethodOptionValue> getInputMethodValues() {
        return Arrays.asList(useSelected, specifyQuery);
    }

    @Override
    public boolean needToSaveQueriesToDatabase() {
        // Every choice here gives true.
        return true;
    }

    @Override
    List<InputMethodOptionValue> getSelectionOptions() {
        // An empty list makes preferredValue return null, so createPanel leaves the initial choice
        // untouched and records no preference.
        return Collections.emptyList(); // options are all invalid, so can't use selection
    }
}
