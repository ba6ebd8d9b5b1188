/*
 * Builds the options panel for a sequence search. It validates the selected documents, then
 * combines the query-input, manual-query and database/program child options with the Results,
 * Retrieve, Maximum Hits and hidden settings. When the database changes, a listener swaps the
 * visible program options and reruns the type-of-search listener; any option change runs a general
 * listener that fits the result controls to what the chosen service can do. The constructor
 * restores saved preferences and fires both listeners once, so the panel starts in a consistent
 * state. Before a search runs, the Search action and areValuesGoodEnoughToContinue check the query
 * and warn about oversized or very large searches, and buildSearchName derives a default search
 * name.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchOperation;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.InputMethodOptionValue;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;
import com.google.common.collect.ImmutableMap;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH;
import static com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService.STANDARD_SEARCH;

public class SequenceSearchOptions extends Options {

    /**
     * Length limits used only by showOversizedSequencesWarning, and only for services whose unique
     * ID starts with "NCBI_". A nucleotide query of 1,000,001 residues is rejected, while one of
     * exactly 1,000,000 passes, because the filter uses a strict greater-than.
     */
    public static final int MAX_NUCLEOTIDE_LENGTH = 1_000_000;
    public static final int MAX_PROTEIN_LENGTH = 100_000;

    private static final int PREFERRED_WIDTH = 240;

    /**
     * Owns the database selection and the per-database program options; most lookups in this class
     * delegate to it.
     */
    final DatabaseAndProgramOptions databaseAndProgramOptions;

    private final StringOption searchNameOption;

    /**
     * Program options of the currently selected database. They are replaced, and the previous set
     * hidden, each time the database listener runs. Null until a database with program options is
     * chosen.
     */
    private Options programOptions;

    final QueryInputMethodOptions queryInputMethodOptions;

    private final ManualQueryOptions manualQueryOptions;

    /**
     * Package-visible so that other code in this package can read and adjust it directly.
     */
    IntegerOption maxHitsOption;

    private static final int DEFAULT_MAX_HITS = 100;
    static final OptionValue MATCHING_REGION = new OptionValue("matchingRegion", "Matching region");
    public static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS = new OptionValue("matchingRegionWithAnnotations", "Matching region with annotations");

    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS = new OptionValue("extendedRegionWithAnnotations", "Extended region with annotations");
    static final OptionValue FULL_SEQUENCE = new OptionValue("fullSequence", "Full sequence with annotations");

    /**
     * These slow variants reuse the name of the fast value and change only the label. Whichever
     * list is offered, the chosen value is therefore identified by the same name.
     */
    static final OptionValue MATCHING_REGION_WITH_ANNOTATIONS_SLOW = new OptionValue(MATCHING_REGION_WITH_ANNOTATIONS.getName(), MATCHING_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue EXTENDED_REGION_WITH_ANNOTATIONS_SLOW = new OptionValue(EXTENDED_REGION_WITH_ANNOTATIONS.getName(), EXTENDED_REGION_WITH_ANNOTATIONS.getLabel() + " (slow)");
    static final OptionValue FULL_SEQUENCE_VERY_SLOW = new OptionValue(FULL_SEQUENCE.getName(), FULL_SEQUENCE.getLabel() + " (very slow)");


    /**
     * Maps each listener to the program option it is attached to, so the type-of-search listener
     * can detach every previous listener before registering new ones for the current program
     * options.
     */
    Map<SimpleListener, Option> optionListeners = new LinkedHashMap<>();
    ComboBoxOption<OptionValue> typeOfSearchOption;
    ComboBoxOption<OptionValue> whatToRetrieveOption;
    private final IntegerOption contextSizeOption;
    private BooleanOption showMessageOnNoResultsOption;
    /**
     * When non-null, replaces the inherited help text returned by getOptionsHelp.
     */
    private String optionsHelpOverride;
    private Option<String, ? extends JComponent> spacerOption;
    private BooleanOption truncateAnnotationsOption;
    Option helpButtonOption;

    private static final String TYPE_OF_SEARCH_OPTION_KEY = "typeOfSearchCombo";
    /**
     * ImmutableMap keeps insertion order, so the combined help text lists standard, then
     * query-centric, then bin descriptions. Keys missing from this map give no help text for that
     * search type.
     */
    private static final Map<OptionValue, String> SEARCH_TYPE_DESCRIPTIONS = ImmutableMap.of(
            STANDARD_SEARCH, "<html>Returns one alignment for every hit against the database and displays them in a hit table. Each query displays a separate table and is also viewable as a query-centric alignment. This is suitable for less than 100 queries.",
            QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH, "<html>Returns a query-centric alignment for each query. This is well suited for large batch searches but it doesn't display a hit table.</html>",
            BIN_INTO_HITS_AND_NO_HITS_SEARCH, "<html>Returns two sequence lists: one containing queries which get a hit in the database, the other containing queries which don't. Details about the hits and alignments are discarded. This can be used to filter contamination (eg. human) from sequencing reads.</html>");

    /**
     * The original sequence selection; buildSearchName uses it to tell an empty selection from a
     * partial one.
     */
    private SequenceSelection selection;

    /**
     * True when these options are shown as general settings rather than for a concrete search. In
     * that case the query input is hidden and the Search-specific dialog and checks are skipped.
     */
    private boolean generalOptions;

    /**
     * Convenience form that passes a null input method; that value is used only when
     * isGeneralOptions is true.
     */
    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean isGeneralOptions) throws DocumentOperationException {
        this(selectedDocuments, selection, superServiceUniqueIdToLimitTo, isGeneralOptions, null);
    }

    public SequenceSearchOptions(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection, String superServiceUniqueIdToLimitTo, boolean isGeneralOptions, InputMethodOptionValue value) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        // Runs before any child options are built, so unusable documents fail with
        // DocumentOperationException before listeners are wired.
        SequenceSearchOperation.validateDocuments(selectedDocuments);

        this.selection = selection;
        this.generalOptions = isGeneralOptions;

        manualQueryOptions = new ManualQueryOptions();

        databaseAndProgramOptions = new DatabaseAndProgramOptions(selectedDocuments, superServiceUniqueIdToLimitTo);

        // Receives this object and the manual query options so that the input method can switch
        // between selected documents and a manually entered query.
        queryInputMethodOptions = QueryInputMethodOptions.create(this, selection, selectedDocuments, manualQueryOptions, isGeneralOptions);

        // In general-options mode the caller's input method is applied as given, because the input
        // method control is hidden and cannot be changed by the user.
        if (isGeneralOptions) {
            queryInputMethodOptions.setInputMethod(value);
        } else {
            queryInputMethodOptions.selectDefaultInputMethod();
        }
        queryInputMethodOptions.setVisible(!isGeneralOptions);
        addChildOptions("queryInputMethod", null, null, queryInputMethodOptions);
        addChildOptions("manualQuery", null, null, manualQueryOptions);

        spacerOption = addLabel(" ");

        queryInputMethodOptions.setManualQueryOptions(manualQueryOptions);
        // Adds the database and program options at this point in the layout, after the spacer and
        // before the Results row.
        databaseAndProgramOptions.addOptionsTo(this);

        beginAlignHorizontally("Results:", false);
        typeOfSearchOption = addComboBoxOption(TYPE_OF_SEARCH_OPTION_KEY, "", Arrays.asList(STANDARD_SEARCH, BIN_INTO_HITS_AND_NO_HITS_SEARCH, QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH), STANDARD_SEARCH);
        typeOfSearchOption.setDescription("How to display the results of your search");
        // When the combo is disabled, its value is STANDARD_SEARCH.
        typeOfSearchOption.setDisabledValue(STANDARD_SEARCH);
        typeOfSearchOption.setProOnly(true);
        // Runs on database change and at startup. It re-subscribes to the current program options
        // and tells the service which result type is selected, so the service can adjust its
        // program options.
        SimpleListener typeOfSearchListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                DatabaseService databaseService = databaseAndProgramOptions.getDatabaseService();
                // Only sequence-search services support result types; for other services there is
                // nothing to synchronise.
                if (!(databaseService instanceof SequenceSearchDatabaseService)) {
                    return;
                }
                SequenceSearchDatabaseService searchDatabaseService = (SequenceSearchDatabaseService)databaseService;

                Options programOptions1 = databaseAndProgramOptions.getProgramOptions();
                // Removes listeners left on the previous database's program options, so stale
                // options no longer push values.
                for (Map.Entry<SimpleListener, Option> listenerEntry : optionListeners.entrySet()) {
                    listenerEntry.getValue().removeChangeListener(listenerEntry.getKey());
                }
                optionListeners.clear();
                if (programOptions1 != null) {
                    for (final Option option : programOptions1.getOptions()) {
                        SimpleListener optionListener = new SimpleListener() {
                            @Override
                            public void objectChanged() {
                                // Copies the changed value, by option name, into every program
                                // options set, so a setting made for one program is kept when
                                // another is shown.
                                for (Options hackOptions : databaseAndProgramOptions.getAllProgramOptions()) {
                                    hackOptions.setStringValue(option.getName(), option.getValueAsString());
                                }
                            }
                        };
                        option.addChangeListener(optionListener);
                        optionListeners.put(optionListener, option);
                    }
                    // The service may supply no listener, in which case the result type is not
                    // forwarded.
                    SequenceSearchDatabaseService.TypeOfSearchChangedListener typeOfSearchChangedListener = searchDatabaseService.getTypeOfSearchChangedListener();
                    if (typeOfSearchChangedListener != null) {
                        OptionValue selectedSearchType = typeOfSearchOption.getValue();
                        // Standard search is always forwarded. The other two types are forwarded
                        // only when canReturnOnlyQueryCentricAlignments reports true, as tested
                        // below.
                        if (selectedSearchType == STANDARD_SEARCH) {
                            typeOfSearchChangedListener.resultTypeChanged(typeOfSearchOption.getValue(), programOptions1);
                        } else if (selectedSearchType  == QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH &&
                                searchDatabaseService.canReturnOnlyQueryCentricAlignments()) {
                            typeOfSearchChangedListener.resultTypeChanged(typeOfSearchOption.getValue(), programOptions1);
                        } else if (selectedSearchType  == BIN_INTO_HITS_AND_NO_HITS_SEARCH &&
                                searchDatabaseService.canReturnOnlyQueryCentricAlignments()) {
                            typeOfSearchChangedListener.resultTypeChanged(typeOfSearchOption.getValue(), programOptions1);
                        }
                    }
                }
            }
        };

        typeOfSearchOption.addChangeListener(typeOfSearchListener);
        typeOfSearchOption.setPreferredWidth(240);

        helpButtonOption = addCustomComponent(() -> {
            GButton button = GuiUtilities.createHelpButton();
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The lookup only gates the dialog: when the selected type has a non-empty
                    // description, the dialog shows all descriptions together, not just that one.
                    String helpText = SEARCH_TYPE_DESCRIPTIONS.get(typeOfSearchOption.getValue());
                    if (helpText != null && helpText.length() > 0) {
                        Dialogs.showMessageDialog(buildSearchTypeHelpText());
                    }
                }
            });
            return button;
        });
        endAlignHorizontally();

        beginAlignHorizontally("Retrieve:", false);
        whatToRetrieveOption = addComboBoxOption("whatToRetrieve", "", Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE), MATCHING_REGION);
        // Default of 100 residues on each side, with a minimum of 1. If the matching region is
        // residues 500 to 700, the retrieved range is about 400 to 800.
        contextSizeOption = addIntegerOption("extendedRegionSize", "Context Size:", 100, 1, Integer.MAX_VALUE);
        contextSizeOption.setPreferredWidth(65);
        contextSizeOption.setDescription("This many residues either side of the matching region are also retrieved");
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Shows the context size only for the extended-region choice; getContextSize
                // reports -1 for every other choice.
                contextSizeOption.setVisible(whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS));
            }
        };
        whatToRetrieveOption.addChangeListener(listener);
        whatToRetrieveOption.setPreferredWidth(PREFERRED_WIDTH);
        whatToRetrieveOption.setDescription("<html>Specifies how much of each matching sequence to retrieve:<br>" +
                "- Just the region of the database sequence that matches the query (with or without annotations)<br>" +
                "- The matching region plus additional flanking regions upstream and downstream from that.<br>" +
                "- The entire database sequence which could be quite large and very slow.</html>");
        // Called once by hand so the initial visibility matches the default selection,
        // MATCHING_REGION, which hides the context size.
        listener.objectChanged();
        endAlignHorizontally();

        maxHitsOption = addIntegerOption("maxHits", "Maximum Hits:", DEFAULT_MAX_HITS, 1, Integer.MAX_VALUE);
        maxHitsOption.setDescription("<html>" +
                "The maximum number of hits that will be returned for each query.<br>" +
                "If set to 1, all results will be saved in the same folder.<html>");
        maxHitsOption.setPreferredWidth(65);

        // Hidden, and excluded from restore-defaults, so that a stored or assigned search name is
        // kept rather than reset.
        searchNameOption = addStringOption("searchName", "Search Name:", "BLAST", null);
        searchNameOption.setVisible(false);
        searchNameOption.setRestoreDefaultApplies(false);

        // Called only after the result options exist, because the database listeners registered
        // next reference them.
        databaseAndProgramOptions.initialize();

        final SimpleListener databaseOptionsListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Hides the old program options first, so that at most one program's options stay
                // visible after a switch.
                if (programOptions != null) {
                    programOptions.setVisible(false);
                }
                // With no database selected, the old program options stay hidden and the
                // type-of-search listener does not run.
                if (getDatabaseService() == null) {
                    return;
                }
                programOptions = databaseAndProgramOptions.getProgramOptions();
                if (programOptions != null) {
                    programOptions.setVisible(true);
                }

                // The program options just changed, so listener registration and the result-type
                // notification must be redone for the new set.
                typeOfSearchListener.objectChanged();
            }
        };
        databaseAndProgramOptions.addDatabaseChangeListener(databaseOptionsListener);

        // Registered on this whole options object, so it runs after any option change and fits the
        // result controls to the current service.
        final SimpleListener changeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Swing components must be updated on the event thread; invokeNowOrWait blocks
                // until the update is done.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseService databaseService = getDatabaseService();
                        if (databaseService == null) {
                            return;
                        }
                        if (databaseService instanceof SequenceSearchDatabaseService) {
                            maxHitsOption.setVisible(true);
                            boolean canFilterBasedOnHavingAtLeastOneHit = ((SequenceSearchDatabaseService) databaseService).canFilterBasedOnHavingAtLeastOneHit();
                            boolean canReturnOnlyQueryCentricAlignments = ((SequenceSearchDatabaseService) databaseService).canReturnOnlyQueryCentricAlignments();

                            // Services that annotate hits more slowly keep plain MATCHING_REGION
                            // as a fast choice and label the annotated choices as slow. Other
                            // services offer only the annotated choices, under their normal
                            // labels.
                            if (((SequenceSearchDatabaseService) databaseService).isAnnotatingHitsSlowerThanNotAnnotating()) {
                                whatToRetrieveOption.setDisabledValue(MATCHING_REGION);
                                whatToRetrieveOption.setPossibleValues(Arrays.asList(MATCHING_REGION, MATCHING_REGION_WITH_ANNOTATIONS_SLOW, EXTENDED_REGION_WITH_ANNOTATIONS_SLOW, FULL_SEQUENCE_VERY_SLOW));
                            } else {
                                whatToRetrieveOption.setDisabledValue(null);
                                whatToRetrieveOption.setPossibleValues(Arrays.asList(MATCHING_REGION_WITH_ANNOTATIONS, EXTENDED_REGION_WITH_ANNOTATIONS, FULL_SEQUENCE));
                            }

                            // Standard search is always offered; the other types are added only
                            // when the service reports the matching capability.
                            List<OptionValue> searchTypes = new ArrayList<OptionValue>();
                            searchTypes.add(STANDARD_SEARCH);
                            if (canReturnOnlyQueryCentricAlignments) {
                                searchTypes.add(QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                            }
                            if(canFilterBasedOnHavingAtLeastOneHit) {
                                searchTypes.add(BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                            }
                            typeOfSearchOption.setPossibleValues(searchTypes);
                            typeOfSearchOption.setEnabled(true);
                            // The combo and its help button are shown only when there is a real
                            // choice. A service that offers only STANDARD_SEARCH hides both.
                            boolean hasMultipleSearchTypes = !searchTypes.equals(Collections.singletonList(STANDARD_SEARCH));
                            typeOfSearchOption.setVisible(hasMultipleSearchTypes);
                            helpButtonOption.setVisible(hasMultipleSearchTypes);
                            maxHitsOption.setDisabledValue(1);
                            // Binning discards hit details, so the hit limit and the retrieval
                            // choice do not apply and are disabled in that mode.
                            boolean enabled = !BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
                            maxHitsOption.setEnabled(enabled);
                            whatToRetrieveOption.setEnabled(enabled);
                        } else  {
                            typeOfSearchOption.setDisabledValue(STANDARD_SEARCH);
                            typeOfSearchOption.setVisible(false);
                            typeOfSearchOption.setEnabled(false);
                            helpButtonOption.setVisible(false);
                            maxHitsOption.setVisible(false);
                            maxHitsOption.setEnabled(false);
                            whatToRetrieveOption.setEnabled(false);
                        }
                    }
                });
            }
        };

        addChangeListener(changeListener);

        SimpleListener sequenceChangeListener = databaseAndProgramOptions.getSequenceChangeListener();
        manualQueryOptions.addQueryChangeListener(sequenceChangeListener);
        // The same listener is registered on both query sources, so the database options react
        // whether the query is typed in or picked from documents.
        queryInputMethodOptions.addQueryChangeListener(sequenceChangeListener);

        // Restores the saved values, then fires both listeners, because the restored values arrive
        // without the listeners having adapted the panel to them.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                restorePreferences(null, false);
                typeOfSearchListener.objectChanged();
                changeListener.objectChanged();
            }
        });

        // Hidden options are not shown in the panel; their values are read through the getters and
        // setters below.
        truncateAnnotationsOption = addBooleanOption("truncateAnnotationsInQueryCentricView", "", true);
        truncateAnnotationsOption.setHidden(true);
        showMessageOnNoResultsOption = addBooleanOption("showMessageOnNoResults", "", true);
        showMessageOnNoResultsOption.setHidden(true);
    }

    /**
     * Builds one HTML block per search type, in the map's order: a bold label, a line break, then
     * the description, with blank lines between the blocks.
     */
    private static String buildSearchTypeHelpText() {
        List<String> helps = new ArrayList<>();
        for (Map.Entry<OptionValue, String> entry : SEARCH_TYPE_DESCRIPTIONS.entrySet()) {
            helps.add("<b>" + entry.getKey().getLabel() + "</b><br/>" + entry.getValue());
        }
        return "<html>" + StringUtilities.join("<br/><br/>", helps) + "</html>";
    }

    /**
     * Returns a boxed Boolean; it is false, never null, when no type or another type is selected.
     */
    public Boolean isQueryCentricAlignmentOnly() {
        return QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public Boolean isBinIntoHitsAndNoHits() {
        return BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(typeOfSearchOption.getValue());
    }

    public int getMaxHits() {
        return maxHitsOption.getValue();
    }

    public void setMaxHits(int maxHits) {
        maxHitsOption.setValue(maxHits);
    }

    public void setSearchType(OptionValue newValue) {
        typeOfSearchOption.setValue(newValue);
    }

    /**
     * Hides the Results combo and its help button together, so the button never appears alone.
     */
    public void setResultsHidden(boolean hidden) {
        helpButtonOption.setHidden(hidden);
        typeOfSearchOption.setHidden(hidden);
    }

    public boolean areProgramOptionsVisible() {
        return databaseAndProgramOptions.areProgramOptionsVisible();
    }

    @Override
    public String verifyOptionsAreValid() {
        if(getDatabaseService() == null) {
            return "Cannot run BLAST. No database selected or no databases available for the selected query.";
        }
        // Only the program options of the selected database are checked; hidden sets for other
        // databases are ignored.
        if (programOptions != null) {
            return programOptions.verifyOptionsAreValid();
        }
        return null;    
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return queryInputMethodOptions.getQueryType();
    }

    /**
     * When updateSelectionIntervals is false, the query is read without changing the current
     * selection; every caller in this class passes false.
     */
    public SequenceSelectionWithDocuments getSelectionWithDocuments(boolean updateSelectionIntervals) throws DocumentOperationException {
        return queryInputMethodOptions.getSelectionWithDocuments(updateSelectionIntervals);
    }

    public boolean isQueryFromDocuments() {
        return queryInputMethodOptions.isQueryFromDocuments();
    }

    /**
     * Automatically builds an appropriate search name for the current options
     *
     * @return A search name for the current GUI settings
     * @throws DocumentOperationException If there was a problem retrieving the query
     */
    public String buildSearchName() throws DocumentOperationException {
        // The first containing document decides which naming branch is used. The name of the
        // database service and the program is always appended at the end.
        SequenceSelectionWithDocuments selectionWithDocuments = getSelectionWithDocuments(false);

        int nSequences = selectionWithDocuments.getSequences().size();
        int nDocuments = selectionWithDocuments.getDocuments().size();
        PluginDocument document = selectionWithDocuments.getContainingDocument(0).getDocumentOrCrash();

        String searchName;

        if (nDocuments == 1 && document instanceof SequenceDocument) {
            // An extracted part of a single sequence is named after the extraction. For example,
            // residues 10 to 50 selected in a 200-residue sequence gives one query of length 41;
            // since 41 differs from 200, the query's own name is used. If the whole sequence is
            // selected, or nothing is, the lengths match or the selection is empty, and the
            // document's name is used.
            if (!isSelectionEmpty(selection) && (nSequences != 1 || !(selectionWithDocuments.getContainingDocument(0).getDocumentOrCrash() instanceof SequenceDocument) || ((SequenceDocument) (selectionWithDocuments.getContainingDocument(0).getDocumentOrCrash())).getSequenceLength() != ((SequenceDocument) (selectionWithDocuments.getSequences().get(0))).getSequenceLength())) {
                if (nSequences == 1) {
                    SequenceDocument queryDocument = selectionWithDocuments.getSequences().get(0);
                    searchName = queryDocument.getName();
                } else {
                    // Several intervals selected in one sequence document, for example 3 regions
                    // of a document named gene, give "Batch search of 3 gene extractions".
                    searchName = "Batch search of " + nSequences + " " + document.getName() + " extractions";
                }
            } else {
                searchName = document.getName();
            }
        } else {
            // A single list or alignment: an empty selection means every sequence in it is
            // searched, so the document name labels the batch.
            if (nDocuments == 1 && (document instanceof SequenceListDocument || document instanceof SequenceAlignmentDocument)) {
                if (isSelectionEmpty(selection)) {
                    searchName = "Batch search - " + document.getName();
                } else if (nSequences == 1) {
                    searchName = selectionWithDocuments.getSequences().get(0).getName();
                } else {
                    searchName = "Batch search of " + selectionWithDocuments.getSequences().size() + " - " + document.getName();
                }
            } else {
                if (isSelectionEmpty(selection)) {
                    searchName = "Batch search of " + selectionWithDocuments.getSequences().size();
                } else {
                    if (nSequences == 1) {
                        searchName = selectionWithDocuments.getSequences().get(0).getName();
                    } else {
                        // Several queries drawn from several documents: their sequence indices are
                        // collected to see whether they all come from a single sequence, which
                        // then gives the batch its name.
                        Set<SequenceSelection.SequenceIndex> indices = new HashSet<SequenceSelection.SequenceIndex>();
                        for (SequenceSelection.SelectionInterval interval : selectionWithDocuments.getSequenceSelection().getIntervals(false)) {
                            indices.addAll(interval.getSequenceIndices());
                        }
                        if (indices.size() == 1) {
                            SequenceDocument sequence = indices.iterator().next().getSequence(selectionWithDocuments.getDocuments());
                            searchName = "Batch search of " + selectionWithDocuments.getSequences().size() + " - " + sequence.getName();
                        } else {
                            searchName = "Batch search of " + selectionWithDocuments.getSequences().size() + " queries";
                        }
                    }
                }
            }
        }
        // getDatabaseService must be non-null here, which verifyOptionsAreValid ensures before a
        // search. For example: "gene - Nucleotide blastn".
        searchName += " - " + getDatabaseService().getName() + " " + getProgramName();
        return searchName;
    }

    /**
     * Treats the selection as empty when it has no intervals, or exactly one interval that covers
     * zero residues, as a plain cursor position does.
     */
    private static boolean isSelectionEmpty(SequenceSelection selection) {
        List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(false);
        return intervals.size() == 0 || (intervals.size() == 1 && intervals.get(0).getResidueInterval().getLength() == 0);
    }

    public InputMethodOptionValue getInputMethodValue() {
        return queryInputMethodOptions.getInputMethodValue();
    }

    public DatabaseService getDatabaseService() {
        // Tolerates a missing database/program options object and then returns null, the same
        // result as when no database is selected.
        return databaseAndProgramOptions == null ? null : databaseAndProgramOptions.getDatabaseService();
    }

    public String getProgramName() {
        return databaseAndProgramOptions.getProgramName();
    }

    public Option<String, JButton> getDatabaseButtonOption() {
        return databaseAndProgramOptions.getDatabaseButtonOption();
    }

    public Options getProgramOptions() {
        return programOptions;
    }

    @Override
    protected JPanel createPanel() {
        // The combo's component may not exist until the panel is built, so the listener is
        // attached later. It keeps the help button's visibility in step with the combo's.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                ((JComboBox<OptionValue>) typeOfSearchOption.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        helpButtonOption.setVisible(typeOfSearchOption.isVisible());
                    }
                });
            }
        });
        // Syncs the button once now, because the property listener only reacts to later changes.
        helpButtonOption.setVisible(typeOfSearchOption.isVisible());
        final JComponent firstComponent = databaseAndProgramOptions.getDatabaseComboComponent();
        // Both database combos get a fixed width of 240 and keep their own preferred height, so
        // the panel width does not jump between databases.
        firstComponent.setPreferredSize(new Dimension(240, (int) firstComponent.getPreferredSize().getHeight()));
        JComponent secondComponent = databaseAndProgramOptions.getDatabaseSecondComboComponent();
        secondComponent.setPreferredSize(new Dimension(240, (int) secondComponent.getPreferredSize().getHeight()));

        // Deferred with invokeLater so that focus is requested after the panel has been built. The
        // focus goes to the database combo when documents are the query, otherwise to the manual
        // sequence field.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (queryInputMethodOptions.isUsingSelectedSequences()) {
                    firstComponent.requestFocusInWindow();
                } else {
                    manualQueryOptions.focusSequenceField();
                }
            }
        });
        JPanel panel = super.createPanel();
        // Both children are notified only after super.createPanel has built their components.
        manualQueryOptions.afterPanelCreated();
        queryInputMethodOptions.afterPanelCreated();
        return panel;
    }

    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        // General options use the inherited buttons; only the search dialog gets a Search action
        // with query checks.
        if(generalOptions) {
            return super.getDialogOptions();
        }
        Dialogs.DialogAction searchAction = new Dialogs.DialogAction("Search") {
            public boolean performed(final GDialog dialog) {
                // The task runs behind a delay dialog, so its results and errors come back through
                // these holders. The title defaults to "Invalid Query" and is changed only for the
                // document-in-use case.
                final AtomicReference<List<AnnotatedPluginDocument>> sequencesRef = new AtomicReference<List<AnnotatedPluginDocument>>(null);
                final AtomicReference<DocumentOperationException> dial = new AtomicReference<DocumentOperationException>(null);
                final AtomicReference<String> dialogTitleRef = new AtomicReference<String>("Invalid Query");
                DelayDialog.executeTask(null, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sequencesRef.set(getSelectionWithDocuments(false).getDocuments());
                        } catch (DocumentOperationException e) {
                            // Query construction errors are saved and reported after the task,
                            // rather than thrown from inside it.
                            dial.set(e);
                        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                            // This exception is turned into a DocumentOperationException so that
                            // it is reported the same way as other query errors, but under a
                            // different title.
                            dialogTitleRef.set("Document in use");
                            dial.set(new DocumentOperationException("Something else in Geneious is using this document. Please try again shortly."));
                        }
                    }
                }, "Constructing Query Sequence(s)", true);

                DocumentOperationException exception = dial.get();
                if (exception != null) {
                    // A cancelled construction returns false without a message, so cancelling is
                    // not reported as an error.
                    if (!exception.isCanceled()) {
                        Dialogs.showMessageDialog(exception.getMessage(), dialogTitleRef.get(), dialog, Dialogs.DialogIcon.INFORMATION);
                    }
                    return false;
                }

                List<AnnotatedPluginDocument> sequences = sequencesRef.get();
                // A manually entered query arrives as one document. If that document is missing or
                // the sequence has length zero, the user has not entered anything yet.
                if (sequences.size() == 1 && !queryInputMethodOptions.isUsingSelectedSequences()) {
                    PluginDocument sequenceDocument = sequences.get(0).getDocumentOrNull();
                    if (sequenceDocument == null || (sequenceDocument instanceof SequenceDocument && ((SequenceDocument) sequenceDocument).getSequenceLength() == 0) ) {
                        Dialogs.showMessageDialog("You must enter a query sequence or select a sequence document before clicking Search.", "No Query", dialog, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }
                }
                return true;
            }
        };
        return new Dialogs.DialogOptions(new Dialogs.DialogAction[]{searchAction, Dialogs.CANCEL}, "BLAST");
    }

    /**
     * Returns false to stop the search. Each warning returns false when the user declines, and
     * true when the user continues or when no warning applies. General options are never checked.
     */
    public boolean areValuesGoodEnoughToContinue() {
        if(generalOptions) {
            return true;
        }
        int maxHits1 = maxHitsOption.getValue();
        // If the query cannot be built, the query-count checks are skipped but the maximum-hits
        // check below still runs.
        try {
            SequenceSelectionWithDocuments selectionWithDocuments = queryInputMethodOptions.getSelectionWithDocuments(false);
            List<SequenceDocument> querySequences = selectionWithDocuments.getSequences();
            boolean isNcbiService = false;
            if (databaseAndProgramOptions.getDatabaseService() != null) {
                isNcbiService = databaseAndProgramOptions.getDatabaseService().getUniqueID().startsWith("NCBI_");
            }
            final int MAX_QUERY_COUNT = 100;
            // The length limit applies only to services whose unique ID starts with "NCBI_"; the
            // warning is a plain message, so any oversized query blocks the search.
            if(isNcbiService && showOversizedSequencesWarning(querySequences)) {
                return false;
            }
            int queryCount = querySequences.size();
            // The warning applies only to standard search with more than 100 queries and more than
            // one hit each. For example, 150 queries with Maximum Hits at 10 give the "Large
            // Number of Queries" warning; 1,500 queries give the "Very" variant.
            if (queryCount > MAX_QUERY_COUNT && maxHits1 > 1 && !isQueryCentricAlignmentOnly() && !isBinIntoHitsAndNoHits()) {
                String continueButtonText = "Continue Anyway";
                String cancelButtonText = "Cancel";
                String title = "Large Number of Queries";
                boolean veryLarge = queryCount > 1000;
                if(veryLarge) {
                    title = "Very " + title;
                }
                String message = "<html><b>These settings are not suitable for large batches and may "
                        + (veryLarge ? "hang or significantly " : "")
                        + "slow down Geneious because it will create one folder per query sequence.</b><br><br>"
                        + "One of the following options are recommended:"
                        + "<ul>"
                        + "<li>Set \"Maximum Hits\" to 1</li>"
                        + "<li>Choose \"" + QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>"
                        + "<li>Choose \"" + BIN_INTO_HITS_AND_NO_HITS_SEARCH.getLabel() + "\" from the \"Results\" drop-down.</li>"
                        + "</ul>"
                        + (veryLarge ? "<b>We strongly recommend that you do not continue using the currently selected options.</b>" : "")
                        + "</html>";
                // Separate don't-show-again keys, "largeNumberOfQueriesWarning" and
                // "verylargeNumberOfQueriesWarning", so that hiding the milder warning does not
                // hide the stronger one.
                String dontShowBase = (veryLarge ? "very" : "") + "largeNumberOfQueriesWarning";
                // This returns at once, so when the query-count warning applies, the maximum-hits
                // check below is not reached.
                return !cancelButtonText.equals(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueButtonText, cancelButtonText}, title, null, Dialogs.DialogIcon.WARNING), message, dontShowBase, "Don't show again"));
            }
        } catch (DocumentOperationException e) {
            // ignored
        }

        boolean queryCentric = isQueryCentricAlignmentOnly();

        // Query-centric results form one alignment, so the threshold is ten times higher: 10,000
        // hits instead of 1,000.
        int someLargeValue = queryCentric ? 10000 : 1000;
        if(maxHits1 > someLargeValue) {
            String message = "<html>" + (queryCentric ?
                    "This may produce an alignment of up to " + StringUtilities.commaFormat(maxHits1) + " sequences. Tens of thousands of annotated sequences in an alignment" :
                    "This may produce up to " + StringUtilities.commaFormat(maxHits1) + " separate Geneious documents. Thousands of documents")
                    + " may impact performance and use excessive memory.<br><br>" +
                    "Maybe the <i>Map to Reference</i> tool would be better suited to this?<br><br>Are you sure you want to continue?";

            String dontShowMessageKey = "blastLargeMaximumHits";
            if(queryCentric) {
                dontShowMessageKey += "QueryCentric";
            }
            // Above ten times the threshold the message adds a strong recommendation and the key
            // gets the suffix "2". For example, standard search with 15,000 hits uses
            // "blastLargeMaximumHits2", and query-centric search with 150,000 uses
            // "blastLargeMaximumHitsQueryCentric2".
            if(maxHits1 > someLargeValue * 10) {
                message += "<b> (We strongly recommend you do not continue)</b>";
                dontShowMessageKey += 2;
            }
            if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Large number of maximum hits", null, Dialogs.DialogIcon.WARNING, dontShowMessageKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true, after showing a message, when any query is over its length limit. Only
     * nucleotide and amino acid documents are tested; other sequence types always pass.
     */
    private boolean showOversizedSequencesWarning(List<SequenceDocument> querySequences) {
        List<SequenceDocument> invalidSequences = querySequences.stream()
                .filter(s -> (s instanceof NucleotideSequenceDocument && s.getSequenceLength() > SequenceSearchOptions.MAX_NUCLEOTIDE_LENGTH) ||
                        (s instanceof AminoAcidSequenceDocument && s.getSequenceLength() > SequenceSearchOptions.MAX_PROTEIN_LENGTH))
                .collect(Collectors.toList());
        if(invalidSequences.size() > 0) {
            StringBuilder message = new StringBuilder("<html><p><strong>The following sequences are too large for BLAST: </strong></p><ul>");
            // Lists at most five names. For example, 8 oversized queries give 5 names and "... and
            // 3 more sequences".
            final int SEQUENCE_COUNT_LIMIT = 5;
            message.append(invalidSequences.stream().limit(SEQUENCE_COUNT_LIMIT).map(PluginDocument::getName).collect(Collectors.joining("</li><li>", "<li>", "</li>")));
            message.append("</ul>");
            if(invalidSequences.size() > SEQUENCE_COUNT_LIMIT) {
                message.append("... and ").append(invalidSequences.size() - SEQUENCE_COUNT_LIMIT).append(" more sequences");
            }
            message.append("<p>NCBI BLAST only accepts nucleotide sequences less than ").append(NumberFormat.getIntegerInstance().format(MAX_NUCLEOTIDE_LENGTH));
            message.append(" bases and protein sequences less than ").append(NumberFormat.getIntegerInstance().format(MAX_PROTEIN_LENGTH)).append(" bases</p>");

            Dialogs.showMessageDialog(message.toString(), "Oversized Sequences");
            return true;
        }
        return false;
    }

    public BooleanOption getShowMessageOnNoResultsOption() {
        return showMessageOnNoResultsOption;
    }

    public void setShowMessageOnNoResults(boolean show) {
        this.showMessageOnNoResultsOption.setValue(show);
    }

    /**
     * Returns -1 unless the extended region is selected, so callers can tell that no flanking
     * context is wanted.
     */
    public int getContextSize() {
        if (!whatToRetrieveOption.getValue().equals(EXTENDED_REGION_WITH_ANNOTATIONS)) {
            return -1;
        }
        return contextSizeOption.getValue();
    }

    /**
     * Returns the previous override so that a caller can restore it; passing null returns to the
     * inherited help text.
     */
    public String setOptionsHelp(String help) {
        String old = optionsHelpOverride;
        optionsHelpOverride = help;
        return old;
    }

    @Override
    public String getOptionsHelp() {
        return (optionsHelpOverride == null) ? super.getOptionsHelp() : optionsHelpOverride;
    }

    public void setSpacerHidden(boolean hidden) {
        spacerOption.setHidden(hidden);
    }



    public boolean isFullSequenceRetrieval()
    {
        return whatToRetrieveOption.getValue().equals(FULL_SEQUENCE);
    }

    /**
     * True for every retrieval choice except plain MATCHING_REGION, so the annotated matching
     * region also counts as retrieving beyond it.
     */
    public boolean isRetrievingBeyondMatchingRegion()
    {
        return !whatToRetrieveOption.getValue().equals(MATCHING_REGION);
    }

    /**
     * Held only for callers through its getter and setter; no code in this class reads it.
     */
    SequenceDocument.Alphabet alphabet = null;

    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(SequenceDocument.Alphabet alphabet) {        
        this.alphabet = alphabet;
    }

    public ComboBoxOption<OptionValue> getDatabaseComboOption() {
        return databaseAndProgramOptions.getDatabaseComboOption();
    }

    public ComboBoxOption<OptionValue> getDatabaseSecondComboOption() {
        return this.databaseAndProgramOptions.getDatabaseSecondComboOption();
    }

    /**
     * Reads the hidden flag, which defaults to true.
     */
    public boolean getTruncateAnnotations() {
        return truncateAnnotationsOption.getValue();
    }
}
