/*
 * Builds the sequence search dialog's option tree: query input and manual query child options,
 * database choice, a maximum-hits field, a type-of-search combo with a help button, and a hidden
 * search name. The constructor wires listeners so that the combo's choices and the max-hits field
 * follow the capabilities of the selected database service. It then restores preferences and
 * invokes two of these listeners once so the controls start in a matching state. Afterwards,
 * callers read the query selection, hit limit, search type and service, build a result name with
 * getSearchName, and check the run through getDialogOptions and areValuesGoodEnoughToContinue.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import unnamed.bO;

public class SequenceSearchOptions extends Options {
    /**
     * Every database-related getter and panel part here delegates to this object;
     * getDatabaseService also tolerates it being null.
     */
    private final d searchDatabases;
    private final Options.StringOption searchNameOption;
    /**
     * Replaced each time the database listener runs, and the previous instance is hidden first; it
     * stays null until a service with its own options is chosen.
     */
    private Options databaseOptions;
    private final QueryInputMethodOptions queryInputMethodOptions;
    private final ManualQueryOptions manualQueryOptions;
    private IntegerOption maxHitsOption;
    private Options.ComboBoxOption<Options.OptionValue> typeOfSearchOption;
    /**
     * Serves both as the initial "Maximum Hits" value and as the query-count threshold above which
     * areValuesGoodEnoughToContinue warns.
     */
    private static final int DEFAULT_MAX_HITS = 100;
    private static final String TYPE_OF_SEARCH_OPTION_NAME = "typeOfSearchCombo";
    /**
     * Keyed by the same option values the combo offers; ImmutableMap.of keeps insertion order, so
     * the help dialog lists the types in this order.
     */
    private static final Map<Options.OptionValue, String> DESCRIPTIONS_BY_SEARCH_TYPE = ImmutableMap.of(
            SequenceSearchDatabaseService.STANDARD_SEARCH, "<html>A standard search, where one document is returned for every hit against a query. The results viewable both as separate hits, and as a query-centric alignment.",
            SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH, "<html>Bins the queries into two sequence lists, one containing queries which get a hit in the database, the other containing queries which don't. Can be used to filter contamination (eg. human) from sequencing reads.</html>",
            SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH, "<html>For each query, returns a query-centric alignment document only. Well suited for large batch searches but doesn't display a hit table.</html>"
    );

    /**
     * Kept so getSearchName can tell a whole-document search from a search over a selected region.
     */
    private SequenceSelection selection;

    /**
     * Constructor for making a new search input interface
     *
     * @param sequenceDocuments  all sequence documents being searched against.
     * @param selection          the selection to be searched against
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if something goes wrong initializing the search options.
     */
    public SequenceSearchOptions(List<AnnotatedPluginDocument> sequenceDocuments, final SequenceSelection selection, String nameBase) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        bO.a("Constructing SSO with identity: " + System.identityHashCode(this));
        this.selection = selection;

        // The manual query options must exist before the next statement, because the query input
        // options are built with a reference to them.
        manualQueryOptions = new ManualQueryOptions();
        searchDatabases = new d(sequenceDocuments, nameBase);

        queryInputMethodOptions = QueryInputMethodOptions.a(this, selection, sequenceDocuments, manualQueryOptions);
        queryInputMethodOptions.a_3();
        addChildOptions("queryInputMethod", null, null, queryInputMethodOptions);

        addChildOptions("manualQuery", null, null, manualQueryOptions);

        //adds a blank line between these and the search target selection options
        addLabel(" ");
        queryInputMethodOptions.a(manualQueryOptions);

        searchDatabases.a(this);
        // Accepts 1 to Integer.MAX_VALUE and starts at 100; restorePreferences later in the
        // constructor may replace that default.
        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", DEFAULT_MAX_HITS, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>The maximum number of hits that will be returned for each query.<br>If set to 1, all results will be saved in the same folder.<html>");

        //Add the combo of type of searches:
        beginAlignHorizontally("Type of Search:", false);

        // Starts with all three search types, but the options listener below replaces this list
        // with only the types the chosen service supports.
        typeOfSearchOption = addComboBoxOption(TYPE_OF_SEARCH_OPTION_NAME, "", Arrays.<OptionValue>asList(
                SequenceSearchDatabaseService.STANDARD_SEARCH,
                SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH,
                SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH

        ), SequenceSearchDatabaseService.STANDARD_SEARCH);

        typeOfSearchOption.setDescription("The type of search. In addition to doing a standard search, certain search services allow processing of results in various different ways, such as binning the queries based on if they have hits, or returing a single alignment of results against their query.");
        // Standard search is set as the disabled value here and again in the options listener's
        // branch for services that are not sequence searches.
        typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        SimpleListener listener;
        // The listener is kept in a local variable so the constructor can fire it once at the end;
        // it forwards the chosen type to every selected SequenceSearchDatabaseService that
        // supplies a type-changed listener and skips other services and null listeners.
        typeOfSearchOption.addChangeListener(listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                for (DatabaseService databaseService : searchDatabases.a_3()) {
                    if (databaseService instanceof SequenceSearchDatabaseService) {
                        SequenceSearchDatabaseService sequenceSearchDatabaseService = (SequenceSearchDatabaseService) databaseService;
                        SequenceSearchDatabaseService.TypeOfSearchChangedListener typeOfSearchChangedListener =
                                sequenceSearchDatabaseService.getTypeOfSearchChangedListener();

                        if (typeOfSearchChangedListener != null) {
                            typeOfSearchChangedListener.resultTypeChanged(typeOfSearchOption.getValue());
                        }
                    }
                }
            }
        });

        GButton helpButton = new GButton(IconUtilities.getIcons("help16.png").getIcon16());
        helpButton.setPreferredSize(new Dimension(20, 20));
        // The dialog shows the descriptions of all three types together, but only opens when the
        // currently selected type has a non-empty description in the map.
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedValue = DESCRIPTIONS_BY_SEARCH_TYPE.get(typeOfSearchOption.getValue());

                if (selectedValue != null && selectedValue.length() > 0) {
                    Dialogs.showMessageDialog(getSearchTypeDescriptionsHtml());
                }
            }
        });

        addCustomComponent(helpButton);
        endAlignHorizontally();

        // Hidden from the user and excluded from restore-defaults, so resetting the form leaves
        // whatever value it holds untouched.
        searchNameOption = addStringOption("searchName", "Search Name:", "Sequence Search", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);

        searchDatabases.a();
        //most of these listeners are fired once to initialize the GUI state.
        SimpleListener databaseListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (databaseOptions != null) {
                    databaseOptions.setVisible(false);
                }
                if (getDatabaseService() == null) {
                    return; //there are no enabled database services
                }

                databaseOptions = searchDatabases.a_5();
                if (databaseOptions != null) {
                    databaseOptions.setVisible(true);
                }
            }
        };
        searchDatabases.a(databaseListener);
        SimpleListener optionsListener;
        // Runs on any change to these options and recomputes the type-of-search choices from the
        // service's capabilities; a non-sequence-search service hides and disables both the combo
        // and the max-hits field.
        addChangeListener(optionsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseService searchService = getDatabaseService();
                if (searchService == null) {
                    return;
                }

                if (searchService instanceof SequenceSearchDatabaseService) {
                    SequenceSearchDatabaseService sequenceSearchDatabaseService = (SequenceSearchDatabaseService) searchService;
                    maxHitsOption.setVisible(true);
                    boolean canRunInBatchOnSeparateSequences = sequenceSearchDatabaseService.canFilterBasedOnHavingAtLeastOneHit();
                    boolean canReturnOnlyQueryCentricAlignments = sequenceSearchDatabaseService.canReturnOnlyQueryCentricAlignments();

                    // The list always starts with standard search, then adds alignment-only and
                    // binning as supported; for example, a service that can only return alignments
                    // gives [standard, alignment-only], and the combo is shown.
                    List<OptionValue> possibleValues = new ArrayList<OptionValue>();
                    possibleValues.add(SequenceSearchDatabaseService.STANDARD_SEARCH);
                    if(canReturnOnlyQueryCentricAlignments) {
                        possibleValues.add(SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                    }
                    if(canRunInBatchOnSeparateSequences) {
                        possibleValues.add(SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                    }
                    typeOfSearchOption.setPossibleValues(possibleValues);
                    typeOfSearchOption.setEnabled(true);
                    // The combo is hidden when standard search is the only choice, since there is
                    // nothing to pick.
                    typeOfSearchOption.setVisible(!possibleValues.equals(Collections.singletonList(SequenceSearchDatabaseService.STANDARD_SEARCH)));
                    maxHitsOption.setDisabledValue(1);
                    // Binning sorts queries by whether they hit at all, so the hit limit is
                    // disabled in that mode, with 1 as its disabled value.
                    maxHitsOption.setEnabled(!SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue()));
                }
                else {
                    typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
                    typeOfSearchOption.setVisible(false);
                    typeOfSearchOption.setEnabled(false);
                    maxHitsOption.setVisible(false);
                    maxHitsOption.setEnabled(false);
                }
            }
        });
        // The same listener is registered on both query option objects so a change made through
        // either one reaches the database choice.
        SimpleListener queryChangeListener = searchDatabases.a_6();
        manualQueryOptions.b(queryChangeListener);
        queryInputMethodOptions.a(queryChangeListener);
        // Preferences are restored before the listeners fire so the initial GUI state reflects the
        // restored values rather than the defaults.
        restorePreferences(null, false);

        // The type-of-search listener runs before the options listener, so services are told the
        // restored type before the combo's choices are trimmed.
        listener.objectChanged();
        optionsListener.objectChanged();
    }

    /**
     * Joins one bold label plus description per search type with a blank line between entries,
     * e.g. "<html><b>label</b><br/>text<br/><br/><b>label</b><br/>text...</html>".
     */
    private static String getSearchTypeDescriptionsHtml() {
        List<String> rows = new ArrayList<String>();
        for (Map.Entry<Options.OptionValue, String> entry : DESCRIPTIONS_BY_SEARCH_TYPE.entrySet()) {
            rows.add("<b>" + entry.getKey().getLabel()+ "</b><br/>" + entry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", rows) + "</html>";
    }

    /**
     * Never returns null, because equals yields a primitive boolean that is boxed.
     */
    public Boolean isQueryCentricAlignmentOnlySearch() {
        return SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public Boolean isBinIntoHitsAndNoHitsSearch() {
        return SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }


    public int getMaxHits() {
        // The integer option's value is cast and unboxed; its range keeps it at 1 or more.
        return (Integer) maxHitsOption.getValue();
    }


    public boolean isDatabaseOptionsEnabled() {
        return searchDatabases.a_10();
    }

    @Override
    public String verifyOptionsAreValid() {
        if (getDatabaseService() == null) {
            return "Cannot run Sequence Search. No database selected or no databases available for the selected query.";
        }
        if (databaseOptions != null) {
            return databaseOptions.verifyOptionsAreValid();
        }
        return null;
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethodOptions.a_6();
    }

    /**
     * Gets the query sequences together with their containing documents.
     *
     * @param fullySpecified flag indicating whether selection is fully specified
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    public SequenceSelectionWithDocuments getQuerySelection(boolean fullySpecified) throws DocumentOperationException {
        return queryInputMethodOptions.a(fullySpecified);
    }

    public boolean hasQueryInput() {
        return queryInputMethodOptions.a();
    }


    /**
     * Chooses a base name from the query selection, then appends " - ", the service name, a space
     * and the settings summary; it needs at least one query sequence and a selected service,
     * because both are dereferenced without checks.
     */
    public String getSearchName() throws DocumentOperationException {
        final int sequenceCount;
        SequenceSelectionWithDocuments querySelection = getQuerySelection(false);
        sequenceCount = querySelection.getSequences().size();
        final int documentCount = querySelection.getDocuments().size();
        PluginDocument firstDocument = querySelection.getContainingDocument(0).getDocumentOrCrash();
        final String nameBase;
        if (documentCount == 1 && firstDocument instanceof SequenceDocument) {
            // For a single sequence document with a non-empty selection, a selection that is not
            // the whole sequence is named after the extraction, e.g. three extractions from "X"
            // give "Batch search of 3 X extractions"; a full-length single sequence falls through
            // to the document name.
            if (!isEmptySelection(selection) && (sequenceCount != 1 || !(querySelection.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument) || ((SequenceDocument) querySelection.getContainingDocument(0).getDocumentOrCrash()).getSequenceLength() != querySelection.getSequences().get(0).getSequenceLength())) {
                if (sequenceCount == 1) {
                    nameBase = querySelection.getSequences().get(0).getName();
                } else {
                    nameBase = "Batch search of " + sequenceCount + " " + firstDocument.getName() + " extractions";
                }
            } else {
                nameBase = firstDocument.getName();
            }
        } else if (documentCount == 1 && (firstDocument instanceof SequenceListDocument || firstDocument instanceof SequenceAlignmentDocument)) {
            if (isEmptySelection(selection)) {
                nameBase = "Batch search - " + firstDocument.getName();
            } else {
                if (sequenceCount == 1) {
                    nameBase = querySelection.getSequences().get(0).getName();
                } else {
                    nameBase = "Batch search of " + querySelection.getSequences().size() + " - " + firstDocument.getName();
                }
            }
        } else if (isEmptySelection(selection)) {
            nameBase = "Batch search of " + querySelection.getSequences().size();
        } else if (sequenceCount == 1) {
            nameBase = querySelection.getSequences().get(0).getName();
        } else {
            // Collects the distinct sequences touched by all selection intervals; if every
            // interval lies in one sequence, that sequence's name is added, otherwise only the
            // count is used.
            Set<SequenceSelection.SequenceIndex> sequenceIndices = new HashSet<>();
            for (SequenceSelection.SelectionInterval interval : querySelection.getSequenceSelection().getIntervals(false)) {
                sequenceIndices.addAll(interval.getSequenceIndices());
            }
            if (sequenceIndices.size() == 1) {
                SequenceDocument sequence = sequenceIndices.iterator().next().getSequence(querySelection.getDocuments());
                nameBase = "Batch search of " + querySelection.getSequences().size() + " - " + sequence.getName();
            } else {
                nameBase = "Batch search of " + querySelection.getSequences().size();
            }
        }

        final String serviceName = getDatabaseService().getName();
        final String prefix = getSearchSettingsSummary();
        return nameBase + " - " + serviceName + " " + prefix;
    }

    /**
     * Compares every sequence index in all intervals with the first one found; it returns true
     * when there are no intervals or when all the indices are equal.
     */
    private static boolean allSameSequence(SequenceSelection selection) {
        SequenceSelection.SequenceIndex index = null;
        for (SequenceSelection.SelectionInterval interval : selection.getIntervals(false)) {
            for (SequenceSelection.SequenceIndex sequenceIndex : interval.getSequenceIndices()) {
                if (index == null) {
                    index = sequenceIndex;
                } else {
                    if (!sequenceIndex.equals(index)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Treats a selection as empty when it has no intervals, or has a single interval of zero
     * residue length.
     */
    private static boolean isEmptySelection(SequenceSelection selection) {
        List<SequenceSelection.SelectionInterval> emptyIntervals = selection.getIntervals(false);
        return emptyIntervals.size() == 0 ||
                (emptyIntervals.size() == 1 && emptyIntervals.get(0).getResidueInterval().getLength() == 0);
    }

    public InputMethodOptionValue getQueryInputMethodValue() {
        return queryInputMethodOptions.a_7();
    }

    public DatabaseService getDatabaseService() {
        // The null check covers calls that arrive before the constructor has assigned the database
        // object.
        return searchDatabases == null ? null : searchDatabases.a_4();
    }

    public String getSearchSettingsSummary() {
        return searchDatabases.a_8();
    }

    /**
     * Gets the Options for the currently selected database.
     *
     * @return The Options for the currently selected database or null if there are none.
     */
    public Options getDatabaseOptions() {
        return databaseOptions;
    }

    @Override
    protected JPanel createPanel() {
        // Both side panels are fixed to a preferred width of 240 while keeping their own preferred
        // heights.
        JComponent beginPanel = searchDatabases.a_7();

        beginPanel.setPreferredSize(new Dimension(240, beginPanel.getPreferredSize().height));

        JComponent endPanel = searchDatabases.b_2();
        endPanel.setPreferredSize(new Dimension(240, endPanel.getPreferredSize().height));

        // put focus on input panel
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(!queryInputMethodOptions.b()) {
                    manualQueryOptions.a_5();
                } else {
                    beginPanel.requestFocusInWindow();
                }
            }
        });

        // The two calls after the superclass builds the panel run once the components exist,
        // before the panel is returned.
        JPanel panel = super.createPanel();
        manualQueryOptions.b_2();
        queryInputMethodOptions.b_3();
        return panel;
    }

    public Dialogs.DialogOptions getDialogOptions() {

        // Returning false keeps the dialog open; a lone query document that is missing, or is a
        // zero-length sequence, blocks the search unless the query input options report otherwise.
        Dialogs.DialogAction searchAction = new Dialogs.DialogAction("Search") {
            @Override
            public boolean performed(GDialog dialog) {

                try {
                    List<AnnotatedPluginDocument> documents = getQuerySelection(false).getDocuments();

                    if (documents.size() == 1 && !queryInputMethodOptions.b()) {
                        PluginDocument document = documents.get(0).getDocumentOrNull();
                        if (document == null || (document instanceof SequenceDocument && ((SequenceDocument) document).getSequenceLength() == 0)) {
                            Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dialog, Dialogs.DialogIcon.INFORMATION);
                            return false;
                        }
                    }

                    return true;
                } catch (DocumentOperationException e) {
                    if (!e.isCanceled()) {
                        Dialogs.showMessageDialog(e.getMessage(), "Invalid Query", dialog, Dialogs.DialogIcon.INFORMATION);
                    }

                    return false;
                }
            }
        };

        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{searchAction, Dialogs.CANCEL}, "Sequence Search");
    }

    /**
     * Returns true without asking when there are at most 100 queries, the hit limit is 1 or less,
     * or an alignment-only or binning search is chosen; for example, 150 queries with 100 hits on
     * a standard search show the warning and continue only if "Continue Anyway" is picked.
     */
    public boolean areValuesGoodEnoughToContinue(){
        boolean doneChecking = false;
        boolean shouldContinue = false;
        try {
            if (queryInputMethodOptions.a(false).getSequences().size() <= DEFAULT_MAX_HITS || (Integer) maxHitsOption.getValue() <= 1 || isQueryCentricAlignmentOnlySearch() || isBinIntoHitsAndNoHitsSearch()) {
                doneChecking = true;
                shouldContinue = true;
            }
        } catch (DocumentOperationException reallyShouldntHappenWeJustCheckedEnoughAlready) {
            doneChecking = true;
            shouldContinue = true;
        }

        if (!doneChecking) {
            String continueAnyway = "Continue Anyway";
            String[] options = new String[]{continueAnyway, "Cancel"};
            shouldContinue = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(options, "Large Number of Queries", null,
                    Dialogs.DialogIcon.WARNING),
                    "<html><b>These settings are not suitable for large batches and may slow down Geneious.</b><" +
                            "br><br>One of the following options are recommended:<ul><li>Set \"Maxiumum Hits\" to 1</li>" +
                            "<li>Choose \"" + SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() + "\" from the \"Type of Search\" combo box.</li>"
                            + "<li>Choose \"" + SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Type of Search\" combo box.</li>"
                            + "</ul></html>", "largeNumberOfQueriesWarning", "Don't show again")
                    .equals(continueAnyway);
        }
        return shouldContinue;
    }
}
