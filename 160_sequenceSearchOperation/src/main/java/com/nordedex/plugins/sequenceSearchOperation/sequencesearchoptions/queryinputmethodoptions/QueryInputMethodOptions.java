/*
 * Base for the query-method radio options of the sequence search. Each subclass supplies its list
 * of choices, which always ends with the manual query, and the subset of choices that use the
 * current selection. This class turns those into a radio option, a panel and the queries
 * themselves. forDocuments picks the subclass from the selected documents. The caller must then
 * run initialize before createPanel or any method that reads the radio option, since both depend
 * on fields that initialize assigns. The last selection-based choice is kept in user preferences
 * by SelectionPreference and reapplied when the panel is built.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.ManualQueryOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ConcatenateSelectedRegionsOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SequencesSelectionOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.SpecifyQueryOptionValue;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.virion.jam.util.SimpleListener;

/**
 * provides to handle the different types of query - whole sequence or selection, etc.
 */
public abstract class QueryInputMethodOptions extends Options {
    /**
     * Created by initialize, not by the constructor, and null until then.
     */
    protected Options.RadioOption<InputMethodOptionValue> queryInputMethodOption;
    protected final SpecifyQueryOptionValue specifyQuery;
    /**
     * Set by addChangeListenerToOption and re-run by fireChangeListener; only the most recently
     * registered listener is kept.
     */
    private SimpleListener queryInputMethodChangeListener;
    private final List<AnnotatedPluginDocument> selectedDocuments;
    private final String oneDocumentLabelSuffix;
    private final String multipleDocumentsLabelSuffix;

    /**
     * The choices in radio-button order; createPanel pairs index i with the i-th radio button
     * returned by the option.
     */
    private List<InputMethodOptionValue> inputMethodValues;

    protected SelectionPreference selectionPreference;

    abstract List<InputMethodOptionValue> getSelectionOptions();

    /**
     * Only stores its inputs. The radio option cannot be built here because getInputMethodValues
     * reads subclass fields that are assigned only after this constructor returns.
     */
    QueryInputMethodOptions(List<AnnotatedPluginDocument> selectedDocuments, ManualQueryOptions manualQueryOptions, String oneDocumentLabelSuffix, String multipleDocumentsLabelSuffix) {
        this.selectedDocuments = selectedDocuments;

        specifyQuery = new SpecifyQueryOptionValue(manualQueryOptions);
        this.oneDocumentLabelSuffix = oneDocumentLabelSuffix;
        this.multipleDocumentsLabelSuffix = multipleDocumentsLabelSuffix;
    }

    public void initialize() {
        inputMethodValues = getInputMethodValues();
        // The first choice is the default; in every subclass the manual query is last, so the
        // default is never the manual query.
        queryInputMethodOption = addRadioOption("queryInputMethod", "Query:", inputMethodValues, inputMethodValues.get(0), Options.Alignment.VERTICAL_ALIGN);

        selectionPreference = new SelectionPreference(getSelectionOptions());

        for (final InputMethodOptionValue inputMethodOptionValue : inputMethodValues) {
            final JComponent additionalComponent = inputMethodOptionValue.getAdditionalComponent();
            if (additionalComponent != null) {
                queryInputMethodOption.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        // Each extra component is enabled only while its own choice is the
                        // selected one.
                        additionalComponent.setEnabled(queryInputMethodOption.getValue() == inputMethodOptionValue);
                    }
                });
            }
        }
        queryInputMethodOption.setRestoreDefaultApplies(false);

        // Example: with two documents on a non-pro licence, an option holding the manual query
        // keeps it. With one document, or any number on a pro licence, it is moved to the first
        // choice.
        if(shouldSwitchToUsingSelectedDocuments()) {
            queryInputMethodOption.setValue(inputMethodValues.get(0));
        }
    }

    public InputMethodOptionValue getInputMethodOptionValue() {
        return queryInputMethodOption.getValue();
    }

    /**
     * hides/shows the consensus options depending on whether it's selected using radio buttons
     */
    protected void addConsensusUseListener(final Options consensusOptions, final InputMethodOptionValue consensusQuery) {
        // Consensus settings are null when the consensus operation lookup failed; there is nothing
        // to show or hide then.
        if(consensusOptions == null) {
            return;
        }

        SimpleListener listener = new SimpleListener() {

            public void objectChanged() {
                consensusOptions.setVisible(queryInputMethodOption.getValue() == consensusQuery);
            }
        };
        queryInputMethodOption.addChangeListener(listener);
        // Called once now so visibility matches the current choice before any change event fires.
        listener.objectChanged();
    }

    private boolean shouldSwitchToUsingSelectedDocuments() {
        // InvalidOptions is excluded because its first choice is an always-disabled message entry.
        return !(this instanceof InvalidOptions) && (License.isProVersion() || selectedDocuments.size() == 1) && !isUsingSelectedDocuments();
    }

    /**
     * Shows the manual query settings only while the manual choice is selected, and applies that
     * state immediately by calling the listener once.
     */
    public void addDependents(final ManualQueryOptions manualQueryOption) {
        SimpleListener  listener = new SimpleListener() {
            public void objectChanged() {
                manualQueryOption.setVisible(queryInputMethodOption.getValue() == specifyQuery);
            }
        };
        queryInputMethodOption.addChangeListener(listener);
        listener.objectChanged();
    }

    public void addChangeListenerToOption(SimpleListener simpleListener) {
        queryInputMethodOption.addChangeListener(simpleListener);
        this.queryInputMethodChangeListener = simpleListener;
    }

    public abstract boolean needToSaveQueriesToDatabase();

    public boolean isUsingSelectedDocuments() {
        // Every choice except the manual query counts as using the selected documents.
        return (queryInputMethodOption.getValue() != specifyQuery);
    }

    public void fireChangeListener() {
        // Requires addChangeListenerToOption to have been called first, since the field is null
        // until then.
        queryInputMethodChangeListener.objectChanged();
    }

    abstract List<InputMethodOptionValue> getInputMethodValues();

    public static QueryInputMethodOptions forDocuments(SequenceSearchOptions operationOptions, SequenceSelection selection, List<AnnotatedPluginDocument> documents, ManualQueryOptions manualQueryOptions) throws DocumentOperationException {
        // Checks run in this order: no documents, then any sequence list (the first one found
        // decides), then the query type reported for the whole list.
        if(documents.size() == 0) {
            String invalidOptionsMessage = "Selected sequences (select several to batch search)";
            return new InvalidOptions(documents, invalidOptionsMessage, manualQueryOptions);
        }

        for(AnnotatedPluginDocument document : documents) {
            if(DocumentType.isSequenceList(document)) {
                return new SequenceListQueryInputMethodOptions(documents, selection, manualQueryOptions);
            }
        }

        DatabaseService.SequenceSearchQueryType type = com.nordedex.plugins.sequenceSearchOperation.b.a(documents);
        // A null type leads to contig options when the second check returns true, and to the
        // mixed-types message otherwise.
        if(type == null) {
            if(com.nordedex.plugins.sequenceSearchOperation.b.a_2(documents)) {
                return new ContigQueryInputMethodOptions(documents, manualQueryOptions);
            }
            String invalidOptionsMessage = "Selected documents are of mixed types";
            return new InvalidOptions(documents, invalidOptionsMessage, manualQueryOptions);
        }

        // Plain and assembled sequences share one subclass, as do plain and assembled alignments;
        // every other type gets the mixed-types message.
        switch(type) {
            case SEQUENCE:
            case ASSEMBLED_SEQUENCE:
                return new SequenceQueryInputMethodOptions(selection, documents, manualQueryOptions);
            case ALIGNMENT:
            case ASSEMBLED_ALIGNMENT:
                return new AlignmentQueryInputMethodOptions(selection, documents, manualQueryOptions, operationOptions.profileAlignmentSupported());
            default:
                String invalidOptionsMessage = "Selected documents are of mixed types";
                return new InvalidOptions(documents, invalidOptionsMessage, manualQueryOptions);
        }
    }


    public  List<AnnotatedPluginDocument> getQueries() throws DocumentOperationException {
        return queryInputMethodOption.getValue().getQueries();
    }

    public boolean allowsSubsequence() {
        return queryInputMethodOption.getValue().allowsSubsequence();
    }

    public String getQueryName() {
        return queryInputMethodOption.getValue().getQueryName();
    }

    private static SequenceSelection getSelectionWithZeroLengthIntervalsRemoved(SequenceSelection selection) {
        List<SequenceSelection.SelectionInterval> intervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
            // Example: an interval with min 10 and max 10 is dropped, while one with min 10 and
            // max 12 is kept.
            if(interval.getMaxResidue() - interval.getMinResidue() > 0) {
                intervals.add(interval);
            }
        }
        return new SequenceSelection(intervals);
    }

    protected InputMethodOptionValue getUseSelectionOption(SequenceSelection selection, String name) throws DocumentOperationException {
        SequenceSelection cleanedSelection = getSelectionWithZeroLengthIntervalsRemoved(selection);
        return new SequencesSelectionOptionValue("useSelectedRegion", cleanedSelection, name);
    }

    protected ConcatenateSelectedRegionsOptionValue getUseSelectionConcatenatedOption(SequenceSelection selection) {
        SequenceSelection cleanedSelection = getSelectionWithZeroLengthIntervalsRemoved(selection);
        // Example: two regions on one sequence give a joined choice over both; regions on two
        // sequences, or a single region, give null.
        if(cleanedSelection.getSelectedSequenceCount() != 1) {
            return null;
        }

        List<SequenceSelection.SelectionInterval> intervals = cleanedSelection.getIntervals();
        if(intervals.size() < 2) {
            return null; //only one interval
        }
        // All intervals lie on one sequence here, so the first interval's sequence stands for all
        // of them.
        return new ConcatenateSelectedRegionsOptionValue(intervals.get(0).getSequence(), intervals);
    }

    protected String getUseSelectedDocumentsLabel(List<AnnotatedPluginDocument> documents, boolean includeSuffix) throws DocumentOperationException {
        // Example with the alignment suffixes: one document named X gives "X (profile search)",
        // and three documents give "3 documents (batch profile search)".
        if(documents.size() == 1) {
            return documents.get(0).getName() + (includeSuffix ? " " + oneDocumentLabelSuffix : "");
        } else {
            return documents.size() + " documents" + (includeSuffix ? " " + multipleDocumentsLabelSuffix : "");
        }
    }

    //-----queryType------
    public DatabaseService.SequenceSearchQueryType getSearchType() {
        return queryInputMethodOption.getValue().getQueryType();
    }

    /**
     * Subclasses that have consensus settings override this; the base class has none.
     */
    public Options getConsensusOptions() {
        return null;
    }

    public static Options getConsensusOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // Looked up by id at run time; returns null when the lookup finds no operation with that
        // id.
        DocumentOperation op = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(op == null) {
            return null;
        }
        return op.getOptions(documents);
    }

    @Override
    public JPanel createPanel() {

        // initialise the selection
        InputMethodOptionValue value = selectionPreference.preferredValue();
        if (value != null) {
            queryInputMethodOption.setValue(value);
            // Added after setValue, so applying the stored preference is not itself recorded; only
            // later changes are saved.
            queryInputMethodOption.addChangeListener(selectionPreference.saveListener(queryInputMethodOption));
        }

        OptionsPanel advancedPanel = new OptionsPanel(true, false);

        // One grid row per choice, each holding its radio button and any extra component.
        JPanel panel = new JPanel(new GridLayout(inputMethodValues.size(), 1));
        List<JRadioButton> radioButtons = queryInputMethodOption.getRadioButtons();
        for(int i = 0; i < inputMethodValues.size(); i++) {
            Box box = new Box(BoxLayout.LINE_AXIS);
            box.add(radioButtons.get(i));
            JComponent additionalComponent = inputMethodValues.get(i).getAdditionalComponent();
            if(additionalComponent != null) {
                box.add(additionalComponent);
            }
            panel.add(box);
        }

        advancedPanel.addComponentWithLabel("        Query:", panel, false);

        JPanel superPanel = new JPanel(new BorderLayout());

        superPanel.add(advancedPanel, BorderLayout.WEST);
        return superPanel;
    }

    protected JPanel createAdvancedPanel() {
        return new JPanel();
    }

    protected static class SelectionPreference {
        /**
         * Static and keyed by this package, so the remembered choice is shared by every instance
         * and subclass and persists in the user's preferences.
         */
        private static final Preferences preferences = Preferences.userNodeForPackage(QueryInputMethodOptions.class);

        private final List<InputMethodOptionValue> values;

        SelectionPreference(List<InputMethodOptionValue> values) {
            this.values = values;
        }

        SimpleListener saveListener(final Options.RadioOption<InputMethodOptionValue> radioOption) {
            return new SimpleListener() {
                @Override
                public void objectChanged() {
                    InputMethodOptionValue value = radioOption.getValue();
                    if (values.contains(value)) {  // only remember selection-based values
                        // Stored by name rather than by object, so preferredValue can match values
                        // created by a later instance.
                        preferences.put("selectionPreference", value.getName());
                    }
                }
            };
        }

        InputMethodOptionValue preferredValue() {

            if (values.isEmpty()) {
                return null;
            }

            String uid = preferences.get("selectionPreference", "");
            for (InputMethodOptionValue value : values) {
                if (value.getName().equals(uid)) {
                    return value;     
                }
            }

            // default if no pref or was not found
            return values.get(0);
        }

    }
}
